/*
 * updatePrefs must run, for example on resume, before playBeepSoundAndVibrate: it decides from the
 * ringer mode whether to beep and creates the tone generator once, and close releases it.
 * Vibration does not depend on that choice; only the VIBRATE permission gates it. The methods are
 * synchronized because they share the tone generator.
 */
package com.bravizo.pdfscan.scancode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Beeps, and vibrates where the app may, when a code is read. The beep follows the ringer: a
 * silent or vibrating phone does not beep.
 */
public final class BeepManager {
    private static final int BEEP_MILLIS = 150;
    private static final long VIBRATE_MILLIS = 200L;

    private final Activity activity;
    private ToneGenerator toneGenerator;
    private boolean playBeep;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void updatePrefs() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A missing audio service counts as no beep.
        playBeep = audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        // The generator is kept across calls; if the ringer later goes silent, it stays created
        // and only playBeep stops its use.
        if (playBeep && toneGenerator == null) {
            try {
                // Volume 80 on ToneGenerator's 0..100 scale, on the music stream.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            } catch (RuntimeException e) {
                // no audio output to beep with
                toneGenerator = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && toneGenerator != null) {
            // startTone returns at once, and the tone ends by itself after BEEP_MILLIS.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
        }
        if (activity.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MILLIS);
            }
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Cleared so that a later updatePrefs creates a new generator.
            toneGenerator = null;
        }
    }
}
