package net.torlelix.note;

/**
 * Note lifecycle, lock, upload and sync events. onNoteSaved reports the outcome together with the
 * page figures.
 */
public interface NoteUploadListener {
	void onNoteOpened(String notePath);
	void onNoteClosed();
	
	void onNoteSaved(String noteName, boolean saved, int index, int pageCount, int pageIndex);
	void onNoteRenamed(String noteName);
	void onNoteDeleted(String noteName);
	void onPageChanged();
	
	void onLockChanged(boolean lock);
	
	void onUploadStarted();
	void onUploadResult(int threadId, String uploadSaasUrl, String uploadUuid);
	void onUploadCanceled();
	
	void onSyncStarted();
	void onSyncFinished();
}
