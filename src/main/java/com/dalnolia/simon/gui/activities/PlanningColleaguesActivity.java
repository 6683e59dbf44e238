/*
 * Shows colleagues' planning for a single day, held as a short date string. A right swipe over the
 * list moves one day back, and a left swipe moves one day forward. Each swipe updates the subtitle
 * and reloads the list. The date survives recreation through the saved-state bundle and otherwise
 * starts as today. onResume reloads the list for the current date.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.util.OnSwipeTouchListener;

import java.util.Calendar;
import java.util.Date;

public class PlanningColleaguesActivity extends BaseFragmentActivity {    
    
    /**
     * Stored in DateOp short-string form and parsed back with getDateValue for day arithmetic.
     */
    private String mSelectionDate = null;
    private PlanningColleaguesFragmentList mListFrag = null;
    
    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mActivity) {
        
        @Override
        public void onSwipeRight() {

            Calendar cal = Calendar.getInstance();
            cal.setTime(DateOp.getDateValue(mSelectionDate));
            // Calendar.add rolls across month and year bounds; for example, a right swipe on the
            // first of a month gives the last day of the previous month.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            mSelectionDate = DateOp.toShortString(cal.getTime());
            // The subtitle shows the regional format of the same date that is passed to the list.
            mActionBar.setSubtitle(DateOp.RegionalSettingsTextFormatter.formatDate(mSelectionDate));
            
            mListFrag.displayScreen(mSelectionDate);
        }

        @Override
        public void onSwipeLeft() {
            
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateOp.getDateValue(mSelectionDate));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            mSelectionDate = DateOp.toShortString(cal.getTime());
            mActionBar.setSubtitle(DateOp.RegionalSettingsTextFormatter.formatDate(mSelectionDate));
            
            mListFrag.displayScreen(mSelectionDate);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.planning_colleagues_screen);
        
        if(savedInstanceState != null)
            mSelectionDate = savedInstanceState.getString("SelectionDate");        
        // Also covers a saved bundle that lacks the key, since getString then gives null.
        if(mSelectionDate == null) // If not coming unfrozen from onSaveInstanceState()
            mSelectionDate = DateOp.toShortString(new Date());            

        mActionBar.setTitle(AppPreferences.getTranslation("Planning Colleagues"));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setSubtitle(DateOp.RegionalSettingsTextFormatter.formatDate(mSelectionDate));
        
        mListFrag = (PlanningColleaguesFragmentList)mFragmentManager.findFragmentById(R.id.fragPlanningList);
        // Swipes are caught on the list view itself, so gestures outside the list do not change
        // the date.
        mListFrag.getListView().setOnTouchListener(mSwipeListener);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){

        super.onSaveInstanceState(savedInstanceState);
        
        // A null date is not saved; onCreate then falls back to today.
        if(mSelectionDate != null)
            savedInstanceState.putString("SelectionDate", mSelectionDate);
    }    

    @Override
    protected void onResume() {

        super.onResume();

        // The first list load happens here rather than in onCreate, and it repeats on every
        // resume.
        if (mListFrag != null)
            mListFrag.displayScreen(mSelectionDate);        
    }
}
