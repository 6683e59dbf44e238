/*
 * Builds and fills one row of a survey list and handles its start button. loadView inflates the
 * row layout, keeps its child views and reads an optional map of custom survey titles from
 * CacheStore. dataBind must run after loadView: it loads the survey by row id, then sets the
 * title, question counts, completion state, background and selection marker. It stores the survey
 * in mRowData, which the start button's listener reads to either open SurveyBodiesActivity for
 * that survey or show an information dialog.
 */
package com.dalnolia.simon.gui.presenters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.activities.SurveyBodiesActivity;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Map;

@SuppressLint("InflateParams")
public class SurveysListPresenter implements IListViewPresenter {

	private Context mContext = null;
	
	private View        mRowView = null;
	private ImageView   mSelectedIV = null;
	private ImageButton mStartIB = null;
	
	private TextView  mNameTV = null;
	private TextView  mDescTV = null;
	private TextView  mFinishedTV = null;
	
	/**
	 * Survey bound by the last dataBind call, or null when the row is empty; the start listener
	 * reads it at click time.
	 */
	SurveyOp.RowData mRowData = null;
	
	private Map<String, String> mCustomSurveyTitles = null;
	
 	@SuppressLint("InflateParams")
	@Override
	public View loadView(Context context) {
		
		mContext      = context; 
		
		// Load view for a base list row of the custom list view
		LayoutInflater inflater = null;
		inflater = LayoutInflater.from(context);
		
		mRowView = inflater.inflate(R.layout.survey_list_frag, null);
		mSelectedIV = (ImageView)mRowView.findViewById(R.id.selectedImage);
		mStartIB = (ImageButton) mRowView.findViewById(R.id.ibSurveyStart);
		
		mNameTV = (TextView)mRowView.findViewById(R.id.name);
		mDescTV = (TextView)mRowView.findViewById(R.id.desc);
		mFinishedTV = (TextView)mRowView.findViewById(R.id.finished);

		// Maps a survey's external key to a replacement title; it may be absent, so dataBind
		// checks it for null.
		mCustomSurveyTitles = (Map<String, String>) CacheStore.get("CustomSurveyTitles");
		
		return mRowView;
	}

	@Override
	public void dataBind(RowIdOp.RowData row, Boolean bSelected) {
		
		if (mRowView == null)
			return;
		
		if(row == null){
			mRowData = null;;
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		
		// Only the row id of the passed row is used; the survey itself is fetched again, and a
		// missing survey hides the row like a null row.
		mRowData = SurveyOp.getRow(row.getRowId());
		if (mRowData == null){
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		mRowView.setVisibility(View.VISIBLE);

		String sSurveyName;
		
		if (mCustomSurveyTitles != null && mCustomSurveyTitles.containsKey(mRowData.getExtKey())) 
			sSurveyName = mCustomSurveyTitles.get(mRowData.getExtKey());
		else
			sSurveyName = mRowData.getSurveyName();
		
		// Optional surveys get a grey background and the translated completion value appended, as
		// in "Name (Optional)".
		if (mRowData.getCompletion().equals("Optional")){
			mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.whitegrey));
		    mNameTV.setText(sSurveyName + " (" + AppPreferences.getTranslation(mRowData.getCompletion()) + ")");
		}else{
			mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		    mNameTV.setText(sSurveyName);
		}

		int iQCnt = mRowData.getNoQuestions();
		int iConQCnt = mRowData.getNoConditionalQuestions();
		
		// With conditional questions the description counts only the fixed ones, e.g. 10 questions
		// with 3 conditional shows "7 question(s)" and "(and possibly 3 followup question(s))",
		// where "xxx" in the translated text is replaced by the count.
		if (iConQCnt == 0) {
		     mDescTV.setText(iQCnt + " " + AppPreferences.getTranslation("question(s)"));
		     mFinishedTV.setVisibility(View.GONE);
		}else{
			mDescTV.setText((iQCnt - iConQCnt) + " " + AppPreferences.getTranslation("question(s)"));
			mFinishedTV.setText("(" + AppPreferences.getTranslation("and possibly xxx followup").replace("xxx", Integer.toString(iConQCnt)) + " " + AppPreferences.getTranslation("question(s)") + ")");
			mFinishedTV.setVisibility(View.VISIBLE);
		}	

		mStartIB.setOnClickListener(mStartSurveyListener);
		// A completed survey reuses the second text line for who finished it and when, replacing
		// any follow-up text set above; otherwise that line stays visible only when it holds
		// follow-up text.
		if (mRowData.getCompletionUserId() > 0){
			mFinishedTV.setText(mRowData.getCompletionUserName() + " (" + DateOp.uiDateTimeString(mRowData.getCompletionDate()) + ")");
			mFinishedTV.setVisibility(View.VISIBLE);
		    mStartIB.setImageResource(R.drawable.mo_survey_finished);
		}else{
			if (iConQCnt == 0){
				mFinishedTV.setVisibility(View.GONE);
		        mStartIB.setImageResource(R.drawable.mo_survey);
		    }else{
		    	mStartIB.setImageResource(R.drawable.mo_survey);
		    }
		}

	    // The button is made non-focusable so it does not take focus away from the list row
	    // itself.
	    mStartIB.setFocusable(false);
	    mStartIB.setFocusableInTouchMode(false);
		
		mRowView.setSelected(bSelected);
		if(bSelected){
			mSelectedIV.setVisibility(View.VISIBLE);
		}
		else
			mSelectedIV.setVisibility(View.INVISIBLE);
	}

	@Override
	public ImageView getSelected() {
		return mSelectedIV;
	}

	private final View.OnClickListener mStartSurveyListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            Intent intent;

            // The tap is recorded with AutoLogoffService before the null check, so even a tap on
            // an empty row counts as activity.
            AutoLogoffService.setTouchTimestamp();

            if (mRowData == null)
		   	 	return;
            
		    // Only an unfinished survey with at least one question is opened; its row id is passed
		    // under the "WorkOrderSurveyId" extra.
		    if (mRowData.getCompletionUserId() == 0 && mRowData.getNoQuestions() > 0) {
		    	
		    	AutoLogoffService.setTouchTimestamp();
		
		        intent = new Intent().setClass(mContext, SurveyBodiesActivity.class);
		        intent.putExtra("WorkOrderSurveyId", mRowData.getRowId());
		        mContext.startActivity(intent);
		    }else{
		    	CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mContext);
		        dialog.setCancelable(false);
		        dialog.setTitle(AppPreferences.getTranslation("Information"));
		        
		        // The message explains which condition blocked the start: finished first, then no
		        // questions.
		        if (mRowData.getCompletionUserId() > 0)
		        	dialog.setMessage(AppPreferences.getTranslation("Survey already finished!"));
		        else if (mRowData.getNoQuestions() == 0)
		        	dialog.setMessage(AppPreferences.getTranslation("No Questions for this Survey!") + "\n" + 
		        	                  AppPreferences.getTranslation("Questions need to be added using the BackOffice application."));
		    
		        dialog.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
		             @Override
		             public void onClick(DialogInterface dialogInterface, int i) {
		            	AutoLogoffService.setTouchTimestamp();
		                dialogInterface.dismiss();
		             }
		        });
		        dialog.show();
		    }	    
		}
	};
	
	/**
	 * Each call creates a separate presenter, so every row keeps its own views and bound survey.
	 */
	public static class Factory implements IListViewPresenterFactory {
	
		public Factory() {
		}
	
		@Override
		public IListViewPresenter newInstance() {
			return new SurveysListPresenter();
		}
	}
}
