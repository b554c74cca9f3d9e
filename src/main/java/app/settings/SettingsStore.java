/*
 * Keeps the app's settings as name/value rows in a SQLite config table and, on first run, builds
 * the database's other tables. The static helpers and the instance methods getSetting and
 * setSetting each open a fresh DatabaseHelper, query or update config rows matched by the name
 * column, and close the helper before returning. initDatabase probes each table with a one-row
 * query, creates it when the probe throws, and for several tables inserts default or sample rows.
 * Row ids from client types, icons and contacts are passed into the later appointment and note
 * rows, so that section order must be kept. The two migration methods move the local backup
 * directory to the first app-specific external files directory and then rewrite the stored path
 * row.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import app.storage.StorageHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Reads and writes the settings in table 'config' and creates the tables of the database
 * 
 */
public class SettingsStore {
	/**
	 * Used by every instance method to resolve resource strings and to build its DatabaseHelper,
	 * so it must stay valid for as long as the store is in use.
	 */
	private Context context;		// context for the activity the store was initiated from
	private final boolean ready;
	/**
	 * Version written with setVersion each time initDatabase creates a table. Being static and
	 * non-final, it is shared by all instances.
	 */
	private static int dbVersion = 1;
	
	/** 
	 * constructor for the store.
	 ****************************************************************************************
	 * @param context		context for the activity the store was initiated from
	 */
	public SettingsStore(Context context) {
		super();
		ready = false;
	    // The constructor only keeps the context. No database is opened until a method runs.
	    this.context = context;
	    
	}

	/**
	 * check if the table containing the settings already exists
	 * 
	 * @param context	the context in which the method is used
	 * @param mDbHelper	database helper handle
	 * ***************************************************************************************
	 * @return	true if table exists, false otherwise
	 */
	private static boolean tableExists(Context context, DatabaseHelper mDbHelper) {
		// The config table name comes from resources, so this probe targets the same table that
		// the read and update methods use.
		Resources res = context.getResources();
		String configTable = res.getString(R.string.config_table);
			try {
				// Asks for at most one value of the name column. Android's query builder skips
				// empty selection, group, having and order strings, so the SQL is a plain limited
				// select. A missing table makes SQLite throw, and the catch below turns that into
				// false.
				Cursor mCursor = mDbHelper.getWritableDatabase().query(configTable, new String[] {context.getString(R.string.name)}, "", new String[] {}, "", "", "", "1");
				int count = mCursor.getCount();
				mCursor.close();
				// True only when a row came back, and limit 1 caps the count at 1. A config table
				// that exists but holds no rows therefore reads as absent. initDatabase would then
				// attempt CREATE TABLE again, which throws and skips the defaults.
				if (count==1) return true;
			} catch (Exception e) {
			}
		
		// Reached when the query threw or returned no rows.
		return false;
	}
	
	/**
	 * retrieve all settings from database table config
	 * 
	 * @param context	the context in which the method is used
	 * ***************************************************************************************
	 * @return	ContentValues resultset containing all content of table config
	 */
	public static ContentValues readSettings(Context context) {
		// Gets one entry per config row, keyed by the parameter name. It stays empty when the
		// table cannot be read or has no rows.
		ContentValues cfgSettings = new ContentValues();
		Resources res = context.getResources();
		String configTable = res.getString(R.string.config_table);
		// A helper is created per call and closed before return, so the caller never holds a
		// database handle.
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		// The projection uses literal column names, while the loop finds the columns by the name
		// and value resource strings. Both must refer to the same columns, because getColumnIndex
		// gives -1 for a column that is not in the cursor.
		String[] columns = new String[] {"cfg_param_name", "cfg_param_value"};
		boolean exists = false;
		Cursor mCursor;

		try {
			// With no selection and no limit, every config row is returned. A missing table throws
			// here and leaves mCursor null.
			mCursor = mDbHelper.getWritableDatabase().query(configTable, columns, null, null, null, null, null, null);
			// Set only when the query returned, so the loop below never runs after a failed query.
			exists = true;
		} catch (Exception e) {
			mCursor = null;
		}

		// moveToFirst is false on an empty result, so the do-while body never runs for zero rows.
		if (exists == true && mCursor != null && mCursor.moveToFirst()) {
			do {
				String param = mCursor.getString(mCursor.getColumnIndex(res.getString(R.string.name)));
				String value = mCursor.getString(mCursor.getColumnIndex(res.getString(R.string.value)));
				// A repeated name would overwrite the earlier value in the map. The name column is
				// created as the primary key, however, so each name appears once.
				cfgSettings.put(param,  value);
			} while (mCursor.moveToNext());
		}

		// The cursor is closed on both the filled and the empty path. It is null only after a
		// failed query.
		if (mCursor != null) {
			mCursor.close();
		}

		// The helper is closed even when nothing was read.
		mDbHelper.close();
		
		return cfgSettings; 
	}

	/**
	 * retrieve a particular setting from database table config
	 * 
	 * @param context		the context in which the method is used
	 * @param settingName	name of the setting to be retrieved
	 * ***************************************************************************************
	 * @return	String resultvalue for setting in config
	 */
	public static String getSettingValue(Context context, String settingName) {
		// Static twin of getSetting that takes the context as a parameter. The migration methods
		// call it while their own helper is still open.
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		Resources res = context.getResources();
		// Both name and value are projected, but only the value is read back.
		String[] columns = new String[] {res.getString(R.string.name), res.getString(R.string.value)};
		String[] selectionArgs = new String[] {settingName};
		// settingName is bound through selectionArgs as a ? parameter rather than spliced into the
		// SQL text.
		String selection = context.getString(R.string.name) + " = ?";
		String configTable = res.getString(R.string.config_table);
		// Stays null when the table or the named row is missing or the query throws, so null means
		// "no value" for every kind of failure.
		String settingValue = null;
		Cursor mCursor = null;

		try {
			mCursor = mDbHelper.getWritableDatabase().query(configTable, columns, selection, selectionArgs, null, null, null, null);
			// Only the first matching row is read. Because name is the primary key, at most one
			// row can match.
			if (mCursor != null && mCursor.moveToFirst()) {
				settingValue = mCursor.getString(mCursor.getColumnIndex(res.getString(R.string.value)));
			}
		} catch (Exception e) {
		}

		// Closed here, outside the try, so an exception after the query still releases the cursor.
		if (mCursor != null) {
			mCursor.close();
		}

		mDbHelper.close();
		// The helper is already closed, and the caller gets only the string.
		return settingValue;
	}

	/**
	 * updates the value of an existing setting
	 *
	 * @param context	the context in which the method is used
	 * @param paramName	name of parameter to be set
	 * @param paramValue new value for parameter
	 *****************************************************************************************
	 */
	public static void updateSetting(Context context, String paramName, String paramValue) {
		// Fresh helper for this single update, closed at the end.
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		ContentValues cfgSettings = new ContentValues();
		Resources res = context.getResources();
		String[] selectionArgs = new String[] {paramName};
		String selection = context.getString(R.string.name) + " = ?";
		String configTable = res.getString(R.string.config_table);

		// Concatenation with an empty string turns a null paramValue into the four-letter text
		// null rather than SQL NULL. Any other value is stored as its string form.
		cfgSettings.put(context.getString(R.string.value), "" + paramValue);
		// update changes only existing rows. A name that is not stored changes nothing, and no row
		// is inserted. There is no catch here, so a missing table throws to the caller.
		mDbHelper.getWritableDatabase().update(configTable, cfgSettings, selection, selectionArgs);

		// Closed after the update. If update throws, this line is not reached.
		mDbHelper.close();
	}

	/**
	 * Recursively moves a directory or file
	 */
	private static void moveRecursively(File source, File target) {
		// A directory is moved child by child into a same-named entry under target, then removed
		// once it is empty.
		if (source.isDirectory()) {
			// listFiles returns null when the directory cannot be listed. Iterating it then
			// throws, which ends the whole move.
			for (File child : source.listFiles()) {
				// The target mirrors the source layout. For example, old/a/b.txt goes to
				// new/a/b.txt.
				moveRecursively(child, new File(target, child.getName()));
			}
			// delete succeeds only on an empty directory. Any child left behind makes this throw,
			// and the callers treat that as a failed move.
			if (!source.delete()) throw new RuntimeException();
		} else {
			if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
				throw new RuntimeException();
			}
			// renameTo does not copy between filesystems. When it returns false the recursion
			// stops here, and files moved earlier stay at target.
			if (!source.renameTo(target)) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Moves the storage directory to the current default location and stores the new path in table config.
	 *
	 */
	public static void migrateStoragePath(Context context) {
		//Abort if root is not accessible
		if (ContextCompat.getExternalFilesDirs(context, null)[0] == null) return;

		//Get old and new path
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		// Holds the new name/value pair for the single config row whose name is the storage-path
		// key.
		ContentValues cfgSettings = new ContentValues();
		// The same name = ? selection used by the update methods, bound to the storage-path key.
		String selection = context.getString(R.string.name) + " = ?";
		String[] selectionArgs = new String[] {context.getString(R.string.config_storage_path)};
		// Resolved here because the update at the end writes directly through mDbHelper.
		String configTable = context.getResources().getString(R.string.config_table);

		// Without a config table there is no stored path to read or update, so the helper is
		// closed and nothing is moved.
		if (!tableExists(context, mDbHelper)) {
			mDbHelper.close();
			return;
		}

		// getSettingValue opens and closes its own helper, so this read uses a separate connection
		// while mDbHelper stays open.
		final String oldPath = SettingsStore.getSettingValue(context, context.getString(R.string.config_storage_path));
		// The target path is the first external files directory joined by the platform separator
		// to the backup folder name resource. initDatabase stores a path built by the same
		// formula.
		final String newPath = ContextCompat.getExternalFilesDirs(context, null)[0]+File.separator+context.getString(R.string.default_localbackup_destination);

		//Migrate data if path has changed
		if (oldPath != null && !oldPath.equals(newPath)) {
			//Migrate recursively
			try {
				// Move errors are printed. While anything is left at oldPath, the stored path is
				// kept so those files stay reachable; a missing oldPath is switched to newPath.
				moveRecursively(new File(oldPath), new File(newPath));
			} catch (Exception ex) {
				// Only the stack trace is reported. The method does not rethrow.
				ex.printStackTrace();
				if (new File(oldPath).exists()) {
					// This early return skips the close at the end, so the helper is closed here
					// as well.
					mDbHelper.close();
					return;
				}
			}
		}

		// The name is put too, but the selection already pins the row to that name, so only the
		// value actually changes.
		cfgSettings.put(context.getString(R.string.name), context.getString(R.string.config_storage_path));
		// Once the move has succeeded or there was nothing to move, the row points to newPath.
		// When oldPath was null, no move is tried and the row is still updated if it exists.
		cfgSettings.put(context.getString(R.string.value), newPath);

		// Update failures are ignored. The method returns normally whether or not the row changed.
		try {
			//Set new path
			mDbHelper.getWritableDatabase().update(configTable, cfgSettings, selection, selectionArgs);
		} catch (Exception ex) {
			;
		}

		// Closed on the normal path after the update.
		mDbHelper.close();
	}

	/**
	 * Same as migrateStoragePath, but uses the given database helper and leaves it open.
	 *
	 */
	public static void migrateStorageInDb(Context context, DatabaseHelper mDbHelper) {
		// abort if root is not accessible
		if (ContextCompat.getExternalFilesDirs(context, null)[0] == null) return;

		// get old and new path
		ContentValues cfgSettings = new ContentValues();
		// Built the same way as in migrateStoragePath, but writes go through the helper the caller
		// passed in.
		String   selection        = context.getString(R.string.name) + " = ?";
		String[] selectionArgs    = new String[] { context.getString(R.string.config_storage_path) };
		// Resolved from the context's resources and matches the table probed by tableExists.
		String configTable        = context.getResources().getString(R.string.config_table);

		// Unlike migrateStoragePath, this return leaves the passed helper open. The caller owns
		// it.
		if (!tableExists(context, mDbHelper)) {
			return;
		}

		// The old path is still read through getSettingValue, which uses its own helper rather
		// than the one passed in.
		final String oldPath = SettingsStore.getSettingValue(context, context.getString(R.string.config_storage_path));
		// Same formula as in migrateStoragePath and initDatabase, so all three agree on the
		// default location.
		final String newPath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.default_localbackup_destination);

		if (newPath != null) {
			if ( (oldPath != null) && (!oldPath.equals(newPath)) ) {
				//Migrate recursively
				try {
					// As in migrateStoragePath, a failed move keeps the path row while anything is
					// left at oldPath.
					moveRecursively(new File(oldPath), new File(newPath));
				} catch (Exception ex) {
					// The failure is printed and not rethrown.
					ex.printStackTrace();
					if (new File(oldPath).exists()) {
						// Returns without touching the row or closing the helper. Every exit from
						// this method leaves the helper to the caller.
						return;
					}
				}
			}

			// The update values are put only after a successful move or when no move was needed.
			cfgSettings.put(context.getString(R.string.name), context.getString(R.string.config_storage_path));
			// newPath becomes the stored value. Later readers of the storage-path setting get this
			// directory.
			cfgSettings.put(context.getString(R.string.value), newPath);
			try {
				// Writes through the caller's helper, which is still open when the method returns.
				mDbHelper.getWritableDatabase().update(configTable, cfgSettings, selection, selectionArgs);
			} catch (Exception ex) {
				;
			}
		}
	}
	
	/**
	 * retrieve a single pre-selected setting from table config. Uses database handle retrieved within the method
	 * 
	 * @param settingName		name of setting to be retrieved
	 * ***************************************************************************************
	 * @return	value for setting, or null if error or setting name does not exist
	 */
	public String getSetting(String settingName) {
		// Instance version of getSettingValue that uses the context kept by the constructor.
		// initDatabase calls it to read the config defaults back.
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		Resources res = context.getResources();
		// Name and value columns are resolved from resources. Only the value column is read.
		String[] columns = new String[] {res.getString(R.string.name), res.getString(R.string.value)};
		String[] selectionArgs = new String[] {settingName};
		// The setting name is bound as a ? argument, so quotes in it cannot change the SQL.
		String selection = context.getString(R.string.name) + " = ?";
		String configTable = res.getString(R.string.config_table);
		// Returned as null for a missing table, a missing row or any query exception.
		String settingValue = null;
		Cursor mCursor = null;
		
		try {
			mCursor = mDbHelper.getWritableDatabase().query(configTable, columns, selection, selectionArgs, null, null, null, null);
			// Only the first row is used. The primary key on name allows at most one.
			if (mCursor != null && mCursor.moveToFirst()) {
				settingValue = mCursor.getString(mCursor.getColumnIndex(res.getString(R.string.value)));
            }
		} catch (Exception e) {
		}

		// Closed outside the try so the cursor is released even if reading the value threw.
		if (mCursor != null) {
			mCursor.close();
		}
		// The helper is closed after every read. Each call pays the cost of opening the database.
		mDbHelper.close();
		return settingValue; 
	}
	
	/** 
	 * updates the value of an existing setting. Uses database handle retrieved within the method
	 ****************************************************************************************
	 * @param settingName		name of setting to be set
	 * @param settingValue		new value for parameter
	 */
	public void setSetting(String settingName, String settingValue) {
		// New helper per call, closed after the update.
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		ContentValues cfgSettings = new ContentValues();
		String[] selectionArgs = new String[] {settingName};
		String selection = context.getString(R.string.name) + " = ?";
		String configTable = context.getResources().getString(R.string.config_table);
		
		// A null settingValue is stored as the text null because of the empty-string
		// concatenation.
		cfgSettings.put(context.getString(R.string.value), "" + settingValue);
		// Only an existing row is updated. An unknown name is a silent no-op, and a missing table
		// throws to the caller.
		mDbHelper.getWritableDatabase().update(configTable, cfgSettings, selection, selectionArgs);
		
		// Not reached when update throws.
		mDbHelper.close();
	}
	
	/**
	 * check and create database tables if they do not yet exist
	 * 
	 * @param language	language stored as default, "en" if shorter than 2 characters
	 * @return boolean representing success (true) or failure (false) of operation
	 */
	public boolean initDatabase(String language) {
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create config table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

		Resources res = context.getApplicationContext().getResources();
		// One helper serves every probe, create and insert below and is closed only at the end.
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		// Projection for the existence probe of every table after config. Each of those tables is
		// created with an _id column.
		String[] columns = new String[] {"_id"};
		// Empty argument array to go with the empty selection string in each probe.
		String[] selectionArgs = {};
		// Reused flag: each section's probe sets it, and the check right after reads it.
		boolean exists = false;
		// Passed to tableExists and used for every default insert below.
		String configTable = context.getResources().getString(R.string.config_table);

		// Defaults are inserted only when this call creates the config table. An existing config
		// table is left unchanged.
		if (!tableExists(context, mDbHelper)) {
			// name is the primary key, so a second row with the same name makes insertOrThrow
			// throw.
			String sql = "CREATE TABLE "+configTable+"("+res.getString(R.string.name)+" TEXT PRIMARY KEY,"+res.getString(R.string.value)+" TEXT )";
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
				// Set only after CREATE succeeded, so a failed create skips all default inserts.
				exists = true;
			} catch (Exception e) {
				// Reached when the CREATE statement throws, for example because the table already
				// exists with no rows.
				exists = false;
			}

			// All config defaults below are written only on this path.
			if (exists == true) {
				// Version, locale and locking are set on the writable database. Later sections set
				// them again whenever they create a table.
				mDbHelper.getWritableDatabase().setVersion(dbVersion);
				mDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
				mDbHelper.getWritableDatabase().setLockingEnabled(true);
				// create default records
				String lang = language;
				// A single ContentValues is reused for all defaults. Each pair starts with clear
				// so that no value carries over.
				ContentValues cfgValues = new ContentValues();
				cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_day_active));
				// Stored as comma-separated day numbers. The days-off section below splits this on
				// commas and maps 1 to Sunday through 7 to Saturday. insertOrThrow is not caught,
				// so any failed default insert ends initDatabase with an exception, skips the
				// later tables and leaves the helper open.
				cfgValues.put(res.getString(R.string.value), "1,2,3,4,5,6");	mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_notification_advance_notice));
				cfgValues.put(res.getString(R.string.value), "15");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_call_goal));
				cfgValues.put(res.getString(R.string.value), "ALWAYS");	mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_time_earliest));
				// Must keep the hour-colon-minute form. The days-off section reads the part before
				// the colon as the daily start hour, so 10:00 gives 10.
				cfgValues.put(res.getString(R.string.value), "10:00");	mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_time_latest));
				// Read back the same way as the earliest time. 19:00 gives an end hour of 19.
				cfgValues.put(res.getString(R.string.value), "19:00");	mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_date_format));
				// Put as an Integer object from the integer resource, while the toast time below
				// is turned into text first. SQLite stores each according to its type.
				cfgValues.put(res.getString(R.string.value), res.getInteger(R.integer.date_dmy));	mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				// For example, a one-letter code becomes en, while a two-letter code such as de is
				// stored as given.
				if (lang.length() < 2) lang = "en";
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_language));
				cfgValues.put(res.getString(R.string.value), lang);		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_ringtone_client));
				cfgValues.put(res.getString(R.string.value), "Android Application");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_toast_display_time));
				// The integer resource is concatenated into a string before it is stored.
				cfgValues.put(res.getString(R.string.value), "" + res.getInteger(R.integer.toast_display));		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_birthdays_sync_months));
				cfgValues.put(res.getString(R.string.value), "7");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_reminder_postpone_time));
				cfgValues.put(res.getString(R.string.value), "-1");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_ringtone_uri_calls));
				// Stored as an empty string, not NULL, so a later read returns an empty value
				// rather than null.
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_ringtone_uri_reminders));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_dialer_vibrate_during_calt));
				// Y when either PhoneActions check reports support for this context, otherwise N.
				if (PhoneActions.isSupported(context) || PhoneActions.isSupportedLegacy(context)) cfgValues.put(res.getString(R.string.value), "Y");
				else cfgValues.put(res.getString(R.string.value), "N");
				mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);

				new StorageHelper();
				// Same path formula as the migration methods. On a fresh install the stored path
				// already equals their target, so they move nothing.
				final String path = ContextCompat.getExternalFilesDirs(context, null)[0]+File.separator+context.getString(R.string.default_localbackup_destination);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_storage_path));
				cfgValues.put(res.getString(R.string.value), path);		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				// The directory is created after its path row is inserted, so the row exists even
				// if creation fails.
				File dir = new File(path);
				// Creation failures and a false result from mkdirs are both ignored.
				if (!dir.isDirectory()) try {dir.mkdirs();} catch (Exception e) {}
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_github_repo));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_github_token));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.setting_periodic_backup));
				cfgValues.put(res.getString(R.string.value), "5");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.setting_period_cron_work_duration));
				cfgValues.put(res.getString(R.string.value), "15000");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_ringtone_uri_alarms));
				// Defaults of this kind copy a string resource as the value.
				cfgValues.put(res.getString(R.string.value), res.getString(R.string.calendar_alarms_uri));		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_ringtone_uri_appointments));
				cfgValues.put(res.getString(R.string.value), res.getString(R.string.contacts_ringtone_uri));		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_ringtone_uri_birthdays));
				cfgValues.put(res.getString(R.string.value), res.getString(R.string.telecom_ringtone_uri));		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_reminder_enable_prenotifications));
				cfgValues.put(res.getString(R.string.value), "0");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_reminder_enable_postnotifications));
				cfgValues.put(res.getString(R.string.value), "0");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_reminder_enable_notifications));
				cfgValues.put(res.getString(R.string.value), "0");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_reminder_minutes_before));
				cfgValues.put(res.getString(R.string.value), "-1");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_reminder_minutes_after));
				cfgValues.put(res.getString(R.string.value), "-1");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				// Cleared before the currency lookup because the symbol is computed before its
				// pair is put.
				cfgValues.clear();
				// The symbol comes from the locale of the resources' configuration.
				// Currency.getInstance throws for a locale without a supported country, and that
				// exception is not caught here.
				String currency = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
				// An empty symbol falls back to the currency_default resource.
				if (currency.isEmpty()) {
					currency = res.getString(R.string.currency_default);
				}
				cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointments_currency_symbol));
				cfgValues.put(res.getString(R.string.value), currency);		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointment_ringtone_uri));
				cfgValues.put(res.getString(R.string.value), res.getString(R.string.default_sms_ringtone));		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointment_sms_uri));
				cfgValues.put(res.getString(R.string.value), res.getString(R.string.default_sms_uri));		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointment_minutes_before));
				cfgValues.put(res.getString(R.string.value), "0");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointment_minutes_after));
				cfgValues.put(res.getString(R.string.value), "0");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointments_sms_reason));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointments_sms_client_salutation));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_colors_popup_until));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_colors_popup_from));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointments_popup_color));
				cfgValues.put(res.getString(R.string.value), "0");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointments_popup_until));
				cfgValues.put(res.getString(R.string.value), "0");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointments_popup_from));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_ringtone_uri_general));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_appointments_popup_text));
				cfgValues.put(res.getString(R.string.value), "");		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
				cfgValues.clear();	cfgValues.put(res.getString(R.string.name), res.getString(R.string.config_group_name));
				// This is the last config default. The clientTypes section follows whether or not
				// the config table was created.
				cfgValues.put(res.getString(R.string.value), res.getString(R.string.default_sms_group_name));		mDbHelper.getWritableDatabase().insertOrThrow(configTable, null, cfgValues);
			}
		}
		
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create clientTypes table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		Cursor mCursor;
		// Row ids of the inserted client types in insertion order. Only slots 0 to 14 are filled,
		// and the samples below read slots up to 12. When the table already exists, every slot
		// stays 0.
		long[] clientTypeIds = new long[20];
		// Table name from resources, like every table below.
		String clientTypeTable = res.getString(R.string.clientType_table);

		try {	// check if the table already exists
			// Probe for the _id column with limit 1. A missing table throws, but unlike
			// tableExists an existing table with zero rows counts as present.
			mCursor = mDbHelper.getWritableDatabase().query(clientTypeTable, columns, "", selectionArgs, "", "", "", "1");
			// Closed at once, since only the probe's success matters.
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			// Cleared so the final close does not act on a cursor from a failed probe, unless a
			// later probe reassigns it.
			mCursor = null;
			exists = false;
		}

		if (exists == false) {
			// _id is AUTOINCREMENT, so SQLite never reuses the id of a deleted row, and the insert
			// ids saved below are new rowids.
			String sql = "CREATE TABLE "+clientTypeTable+
					"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.pos)+" INTEGER DEFAULT -1,"+
					res.getString(R.string.clientType)+" TEXT DEFAULT '',"+
					res.getString(R.string.enter_type)+" TEXT DEFAULT '',"+
					res.getString(R.string.client_color) + " TEXT DEFAULT ''," +
					res.getString(R.string.client_type_description)+" TEXT DEFAULT '',"+
					res.getString(R.string.color_name)+" TEXT DEFAULT '',"+
					res.getString(R.string.login_state)+" INTEGER DEFAULT 0,"+
					res.getString(R.string.client_type_state)+" INTEGER DEFAULT 1,"+
					res.getString(R.string.ringtone_client)+" INTEGER,"+
					res.getString(R.string.color)+" INTEGER DEFAULT -1,"+
					res.getString(R.string.external_id)+" INTEGER DEFAULT -1 )";
			// A failed CREATE is not reported. The first insertOrThrow afterwards would then throw
			// out of initDatabase.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
			// create first records
			mDbHelper.getWritableDatabase().setVersion(dbVersion);
			mDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			mDbHelper.getWritableDatabase().setLockingEnabled(true);
			ContentValues cTypeValues = new ContentValues();
			// Each type row uses its display name for both the type and the color name, a ringtone
			// integer resource, and ColorResolver.colors at one above its id slot. Slot 0 uses
			// colors[1], and slot 14 uses colors[15].
			cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.standard));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.standard));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone1));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[1]);
			// insertOrThrow returns the new rowid, which is kept so that contacts and appointments
			// can link to this type.
			clientTypeIds[0] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.client));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.client));
			// Only this type sets login_state to 1. The others keep the column default 0.
			cTypeValues.put(res.getString(R.string.login_state), 1);
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone2));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[2]);
			// Slot 1 is used by the fifth sample contact and by one appointment per day.
			clientTypeIds[1] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.caterer));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.caterer));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone3));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[3]);
			clientTypeIds[2] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.shop));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.shop));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone4));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[4]);
			clientTypeIds[3] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.friend));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.friend));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone5));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[5]);
			clientTypeIds[4] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.holiday));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.holiday));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone6));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[6]);
			clientTypeIds[5] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.hotel));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.hotel));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone7));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[7]);
			clientTypeIds[6] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.medic));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.medic));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone8));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[8]);
			clientTypeIds[7] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.crafts));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.crafts));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone9));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[9]);
			clientTypeIds[8] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.birthday));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.birthday));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone10));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[10]);
			clientTypeIds[9] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.work));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.work));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone11));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[11]);
			clientTypeIds[10] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.birthday_reminder));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.birthday_reminder));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone12));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[12]);
			clientTypeIds[11] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.tickler));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.tickler));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone13));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[13]);
			clientTypeIds[12] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.group));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.group));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone14));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[14]);
			clientTypeIds[13] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
			cTypeValues.clear();	cTypeValues.put(res.getString(R.string.clientType), res.getString(R.string.service));
			cTypeValues.put(res.getString(R.string.color_name), res.getString(R.string.service));
			cTypeValues.put(res.getString(R.string.ringtone_client), res.getInteger(R.integer.ringtone15));
			cTypeValues.put(res.getString(R.string.color), ColorResolver.colors[15]);
			// This is the last of the 15 type rows. Slots 15 to 19 stay 0.
			clientTypeIds[14] = mDbHelper.getWritableDatabase().insertOrThrow(clientTypeTable, null, cTypeValues);
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create client icon table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		long[] clientIconIds = new long[17];
		// Icon table name from resources. The icon ids are saved in clientIconIds.
		String clientIconTable = res.getString(R.string.clienticon_table);

		try {	// check if the table already exists
			// Same _id probe as above, so a present but empty icon table is not refilled.
			mCursor = mDbHelper.getWritableDatabase().query(clientIconTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Column defaults cover any column the insert loop leaves out. The loop does not set
			// the icon type, so it gets the default 1.
			String sql = "CREATE TABLE "+clientIconTable+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.clientIcon) + " TEXT    DEFAULT ''," +
					res.getString(R.string.clientIconDescription) + " TEXT    DEFAULT ''," +
					res.getString(R.string.clientIsDefault) + " INTEGER DEFAULT  0," +
					res.getString(R.string.clientIconType) + " INTEGER DEFAULT  1," +
					res.getString(R.string.clientIconPos) + " INTEGER DEFAULT -1," +
					res.getString(R.string.clientTypeRate) + " REAL DEFAULT 0.0)";
			try {
				// Create errors are swallowed. A missing table then surfaces as an insertOrThrow
				// exception in the loop.
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
			// create first records
			mDbHelper.getWritableDatabase().setVersion(dbVersion);
			// Locking is not set in this section, unlike the others.
			mDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			ContentValues cIconValues = new ContentValues();
			// The four arrays are parallel: entry i of each describes the same icon row.
			int[] clientIcons = new int[]{
					R.string.standard_client_icon_unknown_user,
					R.string.default_client_icon_unknown_user,
					R.string.default_client_icon_user_tie,
					R.string.default_client_icon_user
			};
			int[] clientIconDescriptions = new int[]{
					R.string.standard_client_icon_unknown_user_desc,
					R.string.default_client_icon_unknown_user_desc,
					R.string.default_client_icon_user_tie_desc,
					R.string.default_client_icon_user_desc
			};
			// Rates are held as string resources and parsed with Double.parseDouble, so each must
			// be a decimal number or the parse throws.
			int[] clientIconRates = new int[]{
					R.string.standard_client_icon_unknown_user_rate,
					R.string.default_client_icon_unknown_user_rate,
					R.string.default_client_icon_user_tie_rate,
					R.string.default_client_icon_user_rate
			};
			// Positions are string resources parsed with Integer.parseInt, so they must be whole
			// numbers.
			int[] clientIconSortOrder = new int[]{
					R.string.standard_client_icon_unknown_user_pos,
					R.string.default_client_icon_unknown_user_pos,
					R.string.default_client_icon_user_tie_pos,
					R.string.default_client_icon_user_pos
			};

			// The bound 4 matches the array lengths. Adding an icon means extending all four
			// arrays and this bound.
			for (int i = 0; i < 4; i++) {
				cIconValues.clear();
				cIconValues.put(res.getString(R.string.clientIcon), res.getString(clientIcons[i]));
				cIconValues.put(res.getString(R.string.clientIconDescription), res.getString(clientIconDescriptions[i]));
				// Exactly one icon, the first, is flagged as the default.
				if (i == 0) cIconValues.put(res.getString(R.string.clientIsDefault), 1);
				else cIconValues.put(res.getString(R.string.clientIsDefault), 0);
				cIconValues.put(res.getString(R.string.clientTypeRate), Double.parseDouble(res.getString(clientIconRates[i])));
				cIconValues.put(res.getString(R.string.clientIconPos), Integer.parseInt(res.getString(clientIconSortOrder[i])));
				// Ids 0 to 3 are filled here and used to build the client_icons strings of the
				// sample appointments. If the table already existed, they stay 0.
				clientIconIds[i] = mDbHelper.getWritableDatabase().insertOrThrow(clientIconTable, null, cIconValues);
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create contact list if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String contactTable = res.getString(R.string.contact_table);
		// These stay 0 when the contact table already exists, so appointments and notes created
		// later would then point at contact id 0.
		long contactId = 0, contactId2 = 0, contactId3 = 0, contactId4 = 0, contactId5 = 0, contactId6 = 0, contactId7 = 0;

		try {	// check if the table already exists
			// Probe for the contact table. An existing empty table is not seeded.
			mCursor = mDbHelper.getWritableDatabase().query(contactTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Only the company and external_id columns have defaults. Other unset columns are
			// NULL.
			String sql = "CREATE TABLE "+contactTable+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.contact_type)+" INTEGER,"+
					res.getString(R.string.ref)+" INTEGER,"+
					res.getString(R.string.lastname)+" TEXT,"+
					res.getString(R.string.firstname)+" TEXT, "+
					res.getString(R.string.phone)+" TEXT, "+
					res.getString(R.string.email)+" TEXT,"+
					res.getString(R.string.company)+" TEXT DEFAULT '',"+
					res.getString(R.string.street)+" TEXT,"+
					res.getString(R.string.external_id)+" INTEGER DEFAULT -1 )";
			// A swallowed create error leads to an exception at the first sample insert.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}

			// create first records
			mDbHelper.getWritableDatabase().setVersion(dbVersion);
			// Set again because this section may be the first to create a table in this call.
			mDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			mDbHelper.getWritableDatabase().setLockingEnabled(true);
			ContentValues contactValues = new ContentValues();
				// The first sample contact links to client type slot 0. Each sample sets ref to
				// -1.
				contactValues.put(res.getString(R.string.contact_type), clientTypeIds[0]);
				contactValues.put(res.getString(R.string.ref), -1);
						contactValues.put(res.getString(R.string.lastname), res.getString(R.string.first_name_1));
						contactValues.put(res.getString(R.string.firstname), res.getString(R.string.last_name_1));
						contactValues.put(res.getString(R.string.phone), "+10000000001");
						contactValues.put(res.getString(R.string.email), "contact1@mail.example");
						contactValues.put(res.getString(R.string.company), res.getString(R.string.sample_company) + "_1");
						contactValues.put(res.getString(R.string.street), res.getString(R.string.postaladdress_1));
			// Row id kept for the appointments and the notes created below.
			contactId = mDbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contactValues);
				// Later contacts link to type slots 2, 3, 6, 1, 10 and 12, in that order.
				contactValues.clear();	contactValues.put(res.getString(R.string.contact_type), clientTypeIds[2]);
				contactValues.put(res.getString(R.string.ref), -1);
						contactValues.put(res.getString(R.string.lastname), res.getString(R.string.first_name_2));
						contactValues.put(res.getString(R.string.firstname), res.getString(R.string.last_name_2));
						contactValues.put(res.getString(R.string.phone), "+10000000002");
						contactValues.put(res.getString(R.string.email), "contact2@mail.example");
						contactValues.put(res.getString(R.string.company), res.getString(R.string.sample_company) + "_2");
						contactValues.put(res.getString(R.string.street), res.getString(R.string.postaladdress_2));
			contactId2 = mDbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contactValues);
				contactValues.clear();	contactValues.put(res.getString(R.string.contact_type), clientTypeIds[3]);
				contactValues.put(res.getString(R.string.ref), -1);
						contactValues.put(res.getString(R.string.lastname), res.getString(R.string.first_name_3));
						contactValues.put(res.getString(R.string.firstname), res.getString(R.string.last_name_3));
						contactValues.put(res.getString(R.string.phone), "+10000000003");
						contactValues.put(res.getString(R.string.email), "contact3@mail.example");
						contactValues.put(res.getString(R.string.company), res.getString(R.string.sample_company) + "_3");
						contactValues.put(res.getString(R.string.street), res.getString(R.string.postaladdress_3));
			contactId3 = mDbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contactValues);
				contactValues.clear();	contactValues.put(res.getString(R.string.contact_type), clientTypeIds[6]);
				contactValues.put(res.getString(R.string.ref), -1);
						contactValues.put(res.getString(R.string.lastname), res.getString(R.string.first_name_4));
						contactValues.put(res.getString(R.string.firstname), res.getString(R.string.last_name_4));
						contactValues.put(res.getString(R.string.phone), "+10000000004");
						contactValues.put(res.getString(R.string.email), "contact4@mail.example");
						contactValues.put(res.getString(R.string.company), res.getString(R.string.sample_company) + "_4");
						contactValues.put(res.getString(R.string.street), res.getString(R.string.postaladdress_4));
			contactId4 = mDbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contactValues);
				contactValues.clear();	contactValues.put(res.getString(R.string.contact_type), clientTypeIds[1]);
				contactValues.put(res.getString(R.string.ref), -1);
						contactValues.put(res.getString(R.string.lastname), res.getString(R.string.first_name_5));
						contactValues.put(res.getString(R.string.firstname), res.getString(R.string.last_name_5));
						contactValues.put(res.getString(R.string.phone), "+10000000005");
						contactValues.put(res.getString(R.string.email), "contact5@mail.example");
						contactValues.put(res.getString(R.string.company), res.getString(R.string.sample_company) + "_5");
						contactValues.put(res.getString(R.string.street), res.getString(R.string.postaladdress_5));
			contactId5 = mDbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contactValues);
				contactValues.clear();	contactValues.put(res.getString(R.string.contact_type), clientTypeIds[10]);
				contactValues.put(res.getString(R.string.ref), -1);
						contactValues.put(res.getString(R.string.lastname), res.getString(R.string.first_name_6));
						contactValues.put(res.getString(R.string.firstname), res.getString(R.string.last_name_6));
						contactValues.put(res.getString(R.string.phone), "+10000000006");
						contactValues.put(res.getString(R.string.email), "contact6@mail.example");
						contactValues.put(res.getString(R.string.company), res.getString(R.string.sample_company) + "_6");
						contactValues.put(res.getString(R.string.street), res.getString(R.string.postaladdress_6));
			contactId6 = mDbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contactValues);
				contactValues.clear();	contactValues.put(res.getString(R.string.contact_type), clientTypeIds[12]);
				contactValues.put(res.getString(R.string.ref), -1);
						contactValues.put(res.getString(R.string.lastname), res.getString(R.string.first_name_7));
						contactValues.put(res.getString(R.string.firstname), res.getString(R.string.last_name_7));
						contactValues.put(res.getString(R.string.phone), "+10000000007");
						contactValues.put(res.getString(R.string.email), "contact7@mail.example");
						contactValues.put(res.getString(R.string.company), res.getString(R.string.sample_company) + "_7");
						contactValues.put(res.getString(R.string.street), res.getString(R.string.postaladdress_7));
			// The seventh contact is used twice per day in the appointment samples.
			contactId7 = mDbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contactValues);
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create contact details table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String contactDetailsTable = res.getString(R.string.contact_details_table);

		try {	// check if the table already exists
			// Contact details are only created, never seeded.
			mCursor = mDbHelper.getWritableDatabase().query(contactDetailsTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Links to a contact through detail_contact_id, with -1 as the default.
			String sql = "CREATE TABLE "+contactDetailsTable+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.detail_contact_id)+" INTEGER DEFAULT -1,"+
					res.getString(R.string.detail_type)+" TEXT DEFAULT '',"+
					res.getString(R.string.detail_value)+" TEXT DEFAULT '',"+
					res.getString(R.string.detail_label)+" TEXT DEFAULT '',"+
					res.getString(R.string.external_id)+" INTEGER DEFAULT -1 )";
			// Errors are ignored, and no inserts follow, so nothing throws later in this section.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create appointments table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String appointmentsTable = res.getString(R.string.activities_table);

		try {	// check if the table already exists
			// Probe for the appointments table. An existing table gets no sample rows.
			mCursor = mDbHelper.getWritableDatabase().query(appointmentsTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// The color and recurrence defaults are integer resources spliced into the DDL text,
			// so the resource values become part of the table definition.
			String sql = "CREATE TABLE "+appointmentsTable+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.activity_color) + " INTEGER DEFAULT " + res.getInteger(R.integer.default_color)+","+
					res.getString(R.string.client_no)+" INTEGER DEFAULT -1,"+
					res.getString(R.string.date_inserted)+" DATE DEFAULT 'NULL',"+
					res.getString(R.string.year)+" INTEGER,"+
					res.getString(R.string.month)+" INTEGER,"+
					res.getString(R.string.dayofmonth)+" INTEGER,"+
					res.getString(R.string.hour)+" INTEGER,"+
					res.getString(R.string.minute)+" INTEGER,"+
					res.getString(R.string.reminder)+" INTEGER,"+
					res.getString(R.string.wholeday)+" INTEGER,"+
					res.getString(R.string.duration)+" INTEGER,"+
					res.getString(R.string.contact_id)+" INTEGER,"+
					res.getString(R.string.recurrence)+" INTEGER DEFAULT " + res.getInteger(R.integer.no_recurring_period)+","+
					res.getString(R.string.title) + " TEXT DEFAULT ''," +
					res.getString(R.string.description)+" TEXT,"+
					res.getString(R.string.activity_client_type)+" INTEGER,"+
					res.getString(R.string.external_id) + " INTEGER DEFAULT -1," +
					res.getString(R.string.holiday_ref) + " INTEGER DEFAULT -1," +
					res.getString(R.string.tickler_ref) + " INTEGER DEFAULT -1," +
					res.getString(R.string.done) + " INTEGER DEFAULT -1," +
					res.getString(R.string.address) + " TEXT DEFAULT ''," +
					res.getString(R.string.client_icons) + " TEXT DEFAULT '',"+
					res.getString(R.string.last_occurred)+" DATE DEFAULT 0,"+
					res.getString(R.string.last_occurred_viewed)+" DATE DEFAULT 0,"+
					res.getString(R.string.common_price)+" REAL DEFAULT 0.0)";
			// A failed create surfaces only at the first insertOrThrow in the loop.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}

			// create first records
			ContentValues activitiesValues = new ContentValues();
			// Starts at the current moment and is moved one day per loop pass.
			Calendar cal = Calendar.getInstance();	// cal is initialized with today's current date and time

			// Numbers the sample titles across all days: 8 rows per day over 3 days gives lorem0
			// through lorem23.
			int counter = 0;
			// Base hour. Day i1 uses the hours hour+i1 to hour+i1+2, so day 2 uses 12, 13 and 14.
			int hour = 10;
			// Three passes, one per day, starting today.
			for (int i1 = 0; i1 < 3; i1++) {			// processes 3 successive days
				// Repeated on every pass, with the same effect each time.
				mDbHelper.getWritableDatabase().setVersion(dbVersion);
				mDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
				mDbHelper.getWritableDatabase().setLockingEnabled(true);
				// client_icons holds comma-joined pairs of icon id, colon and a number. The first
				// row's list has no leading comma, while the lists set below start with one.
				String iconList = clientIconIds[0]+":0";
				// Only this first row sets activity_color and date_inserted. The other rows keep
				// the column defaults.
				activitiesValues.clear();	activitiesValues.put(res.getString(R.string.activity_color), res.getInteger(R.integer.default_color));
				activitiesValues.put(res.getString(R.string.date_inserted), "2013-07-01");
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				// Calendar.MONTH is zero-based, so January is stored as 0 and December as 11.
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				// For example, day 0 gives 10, so this row starts at 10:15.
				activitiesValues.put(res.getString(R.string.hour), hour + i1);
				activitiesValues.put(res.getString(R.string.minute), 15);
				activitiesValues.put(res.getString(R.string.duration), 15);
				activitiesValues.put(res.getString(R.string.contact_id), contactId);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				// Post-increment: this row uses the current counter, and the next row gets one
				// more.
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_1));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[8]);
				activitiesValues.put(res.getString(R.string.client_icons), iconList);
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				// Built before the clear that follows, for the second row of the day.
				iconList = ","+clientIconIds[1]+":0,"+clientIconIds[2]+":3";
				// clear drops every key, so each row lists all of its own columns, and unset ones
				// fall back to the schema defaults.
				activitiesValues.clear();
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				activitiesValues.put(res.getString(R.string.hour), hour + i1);
				activitiesValues.put(res.getString(R.string.minute), 30);
				activitiesValues.put(res.getString(R.string.duration), 15);
				activitiesValues.put(res.getString(R.string.contact_id), contactId7);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_2));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[0]);
				activitiesValues.put(res.getString(R.string.client_icons), iconList);
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				// For the third row of the day, which reuses icon 2 and adds icon 3.
				iconList = ","+clientIconIds[2]+":3,"+clientIconIds[3]+":0";
				activitiesValues.clear();
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				activitiesValues.put(res.getString(R.string.hour), hour + i1);
				activitiesValues.put(res.getString(R.string.minute), 45);
				activitiesValues.put(res.getString(R.string.duration), 15);
				activitiesValues.put(res.getString(R.string.contact_id), contactId3);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_3));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[3]);
				activitiesValues.put(res.getString(R.string.client_icons), iconList);
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				activitiesValues.clear();
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				// One hour later. On day 0 the times run 10:15, 10:30, 10:45, then 11:00, 11:30,
				// 11:45, 12:00 and 12:15.
				activitiesValues.put(res.getString(R.string.hour), hour + i1 + 1);
				activitiesValues.put(res.getString(R.string.minute), 0);
				activitiesValues.put(res.getString(R.string.duration), 30);
				activitiesValues.put(res.getString(R.string.contact_id), contactId2);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_4));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[2]);
				// From here on, rows set no client_icons and get the column default.
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				activitiesValues.clear();
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				activitiesValues.put(res.getString(R.string.hour), hour + i1 + 1);
				activitiesValues.put(res.getString(R.string.minute), 30);
				activitiesValues.put(res.getString(R.string.duration), 15);
				activitiesValues.put(res.getString(R.string.contact_id), contactId4);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_5));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[6]);
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				activitiesValues.clear();
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				activitiesValues.put(res.getString(R.string.hour), hour + i1 + 1);
				activitiesValues.put(res.getString(R.string.minute), 45);
				activitiesValues.put(res.getString(R.string.duration), 15);
				activitiesValues.put(res.getString(R.string.contact_id), contactId5);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_6));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[1]);
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				activitiesValues.clear();
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				// Two hours past the base for this day, for example 12:00 on day 0.
				activitiesValues.put(res.getString(R.string.hour), hour + i1 + 2);
				activitiesValues.put(res.getString(R.string.minute), 0);
				activitiesValues.put(res.getString(R.string.duration), 15);
				activitiesValues.put(res.getString(R.string.contact_id), contactId6);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_7));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[10]);
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				activitiesValues.clear();
				activitiesValues.put(res.getString(R.string.year), cal.get(Calendar.YEAR));
				activitiesValues.put(res.getString(R.string.month), cal.get(Calendar.MONTH));
				activitiesValues.put(res.getString(R.string.dayofmonth), cal.get(Calendar.DAY_OF_MONTH));
				activitiesValues.put(res.getString(R.string.hour), hour + i1 + 2);
				activitiesValues.put(res.getString(R.string.minute), 15);
				activitiesValues.put(res.getString(R.string.duration), 15);
				activitiesValues.put(res.getString(R.string.contact_id), contactId7);
				activitiesValues.put(res.getString(R.string.recurrence), res.getInteger(R.integer.no_recurring_period));
				activitiesValues.put(res.getString(R.string.title), res.getString(R.string.lorem)+counter++);
				activitiesValues.put(res.getString(R.string.description), res.getString(R.string.sample_activity_8));
				activitiesValues.put(res.getString(R.string.activity_client_type), clientTypeIds[12]);
				mDbHelper.getWritableDatabase().insertOrThrow(appointmentsTable, null, activitiesValues);
				// Moves to the next calendar day. Calendar carries the month and year over, so
				// three days starting on a month's last day span two months.
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create birthday table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String birthdayTable = res.getString(R.string.birthday_table);

		try {	// check if the table already exists
			// Probe for the birthday table, seeded only when it is created here.
			mCursor = mDbHelper.getWritableDatabase().query(birthdayTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Several date columns default to -1, and all_day defaults to 0.
			String sql = "CREATE TABLE "+birthdayTable+
						"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
						res.getString(R.string.todo_date) + " DATE DEFAULT -1,"+
						res.getString(R.string.birthday_contact_id) + " INTEGER DEFAULT -1,"+
						res.getString(R.string.birthday_client_type) + " INTEGER DEFAULT -1,"+
						res.getString(R.string.birthday_state) + " INTEGER DEFAULT -1,"+
						res.getString(R.string.all_day) + " INTEGER DEFAULT 0," +
						res.getString(R.string.birthday_done_date) + " DATE DEFAULT -1," +
						res.getString(R.string.birthday_caption) + " TEXT DEFAULT ''," +
						res.getString(R.string.birthday_note) + " TEXT DEFAULT ''," +
						res.getString(R.string.birthday_source) + " TEXT DEFAULT ''," +
						res.getString(R.string.birthday_changed_date) + " DATE DEFAULT -1," +
						res.getString(R.string.external_id) + " INTEGER DEFAULT -1, " +
						res.getString(R.string.birthday_ref) + " INTEGER DEFAULT -1 )";
				// Errors are swallowed, and the first insert throws if the table is missing.
				try {
					mDbHelper.getWritableDatabase().execSQL(sql);
				} catch (Exception e) {
				}
			// create first records
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, 7);
			cal.set(Calendar.MINUTE, 0);
			// Five rows 15 minutes apart: 07:00, 07:15, 07:30, 07:45 and 08:00.
			for (int i = 0; i < 5; i++) {
				ContentValues birthTValues = new ContentValues();
					birthTValues.put(res.getString(R.string.todo_date), cal.getTimeInMillis());
					// Only the fourth row (i == 3, the 07:45 one) is marked all-day.
					birthTValues.put(res.getString(R.string.all_day), (i==3?1:0));
					// Captions end in -1 through -5.
					birthTValues.put(res.getString(R.string.birthday_caption), res.getString(R.string.list_of_due)+"-"+(i+1));
				// Stored as epoch milliseconds in a DATE column.
				mDbHelper.getWritableDatabase().insertOrThrow(birthdayTable, null, birthTValues);
				// Moves forward 15 minutes for the next row.
				cal.add(Calendar.MINUTE, 15);
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create items table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String itemsTable = res.getString(R.string.items_table);

		try {	// check if the table already exists
			// Probe for the items table, which gets no sample rows.
			mCursor = mDbHelper.getWritableDatabase().query(itemsTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Some numeric-looking columns, such as rate, amount and cost, are declared TEXT with
			// empty-string defaults, while the prices and position are REAL.
			String sql = "CREATE TABLE "+itemsTable+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.due_date)+" DATE DEFAULT -1,"+
					res.getString(R.string.due_time)+" TEXT DEFAULT '',"+
					res.getString(R.string.due_done)+" DATE DEFAULT -1,"+
					res.getString(R.string.due_description)+" TEXT DEFAULT ''," +
					res.getString(R.string.due_refers_to)+" DATE DEFAULT -1," +
					res.getString(R.string.date_added)+" DATE DEFAULT -1,"+
					res.getString(R.string.time_spent)+" TEXT DEFAULT ''," +
					res.getString(R.string.due_rate)+" TEXT DEFAULT ''," +
					res.getString(R.string.due_updated)+" TEXT DEFAULT '',"+
					res.getString(R.string.due_amount)+" TEXT DEFAULT ''," +
					res.getString(R.string.hourly_rate)+" TEXT DEFAULT ''," +
					res.getString(R.string.due_cost)+" TEXT DEFAULT ''," +
					res.getString(R.string.item_pos)+"  REAL DEFAULT 0.0," +
					res.getString(R.string.due_price)+"  REAL DEFAULT 0.0," +
					res.getString(R.string.total_price)+"  REAL DEFAULT 0.0," +
					res.getString(R.string.external_cost)+"  REAL DEFAULT 0.0," +
					res.getString(R.string.due_selectedupdatescopy)+" TEXT DEFAULT ''," +
					res.getString(R.string.due_filterselection)+" TEXT DEFAULT ''," +
					res.getString(R.string.due_filterpredefined)+" TEXT DEFAULT ''," +
					res.getString(R.string.group_pos)+" INTEGER DEFAULT 0,"+
					res.getString(R.string.due_selectedorderby)+" INTEGER DEFAULT 0,"+
					res.getString(R.string.due_selectedfilter)+" REAL DEFAULT -1.0," +
					res.getString(R.string.due_selectedorderasc)+" REAL DEFAULT -1.0," +
					res.getString(R.string.item_done)+" INTEGER DEFAULT 0 )";
			// Create errors are ignored, and no inserts depend on this table.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create automatic group table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String autoGroupTable = res.getString(R.string.automatic_group_table);

		try {	// check if the table already exists
			// Probe for the automatic group table.
			mCursor = mDbHelper.getWritableDatabase().query(autoGroupTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Only created. All columns default to 0, 0.0 or an empty string.
			String sql = "CREATE TABLE "+autoGroupTable+"( _id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.automatic_group_realm)+"  INTEGER DEFAULT 0," +
					res.getString(R.string.automatic_group_min_appts)+"  INTEGER DEFAULT 0," +
					res.getString(R.string.automatic_group_name)+" TEXT DEFAULT '',"+
					res.getString(R.string.automatic_group_max_appts)+" INTEGER DEFAULT 0,"+
					res.getString(R.string.automatic_group_min_amount)+" REAL DEFAULT 0.0 )";
			// A failure leaves the table missing without any error.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create DayOff table for all recurring week-days
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String daysoffTable = res.getString(R.string.daysoff_table);

		try {	// check if the table already exists
			// Probe for the days-off table.
			mCursor = mDbHelper.getWritableDatabase().query(daysoffTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Only created, with no rows.
			String sql = "CREATE TABLE " + daysoffTable + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
				res.getString(R.string.weekdayoff) + "  INTEGER DEFAULT 0," +
				res.getString(R.string.start_time) + "  INTEGER DEFAULT 0," +
				res.getString(R.string.dayoff_description) + " TEXT DEFAULT '' )";
			// Errors are swallowed.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create DaysOffAttributes table for days per week
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String attrDaysoffTable = res.getString(R.string.attributesdaysoff_table);

		try {	// check if the table already exists
			// Probe for the weekday attributes table. Rows are written only when this call creates
			// it.
			mCursor = mDbHelper.getWritableDatabase().query(attrDaysoffTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// The schema defaults give 10:00 to 18:00 and active, but the inserts below set every
			// column explicitly.
			String sql = "CREATE TABLE " + attrDaysoffTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					res.getString(R.string.weekday) + " INTEGER DEFAULT  0," +
					res.getString(R.string.active_day) + " INTEGER DEFAULT  1," +
					res.getString(R.string.day_starttime) + " INTEGER DEFAULT  10," +
					res.getString(R.string.day_starttime_minute) + " INTEGER DEFAULT  0," +
					res.getString(R.string.day_endtime) + " INTEGER DEFAULT  18," +
					res.getString(R.string.day_endtime_minute) + " INTEGER DEFAULT  0 )";
			// Stay 0 when a time setting cannot be read or parsed, so a day would then run from
			// hour 0 to 0.
			int start_hr = 0, end_hr = 0;
			// An exception anywhere in this block, including the CREATE, skips all weekday rows
			// without any report.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
				// Version and locale are set only after a successful create.
				mDbHelper.getWritableDatabase().setVersion(dbVersion);
				mDbHelper.getWritableDatabase().setLocale(Locale.getDefault());
				try {
					// getSetting opens a separate helper on the same database while mDbHelper is
					// still open. It reads the stored value, which on a fresh install is the
					// default written above.
					String start_time = getSetting(res.getString(R.string.config_time_earliest));
					// For example, 10:00 splits into 10 and 00.
					String [] parts = start_time.split(":");
					String hrStr = parts[0];
					// trim allows a leading space. For example, " 9:30" gives the text " 9", which
					// parses to 9.
					start_hr = Integer.parseInt(hrStr.trim());
				} catch (Exception e) {
				}
				try {
					// Same parsing as the start time. The default 19:00 gives 19.
					String end_time = getSetting(res.getString(R.string.config_time_latest));
					String [] parts = end_time.split(":");
					String hrStr = parts[0];
					end_hr = Integer.parseInt(hrStr.trim());
				} catch (Exception e) {
				}
				// Not in its own try. A missing setting makes getSetting return null, and that or
				// any non-number in the list throws to the outer catch, so no weekday rows are
				// written.
				String days[] = (getSetting(res.getString(R.string.config_day_active))).split(",");
				int length = days.length;
				// One flag per configured day number, all false until the list sets them.
				boolean sun=false, mon=false, tue=false, wed=false, thu=false, fri=false, sat=false;

				for (int i=0; i<length; i++) {
					// Numbers 1 to 7 map to Sunday through Saturday, and others are ignored. With
					// the default list 1,2,3,4,5,6, every flag except sat is set.
					switch(Integer.parseInt(days[i])) {
						case 1:
							sun=true;
							break;
						case 2:
							mon=true;
							break;
						case 3:
							tue=true;
							break;
						case 4:
							wed=true;
							break;
						case 5:
							thu=true;
							break;
						case 6:
							fri=true;
							break;
						case 7:
							sat=true;
							break;
						default:
							break;
					}
				}
				ContentValues attrDaysOffValues = new ContentValues();
				// Calendar.SUNDAY through SATURDAY are 1 to 7 and are stored as they are in the
				// weekday column.
				int[] weekdays = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
				// a weekday is active when the day before it is one of the configured working days
				for (int calDay : weekdays) {
					// With the default list, Monday through Saturday get 1, and Sunday gets 0
					// because sat is false.
					boolean defaultsetting = ((calDay == Calendar.TUESDAY) && mon) || ((calDay == Calendar.MONDAY) && sun)
							|| ((calDay == Calendar.WEDNESDAY) && tue) || ((calDay == Calendar.THURSDAY) && wed)
							|| ((calDay == Calendar.FRIDAY) && thu) || ((calDay == Calendar.SATURDAY) && fri)
							|| ((calDay == Calendar.SUNDAY) && sat);
					attrDaysOffValues.clear();
					attrDaysOffValues.put(res.getString(R.string.weekday), calDay);
					// The same start and end hours apply to every weekday, and both minute fields
					// are 0.
					attrDaysOffValues.put(res.getString(R.string.day_starttime), start_hr);
					attrDaysOffValues.put(res.getString(R.string.day_starttime_minute), 0);
					attrDaysOffValues.put(res.getString(R.string.day_endtime), end_hr);
					attrDaysOffValues.put(res.getString(R.string.day_endtime_minute), 0);
					attrDaysOffValues.put(res.getString(R.string.active_day), (defaultsetting ? 1 : 0));
					// Seven rows, one per weekday, each saved with insertOrThrow inside the outer
					// try.
					mDbHelper.getWritableDatabase().insertOrThrow(attrDaysoffTable, null, attrDaysOffValues);
				}
			} catch (Exception e) {
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create groups table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String groupsTable = res.getString(R.string.groups_table);

		try {	// check if the table already exists
			// Probe for the groups table.
			mCursor = mDbHelper.getWritableDatabase().query(groupsTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// Only created. The validity dates default to 0.
			String sql = "CREATE TABLE "+groupsTable+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.group_id) + " INTEGER DEFAULT -1,"+
					res.getString(R.string.group_contact_id) + " INTEGER DEFAULT -1,"+
					res.getString(R.string.group_valid_from) + " DATE DEFAULT 0,"+
					res.getString(R.string.group_valid_until) + " DATE DEFAULT 0 )";
			// Create errors are swallowed.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
		}

		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		// create notes table if it does not yet exist
		// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		String notesTable = res.getString(R.string.notes_table);

		try {	// check if the table already exists
			// Probe for the notes table, seeded only when it is created here.
			mCursor = mDbHelper.getWritableDatabase().query(notesTable, columns, "", selectionArgs, "", "", "", "1");
			mCursor.close();
			exists = true;
		} catch (Exception e) {	// the table does not yet exist or an error occurred
			exists = false;
		}

		if (exists == false) {
			// The note date is stored as epoch milliseconds, as the inserts below show.
			String sql = "CREATE TABLE "+notesTable+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					res.getString(R.string.note_contact_id) + " INTEGER DEFAULT 0,"+
					res.getString(R.string.note_date) + " DATE DEFAULT 0," +
					res.getString(R.string.note_caption) + " TEXT DEFAULT ''," +
					res.getString(R.string.note_description) + " TEXT DEFAULT '' )";
			// A failed create makes the first note insert throw.
			try {
				mDbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}

			// create some notes for the first contact
			Calendar cal = Calendar.getInstance();
			// Whole seconds from the start, since every loop pass also clears the milliseconds.
			cal.set(Calendar.MILLISECOND, 0);
			// Caption suffix, from 0 to 10.
			int counter = 0;
			ContentValues notesValues = new ContentValues();
			// Eleven notes for the first sample contact.
			for (int i= 0; i<11; i=i+1) {
				// One day back, then forward 12 hours on the line after next, for a net step of 12
				// hours earlier per note. Starting at 14:40, the first note is 02:15 today and the
				// second is 14:15 yesterday, since the minute is forced to 15.
				cal.add(Calendar.DAY_OF_YEAR, -1);		// cal - 1 day
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MINUTE, 15);
				cal.add(Calendar.HOUR_OF_DAY, 12);	// cal + 12 hours
				cal.set(Calendar.MILLISECOND, 0);

				notesValues.clear();
				// Links to the first sample contact, or to 0 when the contact table already
				// existed.
				notesValues.put(context.getString(R.string.note_contact_id), contactId);
				notesValues.put(context.getString(R.string.note_date), cal.getTimeInMillis());
				// Captions run from lorem-0 to lorem-10.
				notesValues.put(context.getString(R.string.note_caption), (context.getString(R.string.lorem)+"-"+counter));
				StringBuilder sbuf = new StringBuilder();
				// Note i gets min(i+1, 10) lines, so the first note has 1 line and the last two
				// have 10.
				for (int j = 0; j<=i && j<10; j++) {	// at most 10 lines of text per note
					// Lines are joined with a newline, with none before the first line.
					if (j>0) sbuf.append("\n");
					String str = context.getString(R.string.tag);
					sbuf.append(str+" text "+j);
				}
				notesValues.put(context.getString(R.string.note_description), sbuf.toString());
				// Not caught, so a failed note insert throws out of initDatabase.
				mDbHelper.getWritableDatabase().insertOrThrow(notesTable, null, notesValues);
				// Keeps the caption number in step with the loop index.
				counter++;
			}
		}

		// Closes the cursor from the most recent probe that succeeded.
		if (mCursor != null) mCursor.close();
		// Reached only when no uncaught exception occurred above.
		mDbHelper.close();
		// NotificationGate.prepare runs before start, on every call, whether or not any table was
		// created.
		NotificationGate.prepare(context);
		NotificationGate.start(context);

		// True whenever no exception escapes. Create failures swallowed above do not change the
		// result.
		return true;
	}
}
