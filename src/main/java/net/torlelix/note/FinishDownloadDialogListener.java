/*
 * Handles the dialog shown after a download finishes. Both buttons close the shared static
 * confirmDialog and clear it; the positive button then hands the downloaded note's name and page
 * count to the downloader's listener.
 */
package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.dialog.ConfirmClickListener;

class FinishDownloadDialogListener implements ConfirmClickListener {

    final NoteDownloader downloader;

    FinishDownloadDialogListener(NoteDownloader aDownloader) {
        downloader = aDownloader;
    }

    @Override
    public void onPositive() {
        Log.i("NoteDownloader", "ShowConfirmDialogForFinishDownload() - OnPositiveClick()");
        NoteDownloader.confirmDialog.dismiss();
        NoteDownloader.confirmDialog = null;

        downloader.listener.onNoteAction(downloader.noteName, downloader.pageCount);
    }

    @Override
    public void onNegative() {
        Log.i("NoteDownloader", "ShowConfirmDialogForFinishDownload() - OnNegativeClick()");
        NoteDownloader.confirmDialog.dismiss();
        NoteDownloader.confirmDialog = null;
    }

}
