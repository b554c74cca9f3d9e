/*
 * Sets the media stream's volume through AudioManager, using the activity given at construction to
 * reach the service.
 */
package sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Keeps a chosen volume as the volume of the media stream, the one the alarm sound plays on
 * (AlarmAudioService); the label is the caller's name for it.
 */
public class VolumeSaver {
    private final Activity activity;

    public VolumeSaver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Flags 0 show no volume panel and play no feedback sound. The volume is a stream index from 0
     * up to AudioManager.getStreamMaxVolume for STREAM_MUSIC.
     */
    public void saveVolume(int volume, String label) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
