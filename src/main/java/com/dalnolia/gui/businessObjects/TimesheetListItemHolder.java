/*
 * Caches the views of one timesheet list row and fills them from a user record and a timesheet
 * record. Getters look each view up in the row by id on first use and keep it. dataBind sets
 * translated labels, then user name, address and picture when a user is given, then work and
 * travel time as hours and minutes, falling back to 00:00 when there is no timesheet. getSelected
 * meets IRowSelected with the row's selection image.
 */
package com.dalnolia.gui.businessObjects;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.simon.dao.TimeSheetOp;

public class TimesheetListItemHolder implements IRowSelected {

	private ImageView selected = null;

	private ImageView userImage = null;

	private TextView userName = null;
	private TextView userAddress = null;

	private TextView travelTimeLabel = null;
	private TextView travelTimeValue = null;

	private TextView workTimeLabel = null;
	private TextView workTimeValue = null;

	private View mRow;

	public TimesheetListItemHolder(View row) {
		mRow = row;
	}

	public TextView getWorkTimeValue() {
		if (null == workTimeValue) {
			workTimeValue = (TextView) mRow.findViewById(R.id.workTimeValue);
		}
		return workTimeValue;
	}
	
	public TextView getWorkTimeLabel() {
		if (null == workTimeLabel) {
			workTimeLabel = (TextView) mRow.findViewById(R.id.workTimeLabel);
		}
		return workTimeLabel;
	}	
	
	public TextView getTravelTimeValue() {
		if (null == travelTimeValue) {
			travelTimeValue = (TextView) mRow.findViewById(R.id.travelTimeValue);
		}
		return travelTimeValue;
	}
	
	public TextView getTravelTimeLabel() {
		if (null == travelTimeLabel) {
			travelTimeLabel = (TextView) mRow.findViewById(R.id.travelTimeLabel);
		}
		return travelTimeLabel;
	}	

	public TextView getUserAddress() {
		if (null == userAddress) {
			userAddress = (TextView) mRow.findViewById(R.id.userAddress);
		}
		return userAddress;
	}
	
	public TextView getUserName() {
		if (null == userName) {
			userName = (TextView) mRow.findViewById(R.id.userName);
		}
		return userName;
	}	
	
	public ImageView getUserImage() {
		if (null == userImage) {
			userImage = (ImageView) mRow.findViewById(R.id.userImage);
		}
		return userImage;
	}	

	public void dataBind(UserOp.RowData userRowData, TimeSheetOp.RowData timeSheetRowData) {
		// Labels are set on every bind, before any null check, so they show even for a row with no
		// data.
		getWorkTimeLabel().setText(AppPreferences.getTranslation("Work Time:"));
		getTravelTimeLabel().setText(AppPreferences.getTranslation("Travel Time:"));
		// With no user, the name, address and picture keep whatever a reused row showed before.
		if (userRowData != null) {
			getUserName().setText(userRowData.getName());
			getUserAddress().setText(userRowData.getAddress());
			getUserImage().setImageBitmap(userRowData.getPicture());
		}
		if (timeSheetRowData != null) {
			long travelMinutes = 0;
			long workMinutes = timeSheetRowData.getReportedWorkedMinutes();
			// Splits minutes into hours and a remainder with zero padding: 135 gives 02:15, and
			// 1500 gives 25:00 because hours do not wrap at a day.
			getWorkTimeValue().setText(String.format("%02d:%02d", (workMinutes / 60), (workMinutes % 60)));								
			// travel time covers both the outward and the return trip
			travelMinutes = timeSheetRowData.getReportedTravelMinutes() + timeSheetRowData.getReportedTravelBackMinutes();
			// Example: 40 minutes out plus 35 back is 75 minutes, shown as 01:15.
			getTravelTimeValue().setText(String.format("%02d:%02d", (travelMinutes / 60), (travelMinutes % 60)));								
		} else {
			// Without a timesheet, both values read 00:00 rather than keeping a reused row's
			// times.
			getWorkTimeValue().setText(String.format("%02d:%02d", 0, 0));								
			getTravelTimeValue().setText(String.format("%02d:%02d", 0, 0));								
		}				
	}

	@Override
	public ImageView getSelected() {
		// Looks up the selection image once and caches it, like the other getters.
		if (null == selected) {
			selected = (ImageView) mRow.findViewById(R.id.selectedImage);
		}
		return selected;
	}

}
