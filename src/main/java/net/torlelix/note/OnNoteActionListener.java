package net.torlelix.note;

public interface OnNoteActionListener {
    /**
     * The download flow passes its page count as noteOrientation.
     */
    public void onNoteAction(String noteFileName, int noteOrientation);
}
