/*
 * Plain holder for a document's size, its page count and its list of pages.
 */
package com.torlelix.fxpen;

import java.util.ArrayList;

public class NoteDocument {
    public int pageCount;
    public int width;
    public int height;
    public ArrayList<NotePage> pages = new ArrayList<NotePage>();
}
