/*
 * Tests the appointment editor through the user steps in EditorBaseTest, checking the stored row,
 * the editor's result and the calendar grid. store puts an appointment for client 1 in through the
 * repository, then pauses and resumes the calendar, so the grid has a button for it and
 * editFromGrid can find it. The tests cover creating, moving to another day, deleting, cancelling,
 * and the refused cases: no client, a failed save, an end before the start, and an overlap. They
 * also check the end capped at 24:00, a service stored as its code, and the client whose number
 * was last called.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.settings.ItemRepository;
import app.settings.PhoneActions;
import app.settings.ViewStyler;

/**
 * Every test starts from EditorBaseTest's calendar with Ann Lee as client 1.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends EditorBaseTest {

    /** A stored appointment for Ann Lee on the given day, 10:00 to 10:45, with servant 1, shown by the calendar. */
    long store(int y, int m, int d) {
        ContentValues v = new ContentValues();
        // names and values are paired by index, giving 10:00 to 10:45. The two arrays must keep
        // the same length and order.
        int[] names = {R.string.appointment_year, R.string.appointment_month_of_year, R.string.appointment_day_of_month, R.string.appointment_hour_of_day, R.string.appointment_minute, R.string.appointment_end_hour, R.string.appointment_end_minute};
        int[] values = {y, m, d, 10, 0, 10, 45};
        for (int i = 0; i < names.length; i++) v.put(app.getString(names[i]), values[i]);
        v.put(app.getString(R.string.appointment_user_id), 1);
        v.put(app.getString(R.string.appointment_servant_id), 1);
        v.put(app.getString(R.string.appointment_description), "Cut");
        long id = ItemRepository.insertItem(v, app, db);
        // The calendar reloads, so a grid button exists before editFromGrid long-presses it.
        mainController.pause().resume();
        idle();
        return id;
    }

    /** Whether the view shows the word Delete (the caption under the delete button). */
    static boolean showsDelete(android.view.View v) {
        // isShown also checks every ancestor, so a Delete caption inside a hidden parent does not
        // count.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(v.getContext().getString(R.string.label_delete))) return true;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (showsDelete(((android.view.ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test
    public void newAppointmentAtTenFor45MinutesShowsInTheGrid() {
        AddAppointmentActivity editor = newFromMain();
        // A new appointment opened from the add button shows no Delete caption.
        assertFalse(showsDelete(editor.getWindow().getDecorView()));
        typeClient(editor, "Ann Lee");
        pickTime(editor, R.id.btnTime, 10, 0);
        choose(editor, R.id.btnDuration, R.id.time_forty_five_minutes);
        apply(editor);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        long id = lastStoredId();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH), col(id, R.string.appointment_day_of_month));
        assertEquals(10, col(id, R.string.appointment_hour_of_day));
        assertEquals(0, col(id, R.string.appointment_minute));
        // The end is worked out from the start plus the chosen duration: 10:00 plus 45 minutes
        // gives 10:45.
        assertEquals(10, col(id, R.string.appointment_end_hour));
        assertEquals(45, col(id, R.string.appointment_end_minute));
        // the length the searches and the mail template show
        assertEquals(45, col(id, R.string.appointment_duration_minutes));
        assertEquals(1, col(id, R.string.appointment_user_id));
        backToMain(editor);
        // After the reply reaches the calendar, the grid has a button for the new id with start
        // hour 10 and a 45-minute duration.
        AppointmentButton shown = gridButton(id);
        assertNotNull(shown);
        assertEquals(10, shown.getHour());
        assertEquals(45, shown.getDuration());
    }

    @Test
    public void editedToAnotherDayItMovesThere() {
        Calendar day = Calendar.getInstance();
        long id = store(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AddAppointmentActivity editor = editFromGrid(id);
        // Nine days on may fall in the next month or year, so year, month and day are all taken
        // from the moved Calendar.
        day.add(Calendar.DAY_OF_MONTH, 9);
        pickDate(editor, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        apply(editor);

        assertEquals(day.get(Calendar.DAY_OF_MONTH), col(id, R.string.appointment_day_of_month));
        // The editor's result names the new day in the d extra.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), shadowOf(editor).getResultIntent().getIntExtra("d", -1));
        // Only the day changes: the start hour stays at 10.
        assertEquals(10, col(id, R.string.appointment_hour_of_day));
        backToMain(editor);
        assertNotNull(gridButton(id));
    }

    @Test
    public void savingWithoutAClientIsRefusedWithTheWarning() {
        AddAppointmentActivity editor = newFromMain();
        long before = lastStoredId();
        // No client has been typed, so apply shows the warning toast and stores nothing.
        apply(editor);

        assertEquals(app.getString(R.string.warning_user_id_not_defined), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(before, lastStoredId());
    }

    @Test
    public void aSaveThatFailsIsReportedAndFreesTheScreen() {
        Calendar day = Calendar.getInstance();
        long id = store(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AddAppointmentActivity editor = editFromGrid(id);
        // With every client row gone, the appointment's client 1 no longer exists and the save
        // fails. The progress container must then be hidden again and the editor must stay open.
        db.getWritableDatabase().delete(app.getString(R.string.clients_table_name), null, null); // the client record is gone
        apply(editor);

        assertEquals(app.getString(R.string.warning_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, editor.findViewById(R.id.gen_progress_container).getVisibility());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void afterAPickedDateTheConflictCheckKeepsTheClientsServant() {
        ContentValues bo = new ContentValues();
        // Creates servant Bo and makes Bo the servant of every client. Ann Lee's servant is
        // therefore no longer 1.
        bo.put(s(R.string.servant_first_name), "Bo");
        ContentValues client = new ContentValues();
        client.put(s(R.string.client_servant_id), db.getWritableDatabase().insert(s(R.string.servants_table_name), null, bo));
        db.getWritableDatabase().update(s(R.string.clients_table_name), client, null, null);
        Calendar day = Calendar.getInstance();
        long id = store(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        appt(1, 0, 12); // servant 1 is busy from 12:00 to 13:00
        AddAppointmentActivity editor = editFromGrid(id);
        pickDate(editor, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Takes the editor through pause, stop, restart and resume after the date pick. The
        // conflict check that follows must still use the client's servant, Bo, so servant 1's
        // 12:00 booking does not block 12:00 to 12:30.
        editorController.pause().stop().restart().resume(); // the editor comes to the front again
        pickTime(editor, R.id.btnTime, 12, 0);
        choose(editor, R.id.btnDuration, R.id.time_thirty_minutes);

        assertTrue(editor.findViewById(R.id.btnApply).isClickable());
    }

    @Test
    public void anEndBeforeTheStartIsRefusedAndShownInTheDeletionColour() {
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Ann Lee");
        pickTime(editor, R.id.btnTime, 10, 0);
        // An end at 9:30, before the 10:00 start, is kept out of the store, and the end time is
        // drawn in the theme's deletionColor.
        pickTime(editor, R.id.btnEndTime, 9, 30);
        long before = lastStoredId();
        apply(editor);

        assertFalse(editor.isFinishing());
        assertEquals(before, lastStoredId());
        assertEquals(ViewStyler.resolveColor(editor, R.attr.deletionColor), ((TextView) editor.findViewById(R.id.txtEndTime)).getCurrentTextColor());
    }

    @Test
    public void aStoredAppointmentIsDeletedAfterTheConfirmDialog() {
        Calendar day = Calendar.getInstance();
        long id = store(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AddAppointmentActivity editor = editFromGrid(id);
        assertTrue(showsDelete(editor.getWindow().getDecorView()));
        // On a stored appointment btnChoice is the delete button. Nothing is removed until the
        // dialog is confirmed.
        editor.findViewById(R.id.btnChoice).performClick();
        confirmDialog();

        assertTrue(editor.isFinishing());
        // Either a null row or an empty one counts as deleted.
        assertTrue(row(id) == null || row(id).size() == 0);
        backToMain(editor);
        assertNull(gridButton(id));
    }

    @Test
    public void cancelLeavesWithoutSaving() {
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Ann Lee");
        long before = lastStoredId();
        editor.findViewById(R.id.btnCancel).performClick();

        // Cancel finishes with RESULT_CANCELED even though a client was typed, and no new row
        // appears.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(before, lastStoredId());
    }

    @Test
    public void aDurationPastMidnightEndsAt24() {
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Ann Lee");
        // 22:30 plus two hours would be 00:30 the next day. The stored end is capped at 24:00
        // instead of wrapping around.
        pickTime(editor, R.id.btnTime, 22, 30);
        choose(editor, R.id.btnDuration, R.id.time_two_hours);
        apply(editor);

        long id = lastStoredId();
        assertEquals(24, col(id, R.string.appointment_end_hour));
        assertEquals(0, col(id, R.string.appointment_end_minute));
    }

    @Test
    public void aDurationThatOverlapsAnotherAppointmentDisablesApply() {
        Calendar day = Calendar.getInstance();
        // The stored appointment runs from 10:00 to 10:45. A slot from 10:15 to 10:45 overlaps it
        // and disables apply, while a slot from 11:00 to 11:30 starts after it and enables apply
        // again.
        store(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AddAppointmentActivity editor = newFromMain();
        pickTime(editor, R.id.btnTime, 10, 15);
        choose(editor, R.id.btnDuration, R.id.time_thirty_minutes);
        // No client is typed here, so only the overlap decides whether apply can be clicked.
        assertFalse(editor.findViewById(R.id.btnApply).isClickable());
        pickTime(editor, R.id.btnTime, 11, 0);
        choose(editor, R.id.btnDuration, R.id.time_thirty_minutes);
        assertTrue(editor.findViewById(R.id.btnApply).isClickable());
    }

    @Test
    public void aChosenServiceIsSummedUpAndStoredAsTheServiceCode() {
        ContentValues service = new ContentValues();
        service.put(app.getString(R.string.event_name), "Wash");
        service.put(app.getString(R.string.event_duration), 30);
        service.put(app.getString(R.string.event_price), 20.0);
        long serviceId = db.getWritableDatabase().insert(app.getString(R.string.events_table_name), null, service);
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Ann Lee");
        editor.findViewById(R.id.btnService).performClick();
        Intent asked = shadowOf(editor).getNextStartedActivity();
        ServiceSelectAct picker = Robolectric.buildActivity(ServiceSelectAct.class, asked).setup().get();
        ((ListView) picker.findViewById(R.id.lstServices)).setItemChecked(0, true);
        picker.findViewById(R.id.btnServiceOk).performClick();
        answer(editor, asked, picker);

        // The summary's first child shows the chosen service's name.
        assertEquals("Wash", ((TextView) ((LinearLayout) editor.findViewById(R.id.lnrCodeSummary)).getChildAt(0)).getText().toString());
        apply(editor);
        // The service code column stores the service's row id as text, built here as "" +
        // serviceId.
        assertEquals("" + serviceId, row(lastStoredId()).getAsString(app.getString(R.string.appointment_scode)));
    }

    @Test
    public void theClientLastCalledIsFilledIn() {
        ContentValues phone = new ContentValues();
        phone.put(app.getString(R.string.client_cell_number), "5550100");
        db.getWritableDatabase().update(app.getString(R.string.clients_table_name), phone, null, null);
        // Ann Lee's number is set and then called before the editor opens. The editor matches that
        // number and fills in her name. The second call, with an empty number, comes after the
        // editor has been created.
        PhoneActions.call(main, "5550100");
        AddAppointmentActivity editor = newFromMain();
        PhoneActions.call(main, "");

        assertEquals("Ann Lee", ((TextView) editor.findViewById(R.id.txtUser)).getText().toString());
        apply(editor);
        assertEquals(1, col(lastStoredId(), R.string.appointment_user_id));
    }
}
