/*
 * Opens the app's main menu as a ButtonListPopup built from the action_menu layout and titled with
 * the app name.
 */
package gmin.app.reservations.hr.free;

import app.settings.ButtonListPopup;

import android.os.Handler;

import androidx.activity.ComponentActivity;

/**
 * The main menu: a button list anchored to the menu button. The pressed entry's id goes to the
 * callback in Message.arg1.
 */
public class ActionMenu {
    /**
     * Ids of the buttons the popup wires up, in menu order.
     */
    static final int[] ENTRIES = {
            R.id.menu_customers, R.id.menu_groups, R.id.menu_mass_message, R.id.menu_days_shown, R.id.menu_report, R.id.menu_search, R.id.menu_settings, R.id.menu_todo
    };

    public void show(ComponentActivity activity, Handler.Callback callback) {
        // The popup is anchored to R.id.menu_button of the current layout.
        ButtonListPopup.showButtonListPopup(activity, callback, R.layout.action_menu, ENTRIES,
                activity.getString(R.string.app_name), activity.findViewById(R.id.menu_button));
    }
}
