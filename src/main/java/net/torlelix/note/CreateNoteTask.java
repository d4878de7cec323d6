/*
 * Creates a new blank note off the UI thread, then plays the fragment's create-note animation. The
 * constructor runs on the UI thread, locks the list and starts the progress circle. doInBackground
 * builds the book files and registers a CoverData in noteStore. onPostExecute hides the lock and
 * spinner, then shows a fake note with the same cover colour and starts the animation. If
 * setTargetPage was called, the animation waits through ThumbnailDoneListener until the pager
 * reaches that page.
 */
package net.torlelix.note;

import android.os.AsyncTask;
import android.view.View;

import com.torlelix.fxpen.BookController;

class CreateNoteTask extends AsyncTask<Void, Void, Boolean> {

    final NoteListFragment fragment;
    /**
     * Passed on to startCreateNoteAnimation, either directly or by ThumbnailDoneListener, which
     * reads it from this task.
     */
    boolean showDialog = false;
    private boolean hasTarget = false;
    private CoverData newNote;
    private int coverColor;
    private int targetPage;
    private int targetIndex;

    public CreateNoteTask(NoteListFragment aFragment, boolean aShowDialog) {
        super();
        fragment = aFragment;
        showDialog = aShowDialog;
        aFragment.lockLayout.setVisibility(View.VISIBLE);
        aFragment.progressCircle.setMax(100);
        aFragment.progressCircle.setVisibility(View.VISIBLE);
        aFragment.progressCircle.start();
    }

    /**
     * Must be called before the task finishes, since onPostExecute reads hasTarget; targetIndex
     * goes to the pager's move callback and targetPage is the page scrolled to.
     */
    public void setTargetPage(int aTargetPage, int aTargetIndex) {
        targetPage = aTargetPage;
        targetIndex = aTargetIndex;
        hasTarget = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int[] colors = fragment.getResources().getIntArray(R.array.canvas_color);
        int width = (int) fragment.getResources().getDimension(R.dimen.thumbnail_width);
        int height = (int) fragment.getResources().getDimension(R.dimen.thumbnail_height);
        // cycleCoverColor's result is the cover colour of both the new book and the fake note.
        coverColor = NoteUtils.cycleCoverColor(fragment.getActivity());
        final String filePath = BookController.createNote(
                width, height,
                colors, coverColor,
                NoteUtils.getPensoulDir(fragment.getActivity()),
                NoteUtils.getPenfileDir(fragment.getActivity()));
        // CoverData gets the path returned by createNote, the creation time in milliseconds and a
        // fixed 1.
        newNote = new CoverData(
                filePath,
                System.currentTimeMillis(),
                1);
        fragment.noteStore.addUserNote(newNote);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        fragment.progressCircle.stop();
        fragment.progressCircle.setVisibility(View.GONE);
        fragment.lockLayout.setVisibility(View.GONE);
        fragment.showFakeNote(newNote, coverColor);
        if(hasTarget) {
            // The callback is registered before the move so the animation starts only once the
            // pager reaches the target; without a target it starts at once.
            fragment.viewPager.setPageMoveCallback(new ThumbnailDoneListener(this), targetIndex);
            fragment.viewPager.moveToPage(targetPage, true);
        } else {
            fragment.startCreateNoteAnimation(showDialog);
        }
    }

}
