/*
 * Unpacks every pen file in the Data and Download folders under the pen-file directory, showing
 * progress in a circle, after checking that free internal space covers their uncompressed size.
 * onResume runs the space check. If space falls short, it shows the shortfall and a button that
 * finishes the activity; otherwise it starts the work when autoStart is set, or waits for the
 * start button. startOptimize creates an InternalPenfileUnzipTask, which unzips and deletes each
 * file in the background, then writes first-run flags and either offers the guide screen or shows
 * a retry dialog. The unzipTask field is shared by startOptimize, the retry dialog and onDestroy,
 * and both starters check it before creating a task.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.util.List;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;
import net.torlelix.ui.FXProgressCircle;

public class OptimizeAppFragment extends Fragment {
    private final String tag = "OptimizeAppFragment";
    public static String getClassName() {
        return OptimizeAppFragment.class.getSimpleName();
    }

    /**
     * Modes for updateButtons: defaultMode gives the highlighted guide button shown after success,
     * and altMode gives the gray OK button shown when space is short.
     */
    private final int defaultMode = 0;
    private final int altMode = 1;
    private int optimizeCode = 203;
    /**
     * Only the two-argument constructor sets autoStart; the no-argument one leaves it false, so
     * the work then waits for the start button.
     */
    private boolean autoStart = false;

    public OptimizeAppFragment() {
        Log.e(tag, "[c] OptimizeAppFragment()+");
    }

    public OptimizeAppFragment(int code, boolean start) {
        Log.e(tag, "[c] OptimizeAppFragment()+ " + code);
        optimizeCode = code;
        autoStart = start;
    }

    Button startButton;
    TextView noticeText;
    Button confirmButton;

    LinearLayout progressLayout;
    FXProgressCircle progressCircle;
    TextView progressText;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i(tag, "[c] onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_optimize_app, container, false);

        noticeText = (TextView) rootView.findViewById(R.id.tv_optimize_info);

        startButton = (Button) rootView.findViewById(R.id.btn_optimize_start);
        confirmButton = (Button) rootView.findViewById(R.id.btn_optimize_confirm);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.circle_progress_layout);
        progressCircle = (FXProgressCircle) rootView.findViewById(R.id.circle_progress);
        progressCircle.setTrackColor(NoteUtils.overlayColor);
        progressCircle.setProgressColor(NoteUtils.accentColor);
        progressCircle.setProgressWidth((int) getResources().getDimension(R.dimen.note_data_progress_circle_rim_width));
        progressCircle.setBackgroundWidth((int) getResources().getDimension(R.dimen.note_data_progress_circle_rim_width));

        progressText = (TextView) rootView.findViewById(R.id.tv_circle_progress);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "[c] onResume");

        // The click listener is attached here on every resume, not in onCreateView.
        startButton.setOnClickListener(new StartOptimizeClickListener(this));

        // Unpacking needs room for every entry, so free space is compared with the summed
        // uncompressed sizes. For example, 500 MB free against 800 MB needed puts a 300 MB
        // shortfall into the notice.
        long internalMemorySize = StorageManager.getDataAvailableSpace();
        long internalNoteDirectoryFileSize = getFolderSize(NoteUtils.getDataDir(getActivity()));
        long internalNoteDirectoryUnZipFileSize = internalNoteDirectoryFileSize + getFolderSize(NoteUtils.getDownloadDir(getActivity()));
        Log.e(tag, "[c] onResume - internalMemorySize: " + internalMemorySize + ", internalNoteDirectoryUnZipFileSize: " + internalNoteDirectoryUnZipFileSize);

        if (internalMemorySize < internalNoteDirectoryUnZipFileSize) {
            //not enough memory space error
            String insufficientSpace = NoteUtils.formatFileSize(internalNoteDirectoryUnZipFileSize - internalMemorySize);
            if (noticeText != null) {
                noticeText.setText(String.format(getResources().getString(R.string.optimize_notice_error), insufficientSpace));
            }

            // With too little space, the start button is hidden and only the confirm button in
            // altMode remains, whose click finishes the activity.
            startButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            updateButtons(altMode);
            confirmButton.setOnClickListener(new FinishAppClickListener(this));
        } else {
            //auto start
            if (autoStart) {
                // This runs on every resume while autoStart is set; startOptimize ignores the call
                // while an earlier task is still pending or running.
                startOptimize();
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(tag, "[c] onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(tag, "[c] onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "[c] onDestroy");
        super.onDestroy();

        // A task that has not finished is cancelled. AsyncTask then delivers onCancelled instead
        // of onPostExecute, so the completion views and first-run flags are left alone.
        if (unzipTask != null && unzipTask.getStatus() != AsyncTask.Status.FINISHED) {
            unzipTask.stopTask();
        }

        if (progressCircle != null) {
            progressCircle.stop();
            progressCircle.release();
            // onProgressUpdate and onPostExecute test this field for null to skip view updates
            // after destruction.
            progressCircle = null;
        }
    }

    /**
     * A new task is built only when none exists or the last one has FINISHED; a PENDING or RUNNING
     * task makes this call do nothing beyond the log.
     */
    final void startOptimize() {
        Log.i(tag, "[c] DoOptimizeStart()+ " + autoStart);
        if (unzipTask != null && unzipTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(tag, "mRestoreNoteCopyTask is running");
        } else {
            noticeText.setText(R.string.optimize_notice_process);
            // The task constructor changes views, so this has to run on the UI thread after
            // onCreateView has bound them.
            unzipTask = new InternalPenfileUnzipTask(this, getActivity(), NoteUtils.getPenfileDir(getActivity()));
            unzipTask.execute();
        }

    }


    InternalPenfileUnzipTask unzipTask;
    /**
     * Unpacks the pen files on a background thread and reports progress as pairs of done count and
     * total. It returns true only if every matching file unzipped; a nonzero unzip result, a
     * missing directory or any exception yields false.
     */
    class InternalPenfileUnzipTask extends AsyncTask<Void, Integer, Boolean> {
        final OptimizeAppFragment fragment;
        private final Context context;
        private final String path;

        public InternalPenfileUnzipTask(OptimizeAppFragment fragment, Context context, String path) {
            this.fragment = fragment;
            this.context = context;
            this.path = path;

            // Resets the circle to 0 of 100 before the first report arrives; the real total
            // replaces 100 once unzipPenfiles publishes it.
            fragment.startButton.setVisibility(View.GONE);
            fragment.progressLayout.setVisibility(View.VISIBLE);
            fragment.progressCircle.setMax(100);
            fragment.progressCircle.setProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.i(tag, "[c] InternalPenfileUnZipTask()+");
            File penfileDir = new File(path);
            // A missing pen-file directory counts as failure, which leads to the retry dialog.
            if (penfileDir.exists()) {
                return unzipPenfiles(path);
            } else {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Progress must arrive as done count then total, and shorter arrays are ignored. For 3
            // of 7 files, the circle max becomes 7, the progress 3, and the text reads 3/7.
            if (progress.length < 2) {
                Log.e(tag, "[c] onProgressUpdate return!");
                return;
            }
            Log.e(tag, "[c] onProgressUpdate - " + progress[0] + ", " + progress[1]);
            if (fragment.progressCircle == null) {
                return;
            }
            fragment.progressCircle.setMax(progress[1]);
            fragment.progressCircle.setProgress(progress[0]);
            fragment.progressText.setText(progress[0] + "/" + progress[1]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e(tag, "[c] onPostExecute()+ " + result);
            // The view updates are skipped after onDestroy. The first-run flags below are still
            // written. The completion views are shown only on success.
            if (fragment.progressCircle != null) {
                fragment.progressLayout.setVisibility(View.GONE);
                fragment.progressCircle.stop();
                if (result) {
                    fragment.noticeText.setText(R.string.optimize_notice_complete);
                    fragment.startButton.setVisibility(View.GONE);
                    fragment.confirmButton.setVisibility(View.VISIBLE);
                    fragment.updateButtons(defaultMode);
                    fragment.confirmButton.setOnClickListener(new PostDialogClickListener(this));
                } else {
                    fragment.startButton.setVisibility(View.VISIBLE);
                }
            }

            // Success clears first-run flags 0, 1 and 3. Failure sets flag 3 to true and offers
            // retry or finish through showErrorDialog.
            if (result) {
                NoteUtils.setFirstRun(fragment.getActivity(), 0, false);
                NoteUtils.setFirstRun(fragment.getActivity(), 1, false);
                NoteUtils.setFirstRun(fragment.getActivity(), 3, false);
            } else {
                NoteUtils.setFirstRun(fragment.getActivity(), 3, true);
                fragment.showErrorDialog();
            }
        }

        /**
         * Cancels with interruption only while the task has not finished; onDestroy calls this.
         */
        public void stopTask() {
            Log.e(tag, "[c] stopTask()+");
            if (getStatus() != Status.FINISHED) {
                cancel(true);
            }
        }

        /**
         * Counts the matching files in both folders first, so the total is known before any work
         * starts. It then unpacks the Data files before the Download ones, using one shared
         * completed counter.
         */
        private boolean unzipPenfiles(String path) {
            boolean result = false;
            Log.i(tag, "[c] GenPenfileUnZip()+ " + path);

            try {
                String dataPath = path + "/Data";
                int penCount = 0;
                File dataDirectory = new File(dataPath);
                File[] dataFiles = dataDirectory.listFiles();
                if (dataFiles != null) {
                    for (int i = 0; i < dataFiles.length; i++) {
                        File file = dataFiles[i];
                        // A file matches when its name contains .pen anywhere, not only as its
                        // extension; for example, a.pen.bak also counts.
                        if (file.isFile() && file.getName().contains(".pen")) {
                            penCount++;
                        }
                    }
                }

                String downloadPath = path + "/Download";
                File downloadDirectory = new File(downloadPath);
                File[] downloadFiles = downloadDirectory.listFiles();
                if (downloadFiles != null) {
                    for (int i = 0; i < downloadFiles.length; i++) {
                        File file = downloadFiles[i];
                        if (file.isFile() && file.getName().contains(".pen")) {
                            penCount++;
                        }
                    }
                }

                publishProgress(0, penCount);

                int completeCount = 0;
                if (dataFiles != null) {
                    for (int i = 0; i < dataFiles.length; i++) {
                        File file = dataFiles[i];
                        if (file.isFile() && file.getName().contains(".pen")) {
                            String fileName = file.getAbsolutePath();
                            // The output folder is the file path without its last extension; for
                            // example, /x/Data/book.pen unpacks into /x/Data/book.
                            String tempDir = fileName.substring(0, fileName.lastIndexOf("."));
                            File unzipDir = new File(tempDir);
                            if (unzipDir.exists()) {
                                //존재하면 디렉토리 제거
                                StorageManager.deleteDirectoryRecursive(tempDir);
                            }
                            long nRet = StorageManager.genUnZipFile(fileName, tempDir);
                            // Any nonzero return ends the whole pass with false. Files unpacked
                            // before it were already deleted, so a retry processes only the rest.
                            if (nRet != 0) {
                                return result;
                            }

                            // 언집 성공한 펜책파일 삭제
                            file.delete();
                            publishProgress(++completeCount, penCount);
                        }
                    }
                }

                if (downloadFiles != null) {
                    for (int i = 0; i < downloadFiles.length; i++) {
                        File file = downloadFiles[i];
                        if (file.isFile() && file.getName().contains(".pen")) {
                            String fileName = file.getAbsolutePath();
                            String tempDir = fileName.substring(0, fileName.lastIndexOf("."));
                            File unzipDir = new File(tempDir);
                            if (unzipDir.exists()) {
                                //존재하면 디렉토리 제거
                                StorageManager.deleteDirectoryRecursive(tempDir);
                            }
                            long nRet = StorageManager.genUnZipFile(fileName, tempDir);
                            if (nRet != 0) {
                                return result;
                            }

                            // 언집 성공한 펜책파일 삭제
                            file.delete();
                            publishProgress(++completeCount, penCount);
                        }
                    }
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            Log.i(tag, "[c] GenPenfileUnZip()-");
            return result;
        }
    }

    /**
     * Attached after success. It opens GuideFragment in place of this fragment, allowing state
     * loss, and the cast requires the hosting activity to be a MainActivity.
     */
    private class PostDialogClickListener implements View.OnClickListener {
        final InternalPenfileUnzipTask task;

        private PostDialogClickListener(InternalPenfileUnzipTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            Fragment guideFragment = new GuideFragment(false);
            ((MainActivity) task.fragment.getActivity()).replaceFragmentAllowingStateLoss(guideFragment, GuideFragment.getClassName(), false);
        }
    }

    private class FinishAppClickListener implements View.OnClickListener {
        final OptimizeAppFragment fragment;

        private FinishAppClickListener(OptimizeAppFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Sets first-run flag 3 to true before closing, the same value a failed unpack writes.
            NoteUtils.setFirstRun(fragment.getActivity(), 3, true);
            fragment.getActivity().finish();
        }
    }

    private class StartOptimizeClickListener implements View.OnClickListener {
        final OptimizeAppFragment fragment;

        private StartOptimizeClickListener(OptimizeAppFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            fragment.startOptimize();
        }
    }

    /**
     * Retry starts a new task the same way startOptimize does and closes the dialog only then;
     * while a task is still active, the dialog stays open. Finish closes both the dialog and the
     * activity.
     */
    private class OptimizeDialogListener implements ConfirmClickListener {
        final OptimizeAppFragment fragment;
        private final ConfirmDialog dialog;

        private OptimizeDialogListener(OptimizeAppFragment fragment, ConfirmDialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onPositive() {
            if (unzipTask != null && unzipTask.getStatus() != AsyncTask.Status.FINISHED) {
                Log.d(tag, "mInternalPenfileUnZipTask is running");
            } else {
                noticeText.setText(R.string.optimize_notice_process);
                unzipTask = new InternalPenfileUnzipTask(fragment, fragment.getActivity(), NoteUtils.getPenfileDir(fragment.getActivity()));
                unzipTask.execute();

                dialog.dismiss();
            }
        }

        @Override
        public void onNegative() {
            dialog.dismiss();
            fragment.getActivity().finish();
        }
    }

    private class DialogKeyListener implements DialogInterface.OnKeyListener {
        final OptimizeAppFragment fragment;

        private DialogKeyListener(OptimizeAppFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Returning false leaves every key, including back, to the dialog's default handling.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }
    }

    private class DialogShowListener implements DialogInterface.OnShowListener {
        final OptimizeAppFragment fragment;

        private DialogShowListener(OptimizeAppFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onShow(DialogInterface dialog) {
        }
    }

    // Sums the uncompressed sizes of the entries of every pen file in the folder
    private long getFolderSize(String dir) {
        long size = 0;
        File folder = new File(dir);
        File[] fileList = folder.listFiles();
        // A missing folder, or a path that is not a directory, gives a null list and a size of 0.
        if (fileList == null) {
            Log.e(tag, "[c] FolderFileSize - return null!");
            return size;
        }

        for (File file : fileList) {
            if (file.isFile() && file.getName().contains(".pen")) {
                net.lingala.zip4j.core.ZipFile zipFile = null;
                try {
                    zipFile = new net.lingala.zip4j.core.ZipFile(file);
                    List fileHeaderList = zipFile.getFileHeaders();
                    for (int i = 0; i < fileHeaderList.size(); i++) {
                        net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) fileHeaderList.get(i);
                        long fileHeaderSize = fileHeader.getUncompressedSize();
                        size += fileHeaderSize;
                    }
                } catch (net.lingala.zip4j.exception.ZipException e) {
                    e.printStackTrace();
                }
                Log.e(tag, "[c] FolderFileSize - " + size);
            }
        }
        return size;
    }

    final void showErrorDialog() {
        // Built anew on each failure; Retry and Finish map to OptimizeDialogListener's onPositive
        // and onNegative.
        final ConfirmDialog dialog = new ConfirmDialog(getActivity(), 2);

        dialog.setDialogTitle(getResources().getString(R.string.dialog_alert_title));
        dialog.setMessage(getResources().getString(R.string.note_back_up_restore_unknown_error));
        dialog.setPositiveText(getResources().getString(R.string.dialog_retry));
        dialog.setNegativeText(getResources().getString(R.string.dialog_finish));
        dialog.setButtonListener(new OptimizeDialogListener(this, dialog));

        dialog.setOnKeyListener(new DialogKeyListener(this));
        dialog.setOnShowListener(new DialogShowListener(this));

        dialog.show();
    }

    /**
     * Only defaultMode and altMode change the button; any other value leaves its color and text as
     * they are.
     */
    private void updateButtons(int mode) {
        Resources res = getResources();
        if (mode == defaultMode) {
            confirmButton.setBackgroundColor(res.getColor(R.color.main_color_value));
            confirmButton.setText(R.string.guide_new_function);

        } else if (mode == altMode) {
            confirmButton.setBackgroundColor(res.getColor(R.color.color_gray_bg_btn));
            confirmButton.setText(R.string.ok);
        }
    }
}
