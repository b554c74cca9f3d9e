/*
 * Shows a centered yes/no dialog with an optional checkbox and reports the answer to a
 * Handler.Callback. Both buttons route to sendDialogResult, which packs the pressed button's id in
 * arg1 and the checkbox state in arg2, then dismisses the dialog.
 */
package app.settings;

import ui.PopupBuilder;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

public abstract class CheckDialog {
    /**
     * arg2 is 1 when the box is ticked and 0 otherwise, and the box is read even when its row is
     * hidden. Because sendMessage only queues, call runs after the dismiss below.
     */
    public static boolean sendDialogResult(View view, Dialog dialog, Handler.Callback call) {
        Handler h = new Handler(call);
        Message msg = new Message();
        CheckBox check = dialog.findViewById(R.id.checkBox);

        int checked = 0;
        if(check.isChecked()) checked++;

        msg.arg1 = view.getId();
        msg.arg2 = checked;
        h.sendMessage(msg);
        dialog.dismiss();
        return true;
    }
    public static void showCheckDialog (View target, String title, String question, Handler.Callback call, boolean showCheckBox){
        final Dialog dialog = new Dialog(target.getContext(), R.style.AlertDialog2Style);
        dialog.setContentView(R.layout.check_dialog);
        dialog.setTitle(title);
        ViewStyler.styleDialog(dialog);
        // Back closes the dialog without sending any message.
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity =     Gravity.CENTER;
        window.setAttributes(wlp);

        PopupBuilder pBuilder = new PopupBuilder();

        int padding = ViewStyler.getPopupPadding(target.getContext());

        pBuilder.setupDialog(dialog, padding);

        // A null or empty question leaves the layout's own text in questionTextView.
        if(question != null && !question.isEmpty()) {
            TextView questionView =
                    dialog.findViewById(R.id.questionTextView);
            questionView.setText(question);
        }


        dialog.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDialogResult(v, dialog, call);
            }
        });
        dialog.findViewById(R.id.dialogButtonNO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDialogResult(v, dialog, call);
            }
        });
        // GONE removes the checkbox row from the layout, so it takes no space when showCheckBox is
        // false.
        if(showCheckBox){
            dialog.findViewById(R.id.checkBoxLayout).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.checkBoxLayout).setVisibility(View.GONE);
        }
        dialog.show();
    }
}
