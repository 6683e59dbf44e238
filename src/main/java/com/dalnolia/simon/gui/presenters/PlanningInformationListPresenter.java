/*
 * Builds and fills one row of a planning list: loadView inflates the row layout and caches its
 * child views, and dataBind then looks up the planning, work order and user records for a row id
 * and writes them into those views. loadView must run first, because dataBind does nothing while
 * no row view exists. The row turns grey when the planning touches today and white otherwise, and
 * a selection image shows whether the row is selected.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.dao.WorkOrderOp;

import java.util.Calendar;

public class PlanningInformationListPresenter implements IListViewPresenter 
{ 
    private Context mContext = null;
    private View mRowView = null;
    private TextView mWorkOrderIdentification = null;
    private TextView mWorkOrderDescription = null;
    private TextView mPlannedStart = null;
    private TextView mPlannedEnd = null;
    private TextView mUser = null;
    private ImageView mSelectedIV = null;
    private ImageView mUserPictureIV = null;

    /**
     * Planning record from the latest dataBind call; it is replaced on every bind with a non-null
     * row.
     */
    private PlanningOp.RowData mRowData = null;
    
    /**
     * Lets list code create a fresh presenter for each row it needs.
     */
    public static class Factory implements IListViewPresenterFactory
    {
        public IListViewPresenter newInstance() {
            return new PlanningInformationListPresenter();
        }
    };

    public PlanningInformationListPresenter()
    {   	
    }

    public View loadView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        
        mContext = context;
        
        // Inflated without a parent, so the list that receives the returned view attaches it
        // itself.
        mRowView = inflater.inflate(R.layout.planning_information_screen_list, null); 
         
        mWorkOrderIdentification = (TextView) mRowView.findViewById(R.id.workOrderIdentification);
        mWorkOrderDescription = (TextView) mRowView.findViewById(R.id.workOrderDescription);
        mPlannedStart = (TextView) mRowView.findViewById(R.id.plannedStart);
        mPlannedEnd = (TextView) mRowView.findViewById(R.id.plannedEnd);
        mUser = (TextView) mRowView.findViewById(R.id.user);
        mSelectedIV = (ImageView) mRowView.findViewById(R.id.selectedImage);
        mUserPictureIV = (ImageView) mRowView.findViewById(R.id.userImg);

        return mRowView;
    }

    public void dataBind(final RowIdOp.RowData rowData, Boolean isSelected)
    {
        // loadView has not run yet, so there are no cached views to fill.
        if(mRowView == null) {
            return;
        }

        // INVISIBLE rather than GONE keeps the row's space in the list while hiding its contents.
        if (rowData == null) {
            mRowView.setVisibility(View.INVISIBLE);
        } else {
            // The generic row only carries an id, which is used to fetch the full planning record.
            mRowData = PlanningOp.getRow(rowData.getRowId());

            if (mRowData != null) {
                mRowView.setVisibility(View.VISIBLE);
                // The work order is fetched using the planning row's own row id.
                WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow(mRowData.getRowId());
                mWorkOrderIdentification.setText(workOrderData.getIdentification());
                mWorkOrderDescription.setText(workOrderData.getWorkDescription());
                mPlannedStart.setText(DateOp.uiFormatDateTimeStringWithDayOfWeek(mRowData.getPlannedStarted()));
                mPlannedEnd.setText(DateOp.uiFormatDateTimeStringWithDayOfWeek(mRowData.getPlannedEnd()));

                UserOp.RowData userrowdata = UserOp.getRow(mRowData.getUserId());
                // The name and picture are shown only for a user with a non-empty name; otherwise
                // "???" appears and the picture is removed from the layout with GONE.
                if (userrowdata != null && userrowdata.getName() != null && !userrowdata.getName().isEmpty()) {
                    mUser.setText(userrowdata.getName());
                    if (userrowdata.getPicture() != null) {
                        mUserPictureIV.setImageBitmap(userrowdata.getPicture());
                        mUserPictureIV.setVisibility(View.VISIBLE);
                    } else {
                        mUserPictureIV.setVisibility(View.GONE);
                    }
                } else {
                    mUser.setText("???");
                    mUserPictureIV.setVisibility(View.GONE);
                }

                //set color of planning row
                Calendar today = Calendar.getInstance();
                // Truncates the current time to midnight at the start of today.
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE,0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                Calendar tomorrow = Calendar.getInstance();
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE,0);
                tomorrow.set(Calendar.SECOND, 0);
                tomorrow.set(Calendar.MILLISECOND, 0);
                // Adding one day after truncating gives midnight at the start of tomorrow, and
                // Calendar rolls the month or year over, so Jan 31 becomes Feb 1.
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);

                Calendar plannedStartCal = Calendar.getInstance();
                plannedStartCal.setTime(DateOp.getDateValue(mRowData.getPlannedStarted()));

                Calendar plannedEndCal = Calendar.getInstance();
                plannedEndCal.setTime(DateOp.getDateValue(mRowData.getPlannedEnd()));

                //if today is a planning day or planning goes today through to later day
                if ((today.get(Calendar.YEAR) == plannedStartCal.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == plannedStartCal.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == plannedStartCal.get(Calendar.DAY_OF_MONTH)) ||
                    (today.get(Calendar.YEAR) == plannedEndCal.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == plannedEndCal.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == plannedEndCal.get(Calendar.DAY_OF_MONTH)) ||
                    (plannedStartCal.before(today) && plannedEndCal.after(tomorrow))) {

                    // Grey when the planning starts today, ends today, or spans the whole day. For
                    // example, a start two days ago and an end two days ahead match neither date,
                    // but the start is before today's midnight and the end is after tomorrow's, so
                    // the row is grey. An end exactly at tomorrow's midnight fails the after
                    // check.
                    mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.calendarPlanningGrey));
                } else {
                    mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                }

                // isSelected is unboxed here, so a null value throws a NullPointerException.
                if (isSelected) {
                    mSelectedIV.setVisibility(View.VISIBLE);
                    mRowView.setSelected(true);
                } else {
                    mSelectedIV.setVisibility(View.INVISIBLE);
                }
            } else {
                // No planning record exists for this id, so the row is hidden like an empty slot.
                mRowView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Returns null until loadView has run.
     */
    public ImageView getSelected()
    {
    	return mSelectedIV;
    }
}
