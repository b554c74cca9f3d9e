/*
 * Shows a text-input dialog prefilled with inputString. The yes button sends the typed text to a
 * Handler.Callback, while the no button and back only dismiss it.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public abstract class InputDialog {
    /**
     * The message carries the pressed view's id in arg1 and the text in obj. It is queued, so call
     * runs after the dialog is dismissed below.
     */
    public static boolean sendInputResult(View view, Dialog dialog, Handler.Callback call) {
        EditText editText = dialog.findViewById(R.id.inputView);

        String inputText = (editText.getText().toString() == null) ? "" : editText.getText().toString();

        Handler h = new Handler(call);
        Message msg = new Message();
        msg.arg1 = view.getId();
        msg.obj = inputText;
        h.sendMessage(msg);
        dialog.dismiss();
        return true;
    }
    public static void showInputDialog(final Activity activity, String title, String inputString, Handler.Callback call){

        final Dialog dialog = new Dialog(activity, R.style.AlertDialog2Style);
        dialog.setContentView(R.layout.dialog_input);
        ViewStyler.styleDialog(dialog);
        dialog.setCancelable(true);

        TextView titleView = dialog.findViewById(R.id.dialogInputTitle);
        titleView.setText( title);
        EditText editText = dialog.findViewById(R.id.inputView);
        // A null inputString leaves the field empty.
        editText.setText(inputString);

        dialog.findViewById(R.id.InputYesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInputResult(view, dialog, call);
            }
        });
        // No message is sent on this path, so the callback never learns of a cancel.
        dialog.findViewById(R.id.dialogButtonNO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialog.dismiss();
            }
        });
        dialog.show();

    }
}
