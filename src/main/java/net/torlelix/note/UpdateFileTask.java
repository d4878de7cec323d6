/*
 * Converts a note folder with older data to the current format in the background, then opens the
 * note. The constructor runs on the UI thread: it builds a wake lock, locks the list with the
 * progress circle, reads the canvas size and shows a toast. onPreExecute acquires the wake lock,
 * and doInBackground hands the folder to fragment.penHelper. onPostExecute hides the lock, opens
 * the note with startActivityWithAnimation whatever the result, and releases the wake lock.
 */
package net.torlelix.note;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class UpdateFileTask extends AsyncTask<Void, Void, Boolean> {

    final NoteListFragment fragment;
    private final String bookName;
    private final int noteType;
    private final String filePath;
    private final View anchorView;
    private final int position;
    private PowerManager.WakeLock wakeLock;
    private float canvasWidth;
    private float canvasHeight;

    public UpdateFileTask(NoteListFragment aFragment, View view, int aNoteType, String aBookName, int aPosition) {
        super();
        fragment = aFragment;
        anchorView = view;
        bookName = aBookName;
        position = aPosition;
        noteType = aNoteType;
        PowerManager powerManager = (PowerManager) aFragment.getActivity().getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen lit while held, and ON_AFTER_RELEASE resets the user
        // activity timer on release, so the screen stays on a little longer afterwards.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName());

        filePath = NoteUtils.getNoteFilePath(aFragment.getActivity(), aNoteType, aBookName);
        aFragment.lockLayout.setVisibility(View.VISIBLE);
        aFragment.progressCircle.setMax(100);
        aFragment.progressCircle.setVisibility(View.VISIBLE);
        aFragment.progressCircle.start();

        canvasWidth = aFragment.getResources().getDimension(R.dimen.canvas_width);
        canvasHeight = aFragment.getResources().getDimension(R.dimen.canvas_height);
        Toast.makeText(aFragment.getActivity(), aFragment.getResources().getString(R.string.data_format_uodate), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setKeepScreenOn(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // List mode 1 is passed to the converter as the gallery flag, and the task itself goes
        // along as the second argument.
        boolean isGallery = (noteType == 1);
        return fragment.penHelper.updateDataFromDirectory(fragment.getActivity(), this, filePath, canvasWidth, canvasHeight, isGallery);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        Log.d("NoteListFragment", "onPostExecute result : " + result);

        fragment.progressCircle.stop();
        fragment.progressCircle.setVisibility(View.GONE);
        fragment.lockLayout.setVisibility(View.GONE);
        fragment.startActivityWithAnimation(anchorView, bookName, position);
        setKeepScreenOn(false);
    }

    private void setKeepScreenOn(final boolean isKeepScreenOn) {
        Log.d("NoteListFragment", "KeepScreenOn()+");
        ServerConfig.logDebug("NoteListFragment", "isKeepScreenOn : " + isKeepScreenOn);

        if(isKeepScreenOn) {
            wakeLock.acquire();
        } else {
            // The isHeld check lets this run twice, for example from stopTask after onPostExecute,
            // without releasing a lock that is no longer held.
            if(wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    public void stopTask() {
        Log.d("NoteListFragment", "StopTask()+");
        setKeepScreenOn(false);
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the note is not
        // opened.
        cancel(true);
    }

}
