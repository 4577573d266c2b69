/*
 * Runnable that logs an election timeout, then passes null data and code -9 to b.access$3900.
 */
package com.taobao.accs.internal;

import com.taobao.accs.utl.ALog;

 class g implements Runnable {
     final b a;
    g(b service) {
        this.a = service;
    }

    @Override
    public void run() {
        ALog.e("ElectionServiceImpl", "serverElection time out");
        b.access$3900(a, null, -9);
    }
}
