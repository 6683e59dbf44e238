/*
 * Lets the user pick an existing work order to plan work against, with an optional filter dialog
 * over the list. onCreate wires the work order list fragment and the search and clear buttons,
 * then has the fragment display the list. The search dialog reads and writes the filter fields of
 * the CustomerSelectionData object held in CacheStore under one fixed key, then asks the fragment
 * to redisplay. Selecting a list row copies that work order's and its location's details into the
 * same cached object and opens WorkOrderInsertFinalizeActivity. Every handler expects that cached
 * object to be present, since none checks it for null.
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
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.util.TextViewPlus;

public class WorkOrderInsertExistingActivity extends BaseFragmentActivity
{
    /**
     * Stays null when the layout holds no fragment with this id, which is why every use of it is
     * guarded.
     */
    private WorkOrderFragmentList listFrag = null;
    private ImageButton mSearchButton = null;
    /**
     * Shown only while at least one of the five cached filter strings is non-empty, and hidden
     * otherwise.
     */
    private ImageButton mClearButton = null;    

	//------------------------------------------
	// Event handling of user actions on screen
	//------------------------------------------
    private final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener()
    {
		// Called by the list fragment once this listener has been registered in onCreate.
		@Override
		public void onListItemChanged(long workOrderId, boolean selected)
		{
			// Only a selection acts; a deselection is ignored and leaves the cache unchanged.
			if(selected == true)
			{
				// Looks up the full work order row by the id the fragment passes, so the fields
				// below come from storage rather than from the list item.
				WorkOrderOp.RowData rowWorkOrder = WorkOrderOp.getRowWithWorkOrderId(workOrderId);
				// Store information about work order in cache store
				WorkOrderInsertBaseActivity.CustomerSelectionData customerSelectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
				// The id comes straight from the listener argument, while the description and
				// location fields are read from the looked-up row.
				customerSelectionData.setWorkOrderId(workOrderId);
				customerSelectionData.setWorkOrderDescription(rowWorkOrder.getWorkDescription());
				customerSelectionData.setLocationId(rowWorkOrder.getLocationId());
				customerSelectionData.setLocationName(rowWorkOrder.getLocationName());
				customerSelectionData.setLocationAddress(rowWorkOrder.getLocationAddress());
				customerSelectionData.setLocationCity(rowWorkOrder.getLocationCity());
				customerSelectionData.setLocationZipcode(rowWorkOrder.getLocationZipCode());
				customerSelectionData.setLocationPhoneNumber(rowWorkOrder.getLocationPhoneNumber());
				// Email from location
				customerSelectionData.setLocationEmailAddress(LocationOp.getRow(rowWorkOrder.getLocationId()).getEmailAddress());
				// Written back under the same key that the search, clear and resume code read, so
				// the next activity can find the selected work order.
				CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", customerSelectionData);
				
				// Start WorkOrderInsertFinalizeActivity to allow creation of work order
				Intent intent = new Intent().setClass(AppContext.getContext(), WorkOrderInsertFinalizeActivity.class);
				// finish is not called, so this screen stays underneath the finalize screen.
				mActivity.startActivity(intent);
			}			
		}
    };
    
	// User clicks on search button
	private View.OnClickListener mSearchAction =  new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
	    	try
	    	{
	    		// Refreshes the auto-logoff timer on each tap; any exception is only printed, so
	    		// the dialog still opens.
	    		AutoLogoffService.setTouchTimestamp();
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	        // Display input fields for search criteria
	        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
	        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
	        View dialogView = layoutInflater.inflate(R.layout.workorder_search_input, null);
	        
	        // Each search field has two heading lines, a prefix line and a label line, and both
	        // get translated text. The address, city and name fields use the "WorkOrderAddress"
	        // prefix, and the identification and description fields use "WorkOrder".
	        TextViewPlus headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineLocationAddressAddress);
	        headingLine.setText(AppPreferences.getTranslation("WorkOrderAddress"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineLocationAddress);
	        headingLine.setText(AppPreferences.getTranslation("Address"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineLocationCityAddress);
	        headingLine.setText(AppPreferences.getTranslation("WorkOrderAddress"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineLocationCity);
	        headingLine.setText(AppPreferences.getTranslation("City"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineLocationNameAddress);
	        headingLine.setText(AppPreferences.getTranslation("WorkOrderAddress"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineLocationName);
	        headingLine.setText(AppPreferences.getTranslation("Name"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineIdentificationWorkOrder);
	        headingLine.setText(AppPreferences.getTranslation("WorkOrder"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineIdentification);
	        headingLine.setText(AppPreferences.getTranslation("Identification"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineDescriptionWorkOrder);
	        headingLine.setText(AppPreferences.getTranslation("WorkOrder"));
	        headingLine = (TextViewPlus) dialogView.findViewById(R.id.lineDescription);
	        headingLine.setText(AppPreferences.getTranslation("Description"));
			
	    	// Pre-populate edit fields with previous used information from cache store
	    	WorkOrderInsertBaseActivity.CustomerSelectionData customerSelectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
	        // Fills the inputs with the filters saved by the last search, so reopening the dialog
	        // shows the current filter.
	        EditText editText = (EditText) dialogView.findViewById(R.id.editLocationAddress);
	        editText.setText(customerSelectionData.getFilterAddress());
	        editText = (EditText) dialogView.findViewById(R.id.editLocationCity);
	        editText.setText(customerSelectionData.getFilterCity());
	        editText = (EditText) dialogView.findViewById(R.id.editLocationName);
	        editText.setText(customerSelectionData.getFilterName());
	        editText = (EditText) dialogView.findViewById(R.id.editIdentification);
	        editText.setText(customerSelectionData.getFilterWorkOrderIdentification());
	        editText = (EditText) dialogView.findViewById(R.id.editDescription);
	        editText.setText(customerSelectionData.getFilterWorkOrderDescription());
			
	        // Cancelable, so back or an outside tap closes the dialog like Close does, leaving the
	        // cached filters untouched.
	        dialog.setView(dialogView);
	        dialog.setCancelable(true);
	        dialog.setTitle(AppPreferences.getTranslation("Filter options"));
	        // Search is the only path that saves what the user typed.
	        dialog.setPositiveButton(AppPreferences.getTranslation("Search"), new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	// User clicked on "Search"
		    		// Store data from input fields in cache store
		        	WorkOrderInsertBaseActivity.CustomerSelectionData customerSelectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
		            // The inputs live in the view inflated into this dialog, so they are found
		            // through the dialog rather than through the activity.
		            AlertDialog ad = (AlertDialog) dialog;
		            EditText editText = (EditText) ad.findViewById(R.id.editLocationAddress);
		            customerSelectionData.setFilterAddress(editText.getText().toString());
		            editText = (EditText) ad.findViewById(R.id.editLocationCity);
		            customerSelectionData.setFilterCity(editText.getText().toString());
		            editText = (EditText) ad.findViewById(R.id.editLocationName);
		            customerSelectionData.setFilterName(editText.getText().toString());
		            editText = (EditText) ad.findViewById(R.id.editIdentification);
		            customerSelectionData.setFilterWorkOrderIdentification(editText.getText().toString());
		            editText = (EditText) ad.findViewById(R.id.editDescription);
		            customerSelectionData.setFilterWorkOrderDescription(editText.getText().toString());
					// The filters are stored before the clear button's visibility is checked and
					// the list is reloaded, so both steps use the new values.
					CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", customerSelectionData);
					
					// Set visibility of clear button
			    	if(customerSelectionData.getFilterAddress().isEmpty()
							&& customerSelectionData.getFilterCity().isEmpty()
							&& customerSelectionData.getFilterName().isEmpty()
							&& customerSelectionData.getFilterWorkOrderIdentification().isEmpty()
							&& customerSelectionData.getFilterWorkOrderDescription().isEmpty())
					{
						// Hide clear button
						mClearButton.setVisibility(View.GONE);
					}
					else
					{
						// Show clear button with animation
						RunButtonAnimation(mClearButton);
						// For example, with only the city filled in, the other four are empty, the
						// combined check fails and the button is animated and shown. With all five
						// empty it is hidden.
						mClearButton.setVisibility(View.VISIBLE);
					}					
					// Reload data on screen
					if(listFrag != null)
					{
						// Reloads the list after the filters are saved; if there is no fragment,
						// only the cache and the button change.
						listFrag.displayScreen();
					}					
		        }
		    });
	        // Close dismisses without reading the inputs, so anything typed is thrown away.
	        dialog.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		            dialog.dismiss();
		        }
		    });
	        dialog.show();
		} 
	};

	private View.OnClickListener mClearFilterAction =  new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
	    	try
	    	{
	    		AutoLogoffService.setTouchTimestamp();
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    	// Resets all five filters to empty strings, the exact state that the visibility checks
	    	// treat as having no filter.
	    	WorkOrderInsertBaseActivity.CustomerSelectionData customerSelectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
	    	customerSelectionData.setFilterAddress("");
	    	customerSelectionData.setFilterCity("");
	    	customerSelectionData.setFilterName("");
	    	customerSelectionData.setFilterWorkOrderDescription("");
	    	customerSelectionData.setFilterWorkOrderIdentification("");
			CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", customerSelectionData);

			if(listFrag != null)
			{
				// The list is reloaded with the emptied filters before the button is hidden.
				listFrag.displayScreen();
			}					

			// Revert looks of clear button and hide it
			mClearButton.clearAnimation();
			// clearAnimation stops any animation started by RunButtonAnimation before the button
			// is hidden, so it does not come back still animating.
			mClearButton.setVisibility(View.GONE);
		}
	};
	
    //------------------------------------------
    // Overridden methods of activity superclass
    //------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass sets up mActionBar, mFragmentManager and mActivity, which the lines below
        // depend on.
        super.onCreate(savedInstanceState);        
        // Define specific title and set home button
        setContentView(R.layout.workorder_insert_existing_screen);
    	// The title and subtitle are looked up through AppPreferences translations, like every
    	// visible string on this screen.
    	mActionBar.setTitle(AppPreferences.getTranslation("Plan Work"));
        mActionBar.setSubtitle(AppPreferences.getTranslation("Select WorkOrder"));
    	mActionBar.setDisplayHomeAsUpEnabled(true);
    	
        // Display work order list
        listFrag = (WorkOrderFragmentList) mFragmentManager.findFragmentById(R.id.fragWorkOrderList);
    	// The listener is registered before displayScreen, so the list can report selections as
    	// soon as it is shown.
    	if (listFrag != null)
    	{
    		listFrag.registerListItemChangedListener(mListItemChangedListener);
    	}
        
    	// Initialize search button
        mSearchButton = (ImageButton) mActivity.findViewById(R.id.ibSearch);
        // Opens the filter dialog built by mSearchAction.
        mSearchButton.setOnClickListener(mSearchAction);     

    	// Initialize clear button
        mClearButton = (ImageButton) mActivity.findViewById(R.id.ibClearFilter);
        // The clear button's visibility is set in onResume, which runs after onCreate, instead of
        // here.
        mClearButton.setOnClickListener(mClearFilterAction);     
        
    	// Load and display list of work orders
        if(listFrag != null)
        {
        	// First display of the list; later reloads come from the search and clear handlers.
        	listFrag.displayScreen();
        }
    }   

    @Override
    protected void onResume() 
    {
        super.onResume();
        // Records which screen is in front in the shared AppContext field.
        AppContext.currentActivity = "WorkOrderInsertExisting";
        
    	// Set visibility of clear button
    	WorkOrderInsertBaseActivity.CustomerSelectionData customerSelectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
    	// Rechecks the filters each time the screen comes to the front, using the same five-way
    	// empty check as the search handler, so the clear button matches the cached state.
    	if(customerSelectionData.getFilterAddress().isEmpty()
			&& customerSelectionData.getFilterCity().isEmpty()
			&& customerSelectionData.getFilterName().isEmpty()
			&& customerSelectionData.getFilterWorkOrderIdentification().isEmpty()
			&& customerSelectionData.getFilterWorkOrderDescription().isEmpty())
		{
			// Hide clear button
			mClearButton.setVisibility(View.GONE);
		}
		else
		{
			// Show clear button with animation
			RunButtonAnimation(mClearButton);
			mClearButton.setVisibility(View.VISIBLE);
		}					
        // When the button ends up visible, RunButtonAnimation is called once more here.
        if(mClearButton.getVisibility() == View.VISIBLE)
       	{	
       		RunButtonAnimation(mClearButton);
       	}
    }

}
