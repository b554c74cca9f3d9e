/*
 * Loads, once at creation, every client whose trimmed mobile number has at least four characters,
 * and shows them in a multiple-choice list. The Send button gathers the ticked rows into an
 * SmsRequest, then opens an input dialog prefilled with the signature setting. When the dialog is
 * confirmed with non-blank text, every entry gets that same text and the request goes to a service
 * in another package by an explicit intent. The screen then finishes.
 */
package gmin.app.reservations.hr.free;

import app.common.SmsRequest;
import app.settings.DatabaseHelper;
import app.settings.InputDialog;
import app.settings.SettingsStore;
import app.settings.ViewStyler;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * One text to several customers (started with ACTION_PICK): the user ticks customers that have a
 * mobile number, writes the text, and the texts go to the SMS service as the day reminders do
 * (gmin.app.libsms.CsLibSmsSrvc, action RUN, extras an, cn, tn, ts).
 */
public class MassMessageActivity2 extends ComponentActivity {
    /**
     * names and numbers are parallel to the list rows: position i in the list is index i here.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> numbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStyler.setTheme(this);
        setContentView(R.layout.misc_list_screen);
        ((TextView) findViewById(R.id.misc_title)).setText(R.string.misc_mass_message);

        DatabaseHelper db = new DatabaseHelper(this);
        String first = getString(R.string.client_first_name), last = getString(R.string.client_last_name), mobile = getString(R.string.client_cell_number);
        // Rows with a shorter or empty mobile number are left out. NULL numbers are excluded too,
        // because the comparison is not true for NULL, so getString(2) below always has a value.
        Cursor cursor = db.getReadableDatabase().query(getString(R.string.clients_table_name), new String[] {first, last, mobile},
                "LENGTH(TRIM(" + mobile + ")) >= 4", null, null, null, last + " COLLATE NOCASE, " + first + " COLLATE NOCASE");
        ArrayList<String> lines = new ArrayList<>();
        while (cursor.moveToNext()) {
            // names keep first-last order for the request, while the visible line puts the last
            // name first to match the sort.
            names.add((cursor.getString(0) + " " + cursor.getString(1)).trim());
            numbers.add(cursor.getString(2).trim());
            lines.add((cursor.getString(1) + " " + cursor.getString(0)).trim() + "   " + cursor.getString(2).trim());
        }
        cursor.close();
        // Everything needed has been copied into the lists, so the database is closed right away.
        db.close();

        ListView list = findViewById(R.id.misc_list);
        list.setEmptyView(findViewById(R.id.misc_empty));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, lines));

        Button send = findViewById(R.id.misc_action);
        send.setText(R.string.misc_send);
        send.setVisibility(View.VISIBLE);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeText();
            }
        });
    }

    private void writeText() {
        final SmsRequest request = new SmsRequest();
        SparseBooleanArray checked = ((ListView) findViewById(R.id.misc_list)).getCheckedItemPositions();
        for (int i = 0; i < names.size(); i++) {
            // Each ticked row starts with an empty text; the dialog callback overwrites every
            // text.
            if (checked.get(i)) request.add(names.get(i), numbers.get(i), "");
        }
        // With nothing ticked, no dialog opens.
        if (request.getNumbers().isEmpty()) return;

        String signature = SettingsStore.getSettingValue(this, getString(R.string.setting_signature));
        // The prefill is a newline followed by the signature, leaving the first line free for the
        // message; with no signature it starts empty.
        InputDialog.showInputDialog(this, getString(R.string.misc_mass_message), signature == null ? "" : "\n" + signature, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Any other button, a non-String result or blank text leaves the screen open and
                // sends nothing.
                if (msg.arg1 != R.id.InputYesButton || !(msg.obj instanceof String) || ((String) msg.obj).trim().isEmpty()) return false;
                for (int i = 0; i < request.getTexts().size(); i++) {
                    // trim strips surrounding whitespace, including the prefill's leading newline
                    // when nothing was written above the signature.
                    request.getTexts().set(i, ((String) msg.obj).trim());
                }
                Intent intent = new Intent();
                // The service is addressed by package and class name, so the intent reaches only
                // that component.
                intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                intent.putExtra("an", getString(R.string.app_name));
                intent.putExtra("cn", request.getNames());
                intent.putExtra("tn", request.getNumbers());
                intent.putExtra("ts", request.getTexts());
                intent.setAction("RUN");
                // From API 26 an app in the background may not call startService, so the service
                // is started as a foreground service, which must then call startForeground itself
                // soon after.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(intent);
                } else {
                    ContextCompat.startForegroundService(MassMessageActivity2.this, intent);
                }
                // The count shown is the number of recipients handed over, not the number of texts
                // confirmed as delivered.
                Toast.makeText(MassMessageActivity2.this, getString(R.string.misc_sent, request.getNumbers().size()), Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }
        });
    }
}
