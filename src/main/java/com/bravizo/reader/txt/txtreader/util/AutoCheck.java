/*
 * Keeps one checker for the process. Each check empties the report and, while holding the
 * checker's lock, appends one line per problem. It then sends the checker itself to the handler,
 * which reads the text back through obtainDebugMessage.
 */
package com.bravizo.reader.txt.txtreader.util;

import android.content.Context;
import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizer;
import com.bravizo.reader.txt.txtreader.control.InitConfig;

import java.io.File;

/**
 * Checks a speech config before use and reports what is missing: the app id and the offline
 * model files. The result goes to the handler as message 100 with this checker as obj.
 */
public class AutoCheck {
    private static AutoCheck instance;
    private StringBuilder report = new StringBuilder();

    /**
     * The context is not used; every call returns the same object.
     */
    public static AutoCheck getInstance(Context context) {
        if (instance == null) {
            instance = new AutoCheck();
        }
        return instance;
    }

    public void check(InitConfig config, Handler handler) {
        synchronized (this) {
            // The report is emptied first, so it holds only this check's findings.
            report.setLength(0);
            if (config.getAppId() == null || config.getAppId().length() == 0) {
                report.append("app id is not set\n");
            }
            // Both model paths come from the params map. For example, a text model present on disk
            // and no speech model key give one line: offline model missing: null.
            String[] files = {config.getParams().get(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE),
                    config.getParams().get(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE)};
            for (String file : files) {
                if (file == null || !new File(file).isFile()) {
                    report.append("offline model missing: ").append(file).append('\n');
                }
            }
        }
        handler.obtainMessage(100, this).sendToTarget();
    }

    public String obtainDebugMessage() {
        return report.toString();
    }
}
