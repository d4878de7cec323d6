/*
 * Dispatches surface events to the FXSurfaceView on the thread whose looper the handler was
 * created with. msg.what picks the event, and arg1, arg2 and obj carry its data. Most cases only
 * forward to the view's progress listener when one is set, while a few also update view state such
 * as needsReload, undoPending, dragging or the renderer's mode. Case 10 starts loading the current
 * page's file with a PageLoadCallback, which later installs the data and clears the isZooming flag
 * set here.
 */
package com.torlelix.fxpen;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

class SurfaceMessageHandler extends Handler {
    /**
     * The view whose fields every case reads or writes; it is also reached by the callbacks built
     * in case 10 through this handler.
     */
    final FXSurfaceView view;

    SurfaceMessageHandler(FXSurfaceView fxSurfaceView) {
        super();
        this.view = fxSurfaceView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Only logged; no state changes.
            case 1:
                Log.i("FXSurfaceView", "handleMessage() - MSG_UPDATE_FPS");
                break;
            case 2:
                Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_ADD_PAGE");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onPageAdded(true);
                    this.view.progressListener.refreshPage(true, true, false);
                }
                // needsReload is set even when no listener is attached.
                this.view.needsReload = true;
                break;
            case 3:
                Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_DELETE_PAGE");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onPageDeleted(true);
                    this.view.progressListener.refreshPage(true, true, false);
                }
                break;
            case 4:
                Log.i("FXSurfaceView", "handleMessage() - MSG_CHANGE_PAGE_VALUE");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onPageValueChanged(msg.arg1, msg.arg2);
                }
                break;
            case 5:
                Log.i("FXSurfaceView", "handleMessage() - MSG_UPDATE_INPUT_ACTION");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onInputActionUpdated();
                }
                break;
            case 6:
                Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_UNDO_REDO");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onUndoRedoFinished();
                }
                // undoPending is cleared even without a listener, so a finished undo or redo
                // always releases it.
                this.view.undoPending = false;
                break;
            case 7:
                Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_SAVE_CURRENT_PAGE_THUMBNAIL");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onThumbnailSaved(msg.arg1);
                }
                break;
            case 8:
                Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_SAVE_CURRENT_PAGE_TO_IMAGE_FILE_IN_EXTERNAL_STORAGE");
                if (this.view.progressListener != null) {
                    // A null path in obj marks a failed save; arg1 is forwarded unchanged.
                    boolean result = false;
                    String path = (String) msg.obj;
                    if (path != null) {
                        result = true;
                    }
                    this.view.progressListener.onImageFileSaved(result, path, msg.arg1);
                }
                break;
            case 9:
                Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_DRAW_DATA_BY_HISTORYSEEKBAR");
                // The listener is called only when arg1 is 1 and the renderer is in mode 55;
                // otherwise undoPending stays set.
                if (this.view.progressListener != null && msg.arg1 == 1 && this.view.renderer.mode == 55) {
                    Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_DRAW_DATA_BY_HISTORYSEEKBAR, arg1 is 1");
                    this.view.progressListener.onHistoryDrawn();
                    this.view.undoPending = false;
                }
                break;
            case 10:
                Log.i("FXSurfaceView", "handleMessage() - MSG_CHANGE_PAGE_DATA_BY_FE");
                // isZooming stays set until PageLoadCallback.onStrokeFinished clears it.
                this.view.isZooming = true;
                int pageIndex = this.view.currentPage;
                // The path is looked up for the current page, and the callback is fixed to that
                // index, so a later page change does not alter which page receives the loaded
                // data.
                String filePath = this.view.pageStore.findPagePath(true, pageIndex);
                this.view.pageStore.setCurrentPage(filePath, new PageLoadCallback(this, pageIndex), new SaveProgressListener(this));
                break;
            case 11:
                Log.i("FXSurfaceView", "handleMessage() - MSG_FINISH_DELETE_SELECTED_OBJECT");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onSelectedObjectDeleted();
                }
                // Returns to the mode saved in toolMode.
                this.view.renderer.mode = this.view.renderer.toolMode;
                break;
            case 12:
                Log.i("FXSurfaceView", "handleMessage() - MSG_ONE_CLICK");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onOneClick();
                }
                break;
            case 13:
                Log.i("FXSurfaceView", "handleMessage() - MSG_DOUBLE_CLICK");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onDoubleClick();
                }
                break;
            case 14:
                Log.i("FXSurfaceView", "handleMessage() - MSG_LONG_TOUCH");
                if (this.view.progressListener != null) {
                    // arg1 is the pointer id and obj the MotionEvent; dragging is set only when a
                    // listener received the long touch.
                    int pointerId = msg.arg1;
                    MotionEvent event = (MotionEvent) msg.obj;
                    this.view.progressListener.onLongTouch(event, pointerId);
                    this.view.dragging = true;
                }
                break;
            case 15:
                Log.i("FXSurfaceView", "handleMessage() - MSG_OUT_OF_MEMORY_ERROR");
                if (this.view.progressListener != null) {
                    this.view.progressListener.onOutOfMemory(msg.arg1);
                }
                break;
            case 16:
                Log.i("FXSurfaceView", "handleMessage() - MSG_SET_MODE");
                // Sets the renderer mode straight from arg1, with no listener check.
                this.view.renderer.mode = msg.arg1;
                break;
            case 99:
                Log.i("FXSurfaceView", "handleMessage() - MSG_WARNING_BITMAP_DATA");
                // Only arg1 values 4 and 3 show a warning.
                if (msg.arg1 == 4) {
                    // Each warning is a short toast using a string resource from the view's
                    // context; other arg1 values do nothing.
                    Toast.makeText(this.view.context, this.view.context.getResources().getString(R.string.warning_limit_text), Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == 3) {
                    Toast.makeText(this.view.context, this.view.context.getResources().getString(R.string.warning_limit_image), Toast.LENGTH_SHORT).show();
                }
                break;
            // Unknown message codes are ignored.
            default:
                break;
        }
    }
}
