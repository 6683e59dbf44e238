/*
 * Lists used items in pages of 50 taken from a UsedItemDataProvider. The provider is kept while
 * the filter group and query text stay the same, and it is replaced when either one changes. More
 * rows are requested asynchronously when scrolling stops near the end of the list. A three-state
 * flag lets only one request run at a time and holds back the adapter refresh until the list stops
 * scrolling.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.dao.UsedItemDataProvider;
import com.dalnolia.simon.gui.presenters.ItemListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

import org.apache.commons.lang.StringUtils;

public class UsedItemFragmentList extends BaseListFragment implements AbsListView.OnScrollListener{
	
	/**
	 * Idle means no request is pending, DataRequested means a load is running, and DataReceived
	 * means a load finished during a scroll and still needs notifyDataSetChanged.
	 */
	enum DataProviderState {Idle, DataRequested, DataReceived};
	
    private volatile DataProviderState mDataProviderState = DataProviderState.Idle;
    private int mCurrentListViewScrollingState;
    private UsedItemDataProvider mDataProvider = null;
    private Toast mLoadingToast = null;
    private final int PAGE_SIZE = 50; 
    
    /**
     * Returns -1 normally, 0 when the data set is empty, and the row id of the second entry when
     * the data set holds exactly two entries.
     */
    public long displayScreen(long filterGroupId, String queryText) {
        long ItemId = -1;

        if(queryText == null) queryText = "";
        boolean filtersChangedSinceLastSelect = true;
        
        if (mDataProvider != null) {
            // The query is compared ignoring case, so "Bolt" after "bolt" keeps the current
            // provider and its loaded pages; a null query was turned into "" just above.
            filtersChangedSinceLastSelect = 
            (filterGroupId != mDataProvider.getFilterGroupId() ||
    				!StringUtils.equalsIgnoreCase(queryText, mDataProvider.getFilterString()));
        }

    	// query data needs to be changed only if filter was changed
       if (filtersChangedSinceLastSelect) {
    	   // A new provider starts paging over for the new filter.
    	   mDataProvider = new UsedItemDataProvider(PAGE_SIZE, queryText, filterGroupId);
		}
        
        // Get the records from the database
        mDataVector = mDataProvider.getDataSet();
        
        // If no results, display alert.        		
        if (mDataVector.size() == 0) {			
          CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
          builder.setTitle(AppPreferences.getTranslation("No Results"));
          builder.setMessage(AppPreferences.getTranslation("The entered search value didnt get any hits."));
          builder.setNegativeButton(AppPreferences.getTranslation("Ok"), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();}});
          builder.show();
          // Returns 0, not -1, and skips the adapter update after showing the alert.
          return 0;}

    	// Adapter for main listview, setting the adapted data to the listview      //
    	if (filtersChangedSinceLastSelect) {
            // A new adapter is built over the data set only when the provider was replaced;
            // otherwise the existing adapter is just told to refresh.
            setListAdapter(new PresenterListAdapter(getActivity(), R.layout.used_items_list, mDataVector, new ItemListPresenter.Factory()));
        }
        else
         	((PresenterListAdapter)getListAdapter()).notifyDataSetChanged();
        
        
    	raiseListItemChanged(mCurrentSelectedPosition, false);

    	// return the item directly if there is only a single result in list
    	if (mDataVector.size() == 2) {
            ItemId = mDataVector.get(1).getRowId();
        }
        
        return ItemId;
    }
    

	private Runnable mDataLoadedCallback = new Runnable()
	{
		@Override
		public void run() {
			// Refreshes at once if the list is idle; otherwise it marks DataReceived so
			// onScrollStateChanged refreshes when the scroll ends.
			if(mCurrentListViewScrollingState == SCROLL_STATE_IDLE)	{
				((PresenterListAdapter)getListAdapter()).notifyDataSetChanged();  
        		mDataProviderState = DataProviderState.Idle;
        	} else {
        		mDataProviderState = DataProviderState.DataReceived;
        	}
		}
	};
    
    ///////////////////////////////////////////////////////
    //
    //    Activity Creation 
    //
    ///////////////////////////////////////////////////////
    /** Called when the activity is first created. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	getListView().setOnScrollListener(this);
    	registerListItemChangedListener(mListItemChangedListener);
    }

    ///////////////////////////////////////////////////////
    //
    //	Methods for handling the List
    //
    ///////////////////////////////////////////////////////    
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	// not used	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		mCurrentListViewScrollingState = scrollState;
		
		// PAGE_SIZE - 25 is 25, so with 50 rows loaded a request starts once position 25 or later
		// is visible; requiring Idle blocks a second request while one is pending or undelivered.
		if(scrollState == SCROLL_STATE_IDLE
		&& mDataProviderState == DataProviderState.Idle 
		&& getListView().getLastVisiblePosition() >= (getListAdapter().getCount() - (PAGE_SIZE - 25))){
			
			// The toast is created once and shown again on later loads.
			if(mLoadingToast == null){
				mLoadingToast = Toast.makeText(mActivity, AppPreferences.getTranslation("Loading ..."), Toast.LENGTH_SHORT);
			}

			mLoadingToast.show();
			
			mDataProviderState = DataProviderState.DataRequested;
			mDataProvider.loadDataAsync(mDataLoadedCallback);
			
		}
	
		// Delivers a refresh that was held back during scrolling; this does not fire right after a
		// new request, because that request leaves the state at DataRequested.
		if(scrollState == SCROLL_STATE_IDLE && mDataProviderState == DataProviderState.DataReceived){
			((PresenterListAdapter)getListAdapter()).notifyDataSetChanged();  
    		mDataProviderState = DataProviderState.Idle;
		}
	
	}	
 
	// non-positive ids are group rows; toggles the group open or closed
	private final ListItemChangedListener mListItemChangedListener = new ListItemChangedListener()  {
		@Override
		public void onListItemChanged(long id, boolean byUserInteraction) 
		{
			if(byUserInteraction && id <= 0) {
				// For example, id -7 toggles group 7, and id 0 toggles group 0.
				long groupId = Math.abs(id);
				mDataProvider.toggleGroup(groupId);
				((PresenterListAdapter)getListAdapter()).notifyDataSetChanged();
			}
	    }
	};
}
