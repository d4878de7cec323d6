package net.torlelix.note;

class DelayedCanvasTask implements Runnable {
	final CanvasActivity activity;
	
	private final boolean enabled;
	private final int index;
	
	/**
	 * pageCount is kept as index and passed to SaveBookCallback along with the enabled flag.
	 */
	DelayedCanvasTask(CanvasActivity activity, boolean enabled, int pageCount) {
		this.activity = activity;
		this.enabled = enabled;
		this.index = pageCount;
	}
	
	public void run() {
		activity.canvasView.saveBook(new SaveBookCallback(this, enabled, index));
	}
}
