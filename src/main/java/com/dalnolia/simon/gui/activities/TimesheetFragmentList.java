/*
 * Lists all users with their timesheet entry for one work order, with the logged-in user moved to
 * the top. displayScreen loads the user rows, reorders them and attaches CustomListAdapter. For
 * each row the adapter looks up the user and that user's timesheet for mWorkOrderId, binds both
 * into a holder kept on the view's tag, and shows the selection marker only at
 * mCurrentSelectedPosition.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.gui.businessObjects.TimesheetListItemHolder;
import com.dalnolia.simon.dao.TimeSheetOp;

import java.util.List;

public class TimesheetFragmentList extends BaseListFragment {

	/**
	 * Stays -1 until displayScreen runs; the adapter uses it for every timesheet lookup.
	 */
	private long mWorkOrderId = -1L;

	public void displayScreen(long workOrderId) {
		mDataVector =  RowIdOp.getRowList("User");


		long loggedUserId = AppPreferences.getLoggedInUserId();
		int userPosition = -1;
		for (int i = 0; i < mDataVector.size(); i++) {
			if (mDataVector.get(i).getRowId() == loggedUserId) {
				userPosition = i;
				break;
			}
		}
		// Example: the logged user at index 3 is removed and put at 0, and rows 0 to 2 shift to 1
		// to 3; at index 0 or not found (-1) the order is left unchanged.
		if (userPosition > 0) {
			// If the logged user is not the first in the list
			RowIdOp.RowData temp = mDataVector.remove(userPosition);
			mDataVector.add(0, temp);
		}

		mWorkOrderId = workOrderId;
		// Create the custom adapter to bind the array to the ListView
		CustomListAdapter dataAdapter = new CustomListAdapter(getActivity(), R.layout.timesheet_list, R.id.userName, mDataVector);
		setListAdapter(dataAdapter);

		//Restore previous position
		raiseListItemChanged(mCurrentSelectedPosition, false);
	}

	class CustomListAdapter extends ArrayAdapter<RowIdOp.RowData> {
		private LayoutInflater inflater = null;
		private List<RowIdOp.RowData> rowDataListIds;

		public CustomListAdapter(Context context, int resource, int textViewResourceId,List<RowIdOp.RowData> objects) {
			super(context, resource, textViewResourceId, objects);
			this.rowDataListIds = objects;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {     
			// Assign the view we are converting to a local variable
			View v = convertView;

			// With an empty list the recycled view is returned untouched, which may be null.
			if (rowDataListIds != null && rowDataListIds.size() > 0) {
				TimesheetListItemHolder presenter;
				// A holder is made once per inflated view and kept as its tag, so recycled views
				// reuse it instead of searching their children again.
				if (v == null) { 
					v = inflater.inflate(R.layout.timesheet_list, null);

					presenter = new TimesheetListItemHolder(v);
					v.setTag(presenter);
				}
				else {
					presenter = (TimesheetListItemHolder)v.getTag();
				}

				long userId = rowDataListIds.get(position).getRowId();
				UserOp.RowData userData = UserOp.getRow(userId);
				TimeSheetOp.RowData timesheetData = TimeSheetOp.getRow(mWorkOrderId, userId);
				// A user with no timesheet on this work order is bound with an empty row, so the
				// holder always gets a non-null timesheet.
				if (timesheetData == null) {
					timesheetData = TimeSheetOp.getEmptyRow();
				}

				presenter.dataBind(userData, timesheetData);

				// Visibility is set both ways because a recycled view may still show the marker
				// from another position; mCurrentSelectedImage keeps the marker that is currently
				// visible.
				if (position == mCurrentSelectedPosition) {
					mCurrentSelectedImage = presenter.getSelected();
					if (mCurrentSelectedImage != null) {
						mCurrentSelectedImage.setVisibility(View.VISIBLE);
					}
				}
				else {
					final ImageView im = presenter.getSelected();
					if (im != null) {
						im.setVisibility(View.INVISIBLE);
					}
				}
			}
			return v;
		}
	}
}
