/*
 * Lets the user pick an existing location for a new work order, or go to a screen for entering a
 * new one. A CustomerSelectionData object shared through CacheStore under one key carries both the
 * search filters and the chosen location. The search dialog and the clear button write the filter
 * fields and then ask the list fragment to redraw. A picked row's location fields are copied into
 * the object before WorkOrderInsertFinalizeActivity starts. The WsUINotifier follows the activity
 * lifecycle (start in onResume, pause in onPause, stop in onDestroy), and onDataReceived redraws
 * the list.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.util.TextViewPlus;

import java.util.HashSet;
import java.util.Set;

/**
 * Screen for selecting a location to create a new workorder.
 */

public class WorkOrderInsertNewActivity extends BaseFragmentActivity implements WsService.DataReceivedListener {

	/**
	 * Stays null if the layout has no fragment with this id, so every use below checks for null
	 * first.
	 */
	private CustomerLocationFragmentList listFrag = null;
	private ImageButton mSearchButton = null;
	private ImageButton mClearButton = null;
	private ImageButton mNewCustomerButton = null;
	/**
	 * Created with the activity and two names; it is started, paused and stopped in step with the
	 * activity lifecycle further down.
	 */
	private final WsUINotifier mUINotifier = new WsUINotifier(this, "Location", "Customer");

	/**
	 * Calls with mSelected false are ignored; only a selection either toggles a group row or opens
	 * the finalize screen.
	 */
	private final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener() {
		@Override
		public void onListItemChanged(long mRowId, boolean mSelected) {
			if (mSelected) {
				// Ids of zero or below mark group rows whose absolute value is the key kept in the
				// "CollapsedCustomers" string set. The set from preferences is copied into a new
				// HashSet first, because Android does not allow the set returned by getStringSet
				// to be modified.
				if (mRowId <= 0) {
					// Special rows.
					// Expand/Collapse.
					Set<String> mCollapsedSet = new HashSet<String>(AppPreferences.sharedPreferences().getStringSet("CollapsedCustomers", new HashSet<String>()));
					mRowId = Math.abs(mRowId);
					// Toggle, for example: row id -42 looks up "42"; if present it is removed
					// (expanded), otherwise added (collapsed).
					if (mCollapsedSet.contains(String.valueOf(mRowId))) {
						mCollapsedSet.remove(String.valueOf(mRowId));
					} else {
						mCollapsedSet.add(String.valueOf(mRowId));
					}

					// The edited set must be written back before the redraw, so the fragment sees
					// the new collapse state.
					AppPreferences.updateSharedPreferences("CollapsedCustomers", mCollapsedSet);

					// Refresh Screen.
					if (listFrag != null) {
						listFrag.displayScreen();
					}
				} else {

					// A positive id is a stored location, and its row is read by that id.
					LocationOp.RowData mLocationData = LocationOp.getRow(mRowId);

					// The selection object must already be in CacheStore when a row is picked,
					// since it is used without a null check.
					WorkOrderInsertBaseActivity.CustomerSelectionData mCustomerSelectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");

					mCustomerSelectionData.setLocationId(mRowId);
					mCustomerSelectionData.setLocationName(mLocationData.getName());
					mCustomerSelectionData.setLocationAddress(mLocationData.getAddress());
					mCustomerSelectionData.setLocationCity(mLocationData.getCity());
					mCustomerSelectionData.setLocationZipcode(mLocationData.getZipcode());
					mCustomerSelectionData.setLocationPhoneNumber(mLocationData.getPhoneNumber());
					mCustomerSelectionData.setLocationEmailAddress(mLocationData.getEmailAddress());

					// Stored back under the same key, which WorkOrderInsertNewLocationActivity and
					// the search handlers also read.
					CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", mCustomerSelectionData);

					Intent i = new Intent().setClass(AppContext.getContext(), WorkOrderInsertFinalizeActivity.class);
					mActivity.startActivity(i);

				}
			}
		}
	};

	/**
	 * Opens a filter dialog pre-filled with the four current filter strings from the shared
	 * selection data.
	 */
	private View.OnClickListener mSearchAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Refreshes the auto-logoff touch time; a failure is only printed so the click
				// still goes ahead.
				AutoLogoffService.setTouchTimestamp();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			CustomAlertDialogBuilder mAlertDialogBuilder = new CustomAlertDialogBuilder(mActivity);

			View mView = LayoutInflater.from(mActivity).inflate(R.layout.customer_location_search_input, null);

			((TextViewPlus) mView.findViewById(R.id.lineLocationAddressAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
			((TextViewPlus) mView.findViewById(R.id.lineLocationAddress)).setText(AppPreferences.getTranslation("Address"));
			((TextViewPlus) mView.findViewById(R.id.lineLocationCityAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
			((TextViewPlus) mView.findViewById(R.id.lineLocationCity)).setText(AppPreferences.getTranslation("City"));
			((TextViewPlus) mView.findViewById(R.id.lineLocationNameAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
			((TextViewPlus) mView.findViewById(R.id.lineLocationName)).setText(AppPreferences.getTranslation("Name"));
			((TextViewPlus) mView.findViewById(R.id.lineCustomerNameAddress)).setText(AppPreferences.getTranslation("Customer"));
			((TextViewPlus) mView.findViewById(R.id.lineCustomerName)).setText(AppPreferences.getTranslation("Name"));

			// Used only to fill the fields; the Search handler fetches the object from CacheStore
			// again when it is pressed.
			final WorkOrderInsertBaseActivity.CustomerSelectionData mData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");

			((EditText) mView.findViewById(R.id.editLocationAddress)).setText(mData.getFilterAddress());
			((EditText) mView.findViewById(R.id.editLocationCity)).setText(mData.getFilterCity());
			((EditText) mView.findViewById(R.id.editLocationName)).setText(mData.getFilterName());
			((EditText) mView.findViewById(R.id.editCustomerName)).setText(mData.getFilterCustomerName());

			mAlertDialogBuilder.setView(mView);
			mAlertDialogBuilder.setCancelable(true);
			mAlertDialogBuilder.setTitle(AppPreferences.getTranslation("Filter options"));
			mAlertDialogBuilder.setPositiveButton(AppPreferences.getTranslation("Search"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					WorkOrderInsertBaseActivity.CustomerSelectionData mData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
					// The edit texts live in the dialog's inflated view, so they are looked up
					// through the dialog rather than the activity.
					AlertDialog mD = (AlertDialog) dialog;
					mData.setFilterAddress(((EditText) mD.findViewById(R.id.editLocationAddress)).getText().toString());
					mData.setFilterCity(((EditText) mD.findViewById(R.id.editLocationCity)).getText().toString());
					mData.setFilterName(((EditText) mD.findViewById(R.id.editLocationName)).getText().toString());
					mData.setFilterCustomerName(((EditText) mD.findViewById(R.id.editCustomerName)).getText().toString());

					CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", mData);

					// The clear button is shown and animated as soon as any one filter is
					// non-empty; with only the city filled in, it still appears.
					if ((!mData.getFilterAddress().isEmpty()) || (!mData.getFilterCity().isEmpty()) || (!mData.getFilterName().isEmpty())
							|| (!mData.getFilterCustomerName().isEmpty())) {
						RunButtonAnimation(mClearButton);
						mClearButton.setVisibility(View.VISIBLE);

					} else {
						mClearButton.setVisibility(View.GONE);
					}

					// Redraws the list so the fragment applies the new filters.
					if (listFrag != null) {
						listFrag.displayScreen();
					}
				}
			});

			mAlertDialogBuilder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			mAlertDialogBuilder.show();
		}
	};

	/**
	 * Resets all four filters to empty strings rather than null, because the isEmpty checks in
	 * onResume and the search dialog call methods on them.
	 */
	private View.OnClickListener mClearFilterAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			WorkOrderInsertBaseActivity.CustomerSelectionData mData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
			mData.setFilterAddress("");
			mData.setFilterCity("");
			mData.setFilterCustomerName("");
			mData.setFilterName("");

			CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", mData);
			if (listFrag != null) {
				listFrag.displayScreen();
			}
			// The running animation is stopped before the button is hidden.
			mClearButton.clearAnimation();
			mClearButton.setVisibility(View.GONE);

		}
	};

	/**
	 * Opens WorkOrderInsertNewLocationActivity, which fills the same shared selection data by
	 * hand.
	 */
	private View.OnClickListener mNewCustomerAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Intent i = new Intent().setClass(AppContext.getContext(), WorkOrderInsertNewLocationActivity.class);
			mActivity.startActivity(i);
		}
	};

	/**
	 * Any incoming message only triggers a redraw of the list; the message text is not read.
	 */
	@Override
	public void onDataReceived(String message) {
		if (listFrag != null) {
			listFrag.displayScreen();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.workorder_insert_new_screen);

		mActionBar.setTitle(AppPreferences.getTranslation("Plan Work"));
		mActionBar.setSubtitle(AppPreferences.getTranslation("Select Location"));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// The listener is registered before the first displayScreen, so the first rendered rows
		// already respond to selection.
		listFrag = (CustomerLocationFragmentList) mFragmentManager.findFragmentById(R.id.fragCustomerLocationList);
		if (listFrag != null) {
			listFrag.registerListItemChangedListener(mListItemChangedListener);
		}

		// The three buttons are used without null checks, so the layout must contain all of them.
		mSearchButton = (ImageButton) mActivity.findViewById(R.id.ibSearch);
		mSearchButton.setOnClickListener(mSearchAction);

		mClearButton = (ImageButton) mActivity.findViewById(R.id.ibClearFilter);
		mClearButton.setOnClickListener(mClearFilterAction);

		mNewCustomerButton = (ImageButton) mActivity.findViewById(R.id.ibNewCustomer);
		mNewCustomerButton.setOnClickListener(mNewCustomerAction);

		if (listFrag != null) {
			listFrag.displayScreen();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppContext.currentActivity = "WorkOrderInsertNew";
		WorkOrderInsertBaseActivity.CustomerSelectionData mData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
		// Runs on every return to this screen, keeping the clear button in step with the filters
		// held in CacheStore.
		if ((mData.getFilterAddress().isEmpty()) && (mData.getFilterCity().isEmpty()) && (mData.getFilterName().isEmpty()) && (mData.getFilterCustomerName().isEmpty())) {
			mClearButton.setVisibility(View.GONE);
		} else {
			RunButtonAnimation(mClearButton);
			mClearButton.setVisibility(View.VISIBLE);

		}
		
		if (mClearButton.getVisibility() == View.VISIBLE) {
			RunButtonAnimation(mClearButton);
		}
		

		// Started here and paused in onPause, so updates arrive only while the screen is in the
		// foreground.
		mUINotifier.start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mUINotifier.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mUINotifier.stop();

	}

}
