/*
 * Reads a storage table name and a row id from the intent extras and falls back to the saved
 * instance state when either is missing. onResume either finishes the activity when no valid
 * target is known, or asks the embedded list fragment to display that table row.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.ExtStorageTable;

/*
 This Activity shows the extended storage (ExtStorage) data of a table row.
 */
public class ExtStorageActivity extends BaseFragmentActivity {
	static final public String INTENT_PARAMETER_STORAGE_TABLE_NAME = "com.dalnolia.ExtStorageTable";
	static final public String INTENT_PARAMETER_STORAGE_ROW_ID = "com.dalnolia.ExtStorageRowId";				// long

	private ExtStorageTable mStorageTable = null;
	/**
	 * Zero means no row, and onResume finishes the activity in that case.
	 */
	private long mStorageRowId = 0;
	
	private ExtStorageFragmentList mFragList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ext_storage_screen);
        mActionBar.setTitle(AppPreferences.getTranslation("Extended storage"));
        
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        // May be null if the layout has no such fragment; onResume then does nothing.
        mFragList = (ExtStorageFragmentList)mFragmentManager.findFragmentById(R.id.fragExtStorageList);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mStorageTable = ExtStorageTable.fromString(extras.getString(INTENT_PARAMETER_STORAGE_TABLE_NAME));
			mStorageRowId = extras.getLong(INTENT_PARAMETER_STORAGE_ROW_ID);
		}
		if (savedInstanceState != null) {
			// Saved state is used only when the extras did not supply both values. Its keys are
			// the same strings as the intent parameter names.
			if (mStorageTable == null || mStorageRowId == 0) {
				mStorageTable = ExtStorageTable.fromString(savedInstanceState.getString("com.dalnolia.ExtStorageTable"));
				mStorageRowId = savedInstanceState.getLong("com.dalnolia.ExtStorageRowId");
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A missing table or a row id of 0 closes the screen instead of showing an empty list.
		if (mStorageTable == null || mStorageRowId == 0) {
			mActivity.finish();
		} else if (mFragList != null) {
			mFragList.displayScreen(mStorageTable, mStorageRowId);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    	// Stores the table by its string form, which onCreate converts back with
    	// ExtStorageTable.fromString.
    	savedInstanceState.putString("com.dalnolia.ExtStorageTable", mStorageTable.toString());
    	savedInstanceState.putLong("com.dalnolia.ExtStorageRowId", mStorageRowId);
	}
	
}
