/*
 * Shows a popup menu built by PopupBuilder and routes each button click back to the caller: the
 * popup is dismissed, then the button's view id reaches the caller's Handler.Callback through a
 * posted Message.
 */
package app.popup;

import app.settings.ViewStyler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import ui.PopupBuilder;

abstract public class PopupHelper {

	// Hands the clicked view's id to the callback in Message.arg1
	public static boolean dispatchClick(View clicked, Handler.Callback callback) {
		// The handler uses the calling thread's Looper, so the callback runs later from its queue,
		// not inside this call.
		Handler handler= new Handler(callback);
		Message msg= new Message();
		msg.arg1= clicked.getId();
		handler.sendMessage(msg);
		return true;
	}

	public static void showMenu(Activity activity, Handler.Callback callback, int spec_layout_id, int[] button_ids, String title, int gravity, View anchor) {
		PopupBuilder builder= new PopupBuilder();
		builder.inflate(activity, spec_layout_id);
		View popup_view= builder.getContentView();
		PopupWindow win= builder.getPopupWindow();

		// A null title throws here.
		if (title.isEmpty()) {
			builder.setTitle("?");
		} else {
			builder.setTitle(title);
		}

		// Each listener captures the same win and callback, so every button closes the one popup
		// and reports to the one callback.
		for (int button_id : button_ids) {
			// Every id in button_ids must exist in the popup layout.
			popup_view.findViewById(button_id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The popup closes before the callback runs.
					win.dismiss();
					PopupHelper.dispatchClick(view, callback);
				}
			});
		}

		// The popup is shown at the anchor with the padding ViewStyler gives for this activity.
		builder.show(activity, anchor, ViewStyler.getPopupPadding(activity));
	}
}
