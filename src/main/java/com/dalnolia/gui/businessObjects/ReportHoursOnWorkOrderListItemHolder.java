/*
 * Caches the text and image views of one row in the hours-on-work-order list so a caller can fill
 * them. Each getter finds its view under the row by id on first call and keeps it, so a reused row
 * pays for each lookup once. Travel and work time each have five views, grouped the same way, and
 * the holder only hands these views out without setting any text itself.
 */
package com.dalnolia.gui.businessObjects;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;

public class ReportHoursOnWorkOrderListItemHolder {

	private TextView userNameValue = null;
	private TextView userAddressValue = null;

	/**
	 * The five travel-time views, each found by an id of the same name.
	 */
	private TextView travelTimeLabel = null;
	private TextView travelTimeValue = null;
	private TextView travelTimeMinLabel = null;
	private TextView travelTimeMinValue = null;	
	private TextView travelTimeHoursLabel = null;

	/**
	 * The matching five work-time views, mirroring the travel group one for one.
	 */
	private TextView workTimeLabel = null;
	private TextView workTimeValue = null;
	private TextView workTimeMinLabel = null;
	private TextView workTimeMinValue = null;	
	private TextView workTimeHoursLabel = null;

	private ImageView imageView = null;

	/**
	 * Row view given to the constructor; all lookups search below it, and it is never replaced.
	 */
	private View mRow;

	/**
	 * No lookups happen here; views are found lazily by the getters.
	 */
	public ReportHoursOnWorkOrderListItemHolder(View row) {
		mRow = row;
	}

	public TextView getUserNameValue() {
		// Null means not yet looked up; a missing id leaves it null, so the search runs again on
		// the next call.
		if (null == userNameValue) {
			userNameValue = (TextView) mRow.findViewById(R.id.userNameValue);
		}
		return userNameValue;
	}

	public TextView getUserAddressValue() {
		if (null == userAddressValue) {
			userAddressValue = (TextView) mRow.findViewById(R.id.userAddressValue);
		}
		return userAddressValue;
	}

	public TextView getTravelTimeLabel() {
		if (null == travelTimeLabel) {
			travelTimeLabel = (TextView) mRow.findViewById(R.id.travelTimeLabel);
		}
		return travelTimeLabel;
	}

	public TextView getTravelTimeValue() {
		if (null == travelTimeValue) {
			travelTimeValue = (TextView) mRow.findViewById(R.id.travelTimeValue);
		}
		return travelTimeValue;
	}

	public TextView getTravelTimeMinLabel() {
		if (null == travelTimeMinLabel) {
			travelTimeMinLabel = (TextView) mRow.findViewById(R.id.travelTimeMinLabel);
		}
		return travelTimeMinLabel;
	}	

	public TextView getTravelTimeMinValue() {
		if (null == travelTimeMinValue) {
			travelTimeMinValue = (TextView) mRow.findViewById(R.id.travelTimeMinValue);
		}
		return travelTimeMinValue;
	}	

	public TextView getTravelTimeHoursLabel() {
		if (null == travelTimeHoursLabel) {
			travelTimeHoursLabel = (TextView) mRow.findViewById(R.id.travelTimeHoursLabel);
		}
		return travelTimeHoursLabel;
	}

	public TextView getWorkTimeLabel() {
		if (null == workTimeLabel) {
			workTimeLabel = (TextView) mRow.findViewById(R.id.workTimeLabel);
		}
		return workTimeLabel;
	}	

	public TextView getWorkTimeValue() {
		if (null == workTimeValue) {
			workTimeValue = (TextView) mRow.findViewById(R.id.workTimeValue);
		}
		return workTimeValue;
	}

	public TextView getWorkTimeMinLabel() {
		if (null == workTimeMinLabel) {
			workTimeMinLabel = (TextView) mRow.findViewById(R.id.workTimeMinLabel);
		}
		return workTimeMinLabel;
	}

	public TextView getWorkTimeMinValue() {
		if (null == workTimeMinValue) {
			workTimeMinValue = (TextView) mRow.findViewById(R.id.workTimeMinValue);
		}
		return workTimeMinValue;
	}

	public TextView getWorkTimeHoursLabel() {
		if (null == workTimeHoursLabel) {
			workTimeHoursLabel = (TextView) mRow.findViewById(R.id.workTimeHoursLabel);
		}
		return workTimeHoursLabel;
	}

	/**
	 * Uses the generic img id, which the item and item-group row holders also use, so each of
	 * those layouts must give its picture that id to be found.
	 */
	public ImageView getImage() {
		if (null == imageView) {
			imageView = (ImageView) mRow.findViewById(R.id.img);
		}
		return imageView;
	}	

}
