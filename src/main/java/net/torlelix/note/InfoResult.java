/*
 * Plain holder for the outcome of an info check, filled in by InfoCheckTask.
 */
package net.torlelix.note;

public class InfoResult
{
	public boolean hasNotice;
	public boolean hasVoc;
	public boolean hasUpdate;

	public int latestVersion;

	public String adUrl;
}
