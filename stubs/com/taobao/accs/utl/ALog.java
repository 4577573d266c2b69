// Stand-in for Taobao ACCS (com.taobao.accs, inside the Umeng push SDK), a push service that no registry
// serves in a usable form: its logger, handing on to android.util.Log.
package com.taobao.accs.utl;

import android.util.Log;

import java.util.Arrays;

public class ALog {
    public static void w(String tag, String msg, Object... kv) {
        Log.w(tag, msg + (kv.length == 0 ? "" : " " + Arrays.toString(kv)));
    }

    public static void e(String tag, String msg, Object... kv) {
        Log.e(tag, msg + (kv.length == 0 ? "" : " " + Arrays.toString(kv)));
    }
}
