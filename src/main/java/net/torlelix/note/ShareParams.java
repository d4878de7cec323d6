package net.torlelix.note;

/**
 * Holder for one share. The fields stay public and mutable after construction.
 */
class ShareParams {
    final NoteWebFragment fragment;
    public int shareType;
    public String url;
    public String title;

    public ShareParams(NoteWebFragment fragment, int shareType, String url, String title) {
        this.fragment = fragment;
        this.shareType = shareType;
        this.url = url;
        this.title = title;
    }
}
