package com.torlelix.fxpen;

import android.util.Log;

class SetCurrentPageTask implements Runnable {

	final BookController controller;
	private final StrokeListener strokeListener;
	private final ToolListener toolListener;
	private final String pagePath;
	
	SetCurrentPageTask(BookController controller, ToolListener toolListener, String pagePath, StrokeListener strokeListener) {
		this.controller = controller;
		this.toolListener = toolListener;
		this.pagePath = pagePath;
		this.strokeListener = strokeListener;
	}

	/**
	 * Saves the current page first if it was modified. A failed save leaves the modified flag set.
	 * The load still runs, under mDataFileIOLock.
	 */
	@Override
	public void run() {
		
		if (this.controller.mCurrentDataManager != null) {
			
			if(this.controller.isUnsaved(this.controller.mCurrentPageIndex)) {
				// save
				if(this.controller.saveCurrentPage(this.toolListener)) {
					// save success
					this.controller.setPageUnsaved(false);
			    
				} else {
					// save fail
					Log.e("FXBook","SetCurrentPage save load error.");
				}
			}
		}
		
		// load note data
        synchronized(this.controller.mDataFileIOLock) {
        	
        	Log.d("FXBook","SetCurrentPage - mDataFileIOLock lock");
        	
        	if( ! this.controller.mDataFileManager.loadPage(this.pagePath, this.strokeListener)) {
        		
    			Log.e("FXBook","SetCurrentPage data load error.");
    		}
        }
        
        Log.d("FXBook","SetCurrentPage - mDataFileIOLock unlock");
        
        // Clears the controller's reference to this task once done. A load failure is only logged.
        this.controller.mThreadDataLoad = null;
	}
}
