package net.torlelix.note;

/**
 * A success or a failure completes the upload. A cancel only re-enables back.
 */
class UploadCallbackListener implements UploadListener {
    final UploadFragment fragment;

    UploadCallbackListener(UploadFragment fragment) {
        this.fragment = fragment;
    }

    public void onUploadFailed() {
        this.fragment.onUploadComplete(false);
    }

    public void onUploadCancelled() {
        this.fragment.uploadActivity.setBackPressEnabled(true);
    }

    public void onUploadSucceeded() {
        this.fragment.onUploadComplete(true);
    }
}
