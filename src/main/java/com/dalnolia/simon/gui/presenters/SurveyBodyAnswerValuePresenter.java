/*
 * Builds and fills one survey list row for an open-value question, whose answer is free text, a
 * number split into integral and fractional parts, or a date or date-time. loadView inflates the
 * row and wires the information and save buttons. dataBind is then called per position: it loads
 * the stored result row, parses its answer XML into mCurrentAnswer, merges any cached predefined
 * answer for the same survey and question, and shows the matching format section. Answers are
 * written back into the result row from three places: the save button, the date dialog callback,
 * and automatic seeding of a predefined answer. All state lives in fields set by the latest bind,
 * so every listener acts on whichever row was bound last.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyOp.PredefinedSurveyData;
import com.dalnolia.app.dao.SurveyOp.PredefinedSurveyData.PredefinedQuestionData;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.activities.BaseListFragment.SurveyPresenterListAdapter;
import com.dalnolia.simon.gui.activities.SurveyAnswerValueDialog;
import com.dalnolia.simon.gui.activities.SurveyBodiesActivity;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SurveyBodyAnswerValuePresenter implements ISurveyListViewPresenter
{
	/**
	 * The context and adapter are held weakly and re-read with get() each time they are used.
	 */
	private WeakReference<Context> mRefContext = null;
	private WeakReference<SurveyPresenterListAdapter> mListAdapter = null;
	/**
	 * Read from CacheStore in loadView; when it is null, dataBind skips the predefined-answer step
	 * entirely.
	 */
	private List<SurveyOp.PredefinedSurveyData> mPredefinedSurveyDataList = null;

	
	private View mRowView = null;
	private ImageView mSelectedImg = null;
	private ImageView mQuestionTypeImg = null;
	private TextView mDesc = null;
	
	private ImageButton mInformationButton = null;
	private ImageButton 	mSaveButton = null;
	
	private EditText mValueChar = null;
	private EditText mValueIntegral = null;
	private EditText mValueFractional = null;
	private ImageView mDot = null;
	private EditText mValueDateTime = null;
	
	private TextView mCharacterLabel = null;
	private TextView mCharacterLabel2 = null;
	private View mCharacterLabelContainer = null;
	private EditText mValueCharValidate = null;
	
	private TextView mNumberLabel = null;
	private TextView mNumberLabel2 = null;
	private View mNumberLabelContainer = null;
	private EditText mValueIntegralValidate = null;
	private EditText mValueFractionalValidate = null;
	private ImageView mDotValidate = null;
	
	private TextView mDateTimeLabel = null;
	private TextView mDateTimeLabel2 = null;
	private View mDateTimeLabelContainer = null;
	private EditText mValueDateTimeValidate = null;
	
	/**
	 * Reloaded on every bind; the listeners, saveCurrentAnswer and the predefined seeding all
	 * write the answer into this row.
	 */
	SurveyResultOp.RowData mRowData = null; 
	SurveyResultOp.RowIdData mRowIdData = null;
	
	private String mSurveyExtKey = null;
	
	/**
	 * The first possible answer of the question; its format decides which input section is shown
	 * and how input is read back.
	 */
	private InfoReqOp.AnswerData mAnswerData = null;
	private InfoReqOp.AnswerFormatData mFormatData = null;
	/**
	 * Parsed answer set; this presenter only ever reads and writes slot 0.
	 */
	private InfoReqOp.AnswerGiven mCurrentAnswer = null;
	private View mFormatView = null;
	private InfoReqOp.AnswerUserData mSavedAnswer = null;
	/**
	 * Slot 0 holds the predefined text, or the integral part for Numeric; slot 1 holds the Numeric
	 * fractional part. A fresh array is created on each bind.
	 */
	private String[] mPredefinedAnswer = new String[2];
	/**
	 * Reset on each bind. Valid becomes false when a Numeric or date predefined value fails to
	 * parse; empty becomes true when a matching predefined entry has blank text. Together they
	 * pick the state of the expected-value label.
	 */
	private Boolean mIsValidateValueValid = true;
	private Boolean mIsValidateValueEmpty = false;
	

	
	/**
	 * setCalendarViewShown exists from API level 11, so older devices return without touching the
	 * picker.
	 */
	public void formatDatePicker(DatePicker datePicker)
	{
	    if (Build.VERSION.SDK_INT <11)
	        return;
	    
	    datePicker.setCalendarViewShown(false);
	}
	
	/**
	 * Reads the input for the bound format and stores it in slot 0. Character reads the text
	 * field; every other format reads the integral and fractional fields. Non-empty input is saved
	 * as completed; input that is empty everywhere removes slot 0 and saves as not completed.
	 */
	private final OnClickListener mOnClickSaveBtn = new OnClickListener()
	{
		@Override
		public void onClick(final View view) {
			AutoLogoffService.setTouchTimestamp();
			
		    Context context = null;
		    
		    if (mRefContext != null)
		    	context = mRefContext.get();
		    
		    SurveyBodiesActivity surveyBodiesActivity = (SurveyBodiesActivity)context; 
		    
		    // The hosting context is cast to SurveyBodiesActivity, so this presenter requires that
		    // activity. Any field's window token identifies the row's window; the integral field's
		    // token is used here.
		    InputMethodManager imm = (InputMethodManager)surveyBodiesActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mValueIntegral.getWindowToken(), 0);

		    String[] userData = null;
			String stringValue1 = ""; 
			String stringValue2 = "";
			
	    	if (mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.Character)
	    	{
	    		userData = new String[] { mValueChar.getText().toString() };
	    		stringValue1 = mValueChar.getText().toString();
	    		stringValue2 = "";
	    	}
	    	else
	    	{
	    		userData = new String[] { 
	    				mValueIntegral.getText().toString(),
	    				mValueFractional.getText().toString()	
	    			};
	    		stringValue1 = mValueIntegral.getText().toString();
	    		stringValue2 = mValueFractional.getText().toString();
	    	}

				// Example: Numeric input "12" with an empty fraction passes this test and is
				// stored as {"12", ""}. Only when both strings are empty is the answer cleared.
				if (!stringValue1.isEmpty() || !stringValue2.isEmpty() )
				{
					
					
					InfoReqOp.AnswerUserData answerUserData = new InfoReqOp.AnswerUserData();
                    answerUserData.setOriginalText(mAnswerData.getText());
                    answerUserData.setOriginalExtKey(mAnswerData.getExtKey());
                    if (userData != null) 
                    	answerUserData.setUserData(userData);
                    
                    mCurrentAnswer.putAnswer(0, answerUserData);
                    saveCurrentAnswer(true);
				    
				}
				else
				{
					// After removal the answer set is empty, so saveCurrentAnswer stores the
					// canonical empty answer XML.
					mCurrentAnswer.removeAnswer(0);
					saveCurrentAnswer(false);
					
				}
	   
		}
		};
	
		/**
		 * Shows a dialog with the question's completion type, its question type and its format
		 * limits. It does nothing when no result row is bound or the context is gone.
		 */
		private final OnClickListener mOnClickInformationBtn = new OnClickListener()
		{
			@Override
			public void onClick(final View view) {
				AutoLogoffService.setTouchTimestamp();
				
				if (mRowData == null)
					return;
				
				Context context = null;
	            if (mRefContext != null){
	                context = mRefContext.get();
	            }
				
				if ( context != null )
				{
					CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
					builder.setTitle(AppPreferences.getTranslation("Information"));
			        LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        View v = factory.inflate(R.layout.survey_information_dialog, null);
			        
			        builder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				        	   dialog.cancel();
				           }
				       });
			        
			        // Mandatory takes precedence over conditional; a row that is neither is
			        // reported as optional. Each key is passed through translation before display.
			        String completionType = "optional";
			        if (mRowData.getIsMandatory())
			        	completionType = "mandatory";
			        else
			        if (mRowData.getIsConditional())
			        	completionType = "conditional";
			        
			        ((TextView) v.findViewById(R.id.completionType)).setText(AppPreferences.getTranslation("This question is") + " " + AppPreferences.getTranslation(completionType));
			        ((TextView) v.findViewById(R.id.questionType)).setText(AppPreferences.getTranslation(mRowData.getOriginalInfoReqData().getQType().toString()));
			        
			        TextView formatTextView = ((TextView) v.findViewById(R.id.format));
			        switch (mFormatData.getFormatType())
		        	{
			        	case Character :
		        		{
			        		formatTextView.setVisibility(View.VISIBLE);
			        		v.findViewById(R.id.devider).setVisibility(View.VISIBLE);
			        		// The placeholder is replaced after translation, so translated text
			        		// must keep the xxx token. Example: a max length of 40 gives "...is 40
			        		// characters.".
			        		formatTextView.setText(AppPreferences.getTranslation("The maximum allowed length is xxx characters.").replace("xxx", mFormatData.getMaxLength().toString()));
		        		}
		        		break;
	
			        	case Numeric:
		        		{
			        		formatTextView.setVisibility(View.VISIBLE);
			        		v.findViewById(R.id.devider).setVisibility(View.VISIBLE);
			        		// Numeric shows two lines, one limit each for the integral and
			        		// fractional digit counts.
			        		String preDec = AppPreferences.getTranslation("The maximum allowed integral length is xxx numbers.").replace("xxx", mFormatData.getBeforeDecPos().toString());
			        		String postDec = AppPreferences.getTranslation("The maximum allowed fractional length is xxx numbers.").replace("xxx", mFormatData.getAfterDecPos().toString());
			        		formatTextView.setText(preDec + "\n" + postDec);
			        		
		        		}
		        		break;
	
			        	default:
		        		{
			        		// Date and DateTime have no length limits, so the format text is
			        		// hidden.
			        		formatTextView.setVisibility(View.GONE);
		        		}
		        		break;
	
		        	}
			        
			        builder.setView(v);
			        
			        builder.create().show();
				}
			}
		};
   
	/**
	 * Must run before dataBind, which returns early while mRowView is still null. The button
	 * listeners are attached once here; the field listeners are attached per bind.
	 */
	@Override
	public View loadView(final WeakReference<Context> refContext, final WeakReference<SurveyPresenterListAdapter> listAdapter)
	{
		mRefContext = refContext;
		mListAdapter = listAdapter;
		mPredefinedSurveyDataList = (List<PredefinedSurveyData>)CacheStore.get("PredefinedSurveyDataList");
		
		LayoutInflater factory = null; 
		factory = LayoutInflater.from(mRefContext != null ? mRefContext.get() : null);
		
		mRowView = factory.inflate(R.layout.survey_body_answer_value, null);
		
		mSelectedImg = (ImageView)mRowView.findViewById(R.id.selectedImage);
		mQuestionTypeImg = (ImageView)mRowView.findViewById(R.id.ivQuestionType);
		mDesc = (TextView)mRowView.findViewById(R.id.desc);
		
		mInformationButton = (ImageButton)mRowView.findViewById(R.id.ibInformation);
		mSaveButton = (ImageButton)mRowView.findViewById(R.id.ibSave);
		
		mValueChar = (EditText)mRowView.findViewById(R.id.valueChar);
		mValueIntegral = (EditText)mRowView.findViewById(R.id.valueIntegral);
		mValueFractional = (EditText)mRowView.findViewById(R.id.valueFractional);
		mDot = (ImageView)mRowView.findViewById(R.id.dot);
		mValueDateTime = (EditText)mRowView.findViewById(R.id.valueDateTime);
		
		mCharacterLabel = (TextView)mRowView.findViewById(R.id.characterLabel);
		mCharacterLabel2 = (TextView)mRowView.findViewById(R.id.characterLabel2);
		mCharacterLabelContainer = (View)mRowView.findViewById(R.id.characterLabelContainer);
		mValueCharValidate = (EditText)mRowView.findViewById(R.id.valueCharValidate);
		
		mNumberLabel = (TextView)mRowView.findViewById(R.id.numberLabel);
		mNumberLabel2 = (TextView)mRowView.findViewById(R.id.numberLabel2);
		mNumberLabelContainer = (View)mRowView.findViewById(R.id.numberLabelContainer);
		mValueIntegralValidate = (EditText)mRowView.findViewById(R.id.valueIntegralValidate);
		mValueFractionalValidate = (EditText)mRowView.findViewById(R.id.valueFractionalValidate);
		mDotValidate = (ImageView)mRowView.findViewById(R.id.dotValidate);
		
		mDateTimeLabel = (TextView)mRowView.findViewById(R.id.dateTimeLabel);
		mDateTimeLabel2 = (TextView)mRowView.findViewById(R.id.dateTimeLabel2);
		mDateTimeLabelContainer = (View)mRowView.findViewById(R.id.dateTimeLabelContainer);
		mValueDateTimeValidate = (EditText)mRowView.findViewById(R.id.valueDateTimeValidate);

		mInformationButton.setOnClickListener(mOnClickInformationBtn);
		mSaveButton.setOnClickListener(mOnClickSaveBtn);
		
		return mRowView;
	}
	
	/**
	 * Binds one result row. A null row, or an id with no stored result, hides the row as
	 * INVISIBLE, which keeps its space in the list. Otherwise the steps run in order: parse the
	 * answer, apply predefined data, colour the header, fill the format section, then draw the
	 * date validation label.
	 */
	@Override
	public void dataBind(final RowIdOp.RowData rowData, final Boolean isSelected, final int position)
	{
		if (mRowView == null)
			return;
		
		if (rowData == null)
		{
			mRowData = null;
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		

		mRowData = SurveyResultOp.getRow(rowData.getRowId());
		if (mRowData == null)
		{
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		// The survey's external key is what matches entries in the cached predefined list.
		SurveyOp.RowData surveyData = SurveyOp.getRow(mRowData.getWorkOrderSurveyId());
		
		mSurveyExtKey = surveyData.getExtKey();
		

		
		// The caller must pass a SurveyResultOp.RowIdData, because the row data is cast to that
		// subtype here.
		mRowIdData = (SurveyResultOp.RowIdData)rowData;
		
		if (mRowData == null)
		{
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		
		Context context = null;
		if (mRefContext != null)
			context = mRefContext.get();
	
		
		// With no stored information, the canonical empty answer XML is parsed instead. This gives
		// an answer set of size 0 for the code below.
		if (StringUtils.isEmpty(mRowData.getInformationProvided()))
		{
			mCurrentAnswer = InfoReqOp.AnswerGiven.fromXmlString(mRowData.getOriginalInfoReqData(), InfoReqOp.AnswerGiven.getXmlEmptyAnswer());
		}
		else
		{
			mCurrentAnswer = InfoReqOp.AnswerGiven.fromXmlString(mRowData.getOriginalInfoReqData(), mRowData.getInformationProvided());
		}
		
		// Mandatory and conditional rows get a white background; optional rows get whitegrey.
		if (mRowData.getIsMandatory() || mRowData.getIsConditional())
			mRowView.setBackgroundColor(context.getResources().getColor(R.color.white));
		else
			mRowView.setBackgroundColor(context.getResources().getColor(R.color.whitegrey));
		
		
		mQuestionTypeImg.setImageResource(R.drawable.surveyopenquestion);
		
		InfoReqOp.InfoReqData informationRequest = mRowData.getOriginalInfoReqData();
		mDesc.setText(informationRequest.getQText());
		
		// Only the first possible answer is used; its format drives the input, the hints and the
		// validation.
		mAnswerData = informationRequest.getPossibleAnswers().get(0);
		mFormatData = mAnswerData.getFormat();
		
		
		mSavedAnswer = null;
		
		if (mCurrentAnswer != null)
		{
			// An id of -1 means slot 0 is empty, so mSavedAnswer stays null.
			int ansId = mCurrentAnswer.getIdAt(0);
			if (ansId != -1)
				mSavedAnswer = (InfoReqOp.AnswerUserData) mCurrentAnswer.getAnswer(ansId);
			
		}
		
		// Resets the validation state so values from an earlier bind do not carry over to this
		// row.
		mIsValidateValueValid = true;
		mIsValidateValueEmpty = false;
		mPredefinedAnswer = new String[2];
		if (mPredefinedSurveyDataList != null){
			// This step may seed mCurrentAnswer and mSavedAnswer. It therefore runs before the
			// userData snapshot and the header colour, which both read them.
			validateAndSavePredefinedAnswers();
		}
		
					// Snapshot handed to the date dialog as its starting value; it is an empty
					// array when nothing is saved.
					final String[] userData = mSavedAnswer != null ? mSavedAnswer.getUserData() : new String[0];
					
		
 					// The header starts grey and turns green when the answer set holds at least
 					// one answer, including a just-seeded predefined one.
 					mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.actionBarGrey));
	
		
					if(mCurrentAnswer.size() != 0 )
						mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));


		
					switch (mFormatData.getFormatType())
					{
					case Character :				
					
					// Character section: a text field with an optional length limit and an
					// expected-value line.
					mFormatView = mRowView.findViewById(R.id.formatCharacter);
					
					mCharacterLabel.setText(AppPreferences.getTranslation("Expected") + ": ");
					mCharacterLabel2.setText(AppPreferences.getTranslation("Edit") + ": ");
				
					
					// A null or zero max length means no limit and an empty hint.
					if (mFormatData.getMaxLength() != null && mFormatData.getMaxLength() > 0)
					{
						ActivityHelper.setMaxLengthFilter(mValueChar, mFormatData.getMaxLength());
						mValueChar.setHint(AppPreferences.getTranslation("The maximum allowed length is xxx characters.").replace("xxx", mFormatData.getMaxLength().toString()));
	
					}
					else
					{
						mValueChar.setHint("");
					}
	
					setAnswer(mSavedAnswer);

					// On focus, shows the save button and reports the row's position, selection
					// image and top offset to the adapter. Exceptions from the adapter are printed
					// rather than propagated.
					mValueChar.setOnFocusChangeListener(new OnFocusChangeListener()
			        {
						@Override
						public void onFocusChange(final View v, final boolean hasFocus)
						{
							if (hasFocus)
							{
								mSaveButton.setVisibility(View.VISIBLE);
								
								if (mListAdapter != null)
									try
                                    {
                                        SurveyPresenterListAdapter listAdapter = mListAdapter.get();
                                        if (listAdapter != null) {
                                            listAdapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
                                        }
                                    }
									catch(Exception ex)
									{
										ex.printStackTrace();
									}
							}						
						}
			        });
					
					// Three label states. Blank predefined text shows "?". A valid predefined
					// value is shown as expected and pre-fills the field only when nothing is
					// saved; with no predefined value the label is hidden. An unparsable value
					// shows a red translated message instead.
					if (mIsValidateValueValid || mIsValidateValueEmpty){
						if (mIsValidateValueEmpty){
							mCharacterLabel2.setVisibility(View.VISIBLE);
							mValueCharValidate.setText("?");
							mCharacterLabelContainer.setVisibility(View.VISIBLE);
							mValueCharValidate.setVisibility(View.VISIBLE);
							mCharacterLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.white));
						}else{
							if (mPredefinedAnswer[0] != null){
								mCharacterLabel2.setVisibility(View.VISIBLE);
								mValueCharValidate.setText(mPredefinedAnswer[0]);
								if (mSavedAnswer == null){
									mValueChar.setText(mPredefinedAnswer[0]);
								}else{
									setAnswer(mSavedAnswer);
								}
								mCharacterLabelContainer.setVisibility(View.VISIBLE);
								mValueCharValidate.setVisibility(View.VISIBLE);
								mCharacterLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.white));
							}else{
								mCharacterLabelContainer.setVisibility(View.GONE);
								mCharacterLabel2.setVisibility(View.GONE);
							}
						}

					}else{
						mCharacterLabelContainer.setVisibility(View.VISIBLE);
						mValueCharValidate.setVisibility(View.GONE);
						mCharacterLabel2.setVisibility(View.VISIBLE);
						mCharacterLabel.setText(AppPreferences.getTranslation("Could not use PassTask Validation; Type unknown!"));
						mCharacterLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.red));
					}
					
					break;
				case Numeric:
					mFormatView = mRowView.findViewById(R.id.formatNumber);
					
					mNumberLabel.setText(AppPreferences.getTranslation("Expected") + ": ");
					mNumberLabel2.setText(AppPreferences.getTranslation("Edit") + ": ");
					
					// A positive digit count sets a length limit and a hint of that many zeros;
					// for example, 3 gives "000". A null or zero count hides the integral field
					// and its expected-value field.
					if (mFormatData.getBeforeDecPos() != null && mFormatData.getBeforeDecPos() > 0)
					{
						ActivityHelper.setMaxLengthFilter(mValueIntegral, mFormatData.getBeforeDecPos());
						mValueIntegral.setHint(StringUtils.repeat("0", mFormatData.getBeforeDecPos()));
						mValueIntegralValidate.setVisibility(View.VISIBLE);
					}
					else
					{
						mValueIntegral.setVisibility(View.GONE);
						mValueIntegralValidate.setVisibility(View.GONE);
					}
					// Without fractional digits, the fractional field, the dot and their
					// expected-value counterparts are all hidden.
					if (mFormatData.getAfterDecPos() != null && mFormatData.getAfterDecPos() > 0)
					{
						ActivityHelper.setMaxLengthFilter(mValueFractional, mFormatData.getAfterDecPos());
						mValueFractional.setHint(StringUtils.repeat("0", mFormatData.getAfterDecPos()));
						mValueFractionalValidate.setVisibility(View.VISIBLE);
						mDotValidate.setVisibility(View.VISIBLE);
					}
					else
					{
						mValueFractional.setVisibility(View.GONE);
						mDot.setVisibility(View.GONE);
						mValueFractionalValidate.setVisibility(View.GONE);
						mDotValidate.setVisibility(View.GONE);
					}	
						
					setAnswer(mSavedAnswer);
					
					// Same focus behaviour as the character field: shows save and notifies the
					// adapter.
					mValueIntegral.setOnFocusChangeListener(new OnFocusChangeListener()
			        {
						@Override
						public void onFocusChange(final View v, final boolean hasFocus)
						{
							if (hasFocus)
							{
								mSaveButton.setVisibility(View.VISIBLE);
								
								if (mListAdapter != null)
									try
                                    {
                                        SurveyPresenterListAdapter listAdapter = mListAdapter.get();
                                        if (listAdapter != null) {
                                            listAdapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
                                        }
                                    }
									catch(Exception ex)
									{
										ex.printStackTrace();
									}
							}						
						}
			        });
					
					// The fractional field shares that focus behaviour, so focusing either number
					// part reveals the save button.
					mValueFractional.setOnFocusChangeListener(new OnFocusChangeListener()
			        {
						@Override
						public void onFocusChange(final View v, final boolean hasFocus)
						{
							if (hasFocus)
							{
								mSaveButton.setVisibility(View.VISIBLE);
								
								if (mListAdapter != null)
									try
                                    {
                                        SurveyPresenterListAdapter listAdapter = mListAdapter.get();
                                        if (listAdapter != null) {
                                            listAdapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
                                        }
                                    }
									catch(Exception ex)
									{
										ex.printStackTrace();
									}
							}						
						}
			        });
					
					if (mIsValidateValueValid || mIsValidateValueEmpty){
						if (mIsValidateValueEmpty){
							mNumberLabel2.setVisibility(View.VISIBLE);
							mValueIntegralValidate.setText("?");
							mValueFractionalValidate.setText("?");

							mNumberLabelContainer.setVisibility(View.VISIBLE);

							mNumberLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.white));

						}else{
							// Example: a predefined value of "12.5" gives slots "12" and "5",
							// while "12" gives "12" and "". In the second case the fractional slot
							// is empty and is skipped below.
							if (mPredefinedAnswer[0] == null && mPredefinedAnswer[1] == null){
								mNumberLabel2.setVisibility(View.GONE);
								mNumberLabelContainer.setVisibility(View.GONE);
							}else{
								mNumberLabel2.setVisibility(View.VISIBLE);
								// Empty parts are skipped, so those fields keep their previous
								// text or hint.
								if(mPredefinedAnswer[0] != null && !mPredefinedAnswer[0].equals("")){
									mValueIntegralValidate.setText(mPredefinedAnswer[0]);
								}
								if(mPredefinedAnswer[1] != null && !mPredefinedAnswer[1].equals("")){
									mValueFractionalValidate.setText(mPredefinedAnswer[1]);
								}
								// A saved answer always wins over the predefined value; the
								// predefined value only pre-fills fields that have no saved
								// answer.
								if (mSavedAnswer == null){
									if(mPredefinedAnswer[0] != null && !mPredefinedAnswer[0].equals("")){
										mValueIntegral.setText(mPredefinedAnswer[0]);
									}
									if(mPredefinedAnswer[1] != null && !mPredefinedAnswer[1].equals("")){
										mValueFractional.setText(mPredefinedAnswer[1]);
									}
								}else{
									setAnswer(mSavedAnswer);
								}

								mNumberLabelContainer.setVisibility(View.VISIBLE);
								mNumberLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.white));
							}

						}

					}else{
						mNumberLabelContainer.setVisibility(View.VISIBLE);
						mValueIntegralValidate.setVisibility(View.GONE);
						mValueFractionalValidate.setVisibility(View.GONE);
						mDotValidate.setVisibility(View.GONE);
						mNumberLabel2.setVisibility(View.VISIBLE);
						mNumberLabel.setText(AppPreferences.getTranslation("Could not use PassTask Validation; Type unknown!"));
						mNumberLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.red));
					}

					
					break;
				case Date:
				case DateTime:
					// Date and DateTime share one layout; only the hint text differs between them.
					mFormatView = mRowView.findViewById(R.id.formatDate);

					mDateTimeLabel.setText(AppPreferences.getTranslation("Expected") + ": ");
					mDateTimeLabel2.setText(AppPreferences.getTranslation("Edit") + ": ");
					
					if (mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.DateTime)
					{
						mValueDateTime.setHint(AppPreferences.getTranslation("Please select a date and time."));
					}
					else
					{
						mValueDateTime.setHint(AppPreferences.getTranslation("Please select a date."));
					}
					
					setAnswer(mSavedAnswer);	
					
					// Tapping the date field builds a value dialog seeded with the format and the
					// saved values. Its callback stores the picked value in slot 0, saves it as
					// completed, and redraws the field. The adapter is then notified so the list
					// can react.
					mValueDateTime.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							int currentPosition = position;
						    Context context = null;
						    
						    if (mRefContext != null)
						    	context = mRefContext.get();
						    
							SurveyAnswerValueDialog valueDialog = new SurveyAnswerValueDialog(context, mFormatData, new SurveyAnswerValueDialog.IAnswerCallback()
							{
								@Override
								public void processAnswerGiven(final String... answer)
								{
									// A null answer leaves the stored answer unchanged.
									if (answer != null)
									{
									    //TODO: What context shall we use?
									    Context context = null;
									    
									    if (mRefContext != null)
									    	context = mRefContext.get();
									    
									    InfoReqOp.AnswerUserData answerUserData = new InfoReqOp.AnswerUserData();
			                            answerUserData.setOriginalText(mAnswerData.getText());
			                            answerUserData.setOriginalExtKey(mAnswerData.getExtKey());
					                    
					                    if (answer != null)
					                    	answerUserData.setUserData(answer);
					                    
					                    mCurrentAnswer.putAnswer(0, answerUserData);
					                    saveCurrentAnswer(true);
					                    // Re-reads slot 0 so the field shows the value formatted
					                    // with its day of week.
					                    setAnswer((InfoReqOp.AnswerUserData) mCurrentAnswer.getAnswer(0));
					                    
									}
								}
							}, userData);
							valueDialog.setTitle(mRowData.getOriginalInfoReqData().getQText());
							
							if (mListAdapter != null)
								try
                                {
                                    SurveyPresenterListAdapter listAdapter = mListAdapter.get();
                                    if (listAdapter != null) {
                                        listAdapter.raiseListItemChanged(currentPosition, getSelected(), mRowView.getTop());
                                    }
                                }
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
						}
					});
					

					break;
				default:
					break;
					
				}					
				// Reveals the format section chosen in the switch above.
				mFormatView.setVisibility(View.VISIBLE);
				
				// The selection image is INVISIBLE rather than GONE, so the row layout does not
				// shift when selection changes.
				if (isSelected) {
					mRowView.setSelected(true);
					mSelectedImg.setVisibility(View.VISIBLE);
				}else {
					mSelectedImg.setVisibility(View.INVISIBLE);
				}
			// This block sits outside the format switch and runs only for Date and DateTime
			// types. Their predefined values are shown with their day of week.
			if (mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.Date || mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.DateTime)
			if (mIsValidateValueValid || mIsValidateValueEmpty){
				if (mIsValidateValueEmpty){
					mDateTimeLabel2.setVisibility(View.VISIBLE);
					mValueDateTimeValidate.setText("?");
					mDateTimeLabelContainer.setVisibility(View.VISIBLE);
					mDateTimeLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.white));
				}else{
					if (mPredefinedAnswer[0] != null){
						mDateTimeLabel2.setVisibility(View.VISIBLE);
						String dateValidate = "";
						if (mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.Date) {
							// Date shows the predefined date with its weekday. DateTime first
							// converts the parsed value to an XML string and then formats it with
							// the time. The same text pre-fills the field when nothing is saved.
							dateValidate = (DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(mPredefinedAnswer[0])));
						} else {
							dateValidate = (DateOp.uiFormatDateTimeStringWithDayOfWeek(DateOp.toXmlString(DateOp.getDateValue(mPredefinedAnswer[0]))));
						}
						mValueDateTimeValidate.setText(dateValidate);
						if (mSavedAnswer == null){

							mValueDateTime.setText(dateValidate);
						}else{
							setAnswer(mSavedAnswer);
						}
						mDateTimeLabelContainer.setVisibility(View.VISIBLE);
						mValueDateTimeValidate.setVisibility(View.VISIBLE);
						mDateTimeLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.white));
					}else{
						mDateTimeLabel2.setVisibility(View.GONE);
						mDateTimeLabelContainer.setVisibility(View.GONE);
					}
				}
			}else{
				mDateTimeLabelContainer.setVisibility(View.VISIBLE);
				mValueDateTimeValidate.setVisibility(View.GONE);
				mDateTimeLabel2.setVisibility(View.VISIBLE);
				mDateTimeLabel.setText(AppPreferences.getTranslation("Could not use PassTask Validation; Type unknown!"));
				mDateTimeLabelContainer.setBackgroundColor(context.getResources().getColor(R.color.red));
			}



	}

	/**
	 * Returns the selection indicator; the focus and date listeners pass it to the adapter with
	 * each change.
	 */
	@Override
	public ImageView getSelected() 
	{
		return mSelectedImg;
	}

	
	/**
	 * Stores the empty answer XML when no answer remains, otherwise the answer serialized for the
	 * question type. The row is then saved with the completion flag, and EVENT_REFRESH_VIEW is
	 * broadcast locally so the hosting activity can refresh. A result row must already be bound.
	 */
	private void saveCurrentAnswer(final boolean isCompleted)
	{
		String informationProvided = InfoReqOp.AnswerGiven.getXmlEmptyAnswer();
		
	
		if (mCurrentAnswer.size() != 0 )
			informationProvided = mCurrentAnswer.toXmlString(mRowData.getOriginalInfoReqData().getQType());
		
		mRowData.setInformationProvided(informationProvided);
		mRowData.saveData(isCompleted);
		
	    	  //TODO: What context shall we use?
	    Context context = null;
	    
	    if (mRefContext != null)
	    	context = mRefContext.get();
		
	    Intent intent = new Intent(SurveyBodiesActivity.EVENT_REFRESH_VIEW);
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Scans the cached list for surveys whose key matches the bound survey and, within them, for
	 * the question whose key matches the row. Blank predefined text only sets the empty flag.
	 * Otherwise the text is checked against the format; a failure sets valid to false and returns
	 * before any slot is filled. The inner loop stops at the first matching question, but the
	 * outer loop still scans the remaining surveys.
	 */
	private void validateAndSavePredefinedAnswers(){
		String[] userData = new String[0];
		if (mSavedAnswer != null)
		{

			userData = mSavedAnswer.getUserData();
		}
		for (PredefinedSurveyData predefinedSurveyData : mPredefinedSurveyDataList) {
			String surveyExtKey = predefinedSurveyData.getSurveyExtKey();
			if(surveyExtKey.equals(mSurveyExtKey)){
				List<PredefinedQuestionData> predefinedQuestions = predefinedSurveyData.getPredefinedQuestions();
				for (PredefinedQuestionData predefinedQuestionData : predefinedQuestions) {
					if(predefinedQuestionData.getQuestionExtKey().equals(mRowData.getOriginalExtKey())){
						if(predefinedQuestionData.getPredefinedAnswer().isEmpty()){
							mIsValidateValueEmpty = true;
						}else{
							mIsValidateValueEmpty = false;
							switch(mFormatData.getFormatType()){
							case Character:{
								break;
							}
							case Numeric:{
								// Double.valueOf throws for text that is not a number; for example
								// "abc" lands in the catch and marks the value invalid, while
								// "12.5" passes.
								try{
									if(Double.valueOf(predefinedQuestionData.getPredefinedAnswer()) == null){
										mIsValidateValueValid = false;
										return;
									}
								}catch(Exception ex){
									mIsValidateValueValid = false;
									return;
								}
								break;
							}
							case Date:
							case DateTime:{
								// A date string that DateOp cannot turn into a value, whether by
								// null or by exception, marks the predefined value invalid.
								try{
									if(DateOp.getDateValue(predefinedQuestionData.getPredefinedAnswer()) == null){
										mIsValidateValueValid = false;
										return;
									}
								}catch(Exception ex){
									mIsValidateValueValid = false;
									return;
								}
								break;
							}
							default:{
								break;
							}
						}

						// The predefined text goes into slot 0. Numeric answers are split at the
						// point, the integral part in slot 0 and the fractional part in slot 1.
						mPredefinedAnswer[0] = predefinedQuestionData.getPredefinedAnswer();
						// Relies on commons-lang: substringBefore returns the whole string when
						// there is no point, and substringAfter returns an empty string.
						if (mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.Numeric){
							mPredefinedAnswer[0] = StringUtils.substringBefore(predefinedQuestionData.getPredefinedAnswer(), ".");
							mPredefinedAnswer[1] = StringUtils.substringAfter(predefinedQuestionData.getPredefinedAnswer(), ".");
						}


						// Seeds the predefined answer only when no user data is saved, so an
						// answer the user already entered is never overwritten.
						if (userData.length == 0){
							InfoReqOp.AnswerUserData answerUserData = new InfoReqOp.AnswerUserData();
							answerUserData.setOriginalText(predefinedQuestionData.getPredefinedAnswer());
							answerUserData.setOriginalExtKey(predefinedQuestionData.getQuestionExtKey());
							answerUserData.setUserData(mPredefinedAnswer);

							mCurrentAnswer.putAnswer(0, answerUserData);
							int ansId = mCurrentAnswer.getIdAt(0);
							if (ansId != -1)
								mSavedAnswer = (InfoReqOp.AnswerUserData) mCurrentAnswer.getAnswer(ansId);

							// The answer set now holds slot 0, so it is serialized directly
							// without the empty-answer fallback used in saveCurrentAnswer.
							String informationProvided = mCurrentAnswer.toXmlString(mRowData.getOriginalInfoReqData().getQType());

							mRowData.setInformationProvided(informationProvided);
							// Saved as completed without the refresh broadcast. Instead, the
							// options menu is invalidated so the activity recomputes it; this cast
							// also requires a SurveyBodiesActivity.
							mRowData.saveData(true);

							Context context = null;
							if (mRefContext != null) {
								context = mRefContext.get();
							}
							SurveyBodiesActivity surveyBodiesActivity = (SurveyBodiesActivity) context;
							surveyBodiesActivity.invalidateOptionsMenu();
						}
						break;
					}

						break;
				}
			}

		}

	}

}

	
	/**
	 * Copies a stored answer into the input fields for the bound format. A null answer, a missing
	 * format, or null or empty user data leaves the fields as they are. Date and DateTime values
	 * are parsed and redisplayed with their day of week.
	 */
	public void setAnswer(InfoReqOp.AnswerUserData answerUserData)
	{
		if (answerUserData == null)
			return;
		
		String[] userData = answerUserData.getUserData();
		if (mFormatData == null || mFormatData.getFormatType() == null || userData == null || userData.length == 0)
			return;
		
		switch (mFormatData.getFormatType())
		{
		case Character :	
			mValueChar.setText(userData[0]);
			break;
		case Numeric:
			if (userData[0] != null)
				mValueIntegral.setText(userData[0]);
			// The length check covers answers holding only one element, such as {"12"}; such an
			// answer sets only the integral field.
			if (userData.length > 1 && userData[1] != null)
				mValueFractional.setText(userData[1]);
			
			break;
		case Date:
			mValueDateTime.setText(DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(userData[0])));
			break;
		case DateTime:
			// DateTime goes through an XML string because the date-time formatter takes a string,
			// whereas the date formatter takes the parsed value directly.
			String dateStr = DateOp.toXmlString(DateOp.getDateValue(userData[0]));	
			mValueDateTime.setText(DateOp.uiFormatDateTimeStringWithDayOfWeek(dateStr));
			break;
		default:
			
			break;
		
		}
	}
}
