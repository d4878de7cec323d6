/*
 * Pager move callback that unregisters itself so it fires once, then starts the create-note
 * animation with the task's showDialog flag.
 */
package net.torlelix.note;

class ThumbnailDoneListener implements ActionCallback {

    final CreateNoteTask task;

    ThumbnailDoneListener(CreateNoteTask aTask) {
        task = aTask;
    }

    @Override
    public void onAction() {
        task.fragment.viewPager.removePageMoveCallback();
        task.fragment.startCreateNoteAnimation(task.showDialog);
    }
}
