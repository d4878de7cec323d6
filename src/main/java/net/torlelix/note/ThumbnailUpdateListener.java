/*
 * Bridges thumbnail-update callbacks to the fragment. onSuccess and onError wrap the result in
 * ThumbnailSuccessTask or ThumbnailErrorTask and post it with runOnUiThread, so the dialog, toast
 * and web view are touched on the main thread. onStart does nothing.
 */
package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.upload.ThumbnailCallback;

class ThumbnailUpdateListener implements ThumbnailCallback {
    final NoteWebFragment fragment;

    ThumbnailUpdateListener(NoteWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(String fileName) {
        fragment.getActivity().runOnUiThread(new ThumbnailSuccessTask(this, fileName));
    }

    @Override
    public void onError(int error) {
        Log.e("NoteWebFragment", "UpdateThumbnail OnError : " + error);
        fragment.getActivity().runOnUiThread(new ThumbnailErrorTask(this));
    }
}
