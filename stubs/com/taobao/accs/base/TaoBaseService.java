// Stand-in for Taobao ACCS (com.taobao.accs, inside the Umeng push SDK), a push service that no registry
// serves in a usable form: only the extra-info type the app's listener receives.
package com.taobao.accs.base;

public abstract class TaoBaseService {
    public static class ExtraInfo {
    }
}
