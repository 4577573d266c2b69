// Stand-in for the Baidu TTS SDK (com.baidu.tts), a native speech engine that no registry serves: the
// parameter names the app puts in its settings map, and an engine that plays no sound but reports the
// reading of each text to its listener, one character every CHAR_MILLIS on the main thread.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    public static final int CHAR_MILLIS = 100;
    public static final int ERROR_NOT_INIT = -1;
    public static final int ERROR_TEXT_EMPTY = -2;

    private static SpeechSynthesizer instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechSynthesizerListener listener;
    private boolean initialized;
    private boolean paused;
    private String text;
    private int spoken;
    private int utterance;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (text == null || paused) {
                return;
            }
            spoken++;
            listener.onSpeechProgressChanged(String.valueOf(utterance), spoken);
            if (spoken >= text.length()) {
                text = null;
                listener.onSpeechFinish(String.valueOf(utterance));
            } else {
                handler.postDelayed(this, CHAR_MILLIS);
            }
        }
    };

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    /**
     * Ignores the context, unlike the SDK, whose engine needs it before initTts.
     */
    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the key and value and always returns 0, while the SDK applies them to its engine,
     * such as the speaker, the speed or the model file paths.
     */
    public int setParam(String key, String value) {
        return 0;
    }

    /**
     * Succeeds whenever a listener is set, unlike the SDK's initTts, which also checks the app's
     * authorization and, in MIX mode, the model files, and returns an error code when they fail.
     */
    public int initTts(TtsMode mode) {
        initialized = listener != null;
        return initialized ? 0 : ERROR_NOT_INIT;
    }

    public int speak(String text) {
        if (!initialized) {
            return ERROR_NOT_INIT;
        }
        if (text == null || text.isEmpty()) {
            return ERROR_TEXT_EMPTY;
        }
        stop();
        this.text = text;
        spoken = 0;
        utterance++;
        handler.postDelayed(step, CHAR_MILLIS);
        return 0;
    }

    public int pause() {
        paused = true;
        handler.removeCallbacks(step);
        return 0;
    }

    public int resume() {
        if (paused && text != null) {
            handler.postDelayed(step, CHAR_MILLIS);
        }
        paused = false;
        return 0;
    }

    public int stop() {
        handler.removeCallbacks(step);
        text = null;
        paused = false;
        return 0;
    }

    public int release() {
        stop();
        initialized = false;
        listener = null;
        return 0;
    }

    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    public static final String MIX_MODE_DEFAULT = "mix_mode_default";
    public static final String MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI = "mix_mode_high_speed_synthesize_wifi";
}
