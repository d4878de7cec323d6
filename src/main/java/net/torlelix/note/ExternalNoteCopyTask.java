/*
 * Copies notes from the public data folder into the app's internal data folder on a worker thread,
 * while the fragment's progress circle shows how many are done. The constructor swaps the start
 * button for the progress layout, so it runs on the thread owning those views. copyExternalNotes
 * counts the matching files, then for each one runs updateDataFile when its data version is not 4
 * and unzips it into an internal folder named after the file, publishing (copied, total) pairs.
 * handleResult shows the completed or retry state, clears the first-run flags or shows an error,
 * and stores the result in copyDone.
 */
package net.torlelix.note;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.torlelix.fxpen.ConvertManager;
import com.torlelix.fxpen.StorageManager;

import java.io.File;

/**
 * The result is true when every matching file was copied, including when there were none or the
 * public folder does not exist.
 */
class ExternalNoteCopyTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "UpdateAppFragment";
    private final Context context;
    final UpdateAppFragment fragment;

    public ExternalNoteCopyTask(UpdateAppFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
        this.fragment.startButton.setVisibility(View.GONE);
        this.fragment.progressLayout.setVisibility(View.VISIBLE);
        // The maximum is later set to the total and the progress to the number copied. The
        // maximum 100 lasts only until the first update.
        this.fragment.progressCircle.setMax(100);
        this.fragment.progressCircle.setProgress(0);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return copyExternalNotes(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    protected Boolean copyExternalNotes(Void... params) {
        Log.e(TAG, "[c] ExternalNoteCopyTask()+");
        String externalNoteFileFolder = (new StringBuilder(String.valueOf(NoteUtils.getPublicPensoulDir()))).append("/Data").toString();
        String internalNoteFileFolder = NoteUtils.getDataDir(this.context);
        int noteCount = 0;
        File externalNoteFilePath = new File(externalNoteFileFolder);
        // A missing public folder is not an error: nothing is copied and the result is true.
        if(externalNoteFilePath.exists()) {

            File[] noteFileList = externalNoteFilePath.listFiles();
            // listFiles gives null when the path is not a directory or cannot be read.
            if(noteFileList == null) {
                Log.e(TAG, "[c] ExternalNoteCopyTask - listFiles() returned null");
                return Boolean.valueOf(false);
            }
            int scanCount = noteFileList.length;

            // The first pass only counts, so the total is known before any copy. The test is a
            // substring match: a.pen and a.pen.bak both count, and a folder named x.pen does not.
            for(int scanIndex = 0; scanIndex < scanCount; ++scanIndex) {
                File file = noteFileList[scanIndex];
                if(file.isFile() && file.getName().contains(".pen")) {
                    ++noteCount;
                }
            }

            // Sends (0, total) so the circle's maximum and the text are set before the first copy.
            this.publishProgress(new Integer[]{Integer.valueOf(0), Integer.valueOf(noteCount)});
            int copiedCount = 0;

            int copyCount = noteFileList.length;

            for(int copyIndex = 0; copyIndex < copyCount; ++copyIndex) {
                File originNoteFile = noteFileList[copyIndex];
                if(originNoteFile.isFile() && originNoteFile.getName().contains(".pen")) {
                    // Cancellation is checked only before each file, so a conversion or unzip
                    // already under way runs to its end.
                    if(this.isCancelled()) {
                        Log.e(TAG, "[c] ExternalNoteCopyTask - isCancelled() return!");
                        return Boolean.valueOf(false);
                    }

                    String externalNoteFullName = originNoteFile.getAbsolutePath();
                    // Files at data version 4 are unzipped as they are; others first go through
                    // updateDataFile with the canvas size in pixels, and a false return ends the
                    // whole copy, leaving earlier files in place.
                    if(ConvertManager.readDataVersion(externalNoteFullName) != 4) {
                        float canvasWidth = this.fragment.getResources().getDimension(R.dimen.canvas_width);
                        float canvasHeight = this.fragment.getResources().getDimension(R.dimen.canvas_height);
                        if(!(new ConvertManager()).updateDataFile(this.fragment.getActivity(), this, externalNoteFullName, canvasWidth, canvasHeight, false)) {
                            return Boolean.valueOf(false);
                        }
                    }

                    String noteFileName = originNoteFile.getName();
                    // The target is the internal folder plus the name up to its last dot, so
                    // my.note.pen goes into a folder named my.note; the name contains .pen, so a
                    // dot is always found.
                    String internalNoteFolder = (new StringBuilder(String.valueOf(internalNoteFileFolder))).append(File.separator).append(noteFileName.substring(0, noteFileName.lastIndexOf("."))).toString();
                    Log.e(TAG, (new StringBuilder("[c] ExternalNoteCopyTask - internalFileFolder: ")).append(internalNoteFolder).toString());

                    long unzipResult = StorageManager.genUnZipFile(externalNoteFullName, internalNoteFolder);
                    // Any non-zero result is logged and ends the copy.
                    if (unzipResult != 0L) {
                        Log.e(TAG, "[c] CreateExampleNote - GenUnZipFile error:" + unzipResult);
                        return Boolean.valueOf(false);
                    }

                    ++copiedCount;
                    // With 3 files this sends (1, 3), (2, 3) and (3, 3).
                    this.publishProgress(new Integer[]{Integer.valueOf(copiedCount), Integer.valueOf(noteCount)});
                }
            }
        }

        return Boolean.valueOf(true);
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        // Calls with fewer than 2 values are only logged; otherwise the text reads like 2/5.
        if(values.length < 2) {
            Log.e(TAG, "[c] onProgressUpdate return!");
        } else if(this.fragment.progressCircle != null) {
            Log.e(TAG, "[c] onProgressUpdate - " + values[0] + ", " + values[1]);
            this.fragment.progressCircle.setMax(values[1].intValue());
            this.fragment.progressCircle.setProgress(values[0].intValue());
            this.fragment.progressText.setText(values[0] + "/" + values[1]);
        }
    }

    protected void handleResult(Boolean result) {
        super.onPostExecute(result);
        Log.e(TAG, (new StringBuilder("[c] onPostExecute()+ ")).append(result).toString());
        // The null check guards only the view updates; the first-run flags, the error dialog and
        // copyDone are handled either way.
        if(this.fragment.progressCircle != null) {
            this.fragment.progressLayout.setVisibility(View.GONE);
            this.fragment.progressCircle.stop();
            if(result.booleanValue()) {
                this.fragment.infoText.setText(R.string.update_notice_complete);
                this.fragment.startButton.setVisibility(View.GONE);
                this.fragment.confirmButton.setVisibility(View.VISIBLE);
                this.fragment.updateButtonState(0);
                this.fragment.confirmButton.setOnClickListener(new NoteCopyDoneClickListener(this));
            } else {
                this.fragment.startButton.setVisibility(View.VISIBLE);
            }
        }

        if(result.booleanValue()) {
            // Both first-run flags are cleared only after a full copy, so a failed run leaves them
            // as they were.
            NoteUtils.setFirstRun(this.fragment.getActivity(), 1, false);
            NoteUtils.setFirstRun(this.fragment.getActivity(), 0, false);
        } else {
            this.fragment.showErrorDialog();
        }

        this.fragment.copyDone = result.booleanValue();
    }

    /**
     * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so handleResult does not
     * run and the progress layout and copyDone stay as they were.
     */
    public void cancelTask() {
        Log.e(TAG, "[c] stopTask()+");
        if(this.getStatus() != Status.FINISHED) {
            this.cancel(true);
        }

    }
}
