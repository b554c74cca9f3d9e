package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.CheckDialog;
import app.settings.InputDialog;
import app.settings.TimeRangeHelper;

/** The ids that the shared dialogs and popups post are the ones their callers test. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final List<Message> posted = new ArrayList<>();

    private Activity host() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(new android.widget.FrameLayout(a));
        return a;
    }

    private boolean record(Message m) {
        Message copy = new Message();
        copy.copyFrom(m);
        posted.add(copy);
        return true;
    }

    @Test
    public void confirmButtonsPostTheIdsTheCallersCompare() {
        Activity a = host();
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
    public void reminderButtonsMapToTheirTypesInOrder() {
        Activity a = host();
        assertEquals(Arrays.asList(-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), typesOf(a, R.layout.menu_time_after));
        assertEquals(Arrays.asList(-1, 2, 3, 4, 5, 6, 7, 8, 9, 10), typesOf(a, R.layout.menu_time_before));
    }

    private List<Integer> typesOf(Activity a, int layout) {
        posted.clear();
        ViewGroup list = (ViewGroup) ((ViewGroup) LayoutInflater.from(a).inflate(layout, null)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = (Button) list.getChildAt(i);
            b.setText("x");
            TimeRangeHelper.sendButtonMessage(b, this::record);
        }
        ShadowLooper.idleMainLooper();
        List<Integer> types = new ArrayList<>();
        for (Message m : posted) types.add(m.arg1);
        return types;
    }
}
