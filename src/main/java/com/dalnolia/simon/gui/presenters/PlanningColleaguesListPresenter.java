/*
 * Shows one planned work order of a colleague per row, with the work order's dates, location,
 * identification and description next to the name and picture of the user it belongs to. loadView
 * inflates the row and wires the info button; dataBind then fills the views from WorkOrderOp and
 * UserOp. dataBind stores the row id in the info button's tag, and the click listener reads it
 * back to open the work order details read-only. dataBind reads data.getRowId() directly, so it
 * needs a non-null row and a prior loadView.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.IActivityLauncher;
import com.dalnolia.gui.services.AutoLogoffService;

public class PlanningColleaguesListPresenter implements IListViewPresenter {
	
	private Context mContext = null;
	private View mRowView;
	private ImageView mSelected = null;
	private ImageButton mWorkOrderInfo = null;
	private ImageView mUserPicture = null;
	private TextView mPlanningStartDate = null;
	private TextView mPlanningEndDate = null;
	private TextView mLocationName = null;
	private TextView mLocationAddress = null;
	private TextView mLocationCity = null;
	private TextView mWorkOrderIdentification = null;
	private TextView mUserName = null;
	private TextView mWorkOrderDescription = null;
	
	private WorkOrderOp.RowData mWorkOrderRow;
	private UserOp.RowData mUserRow;
	
	@Override
	public View loadView(Context context) {
		mContext = context;
		
		mRowView = LayoutInflater.from(context).inflate(R.layout.planning_colleagues_screen_list, null);
		mSelected = (ImageView)mRowView.findViewById(R.id.selectedImage);
		mWorkOrderInfo = (ImageButton)mRowView.findViewById(R.id.ibWorkOrderInfo);
		mWorkOrderInfo.setOnClickListener(mWorkOrderDetailsListener);
		// A focusable button inside a list row would take focus from the row, so the row could no
		// longer receive item clicks.
		mWorkOrderInfo.setFocusable(false);
		mUserPicture = (ImageView)mRowView.findViewById(R.id.ivUserPicture);
		mPlanningStartDate = (TextView)mRowView.findViewById(R.id.tvPlanningStartDate);
		mPlanningEndDate = (TextView)mRowView.findViewById(R.id.tvPlanningEndDate);
		mLocationName = (TextView)mRowView.findViewById(R.id.tvLocationName);
		mLocationAddress = (TextView)mRowView.findViewById(R.id.tvLocationAddress);
		mLocationCity = (TextView)mRowView.findViewById(R.id.tvLocationCity);
		mWorkOrderIdentification = (TextView)mRowView.findViewById(R.id.tvWorkOrderIdentification);
		mUserName = (TextView)mRowView.findViewById(R.id.tvUserName);
		mWorkOrderDescription = (TextView)mRowView.findViewById(R.id.tvWorkOrderDescription);
		
		return mRowView;
	}

	@Override
	public void dataBind(RowIdOp.RowData data, Boolean selected) {
		mWorkOrderRow = WorkOrderOp.getRow(data.getRowId());
		// The user is looked up only when the work order exists. If either lookup finds nothing,
		// the row is made INVISIBLE.
		mUserRow = mWorkOrderRow != null ? UserOp.getRow(mWorkOrderRow.getUserId()) : null;
		
		if (mWorkOrderRow == null || mUserRow == null) {
			mRowView.setVisibility(View.INVISIBLE);
		} else {
			mRowView.setVisibility(View.VISIBLE);
					
			if(selected){
				mSelected.setVisibility(View.VISIBLE);
				mRowView.setSelected(true);				
			} else {
				mSelected.setVisibility(View.INVISIBLE);
			}
			
			mUserPicture.setImageBitmap(mUserRow.getPicture());			
			// The tag carries the work order row id, which the listener sends on as "PlanningId".
			mWorkOrderInfo.setTag(data.getRowId());
			
			// The placeholder "N/A" is shown as it is, and any other value goes through
			// DateOp.uiFormatTimeString. The start date is compared case-sensitively and the end
			// date is not.
			String startDate = mWorkOrderRow.getPlannedStart();
			if (!startDate.equals("N/A"))
				startDate = DateOp.uiFormatTimeString(startDate);
			mPlanningStartDate.setText(startDate);
			
			String endDate = mWorkOrderRow.getPlannedEnd();
			if (!endDate.equalsIgnoreCase("N/A"))
				endDate = DateOp.uiFormatTimeString(endDate);
			mPlanningEndDate.setText(endDate);
			mLocationName.setText(mWorkOrderRow.getLocationName());
			mLocationAddress.setText(mWorkOrderRow.getLocationAddress());
			mLocationCity.setText(mWorkOrderRow.getLocationCity());
			mWorkOrderIdentification.setText(mWorkOrderRow.getIdentification());
			mWorkOrderDescription.setText(mWorkOrderRow.getWorkDescription());
			mUserName.setText(mUserRow.getName());
		}
	}
    
    private final View.OnClickListener mWorkOrderDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The touch timestamp is updated first. Any exception it throws is printed and
        	// ignored, so the click still goes on.
        	try {
        		AutoLogoffService.setTouchTimestamp();
        	} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	Long id = 0L;
        	// A tag that is not a Long fails the cast and falls back to 0.
        	try {
        		id = (Long)v.getTag();
        	} catch (Exception e) {
        		id = 0L;
        	}
        	
            // Only a positive id opens the details screen. It opens with ReadOnly set to true and
            // an empty int array.
            if (id > 0) {
            	ActivityLauncher launcher = new ActivityLauncher();
            	Bundle b = new Bundle();
				b.putLong("PlanningId", id);
				b.putBoolean("ReadOnly", true);
				launcher.LaunchActivity(mContext, IActivityLauncher.LaunchActivity.WORKORDERDETAILS, b, new int[0]);
            }
        }
    };
    
	@Override
	public ImageView getSelected() {
		return mSelected;
	}
	
	/**
	 * Each row view needs its own presenter, because an instance holds the views and bound rows of
	 * one row.
	 */
	public static class Factory implements IListViewPresenterFactory {		
		@Override
		public IListViewPresenter newInstance() {
			return new PlanningColleaguesListPresenter();
		}		
	}
}
