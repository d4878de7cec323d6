/*
 * Callback through which InfoCheckTask reports on the UI thread whether its check succeeded.
 */
package net.torlelix.note;

public interface OnInfoResultListener
{
	void onInfoResult(boolean isSuccess);
}
