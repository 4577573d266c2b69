/*
 * Runnable that logs a timeout warning including b's e field, then calls b.access$4400 on the held
 * b.
 */
package com.taobao.accs.internal;

import com.taobao.accs.utl.ALog;

 class f implements Runnable {
    final b a;
     f(b service) {
         this.a = service;
     }
    @Override
    public void run() {
        ALog.w("ElectionServiceImpl", "time out, onReportComplete", "pkgs", a.e);

        b.access$4400(a);
    }
}
