/*
 * Holds the shared setup and user steps for the editor tests. Before each test it builds the
 * calendar activity, allows exact alarms and notifications, and stores one client, Ann Lee. The
 * helpers work like a user would: they open the editor from the add button or from the grid's
 * long-press menu, drive the time and date picker screens and hand their results back with answer,
 * click popup entries, apply, and confirm dialogs. open records editorRequest and
 * editorController, which backToMain and the lifecycle-driving tests read, so an editor must be
 * opened through open before backToMain is called. The lookup helpers read stored rows by id and
 * find a grid button by its appointment id.
 */
package gmin.app.reservations.hr.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import app.settings.ItemRepository;
import app.settings.DatabaseHelper;

/** The steps a user takes from the calendar into the editor and back, shared by the editor and reminder tests. */
public abstract class EditorBaseTest {
    /**
     * The add button on the calendar, and the edit entry of the popup that a long press on a grid
     * button shows.
     */
    static final int ADD_BUTTON = R.id.add_appointment, MENU_EDIT = R.id.appt_open;
    Application app;
    ActivityController<CsAppMl21Activity> mainController;
    CsAppMl21Activity main;
    DatabaseHelper db;
    /**
     * The intent that started the current editor. receiveResult needs it to match the reply to the
     * request.
     */
    Intent editorRequest;
    ActivityController<AddAppointmentActivity> editorController;

    @Before
    public void startCalendarWithClient() {
        app = RuntimeEnvironment.getApplication();
        // The shadows report exact alarms as allowed and the notification permission as granted
        // before the calendar starts.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mainController = Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        main = mainController.get();
        db = new DatabaseHelper(app);
        ContentValues client = new ContentValues();
        client.put(app.getString(R.string.client_first_name), "Ann");
        client.put(app.getString(R.string.client_last_name), "Lee");
        // In the empty clients table this row gets id 1, which the tests use as client 1 when they
        // store appointments.
        db.getWritableDatabase().insert(app.getString(R.string.clients_table_name), null, client);
    }

    /**
     * Moves the paused main looper's clock on by 100 ms and runs everything posted within that
     * time. Work delayed longer than that stays queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    AddAppointmentActivity open(Intent request) {
        editorRequest = request;
        // setup takes the editor through create, start and resume. editorController stays
        // available so tests can drive further lifecycle steps.
        editorController = Robolectric.buildActivity(AddAppointmentActivity.class, request).setup();
        return editorController.get();
    }

    AddAppointmentActivity newFromMain() {
        main.findViewById(ADD_BUTTON).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is read exactly once.
        return open(shadowOf(main).getNextStartedActivity());
    }

    AddAppointmentActivity editFromGrid(long id) {
        gridButton(id).performLongClick();
        // The long press shows a popup menu. The looper must run before the popup can be found and
        // its edit entry clicked.
        idle();
        latestPopup().getContentView().findViewById(MENU_EDIT).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** The picker's reply is handed back to the editor as Android would. */
    static void answer(Activity editor, Intent asked, Activity picker) {
        // The picker must already have called setResult, because its result code and intent are
        // read from its shadow and passed on unchanged.
        shadowOf(editor).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Opens the picker for the start or end time, depending on the button id given.
     */
    static void pickTime(AddAppointmentActivity editor, int button, int h, int m) {
        editor.findViewById(button).performClick();
        Intent asked = shadowOf(editor).getNextStartedActivity();
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, asked).setup().get();
        ((NumberPicker) picker.findViewById(R.id.npTimeHour)).setValue(h);
        ((NumberPicker) picker.findViewById(R.id.npTimeMinute)).setValue(m / 5);
        picker.findViewById(R.id.btnTimeOk).performClick();
        answer(editor, asked, picker);
    }

    static void pickDate(AddAppointmentActivity editor, int y, int m, int d) {
        editor.findViewById(R.id.btnDate).performClick();
        Intent asked = shadowOf(editor).getNextStartedActivity();
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, asked).setup().get();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(y, m, d);
        picker.findViewById(R.id.btnDateOk).performClick();
        answer(editor, asked, picker);
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens a popup menu of the editor and clicks one of its entries. */
    static void choose(AddAppointmentActivity editor, int menuButton, int entry) {
        editor.findViewById(menuButton).performClick();
        latestPopup().getContentView().findViewById(entry).performClick();
        // The looper runs after the click so that any work the choice posts, such as the overlap
        // check, has finished before the asserts.
        idle();
    }

    static void typeClient(AddAppointmentActivity editor, String name) {
        ((TextView) editor.findViewById(R.id.txtUser)).setText(name);
    }

    /**
     * Apply may post its save and finish, so the looper runs before the caller inspects the
     * result.
     */
    static void apply(AddAppointmentActivity editor) {
        editor.findViewById(R.id.btnApply).performClick();
        idle();
    }

    static void confirmDialog() {
        // Only the most recently shown dialog is used. Its yes_button is the confirming choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        idle();
    }

    /** The editor's reply reaches the calendar, which then comes to the front again. */
    void backToMain(AddAppointmentActivity editor) {
        shadowOf(main).receiveResult(editorRequest, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The reply is delivered first, then the calendar is paused and resumed, as happens when
        // it comes back to the front, so it reloads the grid.
        mainController.pause().resume();
        idle();
    }

    long lastStoredId() {
        // MAX(_id) is the newest appointment's id. On an empty table it is NULL, which getLong
        // reads as 0, so tests can compare a before and an after value to prove that nothing was
        // stored.
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT MAX(_id) FROM " + app.getString(R.string.appointments_table_name), null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    ContentValues row(long id) {
        return ItemRepository.loadAppointment(id, app, db);
    }

    int col(long id, int name) {
        // getAsInteger returns null for a missing column, and unboxing that to int then throws
        // NullPointerException.
        return row(id).getAsInteger(app.getString(name));
    }

    AppointmentButton gridButton(long id) {
        // Searches the calendar's whole view tree. The result is null when no button currently
        // shows that appointment.
        return find(main.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first search: the view itself is checked before its children, children are checked in
     * order, and the first match wins.
     */
    private static AppointmentButton find(View v, long id) {
        if (v instanceof AppointmentButton && ((AppointmentButton) v).getAppointmentId() == id) return (AppointmentButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AppointmentButton found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    String s(int id) { return app.getString(id); }

    /** An appointment of the client, hour to hour + 1, dayOffset days from today, with servant 1. */
    long appt(long client, int dayOffset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        ContentValues v = new ContentValues();
        v.put(s(R.string.appointment_year), c.get(Calendar.YEAR));
        v.put(s(R.string.appointment_month_of_year), c.get(Calendar.MONTH));
        v.put(s(R.string.appointment_day_of_month), c.get(Calendar.DATE));
        v.put(s(R.string.appointment_hour_of_day), hour);
        v.put(s(R.string.appointment_minute), 0);
        v.put(s(R.string.appointment_end_hour), hour + 1);
        v.put(s(R.string.appointment_end_minute), 0);
        v.put(s(R.string.appointment_duration_minutes), 60);
        v.put(s(R.string.appointment_servant_id), 1);
        v.put(s(R.string.appointment_user_id), client);
        return db.getWritableDatabase().insert(s(R.string.appointments_table_name), null, v);
    }
}
