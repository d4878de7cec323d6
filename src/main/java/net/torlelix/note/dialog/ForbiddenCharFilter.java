/*
 * Rejects an insertion by returning empty text when every inserted character is one of / * : | <
 * >. Input that mixes in other characters, or is empty, is kept as it is.
 */
package net.torlelix.note.dialog;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

class ForbiddenCharFilter implements InputFilter
{
	final EditTextDialog dialog;
	
	ForbiddenCharFilter(final EditTextDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
			int dstart, int dend)
	{
		// The whole source is tested; start and end are not used.
		Pattern ps = Pattern.compile("^[/*:|<>]+$");
		if (ps.matcher(source).matches())
		{
			return "";
		}
		return null;
	}
}
