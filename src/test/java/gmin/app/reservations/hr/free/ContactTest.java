/*
 * Tests how the calendar reaches a customer: mail, SMS and call intents, direct SMS sending, and
 * the day's SMS reminders. It also tests when each of these menu rows is hidden. Each test inserts
 * customers and appointments, and setUp then configures the device and settings and reloads the
 * calendar so the rows get grid buttons. menuOf long-clicks an appointment's button to open its
 * popup menu. choose clicks one entry and returns the activity intent it started. The static
 * helpers answer the text-input dialog, find the started SMS service and run it, and ConfigTest
 * reuses them too.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.ContactSender;
import app.settings.DateFormatter;
import app.settings.SettingsStore;
import gmin.app.libsms.CsLibSmsSrvc;
import widgets.DateButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Mail, SMS, call and direct SMS to a customer, and the day's SMS reminders, from the calendar's menus. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends EditorBaseTest {

    /**
     * Like ConfigTest.client, but also stores an e-mail address. Empty strings stand for a missing
     * number or address.
     */
    long client(String first, String mobile, String email) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.client_first_name), first);
        v.put(s(R.string.client_last_name), "Doe");
        v.put(s(R.string.client_cell_number), mobile);
        v.put(s(R.string.client_email), email);
        return db.getWritableDatabase().insert(s(R.string.clients_table_name), null, v);
    }


    /** The device can phone, calls and SMS are allowed, every day is open, the signature is "Bob". */
    void setUp(boolean phone) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, phone);
        SettingsStore.updateSetting(app, s(R.string.setting_phone_enabled), "Y");
        SettingsStore.updateSetting(app, s(R.string.setting_signature), "Bob");
        ContentValues open = new ContentValues();
        open.put(s(R.string.active_day), 1);
        // A null where clause updates every row, so every day of the opening table becomes active.
        db.getWritableDatabase().update(s(R.string.attributesdaysoff_table), open, null, null);
        // The reload makes the calendar reread the rows and settings changed above, which is why
        // setUp must run after the inserts.
        mainController.pause().resume();
        idle();
    }

    View menuOf(long appt) {
        // A fresh popup is opened each time, so the rows' visibility reflects the settings and
        // device features at that moment.
        gridButton(appt).performLongClick();
        idle();
        return latestPopup().getContentView();
    }

    Intent choose(long appt, int entry) {
        menuOf(appt).findViewById(entry).performClick();
        idle();
        // Returns null when the entry started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Types into whichever dialog was shown last, so it must be called right after the action that
     * opens the input dialog.
     */
    static void answerInput(String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.inputView)).setText(text);
        ShadowDialog.getLatestDialog().findViewById(R.id.InputYesButton).performClick();
        idle();
    }

    static Intent smsService() {
        Intent next;
        // The loop condition does the work: it drains started services until one targets
        // CsLibSmsSrvc, discarding the others, and returns null when the queue runs out.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null && !next.getComponent().getClassName().equals(CsLibSmsSrvc.class.getName())) {
        }
        return next;
    }

    /** Runs the SMS stand-in on the intent the app started, as Android would. */
    static ShadowSmsManager.TextSmsParams runSmsService(Intent intent) {
        // Robolectric starts no service by itself, so the service is built and given
        // onStartCommand with flags 0 and start id 1, the way the system would deliver the intent.
        Robolectric.buildService(CsLibSmsSrvc.class, intent).create().startCommand(0, 1);
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void mailSmsCallAndDirectSmsReachTheCustomer() {
        long cy = client("Cy", "5550123", "cy@mail.example"), appt = appt(cy, 0, 11);
        setUp(true);

        Intent chooser = choose(appt, R.id.appt_email);
        // Mail goes through a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"cy@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold the signature and the formatted 60-minute duration; the text is
        // passed as the failure message so a mismatch shows it.
        assertTrue(text, text.contains("Bob") && text.contains(DateFormatter.formatDuration(app, 60)) && !text.contains("["));

        Intent sms = choose(appt, R.id.appt_sms);
        assertEquals("smsto:5550123", sms.getDataString());
        // The SMS intent reuses the mail body word for word.
        assertEquals(text, sms.getStringExtra("sms_body"));

        assertEquals("tel:5550123", choose(appt, R.id.appt_call).getDataString());

        // Without SEND_SMS the first attempt only asks for the permission and sends nothing.
        choose(appt, R.id.send_contact);
        assertEquals(ContactSender.REQUEST_SEND_SMS, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The permission result callback carries out the pending send once permission is granted.
        main.onRequestPermissionsResult(ContactSender.REQUEST_SEND_SMS, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowSmsManager.TextSmsParams direct = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550123", direct.getDestinationAddress());
        // The direct message is the customer's first and last name, a comma, a newline and the
        // signature.
        assertEquals("Cy Doe,\nBob", direct.getText());
    }

    @Test
    public void daySmsRemindersGoToTheSmsServiceForCustomersWithANumber() {
        // The second customer has an address but no number, so only the first one gets a reminder.
        long cy = client("Cy", "5550123", ""), eve = client("Eve", "", "eve@mail.example");
        appt(cy, 0, 10);
        appt(eve, 0, 12);
        setUp(true);
        ViewGroup dates = main.findViewById(R.id.dates_row);
        for (int i = 0; i < dates.getChildCount(); i++) {
            if (dates.getChildAt(i) instanceof DateButton) {
                // Long-clicking the first date button opens that day's popup menu.
                dates.getChildAt(i).performLongClick();
                break;
            }
        }
        idle();
        View dayMenu = latestPopup().getContentView();
        // Without permission for exact alarms the day SMS entry opens the system screen that
        // requests it, and the reminder text is not asked for.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        dayMenu.findViewById(R.id.day_sms).performClick();
        idle();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(main).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        dayMenu.findViewById(R.id.day_sms).performClick();
        idle();
        answerInput("See you tomorrow");

        Intent service = smsService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", service.getComponent().getClassName());
        assertEquals("RUN", service.getAction());
        // Numbers in "tn" and names in "cn" are parallel lists, one entry per customer with a
        // number.
        assertEquals(Arrays.asList("5550123"), service.getSerializableExtra("tn"));
        assertEquals(Arrays.asList("Cy Doe"), service.getSerializableExtra("cn"));
        ShadowSmsManager.TextSmsParams sent = runSmsService(service);
        assertEquals("5550123", sent.getDestinationAddress());
        assertEquals("See you tomorrow", sent.getText());
    }

    @Test
    public void noEntryWithoutAnAddressOrANumberOfFourCharacters() {
        // One customer has neither a number nor an address, and another has a three-character
        // number and a short address; both must lose every contact row.
        long none = appt(client("Eve", "", ""), 0, 9), shortOnes = appt(client("Flo", "123", "a@b"), 0, 11);
        long full = appt(client("Gus", "5550199", "gus@mail.example"), 0, 13);
        setUp(true);
        int[] rows = {R.id.appt_email_row, R.id.appt_sms_row, R.id.appt_call_row, R.id.send_contact_row};
        for (long appt : new long[] {none, shortOnes}) {
            View menu = menuOf(appt);
            for (int row : rows) assertEquals(View.GONE, menu.findViewById(row).getVisibility());
        }
        View menu = menuOf(full);
        for (int row : rows) assertEquals(View.VISIBLE, menu.findViewById(row).getVisibility());

        // calls and SMS off in the settings, then a device without a phone
        SettingsStore.updateSetting(app, s(R.string.setting_phone_enabled), "N");
        menu = menuOf(full);
        assertEquals(View.GONE, menu.findViewById(R.id.appt_sms_row).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.appt_call_row).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.send_contact_row).getVisibility());
        // setUp also resets the setting to "Y", so here the direct-send row is hidden only because
        // the device has no telephony feature.
        setUp(false);
        menu = menuOf(full);
        for (int row : new int[] {R.id.appt_sms_row, R.id.appt_call_row, R.id.send_contact_row}) {
            assertEquals(View.GONE, menu.findViewById(row).getVisibility());
        }
    }
}
