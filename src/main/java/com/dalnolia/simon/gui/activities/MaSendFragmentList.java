/*
 * Loads sent-message row ids, shows them through a presenter-based adapter, and raises the
 * selection again so MaSendActivity's listener can update the details.
 */
package com.dalnolia.simon.gui.activities;

import com.dalnolia.R;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.simon.gui.presenters.MaSendListPresenter;

public class MaSendFragmentList extends BaseListFragment{
    
    public void displayScreen() {
    	
    	// Hands the outgoing vector to the base class before it is replaced.
    	syncStoreDataVector(mDataVector);
    	
    	mDataVector = MaSendOp.getRowIdListForDisplay(true);
    	
        PresenterListAdapter listAdapter = new PresenterListAdapter(getActivity(),
                        R.layout.masend_screen_list, mDataVector, new MaSendListPresenter.Factory());
    	setListAdapter(listAdapter);
    	
    	raiseListItemChanged(mCurrentSelectedPosition, false);
    }
}
