// Stand-in for the Baidu TTS SDK (com.baidu.tts), a native speech engine that no registry serves: its
// log switch, which has no engine log to switch here.
package com.baidu.tts.chainofresponsibility.logger;

public class LoggerProxy {
    /**
     * Does nothing in this stub; in the Baidu SDK this call turns the engine's own log output on
     * or off.
     */
    public static void printable(boolean enable) {
    }
}
