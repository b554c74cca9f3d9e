package gmin.app.reservations.hr.free;

import app.settings.ButtonListPopup;

import android.os.Handler;

import androidx.activity.ComponentActivity;

/**
 * The main menu: a button list anchored to the menu button. The pressed entry's id goes to the
 * callback in Message.arg1.
 */
public class ActionMenu {
    static final int[] ENTRIES = {
            2131296365, 2131296366, 2131296367, 2131296368, 2131296369, 2131296370, 2131296373, 2131296374
    };

    public void show(ComponentActivity activity, Handler.Callback callback) {
        ButtonListPopup.showButtonListPopup(activity, callback, R.layout.action_menu, ENTRIES,
                activity.getString(2131886251), activity.findViewById(2131296788));
    }
}
