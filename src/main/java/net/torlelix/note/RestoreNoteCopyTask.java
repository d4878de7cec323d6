/*
 * Restores notes from a backup archive on shared storage into the app's note folder in the
 * background, driving the fragment's progress circle and result views. The work step moves the
 * existing folder aside and extracts the archive into a fresh folder. It then deletes the
 * moved-aside copy on success or puts it back on failure. A low-space failure sets errorState and
 * requiredSpace for the main-thread step, while any other failure leaves errorState normal and
 * leads to the retry dialog.
 */
package net.torlelix.note;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.torlelix.fxpen.StorageManager;

class RestoreNoteCopyTask extends AsyncTask<Void, Integer, Boolean> {
    final RestoreAppFragment fragment;
    
    private final Context context;
    
    /**
     * These match the fragment's button states: 0 selects the success look and 1 the gray error
     * look in updateConfirmButton.
     */
    private final int STATE_NORMAL = 0;
    private final int STATE_LOW_SPACE = 1;
    
    /**
     * Written on the worker thread in unzipBackup and read in onPostExecute after the background
     * step has returned.
     */
    private int errorState = STATE_NORMAL;
    private long requiredSpace = 0;

    /**
     * Touches the fragment's views, so it must be built on the main thread after onCreateView has
     * run.
     */
    public RestoreNoteCopyTask(RestoreAppFragment restoreAppFragment, Context context) {
        fragment = restoreAppFragment;
        
        this.context = context;
            
        fragment.startButton.setVisibility(View.GONE);
        fragment.laterButton.setVisibility(View.GONE);
        fragment.progressLayout.setVisibility(View.VISIBLE);
        fragment.progressCircle.setMax(100);
        fragment.progressCircle.setProgress(0);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.e("RestoreAppFragment", "[c] RestoreNoteCopyTask() - doInBackground()+");
        
        boolean result = false;
        
        String sdBackupDir = NoteUtils.getPublicPensoulDir() + "/Backup";
        String pensouldir = NoteUtils.getPenfileDir(context);
        
        String zipPath = null;
        File sdBackup = new File(sdBackupDir);
        if  (sdBackup.exists()) {
            File[] backupFiles = sdBackup.listFiles();
            // Takes the first regular file whose name contains Backup_ in listing order, which
            // File.listFiles does not fix; a null listing counts as empty.
            for (File temp : backupFiles != null ? backupFiles : new File[0]) {
                if (temp.isFile() && temp.getName().contains("Backup_")) {
                    zipPath = temp.getAbsolutePath();
                    break;
                }
            }       

            // A missing backup directory or no matching file leaves result false with errorState
            // normal, so the fragment shows the retry dialog.
            if  (zipPath != null) {
                File pensoulFolder = new File(pensouldir);
                String pensouldirTemp = pensouldir + ".dat";
                File pensoulFolderTemp = new File(pensouldirTemp);

                // Moving the current folder to the .dat name gives the extraction an empty target
                // and keeps the old notes for rollback; for example, /x/pen becomes /x/pen.dat.
                if (pensoulFolder.exists()) {
                    pensoulFolder.renameTo(pensoulFolderTemp);
                }
                
                // On failure the partial extraction is deleted first, so the old folder can take
                // its name again.
                result = unzipBackup(zipPath, pensouldir);
                if  (result) {
                    // delete temp directory
                    StorageManager.deleteDirectoryRecursive(pensouldirTemp);
                } else {
                    // delete current directory
                    StorageManager.deleteDirectoryRecursive(pensouldir);
                    
                    // put the previous directory back in place
                    if (pensoulFolderTemp.exists()) {
                        pensoulFolderTemp.renameTo(pensoulFolder);
                    }
                }
            }
        }
    
        return result;
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        
        // Only (done, total) pairs are shown; every publishProgress call in unzipBackup passes two
        // values.
        if (progress.length < 2) {
            Log.e("RestoreAppFragment", "[c] onProgressUpdate return!");
            return;
        }
        
        Log.e("RestoreAppFragment", "[c] onProgressUpdate - " + progress[0] + ", " + progress[1]);
        
        // A null circle means the fragment was destroyed, so the views are left alone.
        if (fragment.progressCircle == null) {
            return;
        }
        // The maximum is reset on every update; for example, (3, 10) fills 30 percent of the
        // circle and shows 3/10.
        fragment.progressCircle.setMax(progress[1]);
        fragment.progressCircle.setProgress(progress[0]);

        fragment.progressText.setText(progress[0] + "/" + progress[1]);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        Log.e("RestoreAppFragment", "[c] onPostExecute()+ " + result);
        
        // All result handling, including the flag calls and navigation, is skipped once the
        // fragment has released its circle, but restoreSucceeded is still set below.
        if (fragment.progressCircle != null) {
            fragment.progressLayout.setVisibility(View.GONE);
            fragment.progressCircle.stop();
            
            // On success it makes the same two setFirstRun calls as the later button. It then goes
            // to the optimize screen if pen files now exist, or shows the completion text with a
            // button leading to the guide.
            if (result) {
                NoteUtils.setFirstRun(fragment.getActivity(), 0, false);
                NoteUtils.setFirstRun(fragment.getActivity(), 1, false);
                
                MainActivity activity = (MainActivity)fragment.getActivity();
                if (activity != null) {
                    if (MainActivity.hasPenFiles(fragment.getActivity())) {
                        activity.replaceFragmentAllowingStateLoss(
                                new OptimizeAppFragment(203, true),
                                OptimizeAppFragment.getClassName(), false);
                    } else {
                        fragment.infoText.setText(R.string.update_notice_complete);
                        
                        fragment.startButton.setVisibility(View.GONE);
                        fragment.laterButton.setVisibility(View.GONE);
                        
                        fragment.confirmButton.setVisibility(View.VISIBLE);
                        fragment.updateConfirmButton(STATE_NORMAL);
                        
                        fragment.confirmButton.setOnClickListener(new RestoreCompleteClickListener(this));
                    }
                }
            } else {
                // Low space shows how much more room is needed, with an OK button that ends the
                // activity; every other failure offers a retry.
                if (errorState == STATE_LOW_SPACE) {
                    String requiredSpaceResult = NoteUtils.formatFileSize(requiredSpace);
                    if(fragment.infoText != null){
                        fragment.infoText.setText(String.format(fragment.getResources().getString(R.string.update_notice_error), requiredSpaceResult));
                    }
                    fragment.startButton.setVisibility(View.GONE);
                    fragment.laterButton.setVisibility(View.GONE);
                    
                    fragment.confirmButton.setVisibility(View.VISIBLE);
                    fragment.updateConfirmButton(STATE_LOW_SPACE);
                    
                    fragment.confirmButton.setOnClickListener(new RestoreErrorClickListener(this));
                } else {
                    fragment.showRetryDialog();
                }
            }
        }
        
        fragment.restoreSucceeded = result;
    }
    
    /**
     * Extracts zipPath into targetPath and returns true only when the extraction loop completes.
     * An encrypted archive gets a password built from the first entry named time_<text>.tmp as
     * <text> plus !, so time_42.tmp gives 42!. Without such an entry, the password is the
     * archive's file name plus !. Any ZipException returns false with errorState left unchanged.
     */
    public boolean unzipBackup(String zipPath, String targetPath) {
        Log.i("RestoreAppFragment", "[c] GenUnZipRestore()+ " + zipPath + ", " + targetPath);
        boolean result = false;
        
        try {
            // check directory
            long totalSize = 0;
            
            File targetFile = new File(targetPath);
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }
            
            boolean passwordSet = true;
            String comment;
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zipPath);
            if  (zipFile.isEncrypted()) {  
                List fileHeaderListTemp = zipFile.getFileHeaders();
                passwordSet = false;
                
                for (int i = 0; i < fileHeaderListTemp.size(); i++) {
                    net.lingala.zip4j.model.FileHeader fileHeaderTemp = (net.lingala.zip4j.model.FileHeader)fileHeaderListTemp.get(i);
                    String entryName = fileHeaderTemp.getFileName();
                    if (entryName.startsWith("time_") && entryName.endsWith(".tmp")) {
                        int start = "time_".length();
                        int end = entryName.indexOf(".tmp");
                        comment = entryName.substring(start, end) 
                                + "!";
                        zipFile.setPassword(comment);
                        passwordSet = true;
                        break;
                    };
                }

                if (!passwordSet) {
                    comment = new File(zipPath).getName() 
                            + "!";
                    zipFile.setPassword(comment);
                    passwordSet = true;
                }
            }
            
            if (!passwordSet) {
                errorState = STATE_NORMAL;
                return false;
            }
            
            // The first pass counts .pen entries as the progress total while summing every entry's
            // uncompressed size. For example, entries of 4, 6 and 10 bytes with two .pen names
            // give total 20 and count 2.
            List fileHeaderList = zipFile.getFileHeaders();
            int fileHeaderCount = fileHeaderList.size();
            int dataCount = 0;
            for (int i = 0; i < fileHeaderCount; i++) {
                net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)fileHeaderList.get(i);
                long size = fileHeader.getUncompressedSize();
                totalSize += size;
                
                String entryName = fileHeader.getFileName();
                if (entryName != null && entryName.contains(".pen")) {
                    dataCount++;
                }
            }
            
            boolean isNoPenFiles = dataCount == 0;

            if  (isNoPenFiles) { // count "data.book" entries instead
                dataCount = 0;
                totalSize = 0;
                for (int i = 0; i < fileHeaderCount; i++) {
                    net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)fileHeaderList.get(i);
                    long size = fileHeader.getUncompressedSize();
                    totalSize += size;
                    
                    String entryName = fileHeader.getFileName();
                    if (entryName != null && entryName.contains("data.book")) {
                        dataCount++;
                    }
                }
            }
            
            long availableSizeOnInternalMemory = StorageManager.getDataAvailableSpace();
            // Example: 100 MB of entries with 40 MB free sets requiredSpace to 60 MB and returns
            // before anything is extracted; the caller then undoes the folder swap.
            if (availableSizeOnInternalMemory < totalSize) {
                errorState = STATE_LOW_SPACE;
                requiredSpace = totalSize - availableSizeOnInternalMemory;
                return false;
            }
            
            // The first update sets the circle's maximum to the counted entries, so later updates
            // reach full when progress equals dataCount.
            publishProgress(0, dataCount);
            int progress = 0;

            for (int i = 0; i < fileHeaderCount; i++) {
                net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)fileHeaderList.get(i);
                String entryName = fileHeader.getFileName();
                Log.e("RestoreAppFragment", "[c] GenUnZipRestore - " + entryName);
                // Entries whose resolved path leaves targetPath, such as ../x, are skipped and
                // neither extracted nor counted.
                if (!isInsideTarget(targetPath, entryName)) {
                    continue;
                }

                // Without .pen entries, every entry is extracted and only data.book entries
                // advance progress; with them, only .pen entries are extracted.
                if  (isNoPenFiles) {
                    zipFile.extractFile(entryName, targetPath);
                        
                    if (entryName != null && entryName.contains("data.book")) {
                        publishProgress(++progress, dataCount);
                    }
                } else {
                    if (entryName != null && entryName.contains(".pen")) {
                        zipFile.extractFile(entryName, targetPath);
                        publishProgress(++progress, dataCount);
                    }
                }
            }
            
            result = true;
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        }
        
        Log.i("RestoreAppFragment", "[c] GenUnZipRestore()-");
        return result;
    }  
    
    /**
     * Compares canonical paths, which resolve .. and symbolic links, with a trailing separator so
     * that a sibling like /a/bc is not taken as inside /a/b. For example, entry ../y under /a/b
     * resolves to /a/y and fails. Null names and I/O errors count as outside.
     */
    private static boolean isInsideTarget(String targetPath, String entryName) {
        if (entryName == null) {
            return false;
        }
        try {
            String base = new File(targetPath).getCanonicalPath() + File.separator;
            return new File(targetPath, entryName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no result screen
     * appears and restoreSucceeded is not set.
     */
    public void stopTask() {
        Log.e("RestoreAppFragment", "[c] stopTask()+");
        if (getStatus() != AsyncTask.Status.FINISHED) {
            cancel(true);
        }
    }
}
