/*
 * Reports the outcome of a PenupClient connection by setting the shared static flag
 * PenupHelper.connected. Success also posts the given message code to the handler when one was
 * supplied. Failure only clears the flag and logs the reason, with no message sent.
 */
package net.torlelix.note;

import android.os.Handler;
import android.util.Log;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.ResponseResult;

class PenupConnectionCallback implements PenupClient.ConnectionCallback {
    private final Handler handler;
    private final int messageWhat;

    PenupConnectionCallback(Handler context, int what) {
        super();
        this.handler = context;
        this.messageWhat = what;
    }

    @Override
    public void onConnected() {
        Log.i(PenupHelper.tag, "[c] PenupConnect - onConnected()+");
        PenupHelper.connected = true;
        if (handler != null) {
            handler.obtainMessage(messageWhat).sendToTarget();
        }
    }

    @Override
    public void onConnectionFailed(ResponseResult reason) {
        Log.i(PenupHelper.tag, "[c] PenupConnect - onConnectionFailed()+ " + reason);
        PenupHelper.connected = false;
    }
}
