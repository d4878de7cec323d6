package net.torlelix.note;

/**
 * Callback surface for a progress display: primary, secondary progress and dismissal.
 */
public interface ProgressListener {
	/**
	 * Set the progress
	 */
	public void setProgress( int progress );
	
	/**
	 * Set the secondary progress
	 */
	public void setSecondaryProgress( int progress );
	
	/**
	 * Dismiss the progress
	 */
	public void dismiss();
}
