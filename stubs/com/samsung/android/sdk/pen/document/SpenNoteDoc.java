package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the S Pen SDK's note document (a device vendor's SDK). Nothing here can read the S
 * Note format: an existing file opens as one blank page of the given width, a missing one is
 * refused.
 */
public class SpenNoteDoc {
    private final int width;

    public SpenNoteDoc(Context context, String path, String password, int width, int mode) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new IOException("No note file: " + path);
        }
        this.width = width;
    }

    public int getPageCount() {
        return 1;
    }

    public SpenPageDoc getPage(int index) {
        return new SpenPageDoc(width, width * 4 / 3);
    }

    public void close() throws IOException {
    }
}
