/*
 * Turns save-tool events into messages on the owning activity's canvasHandler. onReset posts
 * message 15, with arg1 set to 1 when forceSave is true and 0 otherwise, followed by the success
 * code given at construction. onModeChanged logs and posts message 20 with arg1 -1 and the mode as
 * arg2.
 */
package net.torlelix.note;

import android.os.Message;
import android.util.Log;

import com.torlelix.fxpen.ToolListener;

class SaveBookCallback implements ToolListener {
    final DelayedCanvasTask owner;
    private final boolean forceSave;
    private final int successMessage;

    SaveBookCallback(DelayedCanvasTask owner, boolean needOverlay, int successMessage) {
        this.owner = owner;
        this.forceSave = needOverlay;
        this.successMessage = successMessage;
    }

    @Override
    public void onSizeChanged(int size) {

    }

    @Override
    public void onPointAdded(int type, int dataSize) {

    }

    @Override
    public void onReset() {

        // Both messages go to the same handler in order, so message 15 is queued before the
        // success message; without a handler, neither is sent.
        if (owner.activity.canvasHandler != null) {
            Message overlayMsg = owner.activity.canvasHandler.obtainMessage(15, (forceSave ? 1 : 0), 0);
            owner.activity.canvasHandler.sendMessage(overlayMsg);

            //성공 메시지
            Message completeMessage = owner.activity.canvasHandler.obtainMessage(successMessage);
            owner.activity.canvasHandler.sendMessage(completeMessage);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        Log.e("CanvasActivity", "[c] SaveBook - OnSaveDataError()+ " + mode);

        if (owner.activity.canvasHandler != null) {
            Message overlayMsg = owner.activity.canvasHandler.obtainMessage(20, -1, mode);
            owner.activity.canvasHandler.sendMessage(overlayMsg);
        }
    }
}
