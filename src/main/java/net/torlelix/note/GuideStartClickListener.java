/*
 * Handles the guide's start button: marks four first-run flags as done, then either starts the
 * note-creation task or replaces the screen with the note list, depending on createNoteMode.
 */
package net.torlelix.note;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

class GuideStartClickListener implements View.OnClickListener {
	
	final GuideFragment guideFragment;
	
	GuideStartClickListener(GuideFragment guideFragment) {
		super();
		this.guideFragment = guideFragment;
		
	}

	@Override
	public void onClick(View v) {
		// mark backup restore, data restore, optimize and guide experiences as done
		NoteUtils.setFirstRun(guideFragment.getActivity(), 0, false);
		NoteUtils.setFirstRun(guideFragment.getActivity(), 1, false);
		NoteUtils.setFirstRun(guideFragment.getActivity(), 3, false);
		NoteUtils.setFirstRun(guideFragment.getActivity(), 2, false);
		
		if(guideFragment.createNoteMode) {
			// A pending or running task is not started again; a new one is built only when none
			// exists or the last finished, since an AsyncTask instance can execute once.
			if(guideFragment.createNoteTask != null && guideFragment.createNoteTask.getStatus() != AsyncTask.Status.FINISHED) {
				Log.d(GuideFragment.TAG, "mCreateNoteTask is running");
			} else {
				guideFragment.createNoteTask = new CreateNoteAnimationTask(guideFragment, guideFragment.getActivity());
				guideFragment.createNoteTask.execute();
			}
		} else {
			MainActivity mainActivity = (MainActivity)guideFragment.getActivity();
			// getActivity can return null once the fragment is detached, and then the click does
			// nothing more.
			if(mainActivity != null) {
				mainActivity.replaceFragmentAllowingStateLoss(
						NoteListFragment.newInstance(3, 203, 0), 
						NoteListFragment.getFragmentName(),
						false);
			}
		}
	}
}
