/*
 * Plain mutable holder for one time sheet entry on the management screen: its id, start and end
 * Calendar, the chosen action, a minute count, an associated View and a visibility flag. Each
 * accessor only reads or writes its field, with no checks or copies, so callers share the stored
 * Calendar and View objects.
 */
package com.dalnolia.app.gui.fragments;

import android.view.View;

import com.dalnolia.app.dao.TimeSheetOp;

import java.io.Serializable;
import java.util.Calendar;

public class TimeSheetManagementObject implements Serializable {

	private long mTimeSheetId;
	private Calendar mStartDate;
	private Calendar mEndDate;
	private View mView;
	private TimeSheetOp.TimeSheetAction mAction;
	private int mMinutes;
	/**
	 * This is only a stored flag; setVisibility does not change mView.
	 */
	private boolean mVisibility;

	/* GETTER & SETTER */

	public int getMinutes() {
		return mMinutes;
	}

	public void setMinutes(int minutes) {
		this.mMinutes = minutes;
	}

	public long getTimeSheetId() {
		return mTimeSheetId;
	}

	public void setTimeSheetId(long id) {
		this.mTimeSheetId = id;
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Calendar date) {
		this.mStartDate = date;
	}

	public Calendar getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Calendar date) {
		this.mEndDate = date;
	}

	public TimeSheetOp.TimeSheetAction getAction() {
		return mAction;
	}

	public void setAction(TimeSheetOp.TimeSheetAction action) {
		this.mAction = action;
	}

	public View getView() {
		return mView;
	}

	public void setView(View view) {
		this.mView = view;
	}

	public boolean isVisible() {
		return mVisibility;
	}

	public void setVisibility(boolean isVisible) {
		this.mVisibility = isVisible;
	}

}
