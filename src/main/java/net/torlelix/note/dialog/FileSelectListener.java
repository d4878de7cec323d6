/*
 * Receives the chosen file (null when a folder can't be listed or the root is left) and the OK
 * button press.
 */
package net.torlelix.note.dialog;

import java.io.File;

public interface FileSelectListener {

    void onFileSelected(File file);
    void onConfirm();
    
}
