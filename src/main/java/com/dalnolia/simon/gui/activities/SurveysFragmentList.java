/*
 * Shows the survey rows of one work order through SurveysListPresenter. displayScreen loads the
 * rows for the given id and binds a new adapter, keeping the last selected position. onResume
 * reloads when nothing was bound since the last pause. It then opens a dialog: one that only
 * closes the host when there are no surveys, or one offering to close when every survey is
 * completed.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.simon.gui.presenters.SurveysListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

public class SurveysFragmentList extends BaseListFragment {

	BaseListFragment.PresenterListAdapter mListAdapter = null;
	long mWorkOrderId = 0L;
	/**
	 * Same pattern as in the host: true after displayScreen, false after onPause, so onResume
	 * reloads only after a pause.
	 */
	boolean dataBound = false;


	public void displayScreen(long workOrderId) {

		// Receives the previous vector, so it has to run before mDataVector is replaced below.
		syncStoreDataVector(mDataVector);

		mWorkOrderId = workOrderId;
		mDataVector = SurveyOp.getRowIdList(mWorkOrderId);

		// Create the custom adapter to bind the array to the ListView
		mListAdapter = new PresenterListAdapter(getActivity(),R.layout.survey_list_frag, mDataVector, new SurveysListPresenter.Factory());
		this.setListAdapter(mListAdapter);

		//Restore previous position
		this.raiseListItemChanged(mCurrentSelectedPosition, false);


		dataBound = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		dataBound = false;
	}


	@Override
	public void onResume() {
		super.onResume();

		// mWorkOrderId is still 0 until the host first calls displayScreen, so nothing is loaded
		// here before that.
		if (!dataBound && mWorkOrderId > 0) {
			displayScreen(mWorkOrderId);
		}

		// Not cancelable, and its single button finishes the host activity, so an empty work order
		// always leads out of this screen.
		if (mDataVector == null || mDataVector.size() == 0) {
			CustomAlertDialogBuilder dlgBlank = new CustomAlertDialogBuilder(getActivity());
			dlgBlank.setTitle(AppPreferences.getTranslation("Information"));
			dlgBlank.setCancelable(false);
			dlgBlank.setMessage(AppPreferences.getTranslation("No surveys available! Insert surveys FIRST in the BackOffice, they will appear at once."));
			dlgBlank.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
					dialog.dismiss();
				}
			});
			dlgBlank.show();
		}
		else {
			int completed = 0;
			for (RowIdOp.RowData surveyRowIdData : mDataVector) {
				SurveyOp.RowIdData surveyRow = (SurveyOp.RowIdData)surveyRowIdData;
				if (surveyRow.getIsCompleted()) {
					completed++;
				}
			}
			// Counts every survey, not only mandatory ones as the host's menu does; for example 4
			// of 4 completed opens the dialog, 3 of 4 does not.
			if (completed == mDataVector.size()) {
				CustomAlertDialogBuilder dlg = new CustomAlertDialogBuilder(getActivity());
				dlg.setTitle(AppPreferences.getTranslation("Information"));
				dlg.setCancelable(true);
				dlg.setMessage(AppPreferences.getTranslation("All surveys are completed! Do you want to close this screen?"));
				dlg.setPositiveButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
						dialog.dismiss();
					}
				});
				dlg.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.show();
			}
		}
	}



}
