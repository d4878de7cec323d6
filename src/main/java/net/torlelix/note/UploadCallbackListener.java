package net.torlelix.note;

/**
 * onUploadStart counts as success and onUploadCancel as failure. onUploadConnected only re-enables
 * back.
 */
class UploadCallbackListener implements UploadListener {
    final UploadFragment fragment;

    UploadCallbackListener(UploadFragment fragment) {
        this.fragment = fragment;
    }

    public void onUploadCancel() {
        this.fragment.onUploadComplete(false);
    }

    public void onUploadConnected() {
        this.fragment.uploadActivity.setBackPressEnabled(true);
    }

    public void onUploadStart() {
        this.fragment.onUploadComplete(true);
    }
}
