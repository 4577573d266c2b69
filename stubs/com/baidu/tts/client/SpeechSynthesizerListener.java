// Stand-in for the Baidu TTS SDK (com.baidu.tts): the engine's callbacks the app's listener takes.
package com.baidu.tts.client;

/**
 * The SDK's listener has more callbacks than these two, such as onSpeechStart and onError.
 */
public interface SpeechSynthesizerListener {
    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);
}
