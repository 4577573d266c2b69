// Stand-in for Umeng analytics (com.umeng.umsdk:common): an analytics service, not rebuilt. The served
// SDK's classes fail the JVM's bytecode verifier, so they can't load under Robolectric. Events are
// only written to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
        Log.d("MobclickAgent", eventId);
    }
}
