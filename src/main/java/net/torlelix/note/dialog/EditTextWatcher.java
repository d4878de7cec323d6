/*
 * Keeps the edit dialog's controls in step with its text. After each change it counts the text's
 * bytes and switches the clear button between its active and dimmed images. It enables the
 * positive button only for non-empty text within maxLength.
 */
package net.torlelix.note.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import net.torlelix.note.R;

class EditTextWatcher implements TextWatcher
{
	final EditTextDialog dialog;
	
	EditTextWatcher(final EditTextDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// The count is in bytes, not characters. In UTF-8, a character outside ASCII takes two or
		// more bytes, so with a limit of 4, two two-byte characters pass and three fail.
		int bytesCount = s.toString().getBytes().length;
		
		if (bytesCount > 0)
		{
			dialog.clearButton.setBackground(dialog.context.getResources().getDrawable(R.drawable.btn_dialog_delete));
			
			if (dialog.maxLength == -1)
			{
				dialog.updatePositiveState(true);
			}
			else if (bytesCount <= dialog.maxLength)
			{
				dialog.updatePositiveState(true);
			}
			else 
			{
				dialog.updatePositiveState(false);
			}
		}
		else
		{
			dialog.clearButton.setBackground(dialog.context.getResources().getDrawable(R.drawable.textinput_delete_dim));
			dialog.updatePositiveState(false);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// do nothing
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// do nothing
	}
}
