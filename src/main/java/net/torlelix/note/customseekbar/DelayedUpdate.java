/*
 * Carries one pending progress refresh for a VerticalProgressBar. run applies the held values
 * through doRefreshProgress, then stores itself in the bar's refreshProgressRunnable field. update
 * overwrites the held values, so one instance can carry a later refresh.
 */
package net.torlelix.note.customseekbar;

class DelayedUpdate implements Runnable {
	final VerticalProgressBar bar;
	private int progress;
	private int secondaryProgress;
	private boolean fromUser;
	
	DelayedUpdate(VerticalProgressBar bar, int progress, int secondaryProgress, boolean fromUser) {
		this.bar = bar;
		this.progress = progress;
		this.secondaryProgress = secondaryProgress;
		this.fromUser = fromUser;
	}
	
	@Override
	public void run() {
		bar.doRefreshProgress(progress, secondaryProgress, fromUser);
		bar.refreshProgressRunnable = this;
	}

	public void update(int progress, int secondaryProgress, boolean fromUser) {
		this.progress = progress;
		this.secondaryProgress = secondaryProgress;
		this.fromUser = fromUser;
	}
}
