/*
 * Shows a popup with a slider for the music stream volume. Each change is saved through
 * VolumeSaver under a label, and the final value goes to a Handler.Callback when the popup closes.
 * State lives in static fields that showVolumePopup sets and the single shared VolumeListener
 * reads. So only one popup is handled at a time, and showVolumePopup must run before any slider
 * event.
 */
package app.settings;

import ui.PopupBuilder;
import sound.VolumeSaver;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

public abstract class VolumePopup {

    /**
     * Current slider value, updated on every change and sent as arg1 on dismiss.
     */
    static int volume;
    static String label;
    static DatabaseHelper settings;
    private static View popupView;
    static Activity activity;
    static  VolumeSaver volumeSaver;
    private static PopupBuilder popupBuilder;
    static VolumeListener sliderListener = new VolumeListener();

    public static boolean sendVolumeMessage(Handler.Callback call) {
        Handler h = new Handler(call);
        Message msg = new Message();
        msg.arg1 = volume;
        h.sendMessage(msg);
        return true;
    }

    public static void showVolumePopup(Activity a, View caller, DatabaseHelper db, int aVolume, String aLabel, Handler.Callback call) {
        activity = a;
        settings = db;
        volume = aVolume;
        label = aLabel;

        volumeSaver = new VolumeSaver(a);

        popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.window_layout_mute);

        popupView = popupBuilder.getContentView();
        int paddingPx  = ViewStyler.getPopupPadding(activity);

        PopupWindow popupWindow = popupBuilder.getPopupWindow();
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        SeekBar sb = popupView.findViewById(R.id.seekBar1);
        sb.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Progress is set before the listener is attached, so the starting value is not saved
        // again.
        sb.setProgress(aVolume);
        sb.setOnSeekBarChangeListener(sliderListener);

        // Integer percent of the stream maximum: volume 7 with a maximum of 15 gives 700 / 15 = 46
        // %.
        popupBuilder.setTitle(activity.getString(R.string.audio_volume_veiwing) + "   " + (aVolume * 100) / sb.getMax() + " %");
        // Any dismissal reports the latest volume, so the callback fires once per popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sendVolumeMessage(call);
            }
        });
        popupBuilder.show(activity, caller, paddingPx);

    }

    static class VolumeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volume = progress;
            volumeSaver.saveVolume(volume, label);
            popupBuilder.setTitle(activity.getString(R.string.audio_volume_veiwing) + "   " + (progress * 100) / seekBar.getMax() + " %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
