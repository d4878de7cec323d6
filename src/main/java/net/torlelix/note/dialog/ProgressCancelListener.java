package net.torlelix.note.dialog;

// 버튼에 대한 처리를 위한 interface

public interface ProgressCancelListener
{
	/**
	 * Called on the single button click, only when a listener is set.
	 */
	public void onButtonClick();
}
