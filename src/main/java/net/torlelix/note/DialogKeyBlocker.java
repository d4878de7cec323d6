/*
 * Key listener for a dialog that reports every key event as handled, so keys such as Back never
 * reach the dialog.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogKeyBlocker implements DialogInterface.OnKeyListener {

    final NoteDownloader downloader;

    DialogKeyBlocker(NoteDownloader aDownloader) {
        downloader = aDownloader;
    }

    @Override
    public boolean onKey(DialogInterface aDialog, int aKeyCode, KeyEvent aEvent) {
        return true;
    }

}
