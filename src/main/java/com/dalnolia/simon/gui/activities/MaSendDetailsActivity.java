/*
 * Single-pane details screen for one sent-message row, whose id arrives as the "rowId" intent
 * extra. It draws the row on creation. On resume it draws it again when either static flag of the
 * send refresh handler is set, clearing both flags first. A static flag on AppContext is true only
 * between onResume and onPause or onDestroy.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.eventHandlers.MASendScreenRefreshIconHandler;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;

public class MaSendDetailsActivity extends BaseFragmentActivity{

	/**
	 * Null when the layout has no fragment with that id; each redraw checks it.
	 */
	MaSendFragmentDetails detailsFrag = null;
	/**
	 * Set once in onCreate and reused by every redraw.
	 */
	long rowId = 0;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
              
        setContentView(R.layout.masend_details_screen);
        
        mActionBar.setTitle(AppPreferences.getTranslation("MASend"));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        detailsFrag = (MaSendFragmentDetails)mFragmentManager.findFragmentById(R.id.fragMaSendDetails);
        
        // Read before the first redraw, which needs it.
        rowId = getIntent().getExtras().getLong("rowId");
        
        if(detailsFrag != null)
        	detailsFrag.displayScreen(rowId);
        
        ActivityHelper.setFont(getWindow().getDecorView().getRootView());
    }
        
    @Override
    protected void onPause() {    
    	
    	super.onPause();
    	
    	AppContext.isMASendActivityStartedForRefreshHandler = false;
    } 

    @Override
    protected void onResume() {

        super.onResume();
        
        // Redisplay when coming back from the refresh dialog or from another activity.
    	
    	if( MASendScreenRefreshIconHandler.isBackFromRefreshDialog ||
    		MASendScreenRefreshIconHandler.isRefreshInCaseOfBackFromOtherActivity )
    	{
    		// Clearing both flags before redrawing means one flagged return gives exactly one
    		// redraw.
    		MASendScreenRefreshIconHandler.isBackFromRefreshDialog = false;    		
    		MASendScreenRefreshIconHandler.isRefreshInCaseOfBackFromOtherActivity = false;    		
    		
    		if(detailsFrag != null)
        		detailsFrag.displayScreen(rowId);
    	}
    	
    	// Set at the end of each resume; onPause and onDestroy reset it to false.
    	AppContext.isMASendActivityStartedForRefreshHandler = true;
    }
    
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	
    	AppContext.isMASendActivityStartedForRefreshHandler = false;
    }
}
