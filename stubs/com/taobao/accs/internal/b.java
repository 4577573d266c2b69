// Stand-in for Taobao ACCS (com.taobao.accs, inside the Umeng push SDK), a push service that is not
// rebuilt: the election service whose fields and accessors the app's c, f and g in this package use.
// Its results go nowhere.
package com.taobao.accs.internal;

import java.util.concurrent.Future;

class b {
    /** The pending time-out task. */
    Future<?> r;
    /** The packages reported so far. */
    Object e;

    /** An election's result arrived (or timed out with errCode -9). */
    static void access$3900(b service, byte[] response, int errCode) {
    }

    /** Reporting is complete. */
    static void access$4400(b service) {
    }
}
