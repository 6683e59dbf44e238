/*
 * Shows a list of items for one work order and lets the user report quantities and remarks for
 * them, then send or discard those reports. The list fragment is redrawn through displayScreen
 * with the current item group id and the static search string, and both filters are changed by the
 * group picker, the search dialog and the clear button. Each saved item is written through ItemOp,
 * and the save button then appears. Sending queues two outgoing messages, starts the send task and
 * deletes the local rows. Leaving with unsent rows asks the user before deleting them.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.dao.ItemOp;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Date;

/**
 * Screen used to report used items for the selected work order. 
 * 
 */
public class WorkOrderUsedItemsActivity extends BaseFragmentActivity
implements UsedItemSearchFilterInputDialog.OnSearchListener, UsedItemFragmentInputDialog.UsedItemSavedListener, WsService.DataReceivedListener {


	//*******************************************************************************************************************
	//	Members
	//*******************************************************************************************************************

	final int FK_ITEM_GROUP = 0;

	private UsedItemFragmentList listFrag = null;
	/**
	 * Static, so its value is shared by every instance and outlives the activity; onCreate resets
	 * it to empty so a new screen never starts with an old filter.
	 */
	public static String searchString = "";
	/**
	 * An item group id of -1 means no group filter; the clear action and OnSearch both rely on
	 * that value.
	 */
	private long mUserId = 0, mWorkOrderId = 0, mPlanningId = 0, mItemGroupId = -1;
	
	private TextView mFilterSearchValueTV = null;

	private ImageButton 
	mItemGroupButton = null,
	mSearchButton = null,
	mClearButton = null,
	mSaveButton = null;

	//*******************************************************************************************************************
	//	Public methods
	//*******************************************************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.workorder_used_items_screen);

		// getLong returns 0 when the extra is absent, so a missing or non-positive work order id
		// closes the screen before any view is set up.
		mWorkOrderId = getIntent().getExtras().getLong("WorkOrderId");
		if (mWorkOrderId <= 0) {
			mActivity.finish();
			return;
		}

		mPlanningId = getIntent().getExtras().getLong("PlanningId");
		mUserId = AppPreferences.getLoggedInUserId();
		WorkOrderUsedItemsActivity.searchString = "";

		// Only the group filter survives recreation (see onSaveInstanceState); the search string
		// was just reset above, so a restored screen shows the group without a search.
		if(savedInstanceState != null) {
			mItemGroupId = savedInstanceState.getLong("ItemGroupId");
		}

		// ActionBar
		mActionBar.setTitle(AppPreferences.getTranslation("Report Used Items"));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// locate fragment layout
		listFrag = (UsedItemFragmentList)mFragmentManager.findFragmentById(R.id.fragUsedItemsList);

		if (listFrag != null) {
			listFrag.registerListItemChangedListener(mListItemChangedListener);
		}

		mFilterSearchValueTV = (TextView)mActivity.findViewById(R.id.filterSearchValue);

		mItemGroupButton = (ImageButton)mActivity.findViewById(R.id.ibFkItemGroup);
		mItemGroupButton.setOnClickListener(mFkItemGroupSelect);

		mSearchButton = (ImageButton)mActivity.findViewById(R.id.ibSearch);
		mSearchButton.setOnClickListener(mSearchAction);

		mClearButton = (ImageButton)mActivity.findViewById(R.id.ibClearFilter);
		mClearButton.setOnClickListener(mClearFilterAction);
		
		mSaveButton = (ImageButton)mActivity.findViewById(R.id.ibSaveData);
		// Kept hidden until the first item is saved in OnUsedItemSaved, so there is nothing to
		// send before then.
		mSaveButton.setVisibility(View.GONE);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Save data
				SendReportedUsedItems();
			}
		});


		if (listFrag != null) {
			listFrag.displayScreen(mItemGroupId, WorkOrderUsedItemsActivity.searchString);
		}	

		// Store the current work order id in the shared preferences
		AppPreferences.updateSharedPreferences("workOrderId", mWorkOrderId);
	}

	
	// WsService.DataReceivedListener
    @Override
    public void onDataReceived(final String dataType)
    {
    	// Redraws the current group with a null search string; a result of 0 is treated as "no
    	// items left", and the dialog can only be closed by finishing the screen.
    	if (listFrag != null  && listFrag.displayScreen(mItemGroupId, null) == 0) {
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
	        builder.setMessage(AppPreferences.getTranslation("All Item have been removed in the BackOffice program."));
	        builder.setTitle(AppPreferences.getTranslation("Warning"));
	        builder.setCancelable(false);
	        
	        builder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	finish();
	            }
	        });
	        
	        builder.show();
        }
    }
    

	@Override
	protected void onResume() {

		super.onResume();
		AppContext.currentActivity = "WorkOrderUsedItems";
		
		// The notifier is started, paused and stopped in step with onResume, onPause and
		// onDestroy.
		mUINotifier.start();

		// mRunButtonAnimation is set true after a save and false before each finish, so returning
		// to the screen restarts the save button animation only while unsent reports exist.
		if (mRunButtonAnimation) {
			ImageButton saveButton = ((ImageButton)mActivity.findViewById(R.id.ibSaveData));
			saveButton.setEnabled(true);
			
			RunButtonAnimation(saveButton);
		}

		// Animations are not kept across pause, so the clear button's animation is restarted
		// whenever the button is still shown.
		if (mClearButton.getVisibility() == View.VISIBLE) {
			RunButtonAnimation(mClearButton);
		}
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

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putLong("ItemGroupId", mItemGroupId);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The Up button follows the same confirm path as Back and returns false instead of calling
		// the base handler.
		if(item.getItemId() == android.R.id.home) {
			try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {}
			confirmFinishActivity();
			return false;
		}

		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onBackPressed() {
		
		try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {}
		confirmFinishActivity();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras = null;

		// Request code 0 is FK_ITEM_GROUP from mFkItemGroupSelect; a cancelled pick or a result
		// without extras leaves the filters unchanged.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			extras = intent.getExtras();
			if (extras != null) {
				OnItemGroupChanged(extras.getLong("ItemGroupId"));
				mClearButton.setVisibility(View.VISIBLE);
				
				RunButtonAnimation(mClearButton);
			}
		}
	}


	private void OnItemGroupChanged(long itemGroupId) {

		mItemGroupId = itemGroupId;
		// Picking a group drops any search text, so the list shows the whole new group.
		mFilterSearchValueTV.setText("");
		mFilterSearchValueTV.setVisibility(View.GONE);
		WorkOrderUsedItemsActivity.searchString = "";

		if (listFrag != null)
			listFrag.displayScreen(mItemGroupId, WorkOrderUsedItemsActivity.searchString);
	}


	//*******************************************************************************************************************
	//	Private methods
	//*******************************************************************************************************************

	private final WsUINotifier mUINotifier = new WsUINotifier(this, "Item");
	
    /**
     * Receives selection changes from the list fragment and opens the quantity and remark dialog
     * for the chosen item; OnSearch also calls it directly when a search lands on one item.
     */
    private final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener() {
    	
        @Override
        public void onListItemChanged(long id, boolean exists)
        {
			// Open dialog only when an item is selected in the list
			if (exists == true && id > 0) {
				
	        	UsedItemFragmentInputDialog dialog = UsedItemFragmentInputDialog.newInstance();
				Bundle args = new Bundle();
				args.putLong("WorkOrderId", mWorkOrderId);
				args.putLong("UsedItemId", id);
				dialog.setArguments(args);
				dialog.show(mFragmentManager, "UsedItemsDialog");
			}
        }
    };

	private View.OnClickListener mFkItemGroupSelect = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {e.printStackTrace();}

			// The current group id is passed along with IsSelect so the picker can show the
			// current choice; its result comes back in onActivityResult.
			Intent intent = new Intent().setClass(mActivity, ItemGroupListActivity.class);
			intent.putExtra("IsSelect", true);
			intent.putExtra("ItemGroupId", mItemGroupId);
			startActivityForResult(intent, FK_ITEM_GROUP);
		}
	};


	private View.OnClickListener mSearchAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {e.printStackTrace();}

			UsedItemSearchFilterInputDialog dialog = UsedItemSearchFilterInputDialog.newInstance();
			Bundle args = new Bundle();
			// The dialog gets the active group id; its answer arrives in OnSearch.
			args.putLong("ItemGroupId", mItemGroupId);
			dialog.setArguments(args);
			dialog.show(mFragmentManager, "UsedItemsSearchDialog");
		}
	};

	private View.OnClickListener mClearFilterAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {e.printStackTrace();}

			mFilterSearchValueTV.setText("");
			mFilterSearchValueTV.setVisibility(View.GONE);
			WorkOrderUsedItemsActivity.searchString="";
			// Resets both filters, so the list is redrawn with no group and no search text.
			mItemGroupId = -1;
			
			if (listFrag != null)
				listFrag.displayScreen(mItemGroupId, WorkOrderUsedItemsActivity.searchString);

			mClearButton.clearAnimation();
			mClearButton.setVisibility(View.GONE);
		}
	};
	
	
	private void SendReportedUsedItems() {
		
		try {
			
			// Cleared first so that onResume does not restart the save animation, even if a later
			// step throws.
			mRunButtonAnimation = false;
			
			// Both messages share one timestamp, used both inside the XML and for the queued row.
			Date currentDate = new Date();
			MaSendOp.insertMASendRow(MASendDAO.composeInsertUsedItemSheetXMLMessage(DateOp.toXmlString(currentDate), 
					mWorkOrderId,mUserId), currentDate);
			
			MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(currentDate), 
					"ReportedUsedItems", mWorkOrderId,0,mPlanningId,""), currentDate);
			
			// The rows are queued and the send task started before the local used items are
			// deleted; if any step throws, the later steps are skipped and the screen stays open.
			MASendAsyncTask.startMASendAsyncTask(false);
			ItemOp.deleteUsedItems(mWorkOrderId,mUserId);
			mActivity.finish();
		}
		catch(Exception ex) {
			
			ex.printStackTrace();
		}
		
	}
	
	private void confirmFinishActivity() {
    	
	    // Counts this user's unsent rows for the work order; with none the screen closes without
	    // asking.
	    int usedItemsCount = ItemOp.getUsedItemCount(mWorkOrderId,mUserId);
	    
	    if (usedItemsCount > 0) {
	    	
		    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);

		    builder.setTitle(AppPreferences.getTranslation("End Work"));
		    // The translated text holds the placeholder xxx, e.g. a count of 3 gives "You reported
		    // a total of 3 used items. This information will get lost. Proceed?".
		    builder.setMessage(
		    		AppPreferences.getTranslation(
		    					"You reported a total of xxx used items. This information will get lost. Proceed?")
		    					.replace("xxx", Integer.toString(usedItemsCount)));
		
		    builder.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		dialog.cancel();
		    	}
		    });
		
		    // Proceed discards the reported rows and closes; Cancel leaves the rows and the screen
		    // as they were.
		    builder.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		mRunButtonAnimation = false;
		    		ItemOp.deleteUsedItems(mWorkOrderId,mUserId);
		    		dialog.dismiss();
		    		mActivity.finish();
		    	}
		    });
		
		    builder.show();
	    }
	    else {
	    	mRunButtonAnimation = false;
	    	mActivity.finish();
	    }
	}

	// UsedItemFragmentInputDialog.UsedItemSavedListener
	@Override
	public void OnUsedItemSaved(long itemId, long workOrderId, String itemQuantity, String remark) {

		// save data
		try {
			// A failed save is only logged, and the title, save button and list are still updated
			// below.
			ItemOp.saveQuantityAndRemark(itemQuantity, remark, workOrderId,mUserId, itemId);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// get updated counter
		int usedItemsCount = ItemOp.getUsedItemCount(workOrderId,mUserId);
		
		if(usedItemsCount > 0) {
			// Shows the unsent count in the title, e.g. 2 rows give "Report Used Items #2"; with 0
			// the plain title is used.
			mActionBar.setTitle(AppPreferences.getTranslation("Report Used Items")+ " #"+Integer.toString(usedItemsCount));
		}
		else {
			mActionBar.setTitle(AppPreferences.getTranslation("Report Used Items"));
		}
		
		// Shown after any save, even if the count is 0, and mRunButtonAnimation keeps its
		// animation running after a pause.
		mSaveButton.setVisibility(View.VISIBLE);
		mRunButtonAnimation = true;
		RunButtonAnimation(mSaveButton);
		
		listFrag.displayScreen(mItemGroupId, WorkOrderUsedItemsActivity.searchString);		
	}
	
	
	// UsedItemSearchFilterInputDialog.OnSearchListener
	public void OnSearch(String s) {

		// An empty search string is ignored and leaves the current filter and list as they are.
		if (!s.isEmpty()) {

			mFilterSearchValueTV.setText(AppPreferences.getTranslation("Search filter") + ": \"" + s + "\"");
			mFilterSearchValueTV.setVisibility(View.VISIBLE);
			mClearButton.setVisibility(View.VISIBLE);
			
			RunButtonAnimation(mClearButton);

			if (listFrag != null) {
				// The return value decides the outcome: 0 drops the search, a positive value is
				// used as an item id and opens that item's dialog, and any negative value just
				// keeps the filter.
				long itemId = listFrag.displayScreen(mItemGroupId, s);
				if (itemId == 0) {
					WorkOrderUsedItemsActivity.searchString = "";
					mFilterSearchValueTV.setText("");
					mFilterSearchValueTV.setVisibility(View.GONE);
					// With no group filter left, nothing remains to clear, so the clear button is
					// hidden as well.
					if (mItemGroupId == -1) {
						mClearButton.clearAnimation();
						mClearButton.setVisibility(View.GONE);
					}
					// Redraws the group without the search text, so an unmatched search does not
					// leave an empty list.
					listFrag.displayScreen(mItemGroupId, WorkOrderUsedItemsActivity.searchString);
				} else if (itemId > 0) {
					WorkOrderUsedItemsActivity.searchString = s;
					mListItemChangedListener.onListItemChanged(itemId, true);
				} else {
					WorkOrderUsedItemsActivity.searchString = s;
				}
			}
		}
	}
}
