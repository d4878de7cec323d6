/*
 * Screen that offers to restore notes from a backup archive on shared storage into the app's note
 * folder. On resume it wires the start and later buttons. When free internal space is below the
 * uncompressed size of the backup's .pen archives, it replaces those buttons with an OK button
 * that ends the activity. A restore runs in a RestoreNoteCopyTask, which reads and writes this
 * fragment's views and fields directly. When destroyed, the fragment cancels that task and
 * releases the progress circle, and the task skips view updates once the circle is null.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.torlelix.fxpen.StorageManager;
import net.torlelix.note.dialog.ConfirmDialog;
import net.torlelix.ui.FXProgressCircle;

public class RestoreAppFragment extends Fragment {
    TextView infoText;
    Button startButton, laterButton, confirmButton;
    LinearLayout progressLayout;
    FXProgressCircle progressCircle;
    TextView progressText;
    
    /**
     * At most one copy task runs at a time: the start button and the retry dialog create a new one
     * only when this is null or FINISHED.
     */
    RestoreNoteCopyTask copyTask;
    
    private final String tag = "RestoreAppFragment";
    
    /**
     * Values for updateConfirmButton; the copy task passes its own constants 0 and 1, which select
     * the same two looks.
     */
    private final int STATE_DEFAULT = 0;
    private final int STATE_ERROR = 1;
    
    /**
     * Set from the copy task's result in its onPostExecute; a cancelled task leaves it unchanged.
     */
    boolean restoreSucceeded = false;

    public RestoreAppFragment() {
        Log.e(tag, "[c] RestoreAppFragment()+");
    }

    public static String getSimpleClassName(){
        return RestoreAppFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(tag, "[c] onCreateView");
        
        View rootView = inflater.inflate(R.layout.fragment_restore_app, container,
               false);

        infoText = (TextView)rootView.findViewById(R.id.tv_restore_info);
        startButton = (Button) rootView.findViewById(R.id.btn_restore_start);
        laterButton = (Button) rootView.findViewById(R.id.btn_restore_later);
        confirmButton = (Button) rootView.findViewById(R.id.btn_restore_confirm);
        
        progressLayout = (LinearLayout)rootView.findViewById(R.id.circle_progress_layout);
        progressCircle = (FXProgressCircle)rootView.findViewById(R.id.circle_progress);
        progressCircle.setTrackColor(NoteUtils.overlayColor);
        progressCircle.setProgressColor(NoteUtils.accentColor);
        progressCircle.setProgressWidth((int)getResources().getDimension(R.dimen.note_data_progress_circle_rim_width));
        progressCircle.setBackgroundWidth((int)getResources().getDimension(R.dimen.note_data_progress_circle_rim_width));
        progressText = (TextView)rootView.findViewById(R.id.tv_circle_progress);
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "[c] onResume");
        
        // Listeners are set again on each resume; they hold this fragment and either start the
        // task or leave the screen.
        startButton.setOnClickListener(new RestoreStartClickListener(this));
        laterButton.setOnClickListener(new RestoreLaterClickListener(this));

        long internalMemorySize = StorageManager.getDataAvailableSpace();
        long externalPensoulBackupSize = computeFolderSize(NoteUtils.getPublicPensoulDir() + "/Backup");
        Log.e(tag, "[c] onResume - internalMemorySize: " + internalMemorySize + ", externalPensoulBackupSize: " + externalPensoulBackupSize);
        
        // Only the .pen archives in the backup folder are weighed against free space. For example,
        // 300 MB free and 500 MB needed gives requiredSpace of 200 MB, which is shown in the error
        // text.
        if (internalMemorySize < externalPensoulBackupSize) {
            long requiredSpace = externalPensoulBackupSize - internalMemorySize;
            String requiredSpaceResult = NoteUtils.formatFileSize(requiredSpace);
            if(infoText != null){
                infoText.setText(String.format(getResources().getString(R.string.update_notice_error), requiredSpaceResult));
            }
            
            startButton.setVisibility(View.GONE);
            laterButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            updateConfirmButton(STATE_ERROR);
            confirmButton.setOnClickListener(new RestoreConfirmClickListener(this));
            
            return;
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

        // The running task is cancelled first, then the circle is nulled, so any task callback
        // that still arrives finds it null and leaves the views alone.
        if  (copyTask != null && copyTask.getStatus() != AsyncTask.Status.FINISHED)
            copyTask.stopTask();
        
        if (progressCircle != null) {
            progressCircle.stop();
            progressCircle.release();
            progressCircle = null;
        }
    }   
    
    /**
     * Offers retry or finish after a failed restore; the dialog's listener either starts a new
     * copy task or ends the activity.
     */
    final void showRetryDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity(), 2);
        dialog.setDialogTitle(getResources().getString(R.string.dialog_alert_title));
        dialog.setMessage(getResources().getString(R.string.note_back_up_restore_unknown_error));
        dialog.setPositiveText(getResources().getString(R.string.dialog_retry));
        dialog.setNegativeText(getResources().getString(R.string.dialog_finish));
        dialog.setButtonListener(new RestoreDialogListener(this, dialog));
        dialog.setOnKeyListener(new RestoreDialogKeyListener(this));
        dialog.setOnShowListener(new RestoreDialogShowListener(this));
        dialog.show();
    }


    /**
     * Treats every file directly in path whose name contains .pen as a zip archive and sums the
     * uncompressed sizes of its entries. Subfolders are not visited, a missing or unreadable
     * folder gives 0, and an archive that cannot be read adds nothing. Example: two archives
     * holding entries of 10 and 30 bytes give 40.
     */
    private long computeFolderSize(String path) {
        File[] fileList = null;
        File f = new File(path);
        fileList = f.listFiles(); 

        if (fileList == null) {
            Log.e(tag, "[c] FolderFileSize - return null!");
            return 0;
        }       

        String fn = null;
        long size = 0;

        for (File i : fileList) {
            if (i.isFile()) {
                fn = i.getName();
                if (fn == null || !(fn.contains(".pen"))) {
                    continue;
                }

                net.lingala.zip4j.core.ZipFile zipFile;
                try {
                    zipFile = new net.lingala.zip4j.core.ZipFile(i);
                    List fileHeaderList = zipFile.getFileHeaders();
                    int count = fileHeaderList.size();
                    for (int j = 0; j < count; j++) {
                        net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)fileHeaderList.get(j);
                        size += fileHeader.getUncompressedSize();
                    }
                } catch (net.lingala.zip4j.exception.ZipException e) {
                    e.printStackTrace();
                }
            } 
        }

        return size;
    }

    /**
     * 0 gives the main-colored button used after a successful restore and 1 the gray OK button
     * used for errors; any other value changes nothing.
     */
    void updateConfirmButton(int stateType) {
        Resources res = getResources();
        if (stateType == this.STATE_DEFAULT) {
            confirmButton.setBackgroundColor(res.getColor(R.color.main_color_value));
            confirmButton.setText(R.string.guide_new_function);
        } else if (stateType == this.STATE_ERROR) {
            confirmButton.setBackgroundColor(res.getColor(R.color.color_gray_bg_btn));
            confirmButton.setText(R.string.ok);
        }
    }

}
