/*
 * Saves the activity's book through its canvas view when run, and hands SaveBookCallback this task
 * together with the stored flag and message id.
 */
package net.torlelix.note;

class DelayedCanvasTask implements Runnable {
	final CanvasActivity activity;
	
	private final boolean enabled;
	private final int successMessage;
	
	/**
	 * successMessage is passed to SaveBookCallback along with the enabled flag.
	 */
	DelayedCanvasTask(CanvasActivity activity, boolean enabled, int successMessage) {
		this.activity = activity;
		this.enabled = enabled;
		this.successMessage = successMessage;
	}
	
	public void run() {
		activity.canvasView.saveBook(new SaveBookCallback(this, enabled, successMessage));
	}
}
