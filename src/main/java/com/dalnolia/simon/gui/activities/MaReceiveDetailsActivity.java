/*
 * Shows one received-message row in a details fragment, keyed by the "rowId" long taken from the
 * launching intent. The same redraw, displayScreen(rowId), runs in three cases: on creation,
 * whenever the web-service notifier reports data through onDataReceived, and on resume when either
 * static flag of the receive refresh handler is set. A static flag on AppContext is true only
 * between onResume and onPause or onDestroy. The notifier is started, paused and stopped in step
 * with that flag.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.eventHandlers.MAReceiveScreenRefreshIconHandler;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;

public class MaReceiveDetailsActivity extends BaseFragmentActivity implements WsService.DataReceivedListener{

	/**
	 * Null when the layout holds no fragment with that id, so every redraw checks it first.
	 */
	MaReceiveFragmentDetails detailsFrag = null;
	/**
	 * Set once in onCreate from the intent extra and reused unchanged by every later redraw.
	 */
	long rowId = 0;
	
	/**
	 * Built with this activity as its listener under the "MAReceive" name.
	 */
	private final WsUINotifier mUINotifier = new WsUINotifier(this, "MAReceive");

	@Override
	public void onDataReceived(String messageType) {
		// messageType is not inspected, so any received message redraws the same row.
		if(detailsFrag != null)
			detailsFrag.displayScreen(rowId);
		
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);      
              
        setContentView(R.layout.mareceive_details_screen);     
        
        mActionBar.setTitle(AppPreferences.getTranslation("MAReceive"));
        mActionBar.setDisplayHomeAsUpEnabled(true);       
        
        detailsFrag = (MaReceiveFragmentDetails)mFragmentManager.findFragmentById(R.id.fragMaReceiveDetails);       
        // Read before the first redraw below, which needs it.
        rowId = getIntent().getExtras().getLong("rowId");
        
        if(detailsFrag != null)
        	detailsFrag.displayScreen(rowId);

        ActivityHelper.setFont(getWindow().getDecorView().getRootView());
    }
       
    @Override
    protected void onPause() {    
    	
    	super.onPause();
    	AppContext.isMAReceiveActivityStartedForRefreshHandler = false;

        mUINotifier.pause();
    } 

    @Override
    protected void onResume() {

        super.onResume();
        
        // Redisplay when coming back from the refresh dialog or from another activity.
    	    	
    	if( MAReceiveScreenRefreshIconHandler.isBackFromRefreshDialog ||
    		MAReceiveScreenRefreshIconHandler.isRefreshInCaseOfBackFromOtherActivity )
    	{
    		// Both flags are cleared before redrawing, so one flagged return causes one redraw
    		// rather than one per later resume.
    		MAReceiveScreenRefreshIconHandler.isBackFromRefreshDialog = false;
    		MAReceiveScreenRefreshIconHandler.isRefreshInCaseOfBackFromOtherActivity = false;

    		if(detailsFrag != null)
        		detailsFrag.displayScreen(rowId);
    	}
                    	
    	// Set at the end of each resume; onPause and onDestroy reset it to false.
    	AppContext.isMAReceiveActivityStartedForRefreshHandler = true;

        mUINotifier.start();
    }
    
    @Override
    protected void onDestroy() {

        super.onDestroy();
    	AppContext.isMAReceiveActivityStartedForRefreshHandler = false;

        mUINotifier.stop();
    }
}
