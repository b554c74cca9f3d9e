/*
 * inflate must run first: it creates the frame, the title view, the content and the PopupWindow,
 * which the other popup methods use without checking for null. show pads the frame and centres the
 * popup. setupDialog stands alone and works on any Dialog's window.
 */
package ui;

import app.settings.ViewStyler;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup window: a title line above the inflated layout, on the theme's background.
 */
public class PopupBuilder {
    private LinearLayout frame;
    private TextView titleView;
    private View contentView;
    private PopupWindow popupWindow;

    public void inflate(Activity activity, int layoutId) {
        frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(activity);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        frame.addView(titleView);
        // The frame is passed as the parent so the layout's own width and height are read as
        // LinearLayout parameters; attachToRoot is false because the view is added explicitly
        // below the title.
        contentView = LayoutInflater.from(activity).inflate(layoutId, frame, false);
        frame.addView(contentView);
        // The last argument makes the popup focusable, so it takes key input, including Back.
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup gets the theme's background colour; with outside-touchable on, a touch outside
        // the popup dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(ViewStyler.resolveColor(activity, android.R.attr.colorBackground)));
        popupWindow.setOutsideTouchable(true);
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Shows the popup centred over the anchor's window with the given padding in pixels around its
     * contents. (CsAppMl21Activity passes its theme index here: a small padding as well.)
     */
    public void show(Activity activity, View anchor, int padding) {
        frame.setPadding(padding, padding, padding, padding);
        // Offsets 0, 0 from the centre of the window that holds the anchor.
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /** Full-width dialog window with the given padding in pixels around its contents. */
    public void setupDialog(Dialog dialog, int padding) {
        Window window = dialog.getWindow();
        // The padding goes on the decor view, so it surrounds the whole dialog content; the width
        // then fills the screen.
        window.getDecorView().setPadding(padding, padding, padding, padding);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
