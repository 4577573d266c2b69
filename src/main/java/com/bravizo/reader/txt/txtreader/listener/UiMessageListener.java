/*
 * Serves as the config's listener. The engine calls it, and each report becomes a message sent to
 * mainHandler, so the screen handles speech events on that handler's thread.
 */
package com.bravizo.reader.txt.txtreader.listener;

import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizerListener;
import com.bravizo.reader.txt.txtreader.MainHandlerConstant;

/**
 * Hands the engine's reports to the screen's handler: progress as SPEECHPROGRESS with the count
 * of characters read in arg1, and the end of a text as SPEECHFINISH.
 */
public class UiMessageListener implements SpeechSynthesizerListener {
    private Handler mainHandler;

    public UiMessageListener(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        // obj carries the utterance id in both messages; arg2 is always 0.
        mainHandler.obtainMessage(MainHandlerConstant.SPEECHPROGRESS, progress, 0, utteranceId).sendToTarget();
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        mainHandler.obtainMessage(MainHandlerConstant.SPEECHFINISH, utteranceId).sendToTarget();
    }
}
