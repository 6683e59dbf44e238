/*
 * Shows the survey bodies of one work-order survey as a list and restores the selected position.
 * displayScreen may be called from any thread: it re-posts itself to the UI thread, then reloads
 * the rows, selects the row whose id was cached under the reposition key, and rebinds the adapter.
 * When the survey has no rows, a non-cancelable dialog finishes the host activity.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.os.Looper;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.simon.gui.presenters.SurveyBodyListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

public class SurveyBodiesFragmentList extends BaseListFragment {
	
	private long mWorkOrderSurveyId = 0;
	/**
	 * Pixel offset from the top given to setSelectionFromTop on each reload; it is public.
	 */
	public int mScrollTop = 0;

	public void displayScreen(final long workOrderSurveyId) {
		// Compares thread ids; off the UI thread the call is posted there and this invocation
		// returns without doing anything.
		if( Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId() ) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					displayScreen(workOrderSurveyId);
				}
			});
			return;
		}
		mWorkOrderSurveyId = workOrderSurveyId;
		displayScreen();
	}

	private void displayScreen() {
		// The old rows go through syncStoreDataVector before being replaced by the fresh list from
		// SurveyResultOp.
		syncStoreDataVector(mDataVector);
		mDataVector = SurveyResultOp.getRowIdList(mWorkOrderSurveyId);
		// The cached row id is taken with removeWeak; when it matches no row,
		// mCurrentSelectedPosition keeps its previous value.
		Long repositionRowId = (Long)CacheStore.removeWeak("com.dalnolia.simon.gui.presenters.IListViewPresenter.RepositionRowId");
		if( repositionRowId != null && mDataVector != null && mDataVector.size() > 0 ) {
			long lastId = repositionRowId.longValue();
			for( int i=0; i<mDataVector.size(); i++ ) {
				if( mDataVector.get(i).getRowId() == lastId ) {
					mCurrentSelectedPosition = i;
					break;
				}
			}
		}
		setListAdapter(new SurveyPresenterListAdapter(getActivity(), R.layout.survey_body_list_frag, mDataVector, new SurveyBodyListPresenter.Factory()));
		getListView().setSelectionFromTop(mCurrentSelectedPosition, mScrollTop);
		
		// With no rows, the dialog cannot be dismissed by cancelling, and its Close button
		// finishes the activity.
		if( mDataVector == null || mDataVector.size() == 0 ) {
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder( getActivity() );
			builder.setTitle(AppPreferences.getTranslation("Information"));  
			builder.setCancelable(false);
			builder.setMessage(AppPreferences.getTranslation("No Questions for this Survey!") + "\n" +
					AppPreferences.getTranslation("Questions need to be added using the BackOffice application."));  
			builder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					getActivity().finish();
					dialog.dismiss();
				}  
			});
			builder.show();
		}
	 }
}
