/*
 * Shows one work order row in a list of changed plannings. The row displays the work order's
 * location, description and planned start and end times, and is styled by the kind of change.
 * Change lists are read from CacheStore under NotificationHandler keys, and checked row ids come
 * from the ChangedPlanningActivity.CheckedPlanningsIds preference string set. loadView must run
 * before dataBind; dataBind returns early when no view is loaded. The same record row id is used
 * to look up both the work order and the planning.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangedPlanningListPresenter implements IListViewPresenter {

    /**
     * Row view and Context saved by loadView and used by every later dataBind.
     */
    private View mRowView;
    private Context mContext;

    private TextView mWorkOrderDescription = null;
    private TextView mWorkOrderAddress = null;
    private TextView mWorkOrderName = null;
    private TextView mWorkOrderIdentification = null;
    private TextView mWorkOrderCity = null;
    private TextView mStartDate = null;
    private TextView mEndDate = null;
    private TextView mWarningMessage = null;
    private ImageView mCheckBoxImage = null;
    private ImageView mImageView = null;
    private ImageView mSelected = null;
    private View mBackgroundBorder = null;

    /**
     * Lets list code create one presenter per row view without knowing the concrete class.
     */
    public static class Factory implements IListViewPresenterFactory {
        public IListViewPresenter newInstance() {
            return new ChangedPlanningListPresenter();
        }
    }

    @Override
    public View loadView(Context context) {
        mContext = context;
        // Inflates with no parent; the child views are looked up once here and reused on each
        // bind.
        mRowView = LayoutInflater.from(context).inflate(R.layout.changed_planning_screen_list, null);

        mStartDate = (TextView) mRowView.findViewById(R.id.startDate);
        mEndDate = (TextView) mRowView.findViewById(R.id.endDate);

        mWorkOrderDescription = (TextView) mRowView.findViewById(R.id.workOrderDescription);
        mWorkOrderIdentification = (TextView) mRowView.findViewById(R.id.workOrderIdentification);
        mWorkOrderAddress = (TextView) mRowView.findViewById(R.id.workOrderAddress);
        mWorkOrderName = (TextView) mRowView.findViewById(R.id.workOrderName);
        mWorkOrderCity = (TextView) mRowView.findViewById(R.id.workOrderCity);
        mWarningMessage = (TextView) mRowView.findViewById(R.id.warningMessage);

        mImageView = (ImageView) mRowView.findViewById(R.id.img);
        mImageView.setFocusable(false);
        mSelected = (ImageView) mRowView.findViewById(R.id.selectedImage);
        mBackgroundBorder = (View) mRowView.findViewById(R.id.warningMessageBackgroundBorder);
        mCheckBoxImage = (ImageView) mRowView.findViewById(R.id.imgCheckbox);

        return mRowView;
    }

    @Override
    public void dataBind(RowIdOp.RowData record, Boolean selected) {
        if (mRowView == null)
            return;

        if (record == null) {
            mRowView.setVisibility(View.INVISIBLE);
        } else {
            // Makes the inner layout visible before the row is filled.
            mRowView.findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);

            WorkOrderOp.RowData row = WorkOrderOp.getRow(record.getRowId());
            PlanningOp.RowData planningRow = PlanningOp.getRow(record.getRowId());

            // The three lists are looked up anew on every bind. A planning is matched with
            // contains, so it depends on PlanningOp.RowData equality.
            List<PlanningOp.RowData> updatedPlannings = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.updatedPlannings");
            List<PlanningOp.RowData> insertedPlannings = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.insertedPlannings");
            List<PlanningOp.RowData> deletedPlannings = (List<PlanningOp.RowData>) CacheStore.get("NotificationHandler.deletedPlannings");

            // An empty default set means nothing is checked when the preference was never stored.
            // Ids are kept as strings, so row id 42 is matched as "42".
            Set<String> checkedPlanningIds = AppPreferences.sharedPreferences().getStringSet("ChangedPlanningActivity.CheckedPlanningsIds", new HashSet<String>());

            if (checkedPlanningIds.contains(String.valueOf(record.getRowId()))) {
                mCheckBoxImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.changed_planning_checked));
            } else {
                mCheckBoxImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.changed_planning_unchecked));
            }

            // The checks run in order: updated, then inserted, then deleted. A planning found in
            // more than one list gets the first matching style.
            if (updatedPlannings.contains(planningRow)) {
                mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.changed_planning_updated));
                mWarningMessage.setBackgroundColor(mContext.getResources().getColor(R.color.lightOrange));
                mWarningMessage.setText("*" + AppPreferences.getTranslation("Planning times changed"));
                mWarningMessage.setVisibility(View.VISIBLE);
                mBackgroundBorder.setBackgroundColor(mContext.getResources().getColor(R.color.lightOrange));
                mCheckBoxImage.setVisibility(View.VISIBLE);
            } else if (insertedPlannings.contains(planningRow)) {
                mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.changed_planning_inserted));
                mWarningMessage.setBackgroundColor(mContext.getResources().getColor(R.color.green));
                mWarningMessage.setText("*" + AppPreferences.getTranslation("New Planning"));
                mWarningMessage.setVisibility(View.VISIBLE);
                mBackgroundBorder.setBackgroundColor(mContext.getResources().getColor(R.color.green));
                mCheckBoxImage.setVisibility(View.VISIBLE);
            } else if (deletedPlannings.contains(planningRow)) {
                mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.changed_planning_deleted));
                mWarningMessage.setBackgroundColor(mContext.getResources().getColor(R.color.orange));
                mWarningMessage.setText("*" + AppPreferences.getTranslation("Deleted Planning"));
                mWarningMessage.setVisibility(View.VISIBLE);
                mBackgroundBorder.setBackgroundColor(mContext.getResources().getColor(R.color.orange));
                mCheckBoxImage.setVisibility(View.VISIBLE);
            } else {
                // Unchanged plannings get the plain work order icon and white colours, and the
                // warning and checkbox are removed from the layout.
                mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mo_workorder));
                mWarningMessage.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                mWarningMessage.setVisibility(View.GONE);
                mBackgroundBorder.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                mCheckBoxImage.setVisibility(View.GONE);
            }

            // The row is hidden when no work order exists or when a finishing user id other than 0
            // is set. The change styling above has already been applied even in that case.
            if ((row == null) || row.getReportedFinishedUserId() != 0) {
                mRowView.setVisibility(View.INVISIBLE);
            } else {
                mWorkOrderName.setText(row.getLocationName());
                mWorkOrderAddress.setText(row.getLocationAddress());
                mWorkOrderCity.setText(row.getLocationCity());
                mWorkOrderIdentification.setText(row.getIdentification());

                mWorkOrderDescription.setText(row.getWorkDescription());


                String plannedStartStr = row.getPlannedStart();
                String plannedEndStr = row.getPlannedEnd();

                // The literal "N/A" is shown unchanged; any other value is reduced to hours and
                // minutes by the regional settings formatter.
                String start = plannedStartStr.equals("N/A") ? plannedStartStr : DateOp.RegionalSettingsTextFormatter.getHoursAndMinutesFromDate(plannedStartStr);
                String end = plannedEndStr.equals("N/A") ? plannedEndStr : DateOp.RegionalSettingsTextFormatter.getHoursAndMinutesFromDate(plannedEndStr);

                mStartDate.setText(start);
                mEndDate.setText(end);

                // The selection marker keeps its space when hidden, so the layout does not shift
                // between selected and unselected rows.
                if (selected)
                    mSelected.setVisibility(View.VISIBLE);
                else
                    mSelected.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the selection marker image from loadView, or null before loadView has run.
     */
    @Override
    public ImageView getSelected() {
        return mSelected;
    }
}
