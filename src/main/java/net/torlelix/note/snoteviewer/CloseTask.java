/*
 * Closes the activity's note decoder. It first waits in the background for awaitSurface to return,
 * then, back on the main thread, calls closeNote and clears the activity's reference to the
 * decoder.
 */
package net.torlelix.note.snoteviewer;

import android.os.AsyncTask;
import android.util.Log;

public class CloseTask extends AsyncTask<Void, Void, Boolean> 
{
	final SNoteActivity activity;

    // Called to do the actual work in the background thread
    @Override
    protected Boolean doInBackground(Void... params)
    {
    	return closeDecoder(params);
    }

    // Called after doInBackground() to clean up references
    @Override
    protected void onPostExecute(Boolean isClosed)
    {
    	releaseDecoder(isClosed);
    }

	public CloseTask(SNoteActivity sNoteActivity)
	{
		activity = sNoteActivity;
		Log.i(SNoteActivity.TAG, "[c] SNoteCloseTask()+");
	}
	
	protected Boolean closeDecoder(Void... params)
	{
		if (activity.decoder != null)
		{
			activity.decoder.awaitSurface();
		}

		// Always reports true. releaseDecoder does not look at the value.
		return true;
	}

	protected void releaseDecoder(Boolean isClosed)
	{
		Log.i(SNoteActivity.TAG, "[c] onPostExecute()+");

		if (activity.decoder != null)
		{
			activity.decoder.closeNote();
			// Clearing the reference makes a later run of this task skip both the wait and the
			// close.
			activity.decoder = null;
		}
	}
}
