/*
 * Handles taps from the note pager: opening a thumbnail, asking for a new note and opening a
 * note's settings. Each action is ignored while a page animation runs or a note is being created.
 * It is also ignored while the activity is missing or busy, and a thumbnail tap is ignored while
 * the setting dialog is showing.
 */
package net.torlelix.note;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torlelix.fxpen.NoteInfo;
import com.torlelix.fxpen.StorageManager;

class NoteListItemListener implements NotePagerListener {

    final NoteListFragment fragment;

    NoteListItemListener(NoteListFragment aFragment) {
        fragment = aFragment;
    }

    @Override
    public void onThumbnailClicked(final View view, final String bookName, final int pageNum) {
        if(fragment.settingDialog != null && fragment.settingDialog.isShowing()) {
            Log.e("NoteListFragment", "Dialog is showing.");
        } else if(!fragment.isPageAnimating() && !fragment.isCreatingNote() && fragment.activity != null && !fragment.activity.isBusy()) {
            // The folder's data version picks the path: below 4 the note is converted first, above
            // 4 it is refused, and 4 opens at once.
            int pageVersion = StorageManager.getVersionFromFolder(NoteUtils.getNoteFilePath(fragment.getActivity(), fragment.listMode, bookName));
            if (pageVersion < 4) {
                // 상이한 버전 간의 데이터 호환(old version to v4) 구현
                if (fragment.updateTask == null || fragment.updateTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // A new UpdateFileTask starts only when none exists or the last one has
                    // finished, and its onPostExecute then opens the note. A second tap during
                    // conversion is only logged.
                    fragment.updateTask = new UpdateFileTask(fragment, view, fragment.listMode, bookName, pageNum);
                    fragment.updateTask.execute();
                } else {
                    Log.d("NoteListFragment", "mUpdateFileTask is running");
                }
            } else if(pageVersion > 4) {
                Toast.makeText(fragment.getActivity(), R.string.unsupport_file, Toast.LENGTH_SHORT).show();
            } else {
                fragment.setSideMenuVisible(false);
                fragment.startActivityWithAnimation(view, bookName, pageNum);
            }
        }
    }

    @Override
    public void onCreateNoteRequested() {
        if(!fragment.isPageAnimating() && !fragment.isCreatingNote() && fragment.activity != null && !fragment.activity.isBusy()) {
            // Passing true hands showDialog true to the create animation. No target page is set,
            // so the animation starts as soon as the note exists.
            fragment.createNoteTask = new CreateNoteTask(fragment, true);
            fragment.createNoteTask.execute();
        }
    }

    @Override
    public void onNoteSettingClicked(NoteInfo note, int pageNum) {
        if(!fragment.isPageAnimating() && !fragment.isCreatingNote() && fragment.activity != null && !fragment.activity.isBusy()) {
            fragment.showNoteSettingMenu(note, pageNum);
        }
    }
}
