/*
 * Collects a location that is not yet stored and passes it to WorkOrderInsertFinalizeActivity
 * through the inherited mCustomerSelectionData. onCreate sets the layout and fetches the shared
 * selection object from CacheStore before the base onCreate runs, then wires the save button and
 * sets the translated labels. On save, address and city must be non-blank after trimming;
 * otherwise a warning is shown and nothing is changed. A valid entry gets location id 0, unlike
 * the positive ids of stored rows picked on the location list.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.util.CustomAlertDialogBuilder;

/**
 * Screen for creating a new location.
 */

public class WorkOrderInsertNewLocationActivity extends WorkOrderInsertBaseActivity {

	/**
	 * Reads all six fields from the activity layout on each press, so the values are whatever is
	 * on screen at that moment.
	 */
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			/*
			 * Reading the entered location fields
			 */
			String mLocationName = ((EditText) mActivity.findViewById(R.id.editLocationName)).getText().toString();
			String mLocationAddress = ((EditText) mActivity.findViewById(R.id.editLocationAddress)).getText().toString();
			String mLocationCity = ((EditText) mActivity.findViewById(R.id.editLocationCity)).getText().toString();
			String mLocationZipcode = ((EditText) mActivity.findViewById(R.id.editLocationZipcode)).getText().toString();
			String mLocationPhoneNumber = ((EditText) mActivity.findViewById(R.id.editLocationPhoneNumber)).getText().toString();
			String mLocationEmail = ((EditText) mActivity.findViewById(R.id.editLocationEmail)).getText().toString();

			// Whitespace-only input such as "  " counts as missing. Name, zipcode, phone and email
			// may stay empty.
			if ((mLocationAddress.trim().isEmpty()) || (mLocationCity.trim().isEmpty())) {
				CustomAlertDialogBuilder mAlertDialogBuilder = new CustomAlertDialogBuilder(mActivity);
				mAlertDialogBuilder.setTitle(AppPreferences.getTranslation("Warning"));
				mAlertDialogBuilder.setMessage(AppPreferences.getTranslation("Location city and address are mandatory."));
				mAlertDialogBuilder.setNegativeButton(AppPreferences.getTranslation("Ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only closes the warning; the entered values stay in the form for
						// correction.
						dialog.cancel();
					}
				});
				mAlertDialogBuilder.show();

			} else {

				// Values are stored untrimmed. Unlike the list screen, no CacheStore.set follows;
				// the fields are set on the object fetched in onCreate.
				mCustomerSelectionData.setLocationId(0L);
				mCustomerSelectionData.setLocationName(mLocationName);
				mCustomerSelectionData.setLocationAddress(mLocationAddress);
				mCustomerSelectionData.setLocationCity(mLocationCity);
				mCustomerSelectionData.setLocationZipcode(mLocationZipcode);
				mCustomerSelectionData.setLocationPhoneNumber(mLocationPhoneNumber);
				mCustomerSelectionData.setLocationEmailAddress(mLocationEmail);

				Intent i = new Intent().setClass(AppContext.getContext(), WorkOrderInsertFinalizeActivity.class);
				mActivity.startActivity(i);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and the selection data are set before super.onCreate, so they are already in
		// place when WorkOrderInsertBaseActivity.onCreate runs.
		setContentView(R.layout.workorder_insert_new_location_screen);

		mCustomerSelectionData = (CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");

		super.onCreate(savedInstanceState);

		// mActionBar and mActivity are used only after super.onCreate.
		mActionBar.setTitle(AppPreferences.getTranslation("New Location"));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		((ImageButton) mActivity.findViewById(R.id.ibSave)).setOnClickListener(mSaveClickListener);

		((TextView) findViewById(R.id.lineLocationNameAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
		((TextView) findViewById(R.id.lineLocationName)).setText(AppPreferences.getTranslation("Name"));
		((TextView) findViewById(R.id.lineLocationAddressAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
		((TextView) findViewById(R.id.lineLocationAddress)).setText(AppPreferences.getTranslation("Address"));
		((TextView) findViewById(R.id.lineLocationCityAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
		((TextView) findViewById(R.id.lineLocationCity)).setText(AppPreferences.getTranslation("City"));
		((TextView) findViewById(R.id.lineLocationZipcodeAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
		((TextView) findViewById(R.id.lineLocationZipcode)).setText(AppPreferences.getTranslation("Zipcode"));
		((TextView) findViewById(R.id.lineLocationPhoneNumberAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
		((TextView) findViewById(R.id.lineLocationPhoneNumber)).setText(AppPreferences.getTranslation("PhoneNumber"));
		((TextView) findViewById(R.id.lineLocationEmailAddress)).setText(AppPreferences.getTranslation("WorkOrderAddress"));
		((TextView) findViewById(R.id.lineLocationEmail)).setText(AppPreferences.getTranslation("Email Address"));

	}

}
