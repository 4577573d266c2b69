// Stand-in for Taobao ACCS (com.taobao.accs, inside the Umeng push SDK), a push service that no registry
// serves in a usable form: the data listener the app's com.taobao.accs.internal.c extends.
package com.taobao.accs.base;

public abstract class AccsAbstractDataListener {
    public abstract void onBind(String userId, int errCode, TaoBaseService.ExtraInfo extraInfo);

    public abstract void onUnbind(String userId, int errCode, TaoBaseService.ExtraInfo extraInfo);

    public abstract void onSendData(String userId, String dataId, int errCode, TaoBaseService.ExtraInfo extraInfo);

    public abstract void onResponse(String dataId, String serviceId, int errCode, byte[] response, TaoBaseService.ExtraInfo extraInfo);

    public abstract void onData(String userId, String dataId, String serviceId, byte[] data, TaoBaseService.ExtraInfo extraInfo);
}
