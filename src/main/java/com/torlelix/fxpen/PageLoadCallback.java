/*
 * Receives progress and completion of loading one page and pushes them into the handler's
 * FXSurfaceView. Point progress becomes the upper half of a 0 to 100 progress value. Completion
 * installs the result as the current page's data and requests a render. An error code other than 7
 * asks the view to change page again.
 */
package com.torlelix.fxpen;

import android.util.Log;

class PageLoadCallback implements StrokeListener {
    private final int pageIndex;
    final SurfaceMessageHandler handler;

    PageLoadCallback(SurfaceMessageHandler messageHandler, int i) {
        this.handler = messageHandler;
        this.pageIndex = i;
    }

    public void onSizeChanged(int size) {
    }

    public void onPointAdded(int total, int index) {
        // Reports only when the integer percentage changes, mapped into 50..100. Example: total
        // 200 and index 99 give 49 then 50, so progress is 75.
        int startPct = (index * 100) / total;
        int endPct = ((index + 1) * 100) / total;
        if (startPct != endPct) {
            int progress = (endPct / 2) + 50;
            Log.i("FXSurfaceView", "OnUpdateProgress() is call! - FXGlobal.MSG_CHANGE_PAGE_DATA_BY_FE, OnLoadDataRepeat()");
            if (this.handler.view.progressListener != null) {
                this.handler.view.progressListener.onProgress(100, progress);
            }
        }
    }

    public void onStrokeFinished(DataManager result) {
        this.handler.view.noteContents = result;
        // Page data is set only when the store, renderer and lock all exist. If addedPageIndex is
        // not -1, it first waits once on the lock for up to 5 seconds, and a timeout does not stop
        // it.
        if (this.handler.view.pageStore != null && this.handler.view.renderer != null && this.handler.view.lock != null) {
            synchronized (this.handler.view.lock) {
                try {
                    if (this.handler.view.addedPageIndex != -1) {
                        Log.e("FXSurfaceView", "[c] OnLoadDataFinish() - waiting " + this.handler.view.addedPageIndex);
                        this.handler.view.lock.wait(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.handler.view.pageStore.setCurrentPageData(result, this.pageIndex);
            Log.e("FXSurfaceView", "[c] OnLoadDataFinish()- " + this.handler.view.addedPageIndex + ", " + this.pageIndex);
            this.handler.view.renderer.mode = 60;
            this.handler.view.requestRender();
        }
        // isZooming is cleared in every case, ending the flag that message 10 set when it started
        // this load.
        this.handler.view.isZooming = false;
    }

    public void onModeChanged(int result) {
        Log.e("FXSurfaceView", "OnLoadDataError() - call : MSG_CHANGE_PAGE_DATA_BY_FE, errorCode = " + result);
        // Result 7 is not retried; other codes reload the current page through changePage with
        // that code.
        if (this.handler.view.handler != null && result != 7) {
            this.handler.view.changePage(this.handler.view.currentPage, result);
        }
    }
}
