/*
 * Bundles what the speech wrapper needs at start. NonBlockSyntherizer takes the listener, params
 * and mode from it, and AutoCheck reads the app id and the model paths inside params.
 */
package com.bravizo.reader.txt.txtreader.control;

import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.Map;

/**
 * What the speech engine is started with: the app id, the engine mode, the settings map and the
 * listener that receives the engine's reports. The key and secret are not kept: nothing reads them.
 */
public class InitConfig {
    private String appId;
    private TtsMode ttsMode;
    private Map<String, String> params;
    private SpeechSynthesizerListener listener;

    public InitConfig(String appId, String appKey, String secretKey, TtsMode ttsMode,
                      Map<String, String> params, SpeechSynthesizerListener listener) {
        this.appId = appId;
        this.ttsMode = ttsMode;
        // The map is kept as passed, not copied, so changes the caller makes later are seen by
        // both readers.
        this.params = params;
        this.listener = listener;
    }

    public String getAppId() {
        return appId;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public SpeechSynthesizerListener getListener() {
        return listener;
    }
}
