/*
 * Android screen where the user picks between scheduling an existing work order and inserting a
 * new one. Each button handler first records a touch time for auto-logoff. It then sets the
 * new-or-existing flag on the shared customer selection data, stores that object in the cache
 * under one fixed key, and opens the matching screen.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.gui.services.AutoLogoffService;

public class WorkOrderInsertActivity extends WorkOrderInsertBaseActivity {
	/**
	 * Handles the new-work-order button by flagging the selection as new and opening the
	 * insert-new screen.
	 */
	private View.OnClickListener mNewWorkOrderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			WorkOrderInsertActivity.this.mCustomerSelectionData.setIsNewWorkOrder(true);
			// Both handlers write the same object under the same key, so the flag from the button
			// pressed last is what the cache holds.
			CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", WorkOrderInsertActivity.this.mCustomerSelectionData);

			final Intent intent = new Intent().setClass(WorkOrderInsertActivity.this.mActivity, WorkOrderInsertNewActivity.class);
			WorkOrderInsertActivity.this.startActivity(intent);
		}
	};
	/**
	 * Mirrors the new-work-order handler, but sets the flag to false and opens the
	 * existing-work-order screen.
	 */
	private View.OnClickListener mExistingWorkOrderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			WorkOrderInsertActivity.this.mCustomerSelectionData.setIsNewWorkOrder(false);
			CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", WorkOrderInsertActivity.this.mCustomerSelectionData);

			final Intent intent = new Intent().setClass(WorkOrderInsertActivity.this.mActivity, WorkOrderInsertExistingActivity.class);
			WorkOrderInsertActivity.this.startActivity(intent);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		this.setContentView(R.layout.workorder_insert_screen);
		// Each creation of this screen starts from a fresh selection object, and it is assigned
		// before the base class's onCreate runs.
		this.mCustomerSelectionData = new CustomerSelectionData();
		super.onCreate(savedInstanceState);

		this.mActionBar.setTitle(AppPreferences.getTranslation("Plan WorkOrder"));
		this.mActionBar.setDisplayHomeAsUpEnabled(true);

		((ImageButton) this.mActivity.findViewById(R.id.ibExistingWorkOrder)).setOnClickListener(this.mExistingWorkOrderClickListener);
		((ImageButton) this.mActivity.findViewById(R.id.ibNewWorkOrder)).setOnClickListener(this.mNewWorkOrderClickListener);

		((TextView) this.mActivity.findViewById(R.id.labelExistingWorkOrder)).setText(AppPreferences.getTranslation("Schedule Existing WorkOrder"));
		((TextView) this.mActivity.findViewById(R.id.labelNewWorkOrder)).setText(AppPreferences.getTranslation("Insert New WorkOrder"));
	}
}
