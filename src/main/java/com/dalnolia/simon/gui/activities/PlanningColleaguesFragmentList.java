/*
 * Loads planning row ids for the given date, rebuilds the presenter-based adapter on each call,
 * and raises the item-changed event again for the kept selection position.
 */
package com.dalnolia.simon.gui.activities;

import com.dalnolia.R;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.simon.gui.presenters.PlanningColleaguesListPresenter;

public class PlanningColleaguesFragmentList extends BaseListFragment   
{    
    public void displayScreen(String date) {
        
        // The date string is passed through exactly as the activity holds it.
        mDataVector = PlanningOp.getRowIdListColleagues(date);
        
        PresenterListAdapter listAdapter = new PresenterListAdapter(getActivity(),
                        R.layout.planning_colleagues_screen_list, mDataVector, new PlanningColleaguesListPresenter.Factory());
        setListAdapter(listAdapter);
        
        raiseListItemChanged(mCurrentSelectedPosition, false);
    }
}
