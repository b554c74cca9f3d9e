/*
 * Tests the shared dialogs and popups by driving their views and reading the Message each one
 * posts to a Handler.Callback. Each show call opens a dialog or popup in a Robolectric activity,
 * and the test then finds it through Robolectric's shadows. Clicks or a dismiss post a Message to
 * the main looper. lastMessage() idles that looper so the message is delivered, then hands the one
 * copy the callback recorded back to the test.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The shared dialogs and popups, shown in an activity, post the Message their callers read. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    private View anchor;
    private final List<Message> got = new ArrayList<>();
    /**
     * Keeps a copy made with Message.obtain(msg), because the looper recycles the original once
     * dispatch returns and its fields would then be cleared.
     */
    private final Handler.Callback callback = msg -> got.add(Message.obtain(msg));

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        anchor = activity.getWindow().getDecorView();
    }

    /**
     * Idling runs every message posted so far. The size check proves exactly one arrived, and
     * removing it leaves the list empty for the next lookup in the same test.
     */
    private Message lastMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        return got.remove(0);
    }

    private static PopupWindow latestPopup() {
        // Robolectric's application shadow remembers the popup window shown most recently, which
        // is how the popups are found without holding a reference to them.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void checkDialogPostsPressedButtonAndCheckbox() {
        CheckDialog.showCheckDialog(anchor, "title", "Delete?", callback, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.yes_button).performClick();
        Message m = lastMessage();
        // CsAppMl21Activity compares arg1 with the id of the yes button
        assertEquals(R.id.yes_button, m.arg1);
        // arg2 carries the checkbox state as 1 for checked and 0 for unchecked, whatever the last
        // argument of showCheckDialog was.
        assertEquals(1, m.arg2);
        // Pressing a button also closes the dialog, so a second show call opens a new dialog
        // rather than reusing this one.
        assertFalse(dialog.isShowing());

        CheckDialog.showCheckDialog(anchor, "title", "Delete?", callback, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNO).performClick();
        m = lastMessage();
        assertEquals(R.id.dialogButtonNO, m.arg1);
        assertEquals(0, m.arg2);
    }

    @Test
    public void inputDialogPostsYesIdAndText() {
        InputDialog.showInputDialog(activity, "SMS", "draft", callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputView)).setText("See you at 10");
        dialog.findViewById(R.id.InputYesButton).performClick();
        Message m = lastMessage();
        assertEquals(R.id.InputYesButton, m.arg1);
        assertEquals("See you at 10", m.obj);
    }

    @Test
    public void menuPopupPostsIdAndText() {
        MenuPopup.showMenuPopup(activity, anchor, "Menu", MenuPopup.typeSecond, callback);
        PopupWindow popup = latestPopup();
        LinearLayout group = popup.getContentView().findViewById(R.id.resultLayout);
        Button first = null;
        // Skips children of the result layout that are not buttons and stops at the first button
        // found.
        for (int i = 0; first == null; i++) {
            if (group.getChildAt(i) instanceof Button) first = (Button) group.getChildAt(i);
        }
        first.performClick();
        Message m = lastMessage();
        assertEquals(first.getId(), m.arg1);
        assertEquals(first.getText().toString(), m.obj);
        assertFalse(popup.isShowing());
    }

    @Test
    public void volumePopupPostsVolumeOnDismiss() {
        VolumePopup.showVolumePopup(activity, anchor, null, 5, "volume", callback);
        PopupWindow popup = latestPopup();
        ((SeekBar) popup.getContentView().findViewById(R.id.seekBar1)).setProgress(3);
        // Idling after the slider moves shows that moving it posts nothing: the volume arrives
        // only when the popup is dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, got.size());
        popup.dismiss();
        // arg1 holds the slider position at dismiss time, here the 3 set above rather than the
        // starting 5.
        assertEquals(3, lastMessage().arg1);
    }
}
