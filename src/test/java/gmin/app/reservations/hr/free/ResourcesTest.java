package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.settings.TimeRangeHelper;

/** The reminder popup's ids are the ones TimeRangeHelper maps to reminder types. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void reminderPopupButtonsSetTheirOwnReminder() {
        Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        Activity editor = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(main, AddAppointmentActivity.class)).setup().get();
        int[] types = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}; // none, 5/15/30 min, 1/2/4 h, 08/11/16/19 h
        for (int i = 0; i < types.length; i++) {
            editor.findViewById(R.id.btnReminderOne).performClick();
            ShadowLooper.idleMainLooper();
            PopupWindow popup = Shadows.shadowOf(editor.getApplication()).getLatestPopupWindow();
            ViewGroup buttons = (ViewGroup) popup.getContentView().findViewById(R.id.buttonTimeRange).getParent();
            buttons.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(TimeRangeHelper.getLabel(editor, types[i]),
                    ((TextView) editor.findViewById(R.id.txtReminderOne)).getText().toString());
        }
    }
}
