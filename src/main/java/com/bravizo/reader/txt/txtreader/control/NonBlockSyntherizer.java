/*
 * Binds the engine's shared instance to a context and to the config's listener and params, then
 * starts it in the config's mode. It posts INIT_SUCCESS to the main handler only if that start
 * returned 0; a failed start sends nothing and leaves isSuccess false.
 */
package com.bravizo.reader.txt.txtreader.control;

import android.content.Context;
import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizer;
import com.bravizo.reader.txt.txtreader.MainHandlerConstant;

import java.util.Map;

/**
 * Wraps the speech engine. The engine reads in the background and reports through the config's
 * listener, so none of these calls waits for speech. Every call returns the engine's code, 0 on
 * success.
 */
public class NonBlockSyntherizer {
    private SpeechSynthesizer engine;
    private boolean success;

    public NonBlockSyntherizer(Context context, InitConfig config, Handler mainHandler) {
        engine = SpeechSynthesizer.getInstance();
        // The listener and params are set before initTts so the engine starts with them.
        engine.setContext(context);
        engine.setSpeechSynthesizerListener(config.getListener());
        setParams(config.getParams());
        success = engine.initTts(config.getTtsMode()) == 0;
        if (success) {
            mainHandler.sendEmptyMessage(MainHandlerConstant.INIT_SUCCESS);
        }
    }

    /** True once the engine has started, until it is released. */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Each entry goes to the engine as its own setParam call; the constructor runs this before
     * initTts.
     */
    public void setParams(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            engine.setParam(entry.getKey(), entry.getValue());
        }
    }

    public int speak(String text) {
        return engine.speak(text);
    }

    public int pause() {
        return engine.pause();
    }

    public int resume() {
        return engine.resume();
    }

    public int stop() {
        return engine.stop();
    }

    public void release() {
        // The flag drops before release, so isSuccess is false from here on.
        success = false;
        engine.release();
    }
}
