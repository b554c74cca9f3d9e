package ui;

import android.app.Dialog;
import android.content.Context;

/** A Dialog in the given theme (a dialog style such as R.style.AlertDialog2Style). */
public class ThemedDialog extends Dialog {
    public ThemedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
