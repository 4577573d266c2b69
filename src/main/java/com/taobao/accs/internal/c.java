/*
 * Data listener tied to one b instance. Bind, unbind, send and push callbacks are ignored. A
 * server response passes its bytes and error code to b.access$3900 and then cancels a.r if it is
 * set. g.run calls the same access$3900 with null data and -9.
 */
package com.taobao.accs.internal;

import com.taobao.accs.base.AccsAbstractDataListener;
import com.taobao.accs.base.TaoBaseService;

class c extends AccsAbstractDataListener {
    final b a;

    c(b s) {
        this.a = s;
    }

    @Override
    public void onBind(String userId, int errCode, TaoBaseService.ExtraInfo extraInfo) {

    }

    @Override
    public void onUnbind(String userId, int errCode, TaoBaseService.ExtraInfo extraInfo) {

    }

    @Override
    public void onSendData(String userId, String dataId, int errCode, TaoBaseService.ExtraInfo extraInfo) {

    }

    /**
     * 服务端返回数据
     *
     * @param dataId    id
     * @param errCode   错误码
     * @param responses 结果数组
     */
    @Override
    public void onResponse(String dataId, String serviceId, int errCode, byte[] responses, TaoBaseService.ExtraInfo extraInfo) {
        // The result is handed over before r is cancelled. When r is null there is nothing to
        // cancel.
        b.access$3900(a, responses, errCode);
        if (a.r != null) {
            a.r.cancel(true);
        }
    }

    /*
     * 接收服务器返回的数据
     * */
    @Override
    public void onData(String userId, String dataId,
                       String serviceId, byte[] data, TaoBaseService.ExtraInfo extraInfo) {
        //此处不需要实现
    }
}
