package net.torlelix.note;

/**
 * Receives page additions as an id and an index, plus cancel, refresh and close actions.
 */
public interface ActionBarCallback {

    void onPageAdded(String pageId, int index);

    void onCancel();
    void onRefresh();
    void onClose();
}
