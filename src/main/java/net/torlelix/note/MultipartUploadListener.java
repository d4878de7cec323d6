/*
 * Receives callbacks for a multipart upload and passes the outcome to a NoteWebFragment through
 * its messageHandler. Start and connect are only logged, and progress and cancel are ignored. A
 * finished upload posts msgUpdateUserImage with the file name, and a failure posts msgUploadError.
 */
package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.upload.UploadCallback;

class MultipartUploadListener implements UploadCallback {
    /**
     * Its messageHandler receives both outcome messages, so their handling runs on that handler's
     * looper, whichever thread calls these callbacks.
     */
    final NoteWebFragment fragment;

    MultipartUploadListener(NoteWebFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns true unconditionally after logging; shouldContinue and onUploaded never return false
     * from this class.
     */
    @Override
    public boolean shouldContinue() {
        Log.e("NoteWebFragment", "[c] OnUploadMultipartStart()+");
        return true;
    }

    @Override
    public void onStart() {
        Log.e("NoteWebFragment", "[c] OnUploadMultipartConected()+");
    }


    @Override
    public void onProgress(int percent) {

    }

    @Override
    public boolean onUploaded(String url, String fileName) {
        return true;
    }

    @Override
    public void onFinished(String url, String fileName) {
        ServerConfig.logError("NoteWebFragment", "[c] OnUploadMultipartFinish()+ url : " + url + ", keyName : " + fileName);
        // The message carries the uploaded file name as its obj.
        fragment.messageHandler.obtainMessage(NoteWebFragment.msgUpdateUserImage, fileName).sendToTarget();
    }

    @Override
    public void onFailure(int errorCode) {
        Log.e("NoteWebFragment", "StartUploadTask OnError : " + errorCode);
        // The message has no payload, so the error code reaches only the log.
        fragment.messageHandler.obtainMessage(NoteWebFragment.msgUploadError).sendToTarget();
    }

    @Override
    public void onCancelled() {

    }
}
