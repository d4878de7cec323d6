package net.torlelix.note.dialog;

// 버튼에 대한 처리를 위한 interface

public interface ConfirmClickListener
{
	/**
	 * Called from ConfirmDialog.onClick; implementations dismiss the dialog themselves.
	 */
	public void onPositive();
	public void onNegative();
}
