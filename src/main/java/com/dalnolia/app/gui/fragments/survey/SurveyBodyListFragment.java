/*
 * Lists the survey result rows of one work-order survey, whose id is passed in the fragment
 * arguments. displayScreen reloads the rows and reselects the row whose id a presenter stored in
 * CacheStore before opening a dialog. It then builds an adapter that creates row presenters
 * through SurveyBodyListPresenter.Factory and scrolls to the selected position.
 */
package com.dalnolia.app.gui.fragments.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnolia.R;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.SurveyResultOp;

public class SurveyBodyListFragment extends BaseListFragment{
  private static final String ARG_WORK_ORDER_SURVEY_ID = "workOrderSurveyId";
  
  /**
   * Pixel offset from the top of the list, passed together with the selected position to
   * setSelectionFromTop.
   */
  public int mScrollTop = 0;
  
  /**
   * Default arguments are set here so newInstance, and any recreation of the fragment, always find
   * a non-null bundle.
   */
  public SurveyBodyListFragment() {
    Bundle bundle = new Bundle();
    bundle.putString(ARG_WORK_ORDER_SURVEY_ID, "");  
    setArguments(bundle);
  }
  
  public static SurveyBodyListFragment newInstance(long workOrderSurveyId) {
    SurveyBodyListFragment fragment = new SurveyBodyListFragment();    
    Bundle args = fragment.getArguments();
    // This put replaces the empty string stored by the constructor under the same key with the
    // survey id as a long.
    args.putLong(ARG_WORK_ORDER_SURVEY_ID, workOrderSurveyId);
    fragment.setArguments(args);
    
    return fragment;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.app_fragment_survey_body_list, 
        container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    displayScreen();
  }
  
  public void displayScreen(){
    syncStoreDataVector(mDataVector);
    mDataVector = SurveyResultOp.getRowIdList((Long)getArguments().get(ARG_WORK_ORDER_SURVEY_ID));
    
	// The reposition id is removed as it is read, so it affects only the next display.
	Long rowId = (Long)CacheStore.removeWeak(SurveyBodyListPresenter.REPOSITION_ROW_ID_CACHE_STORE_KEY);
    if(rowId != null && mDataVector != null && mDataVector.size() > 0){
		long rowIdToPosition = rowId;

		// Linear search by row id; if no row matches, the previous mCurrentSelectedPosition is
		// kept.
		for(int i = 0; i < mDataVector.size(); i++){            	
			if(mDataVector.get(i).getRowId() == rowIdToPosition){
			mCurrentSelectedPosition = i;
			break;
			}
		}        
    }
    
    setListAdapter(new SurveyPresenterListAdapter(getView().getContext(), 
    		R.layout.app_fragment_survey_body_list_frag, 
    		mDataVector, 
    		new SurveyBodyListPresenter.Factory()));
    
    getListView().setSelectionFromTop(mCurrentSelectedPosition, mScrollTop);

    if(mDataVector != null) {
      mDataVector.size();
    }    
  }

}
