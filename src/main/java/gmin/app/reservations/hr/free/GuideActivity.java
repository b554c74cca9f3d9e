/*
 * Puts a GuideFragment into the window's content view; the fragment, not this activity, sets the
 * result and finishes.
 */
package gmin.app.reservations.hr.free;

import app.guide.GuideFragment;
import app.settings.ViewStyler;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Hosts the guide (app.guide.GuideFragment), opened from the settings screen for a result. The
 * fragment's Done button sets RESULT_OK with the page index "idx" and finishes this activity.
 */
public class GuideActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and any restored fragment are built
        // with it.
        ViewStyler.setTheme(this);
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GuideFragment()).commit();
        }
    }
}
