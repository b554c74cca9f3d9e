/*
 * Shows a popup built from a given layout in which each listed button closes the popup and reports
 * its view id to a Handler.Callback as arg1. The popup is titled with the description and anchored
 * to buttonView with the shared popup padding.
 */
package app.settings;

import ui.PopupBuilder;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

public abstract class ButtonListPopup {

    /**
     * The message is queued on the calling thread's looper, so call runs after onClick returns;
     * the result is always true.
     */
    public static boolean sendClickMessage(View button, Handler.Callback call) {
        Handler h = new Handler(call);
        Message msg = new Message();
        msg.arg1 = button.getId();
        h.sendMessage(msg);
        return true;
    }

    public static void showButtonListPopup(Activity a,
                                           Handler.Callback call,
                                           int popupLayout,
                                           int[] listOfIdViews, // buttons
                                           String description,
                                           View buttonView
    ) {

        PopupBuilder builder = new PopupBuilder();

        builder.inflate(a, popupLayout);
        final View popupView = builder.getContentView();
        PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle(description);

        for (int i : listOfIdViews) {
            // Each id must exist in popupLayout, otherwise findViewById returns null and this line
            // throws.
            popupView.findViewById(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    sendClickMessage(v, call);
                }
            });
        }
        int px  = ViewStyler.getPopupPadding(a);
        builder.show(a, buttonView,px);
    }
}
