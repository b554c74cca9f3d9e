/*
 * Drives the client screens end to end under Robolectric, on top of the calendar and the client
 * Ann Lee that EditorBaseTest sets up before each test. Each screen is built from the intent that
 * the screen before it started. Each reply is handed back with answer or receiveResult, so the
 * screens talk only through intents and the shared database. The first test creates a client from
 * the editor, picks a client for the editor, and edits a client from the main menu. It then checks
 * that the calendar's details line shows the edited number. The second test shows that a client
 * needs a name, and that a client created while picking is returned to the caller.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.ItemDetailsReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The customers screen, picking a client for the editor, creating and editing one. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends EditorBaseTest {
    /**
     * Casts the found view to TextView, so an id that names some other kind of view fails with
     * ClassCastException instead of returning text.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }
    /**
     * setup runs create, start and resume, so the screen is in the state it would reach if Android
     * had launched it with the given intent.
     */
    static <T extends Activity> T screen(Class<T> cls, Intent asked) { return Robolectric.buildActivity(cls, asked).setup().get(); }
    /**
     * Counts every row of the clients table; it starts at 1 because of the Ann Lee row inserted
     * before each test.
     */
    long clients() { return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), app.getString(R.string.clients_table_name)); }

    @Test
    public void clientCreatedFromTheEditorPickedFromTheListAndEditedFromTheMainMenu() {
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Fox");
        // With a name already typed, the user icon starts the create screen, which takes the typed
        // text as the last name, as the next assert checks.
        editor.findViewById(R.id.imgUserIcon).performClick();
        Intent asked = shadowOf(editor).getNextStartedActivity();
        CreateUserActivity create = screen(CreateUserActivity.class, asked);
        assertEquals("Fox", text(create, R.id.cu_last_name));
        type(create, R.id.cu_first_name, "Dora");
        type(create, R.id.cu_mobile, "5550111");
        type(create, R.id.cu_email, "dora@mail.example");
        create.findViewById(R.id.cu_save).performClick();
        // The create screen's result code and intent reach the editor, which then shows first name
        // before last name, as "Dora Fox".
        answer(editor, asked, create);
        assertEquals("Dora Fox", text(editor, R.id.txtUser));
        // The new client's row id travels in user_db_id; the default -1 matches no row, so a
        // missing extra makes the e-mail check fail instead of passing silently.
        long dora = shadowOf(create).getResultIntent().getLongExtra("user_db_id", -1);
        assertEquals("dora@mail.example", ItemDetailsReader.readField(app, db, dora, 4));

        // This time no name is typed, so the icon asks for the client list in picking mode, which
        // the ppm extra marks as true.
        editor = newFromMain();
        editor.findViewById(R.id.imgUserIcon).performClick();
        asked = shadowOf(editor).getNextStartedActivity();
        assertTrue(asked.getBooleanExtra("ppm", false));
        CustomersActivity list = screen(CustomersActivity.class, asked);
        // In this list Ann Lee is at position 1 and Dora Fox at position 0, as the two item clicks
        // and their asserts show.
        shadowOf((ListView) list.findViewById(R.id.misc_list)).performItemClick(1);
        answer(editor, asked, list);
        assertEquals("Ann Lee", text(editor, R.id.txtUser));

        main.findViewById(R.id.menu_button).performClick();
        // The popup is read only after the looper has run, because getLatestPopupWindow sees only
        // a popup that has been shown.
        idle();
        latestPopup().getContentView().findViewById(R.id.menu_customers).performClick();
        list = screen(CustomersActivity.class, shadowOf(main).getNextStartedActivity());
        // Without the ppm extra a row click opens that client in the create screen, passing its
        // id, instead of returning a result.
        shadowOf((ListView) list.findViewById(R.id.misc_list)).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(dora, open.getLongExtra("user_db_id", -1));
        create = screen(CreateUserActivity.class, open);
        assertEquals("5550111", text(create, R.id.cu_mobile));
        type(create, R.id.cu_mobile, "5550222");
        create.findViewById(R.id.cu_save).performClick();
        // Saving an existing client updates its row: the count stays at 2 (Ann and Dora) instead
        // of growing to 3.
        assertEquals(2, clients());

        // Stores an appointment for Dora today from 12:00 to 13:00 with servant 1. The month comes
        // from Calendar, which counts from 0.
        Calendar c = Calendar.getInstance();
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.appointment_year), c.get(Calendar.YEAR));
        v.put(app.getString(R.string.appointment_month_of_year), c.get(Calendar.MONTH));
        v.put(app.getString(R.string.appointment_day_of_month), c.get(Calendar.DATE));
        v.put(app.getString(R.string.appointment_hour_of_day), 12);
        v.put(app.getString(R.string.appointment_minute), 0);
        v.put(app.getString(R.string.appointment_end_hour), 13);
        v.put(app.getString(R.string.appointment_end_minute), 0);
        v.put(app.getString(R.string.appointment_servant_id), 1);
        v.put(app.getString(R.string.appointment_user_id), dora);
        long appt = db.getWritableDatabase().insert(app.getString(R.string.appointments_table_name), null, v);
        // Pausing and resuming makes the calendar reload the day, so a button for the new row
        // exists before it is looked up.
        mainController.pause().resume();
        idle();
        gridButton(appt).performClick();
        idle();
        // The details line joins the full name and the mobile number with " / ", and shows the
        // 5550222 saved by the edit, not the 5550111 typed at creation.
        assertEquals("Dora Fox / 5550222", text(main, R.id.details_name));
    }

    @Test
    public void aClientNeedsANameAndOneCreatedWhilePickingIsPicked() {
        // Opens the list directly in picking mode, with no editor waiting for the answer.
        Intent pick = new Intent(app, CustomersActivity.class).putExtra("ppm", true);
        CustomersActivity list = screen(CustomersActivity.class, pick);
        list.findViewById(R.id.misc_action).performClick();
        Intent asked = shadowOf(list).getNextStartedActivity();
        // A new client is asked for with user_db_id -1. The default of 0 makes an absent extra
        // fail the assert.
        assertEquals(-1, asked.getLongExtra("user_db_id", 0));
        CreateUserActivity create = screen(CreateUserActivity.class, asked);
        type(create, R.id.cu_mobile, "5550333");
        create.findViewById(R.id.cu_save).performClick();
        // Saving with a mobile number but no name keeps the screen open and stores nothing: the
        // count stays at 1, Ann only.
        assertFalse(create.isFinishing());
        assertEquals(1, clients());

        type(create, R.id.cu_first_name, "Gil");
        create.findViewById(R.id.cu_save).performClick();
        assertEquals(2, clients());
        // Delivering RESULT_OK from the create screen makes the picking list finish at once, with
        // the new client as its own result.
        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertTrue(list.isFinishing());
        Intent picked = shadowOf(list).getResultIntent();
        // The reply names the client in pid. Reading field 0 of that row gives the first name
        // "Gil", and servant_db_id carries 1.
        assertEquals("Gil", ItemDetailsReader.readField(app, db, picked.getLongExtra("pid", -1), 0));
        assertEquals(1, picked.getLongExtra("servant_db_id", 0));
    }
}
