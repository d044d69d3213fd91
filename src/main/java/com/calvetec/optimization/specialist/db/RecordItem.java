package com.calvetec.optimization.specialist.db;

/**
 * One charging session, from plug-in to unplug.
 */
public class RecordItem {
	/** Start and end, in ms since the epoch. */
	public long mStartTime = 0;
	public long mEndTime = 0;
	public int mStartLevel = 0;
	public int mEndLevel = 0;
	/** Day of the start, yyyy-mm-dd. */
	public String mDate = "";
}
