package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.settings.CheckDialog;
import app.settings.InputDialog;
import app.settings.TimeRangeHelper;

/** The ids that the shared dialogs and popups post are the ones their callers test. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final List<Message> posted = new ArrayList<>();

    private boolean record(Message m) {
        Message copy = new Message();
        copy.copyFrom(m);
        posted.add(copy);
        return true;
    }

    @Test
    public void confirmButtonsPostTheIdsTheCallersCompare() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = a.findViewById(android.R.id.content);
        CheckDialog.showCheckDialog(anchor, "Delete", "", this::record, false);
        Dialog check = ShadowDialog.getLatestDialog();
        check.findViewById(R.id.yes_button).performClick();
        ShadowLooper.idleMainLooper();
        // CsAppMl21Activity tests the literal, the editor and the search screens R.id.yes_button
        assertEquals(2131297015, posted.get(0).arg1);
        assertEquals(R.id.yes_button, posted.get(0).arg1);

        InputDialog.showInputDialog(a, "SMS", "text", this::record);
        ShadowDialog.getLatestDialog().findViewById(R.id.InputYesButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2131297230, posted.get(1).arg1);
        assertEquals("text", posted.get(1).obj);
    }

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
