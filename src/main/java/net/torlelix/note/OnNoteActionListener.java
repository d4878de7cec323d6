package net.torlelix.note;

public interface OnNoteActionListener {
    /**
     * The download flow passes the page to open as pageIndex.
     */
    public void onNoteAction(String noteFileName, int pageIndex);
}
