package app.storage;

/**
 * Created by SettingsStore.initDatabase before it stores the backup folder path; it holds nothing.
 */
public class StorageHelper {
}
