/*
 * Shows a work order's header details above a list of planning rows, with two image checkboxes
 * acting as a radio pair: one lists the plannings of the work order itself, the other the
 * plannings at the work order's location. Each checkbox keeps its checked state as a Boolean view
 * tag, which the click handlers and the list-change listener read to pick the list mode.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.WorkOrderOp;

public class PlanningInformationActivity extends BaseFragmentActivity {
    private PlanningInformationFragmentList listFrag = null;
    private long mWorkOrderId;
    private final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener() {
        @Override
        public void onListItemChanged(long rowId, boolean selectionCleared) {
            if (selectionCleared && listFrag != null) {
                // On a cleared selection the list is rebuilt in the current mode; a true tag on
                // the planning box means work-order mode, so its negation is passed as the
                // location flag.
                boolean WorkOrder = (boolean) mActivity.findViewById(R.id.imgCheckboxPlanning).getTag();
                listFrag.displayScreen(mWorkOrderId, !WorkOrder);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.planning_information_screen);
        // The starting intent must carry a long WorkOrderId extra, which is used for the header
        // lookup and for every list reload.
        mWorkOrderId = getIntent().getExtras().getLong("WorkOrderId");
        mActionBar.setTitle(AppPreferences.getTranslation("Planning Information"));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        listFrag = (PlanningInformationFragmentList) mFragmentManager.findFragmentById(R.id.fragPlanningInformationList);
        if (listFrag != null)
            listFrag.registerListItemChangedListener(mListItemChangedListener);

        WorkOrderOp.RowData workOrder = WorkOrderOp.getRowWithWorkOrderId(mWorkOrderId);
        ((TextView) mActivity.findViewById(R.id.workOrderIdentification)).setText(workOrder.getIdentification());
        ((TextView) mActivity.findViewById(R.id.locationName)).setText(workOrder.getLocationName());
        ((TextView) mActivity.findViewById(R.id.locationAddress)).setText(workOrder.getLocationAddress());
        ((TextView) mActivity.findViewById(R.id.locationCity)).setText(workOrder.getLocationCity());

        ((TextView) mActivity.findViewById(R.id.textCheckboxPlanning)).setText(AppPreferences.getTranslation("WorkOrder"));
        ((TextView) mActivity.findViewById(R.id.textCheckboxLocation)).setText(AppPreferences.getTranslation("WorkOrder Address"));

        final ImageView checkboxPlanning = (ImageView) mActivity.findViewById(R.id.imgCheckboxPlanning);
        // Planning starts checked and location unchecked, matching the initial load with location
        // false at the end of onCreate.
        checkboxPlanning.setTag(true);
        final ImageView checkboxLocation = (ImageView) mActivity.findViewById(R.id.imgCheckboxLocation);
        checkboxLocation.setTag(false);
        checkboxPlanning.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean WorkOrder = (boolean) v.getTag();
                // Acts only when this box is unchecked, so clicking the already selected box does
                // nothing; the tag is false here, so passing it loads the work order's own
                // plannings.
                if (!WorkOrder) {
                    listFrag.displayScreen(mWorkOrderId, WorkOrder);
                    //new work order
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_checked));
                    v.setTag(true);
                    //previous location
                    checkboxLocation.setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_unchecked));
                    checkboxLocation.setTag(false);
                }
            }
        });

        checkboxLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean WorkOrder = (boolean) v.getTag();
                if (!WorkOrder) {
                    // Negating the false tag passes true, switching the list to plannings that
                    // share the work order's location.
                    listFrag.displayScreen(mWorkOrderId, !WorkOrder);
                    //new location
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_checked));
                    v.setTag(true);
                    //previous work order
                    checkboxPlanning.setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_unchecked));
                    checkboxPlanning.setTag(false);
                }
            }
        });

        // Initial load in work-order mode, done after the list-change listener is registered.
        if (listFrag != null)
            listFrag.displayScreen(mWorkOrderId, false);
    }

}
