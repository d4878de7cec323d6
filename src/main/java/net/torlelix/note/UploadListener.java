package net.torlelix.note;

public interface UploadListener
{
	void onUploadStart();

	void onUploadConnected();

	void onUploadCancel();
}
