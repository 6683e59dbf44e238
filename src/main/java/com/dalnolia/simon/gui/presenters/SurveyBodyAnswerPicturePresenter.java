/*
 * Builds and fills one survey list row for a picture question. loadView inflates the row layout,
 * keeps its widgets and wires two button listeners. dataBind must follow it, because it returns
 * early while no row view exists; it looks up the survey result by row id and keeps it in
 * mRowData, which both listeners read. The question-type button reports the row to the list
 * adapter, puts the row id and row data in CacheStore and opens SurveyQuestionActivity. The
 * information button shows a dialog with the completion type, the question type and the picture
 * limit.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.activities.BaseListFragment;
import com.dalnolia.simon.gui.activities.SurveyQuestionActivity;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.lang.ref.WeakReference;

/**
 * Each instance serves one row view: the fields hold that row's widgets and whatever data was
 * bound last, so showing another position means calling dataBind again.
 */
public class SurveyBodyAnswerPicturePresenter implements ISurveyListViewPresenter {

	/**
	 * Held weakly so the presenter does not keep the context or adapter alive; get() can return
	 * null once the referent is collected.
	 */
	private WeakReference<Context> mRefContext = null;
	private WeakReference<BaseListFragment.SurveyPresenterListAdapter> mListAdapter = null;
	private View mRowView = null;
	private ImageView mSelectedImg = null;
	private TextView mDesc = null;
	private ImageButton mQuestionTypeBtn = null;
	private ImageButton mInformationButton = null;
	/**
	 * Set by dataBind and read by both click listeners; after a null or unknown row is bound it is
	 * null, and both listeners then return right after recording the touch.
	 */
	SurveyResultOp.RowData mRowData = null;
	
	/**
	 * The same string is declared in the sketch presenter and in SurveyBodyListPresenter, so a row
	 * id stored by any of them goes under one CacheStore key.
	 */
	public static final String REPOSITION_ROW_ID_CACHE_STORE_KEY = "com.dalnolia.simon.gui.presenters.IListViewPresenter.RepositionRowId";
	 
	//View Factory method
	@Override
	public View loadView(WeakReference<Context> refContext, WeakReference<BaseListFragment.SurveyPresenterListAdapter> listAdapter) {
		// References are stored first so the listeners can later reach the context and the
		// adapter.
		mRefContext = refContext;
		mListAdapter = listAdapter;
		Context ctx = mRefContext!=null? mRefContext.get():null;
		mRowView = LayoutInflater.from(ctx).inflate(R.layout.survey_body_list_frag, null);
		mSelectedImg = (ImageView)mRowView.findViewById(R.id.selectedImage);
		mQuestionTypeBtn = (ImageButton)mRowView.findViewById(R.id.ibQuestionType);
		mDesc = (TextView)mRowView.findViewById(R.id.desc);
		mInformationButton = (ImageButton)mRowView.findViewById(R.id.ibInformation);
		// The listeners are field initializers, so they already exist when loadView attaches them.
		mQuestionTypeBtn.setOnClickListener(mOnClickQuestionTypeBtn);
		mInformationButton.setOnClickListener(mOnClickInformationBtn);
	
		return mRowView;		
	}

	//Bind method that updates the view
	@Override
	public void dataBind(RowIdOp.RowData rd, Boolean isSelected, int position) {		
		// Does nothing until loadView has created the row view.
		if (mRowView == null) return;
		
		if (rd == null ) {
			mRowData = null;
			// INVISIBLE keeps the row's space in the list, where GONE would collapse it.
			mRowView.setVisibility(View.INVISIBLE); //We dont hide; set it to invisible
			return;
		}
		// The result is looked up by id on every bind, so the row shows what getRow returns at
		// that moment.
		mRowData = SurveyResultOp.getRow(rd.getRowId());
		if (mRowData == null) {
			mRowView.setVisibility(View.INVISIBLE);   //We dont hide; set it to invisible
			return;
		}
		mRowView.setVisibility(View.VISIBLE);
		Context ctx  = mRefContext!=null? mRefContext.get():null;
		// Optional questions, neither mandatory nor conditional, get the whitegrey background; a
		// row that is mandatory, conditional or both gets white.
		if ((!mRowData.getIsMandatory()) && (!mRowData.getIsConditional())) {
			mRowView.setBackgroundColor(ctx.getResources().getColor(R.color.whitegrey));
		}
		else {
			mRowView.setBackgroundColor(ctx.getResources().getColor(R.color.white));			
		}
		
		// The header turns green once the answer is completed and stays grey otherwise.
		if (mRowData.getIsCompleted()) {
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(ctx.getResources().getColor(R.color.green));			
		}
		else {
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(ctx.getResources().getColor(R.color.actionBarGrey));			
		}

		InfoReqOp.InfoReqData ird = mRowData.getOriginalInfoReqData();
		mDesc.setText(ird.getQText());

		mQuestionTypeBtn.setImageResource(R.drawable.surveypicture);
		
		// The position is kept as the tag for the click listener to read back as an Integer; the
		// button is made unfocusable so the list row itself can still take item clicks.
		mQuestionTypeBtn.setTag(position);
		mQuestionTypeBtn.setFocusable(false);	
		mQuestionTypeBtn.setFocusableInTouchMode(false);
		
		if (isSelected) {
			mRowView.setSelected(true);
			mSelectedImg.setVisibility(View.VISIBLE);
		}
		else {
			mRowView.setSelected(false);
			mSelectedImg.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public ImageView getSelected() {
		return mSelectedImg;
	}
	
    private final View.OnClickListener mOnClickQuestionTypeBtn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The touch is recorded before the null check, so every tap counts as activity even on
			// an empty row.
			AutoLogoffService.setTouchTimestamp();
			if (mRowData == null) return;
			Context ctx = null;
			
			if (mRefContext!= null) {
				ctx = mRefContext.get();
			}

			if (mListAdapter != null) {
				try {
					// The cast or the adapter call may throw; the catch only prints the trace, so
					// the question still opens.
					int indx = (Integer)v.getTag();
					BaseListFragment.SurveyPresenterListAdapter bla = mListAdapter.get();
					if (bla!= null) {
						// Passes the position, the selection indicator and the row's top offset to
						// the adapter.
						bla.raiseListItemChanged(indx, getSelected(), mRowView.getTop());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}

			// Both values go into CacheStore before the activity is started.
			CacheStore.setWeak(REPOSITION_ROW_ID_CACHE_STORE_KEY, mRowData.getRowId());
			CacheStore.setWeak("com.dalnolia.app.dao.SurveyResultOp.CurrentRowData", mRowData);
			Intent intent = new Intent().setClass(ctx,
					SurveyQuestionActivity.class);
			ctx.startActivity(intent);
		}	    	
    };
    
    private final View.OnClickListener mOnClickInformationBtn = new View.OnClickListener() {
    	public void onClick(View v) {
    		AutoLogoffService.setTouchTimestamp();
    		if (mRowData == null) return;
    		
    		Context ctx = null;
            if (mRefContext != null) {
            	ctx = mRefContext.get();
            }
            
            if (ctx != null) {
    	        CustomAlertDialogBuilder alt_bld = new CustomAlertDialogBuilder(ctx);
    	        
		        alt_bld.setTitle(AppPreferences.getTranslation("Information"));

		        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	    	View v1 = inflater.inflate(R.layout.survey_information_dialog, null);    
				alt_bld.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {    	
					     dialog.cancel();                     
		            }
		        });
		        // Mandatory wins over conditional: a row flagged as both reads "mandatory". The
		        // chosen word is translated and appended after the translated "This question is".
		        String ansType = mRowData.getIsMandatory() ? "mandatory" : mRowData.getIsConditional() ? "conditional" : "optional";
		        ((TextView)v1.findViewById(R.id.completionType)).setText(AppPreferences.getTranslation("This question is") + " " + AppPreferences.getTranslation(ansType));
		        ((TextView)v1.findViewById(R.id.questionType)).setText(AppPreferences.getTranslation(mRowData.getOriginalInfoReqData().getQType().toString()));

		        InfoReqOp.InfoReqData rd = mRowData.getOriginalInfoReqData();
		        final int MAX_CAMERAS = 5;
		        // Only the first possible answer's picture count is used, capped at five: a count
		        // of 8 shows 5, a count of 3 shows 3.
		        int nCam = Math.min(MAX_CAMERAS, rd.getPossibleAnswers().get(0).getNoOfPictures().intValue());
		    
		        TextView tv = ((TextView)v1.findViewById(R.id.format)); 
		        // The placeholder is replaced after translation, so a translation must keep "xxx"
		        // for the number to appear.
		        tv.setText(AppPreferences.getTranslation("A maximum of xxx pictures can be taken.").replace("xxx", Integer.toString(nCam)));
	    		tv.setVisibility(View.VISIBLE);
    			// The format line and its divider are shown only by this presenter's dialog.
    			v1.findViewById(R.id.devider).setVisibility(View.VISIBLE);
		        
		        alt_bld.setView(v1);
		        alt_bld.create().show();     	
	    	}
    	}
    };
    

	/**
	 * On API 11 and later the calendar view is hidden so only the spinners remain; the version
	 * check guards a method that exists only from API 11.
	 */
	public void formatDatePicker(DatePicker datePicker) {
		if (Build.VERSION.SDK_INT >= 11) {
			datePicker.setCalendarViewShown(false);
		}
	}	
}
