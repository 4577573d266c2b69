// Stand-in for the Baidu TTS SDK (com.baidu.tts), a native speech engine that no registry serves: the
// engine modes the app names.
package com.baidu.tts.client;

/**
 * The SDK's enum also has ONLINE.
 */
public enum TtsMode {
    MIX
}
