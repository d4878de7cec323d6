package net.torlelix.note.dialog;

// 버튼에 대한 처리를 위한 interface

public interface EditDialogListener
{
	/**
	 * Clear is handled inside the dialog; only positive and negative arrive here.
	 */
	public void onPositive();
	public void onNegative();
}
