/*
 * Hosts the sent-message list and, when the layout has a right pane, a details fragment beside it.
 * List selections reach this activity through a listener. With the side pane, each change redraws
 * the details at once. Without it, only a long click on a row with a positive id opens
 * MaSendDetailsActivity for that id. The fragments are found and the listener registered before
 * the first displayScreen calls, so the list's first selection event already finds them.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;

public class MaSendActivity extends BaseFragmentActivity{

	MaSendFragmentList listFrag = null;
	MaSendFragmentDetails detailsFrag = null;
	
	private final BaseListFragment.ListItemChangedListener mListItemChangedListener = 
	new BaseListFragment.ListItemChangedListener(){
		
		@Override
		public void onListItemChanged(long rowId, boolean isLonguClick){
			
			// Null means the single-pane layout, where details need their own activity.
			if(detailsFrag == null){
				
				// Ids of 0 or less are ignored, as are plain selections, including the false flag
				// the list raises after each reload.
				if(rowId > 0 && isLonguClick){				
					 	    			
	    			Intent i = null;
	    			
	    			i = new Intent(mActivity, MaSendDetailsActivity.class);	    			
	                // The key must match the "rowId" extra that MaSendDetailsActivity reads.
	                i.putExtra("rowId", rowId);
	                startActivity(i);
				}
			}
			else{
				detailsFrag.displayScreen(rowId);
			}			
		}   	
    }; 	

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {       

    	super.onCreate(savedInstanceState);
              
        setContentView(R.layout.masend_screen);
        
        mActionBar.setTitle(AppPreferences.getTranslation("MASend"));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
    	listFrag = (MaSendFragmentList)mFragmentManager.findFragmentById(R.id.fragMaSendList);

        if(listFrag != null){
        	
        	listFrag.registerListItemChangedListener(mListItemChangedListener);
        }
        
        // The presence of the right pane alone decides between the two layouts; without it any
        // details fragment is ignored.
        if(mActivity.findViewById(R.id.rightPane) != null){
        	        	
        	detailsFrag = (MaSendFragmentDetails)mFragmentManager.findFragmentById(R.id.fragMaSendDetails);
        }
        else{       	
        	detailsFrag = null;
        }
        
        if(detailsFrag != null)
			detailsFrag.displayScreen(0);
        
        // Runs after detailsFrag is set, because the change event it raises is routed into
        // detailsFrag by the listener.
        if(listFrag != null)
        	listFrag.displayScreen();

        ActivityHelper.setFont(getWindow().getDecorView().getRootView());
    }
        
    @Override
    protected void onPause() {
    	
    	super.onPause();        
    } 

    @Override
    protected void onResume() {
    	
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	
        super.onDestroy();
    }  
}
