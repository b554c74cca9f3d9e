package sound;

import app.settings.SettingsStore;

import android.app.Activity;

/** Keeps a chosen volume as the value of the setting named by the label. */
public class VolumeSaver {
    private final Activity activity;

    public VolumeSaver(Activity activity) {
        this.activity = activity;
    }

    public void saveVolume(int volume, String label) {
        SettingsStore.updateSetting(activity, label, String.valueOf(volume));
    }
}
