/*
 * Screen where the operator goes through changed plannings and confirms them. The row listener
 * toggles a planning id in a shared-preference set when the row appears in a cached changed list,
 * and the confirm button is enabled only while that set covers every changed planning. Confirming
 * queues one accepted message for all checked ids, clears the cached change lists and the
 * notification, and closes the screen. A local broadcast makes the list reload when the plannings
 * differ from what is shown, and the show-all and show-updates buttons pick which plannings the
 * list displays.
 */
package com.dalnolia.simon.gui.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangedPlanningActivity extends BaseFragmentActivity {
	public static String CHANGED_PLANNING_LISTS_CHANGED = "changed_planning_lists_changed";
	
	/**
	 * Held in static fields so the static broadcast receiver can reach the current screen's list
	 * and buttons.
	 */
	private static ChangedPlanningFragmentList mChangedPlanningList = null;
	private static ImageButton mShowAllButton = null;
	private ImageButton mShowUpdatesButton = null;
	private static ImageButton mConfirmButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.changed_planning_screen);
		mActionBar.setTitle( AppPreferences.getTranslation("Changed Planning"));
		mActionBar.setDisplayHomeAsUpEnabled(false);
		
		mShowAllButton = (ImageButton) mActivity.findViewById(R.id.ibShowAll);
		mShowAllButton.setOnClickListener(mShowAllAction);
		
		mShowUpdatesButton = (ImageButton) mActivity.findViewById(R.id.ibShowUpdates);
		mShowUpdatesButton.setOnClickListener(mShowUpdatesAction);
		mShowUpdatesButton.setSelected(true);	//select button by default
		
		mConfirmButton = (ImageButton) mActivity.findViewById(R.id.ibConfirm);
		mConfirmButton.setOnClickListener(mConfirmAction);
		
		mChangedPlanningList = (ChangedPlanningFragmentList) mFragmentManager.findFragmentById(R.id.fragList);
		
		if (mChangedPlanningList != null) {		
			mChangedPlanningList.registerListItemChangedListener(mListItemChangedListener);
		}
			
		// The checked set starts empty each time the screen is created, so earlier checks do not
		// carry over.
		AppPreferences.updateSharedPreferences("ChangedPlanningActivity.CheckedPlanningsIds", new HashSet<String>());
		LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mMessageReceiver, new IntentFilter(CHANGED_PLANNING_LISTS_CHANGED));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AppContext.currentActivity = "ChangedPlanning";
		
		Set<String> checkedPlanningIdsSet = AppPreferences.sharedPreferences().getStringSet("ChangedPlanningActivity.CheckedPlanningsIds", new HashSet<String>());

		// Confirm is enabled only when the id of every changed planning is among the
		// checked ids.
		if (allChangedPlanningsChecked(checkedPlanningIdsSet))
			mConfirmButton.setEnabled(true);
		else
			mConfirmButton.setEnabled(false);
		
		// Reloads the list in the mode of whichever toggle button is currently selected.
		if(mChangedPlanningList != null)
			mChangedPlanningList.displayScreen(mShowAllButton.isSelected());
		
		// Registered again on each resume because onPause unregisters the receiver.
		LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mMessageReceiver, new IntentFilter(CHANGED_PLANNING_LISTS_CHANGED));
	}
	
	@Override
	public void onBackPressed()
	{
		//prevent back key
		try {
			AutoLogoffService.setTouchTimestamp();}
		catch (Exception e1){}
	}
	
	@Override
	protected void onPause() 
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		// Clears the static references only when they still point at this instance's views, so an
		// older instance being destroyed does not wipe those of a newer one.
		if (mConfirmButton == mActivity.findViewById(R.id.ibConfirm)) {
			mChangedPlanningList = null;
			mShowAllButton = null;
			mConfirmButton = null;
		}
		super.onDestroy();
	}

	private static boolean allChangedPlanningsChecked(Set<String> checkedPlanningIdsSet)
	{
		// With no changed plannings the loop never runs and the result is true; for ids 4 and 9
		// with only "4" checked it returns false.
		for (RowIdOp.RowData row : PlanningOp.getRowIdListChangedPlannings())
			if (!checkedPlanningIdsSet.contains(String.valueOf(row.getRowId())))
				return false;
		return true;
	}

	
	private static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	List<RowIdOp.RowData> planningList = null;
        	
        	//identify that button that is clicked
        	Boolean showAllButton = mShowAllButton.isSelected();
        	if(showAllButton)
        		planningList = PlanningOp.getRowIdListWithDeleted(DateOp.toShortString(new Date()), AppPreferences.getLoggedInUserId());
    		else
    			planningList = PlanningOp.getRowIdListChangedPlannings();
        	
        	// A different row count alone is enough to reload and to disable confirm.
        	if(mChangedPlanningList != null && planningList.size() != mChangedPlanningList.mDataVector.size())
            {   
            	//there were changed planning that needed OP's confirmation
            	//refresh list,and disable confirm button
        		
        		mChangedPlanningList.displayScreen(showAllButton);
       			mConfirmButton.setEnabled(false);
            }
            else if(mChangedPlanningList != null)
            {
            	//there were changed planning that needed OP's confirmation
            	//but the list is already open, so check if it is needed to refresh it
        		boolean isDifferent = false;
        		
        		// With equal counts, a fetched row whose id is missing from the shown list, or
        		// whose id matches but is not equal to the shown row, marks the list as different;
        		// for example shown rows 5 and 7 against fetched 5 and 8 gives a reload.
        		for(int i = 0; i < planningList.size(); i++)
        		{
        			long rowId = planningList.get(i).getRowId();
        			
        			boolean isContained = false;
        			
        			//check if there is a planning in the list that is not contained within the mChangedPlanningList
        			for(RowIdOp.RowData row : mChangedPlanningList.mDataVector)
        				if(row.getRowId() == rowId)
        				{
        					isContained = true;
        					if(planningList.get(i).equals(row) == false)
        						isDifferent = true;
        				}
        			
        			if(isContained == false)
        				isDifferent = true;
        		}
        		
        		if(isDifferent)
        		{
        			mChangedPlanningList.displayScreen(showAllButton);
           			mConfirmButton.setEnabled(false);
        		}
            	    
            }            
        }
	};
	
	
	private View.OnClickListener mShowAllAction = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The two toggle buttons act as a pair; exactly one of them is selected after either
			// handler runs.
			mShowUpdatesButton.setSelected(false);
			mShowAllButton.setSelected(true);
			
			// The confirm state is recomputed from the stored checked set, independent of which
			// rows are displayed.
			Set<String> checkedPlanningIdsSet = AppPreferences.sharedPreferences().getStringSet("ChangedPlanningActivity.CheckedPlanningsIds", new HashSet<String>());
			
			if (allChangedPlanningsChecked(checkedPlanningIdsSet)) 
				mConfirmButton.setEnabled(true);
			else 
				mConfirmButton.setEnabled(false);
			
			//refresh plannings list
			if(mChangedPlanningList != null)
				mChangedPlanningList.displayScreen(true);

			
		}
	};
	
	private View.OnClickListener mShowUpdatesAction = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			mShowUpdatesButton.setSelected(true);
			mShowAllButton.setSelected(false);
			
			Set<String> checkedPlanningIdsSet = AppPreferences.sharedPreferences().getStringSet("ChangedPlanningActivity.CheckedPlanningsIds", new HashSet<String>());
				
			if (allChangedPlanningsChecked(checkedPlanningIdsSet)) 
				mConfirmButton.setEnabled(true);
			else 
				mConfirmButton.setEnabled(false);
			
			//refresh plannings list
			if(mChangedPlanningList != null)
				mChangedPlanningList.displayScreen(false);
		}
	};
	
	private View.OnClickListener mConfirmAction = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{	
			try {
				AutoLogoffService.setTouchTimestamp();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// send update table message
			List<String> cmdValueList = new ArrayList<String>();
			
			Date currentDate = new Date();
			
			Set<String> checkedPlanningIdsSet = AppPreferences.sharedPreferences().getStringSet("ChangedPlanningActivity.CheckedPlanningsIds", new HashSet<String>());
			
			// Ids are stored with String.valueOf of a long, so each one parses back with
			// Long.parseLong.
			for (String rowId : checkedPlanningIdsSet)
			{
				cmdValueList.add(PlanningOp.composeSingleTableUpdateMessagePlanningAccepted(Long.parseLong(rowId), AppPreferences.getLoggedInUserId(), currentDate));
			}
			
			// All per-planning commands go into one update-table message stamped with the same
			// time, which is queued as a send row and then sent by the async task.
			String messageValue = MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(currentDate), cmdValueList, null);
	    	MaSendOp.insertMASendRow(messageValue,currentDate);
			MASendAsyncTask.startMASendAsyncTask(false);
	    	
			// Dropping the cached change lists means the same changes are not offered for
			// confirmation again.
			CacheStore.remove("NotificationHandler.updatedPlannings");
			CacheStore.remove("NotificationHandler.insertedPlannings");
			CacheStore.remove("NotificationHandler.deletedPlannings");
			
			NotificationManager notificationManager;
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// The id passed to cancel must equal the id the notification was posted with.
			notificationManager.cancel(2500);
			
			finish();
		}
	};
	
	private final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener()
	{
		@Override
		public void onListItemChanged(long rowId, boolean dataChanged) 
		{	
			// Only user clicks on real rows toggle a check.
			if(dataChanged && rowId >= 0)
			{	
				PlanningOp.RowData selectedPlanning = PlanningOp.getRow(rowId);
				
				// Expects all three change lists to be present in the cache; only plannings found
				// in one of them can be checked.
				List<?> updatedPlannings = (List<?>)CacheStore.get("NotificationHandler.updatedPlannings");
				List<?> insertedPlannings = (List<?>)CacheStore.get("NotificationHandler.insertedPlannings");
				List<?> deletedPlannings = (List<?>)CacheStore.get("NotificationHandler.deletedPlannings");
				
				if(updatedPlannings.contains(selectedPlanning) || insertedPlannings.contains(selectedPlanning) || deletedPlannings.contains(selectedPlanning))
				{
					Set<String> checkedPlanningIdsSet = AppPreferences.sharedPreferences().getStringSet("ChangedPlanningActivity.CheckedPlanningsIds", new HashSet<String>());	
											
					// Clicking toggles the id: id 12 absent is added, and a second click on the
					// same row removes it again.
					if(checkedPlanningIdsSet.contains(String.valueOf(rowId)))
						checkedPlanningIdsSet.remove(String.valueOf(rowId));
					else 
						checkedPlanningIdsSet.add(String.valueOf(rowId));
					
					// The whole set is written back, so the check state survives until the next
					// onCreate clears it.
					AppPreferences.updateSharedPreferences("ChangedPlanningActivity.CheckedPlanningsIds", checkedPlanningIdsSet);
	
					//enable the confirm button only when every changed planning is checked
					if (allChangedPlanningsChecked(checkedPlanningIdsSet)) 
						mConfirmButton.setEnabled(true);
					else 
						mConfirmButton.setEnabled(false);
					
					//refresh plannings list
					if(mChangedPlanningList != null)
						mChangedPlanningList.displayScreen(mShowAllButton.isSelected());
				}
			}
				
		}
	};
}
