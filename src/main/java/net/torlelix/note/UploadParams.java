package net.torlelix.note;

/**
 * Holder for one upload. The fields stay public and mutable after construction.
 */
class UploadParams {
    final NoteWebFragment fragment;
    public int id;
    public String name;
    public String path;

    public UploadParams(NoteWebFragment fragment, int id, String name, String path) {
        this.fragment = fragment;
        this.id = id;
        this.name = name;
        this.path = path;
    }
}
