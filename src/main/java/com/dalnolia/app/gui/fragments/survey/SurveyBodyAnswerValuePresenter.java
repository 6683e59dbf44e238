/*
 * Presents one open-question row of a survey list and routes taps on its inputs to the parent
 * controller. loadView inflates the row layout once and caches its child views, so it must run
 * before dataBind, which returns early without a row view. dataBind loads the survey result row by
 * id, parses any stored answer, shows the question text and makes visible only the input group
 * that matches the answer format: character, numeric, or date and date-time. The inputs are not
 * edited in place: a tap stores the row id in CacheStore under the shared reposition key and asks
 * the controller to open the answer value dialog. setAnswer copies the saved answer into the
 * visible fields and then asks SurveyActivity to re-check whether the survey is finished.
 */
package com.dalnolia.app.gui.fragments.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerData;
import com.dalnolia.app.dao.InfoReqOp.AnswerFormatData;
import com.dalnolia.app.dao.InfoReqOp.AnswerFormatType;
import com.dalnolia.app.dao.InfoReqOp.AnswerGiven;
import com.dalnolia.app.dao.InfoReqOp.AnswerUserData;
import com.dalnolia.app.dao.InfoReqOp.InfoReqData;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.activities.SurveyActivity;
import com.dalnolia.app.gui.fragments.MainOverlayFragment.OverlayBundleKeys;
import com.dalnolia.app.gui.fragments.MainOverlayFragment.OverlayDialogSizes;
import com.dalnolia.app.gui.fragments.survey.BaseListFragment.SurveyPresenterListAdapter;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction.SurveyActionType;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction.SurveyBundleKeys;
import com.dalnolia.app.gui.fragments.survey.interfaces.ISurveyListViewPresenter;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

public class SurveyBodyAnswerValuePresenter implements ISurveyListViewPresenter {
  /**
   * Weak so the presenter does not keep the activity alive; setAnswer casts its referent to
   * SurveyActivity.
   */
  private WeakReference<Context> mRefContext = null;

  /**
   * Stored by loadView; nothing else in this class reads it.
   */
  private WeakReference<SurveyPresenterListAdapter> mListAdapter = null;

  private View mRowView = null;
  private ImageView mSelectedImg = null;
  private ImageView mQuestionTypeImg = null;
  private TextView mDesc = null;

  private EditText mValueChar = null;
  private EditText mValueIntegral = null;
  private EditText  mValueFractional = null;
  private ImageView mDot = null;
  /**
   * One field serves both Date and DateTime formats; only the hint, the displayed text and the
   * dialog size differ.
   */
  private EditText mValueDateTime= null;

  /**
   * Result row loaded in dataBind; reset to null when the bound row is null so that state from a
   * previous bind does not linger.
   */
  SurveyResultOp.RowData mRowData      = null;
  SurveyResultOp.RowIdData mRowIdData  = null;
  private String mSurveyExtKey 		   = null;
  private AnswerData  mAnswerData      = null;
  private AnswerFormatData mFormatData = null;
  private AnswerGiven mCurrentAnswer   = null;
  /**
   * Input group made visible by the last bind; the next bind hides it first, because a recycled
   * row may be rebound to a question with a different format.
   */
  private View  mFormatView            = null;
  /**
   * First answer entry taken from mCurrentAnswer, or null when there is no stored answer or its
   * first id is -1.
   */
  private AnswerUserData mSavedAnswer = null;

  /**
   * Held weakly, so each click handler re-checks that the controller still exists before notifying
   * it.
   */
  WeakReference<IOnSurveyAction> mParentController;


  public SurveyBodyAnswerValuePresenter() { }

  /**
   * Inflates the row and looks up its child views once; the adapter then calls dataBind for each
   * position that reuses this row.
   */
  public View loadView(
		  WeakReference<Context> refContext,
		  WeakReference<SurveyPresenterListAdapter> adapter,
		  IOnSurveyAction controller
		  ) {
    mRefContext = refContext;
    mListAdapter = adapter;    

    // Inflated without a parent view; the list adapter attaches the returned row.
    mRowView = LayoutInflater.from(mRefContext != null ? mRefContext.get() : null)
        .inflate(R.layout.app_fragment_survey_body_answer_value, null);

    mSelectedImg = (ImageView)mRowView.findViewById(R.id.selectedImage);
    mQuestionTypeImg = (ImageView)mRowView.findViewById(R.id.ivQuestionType);
    mDesc =	  (TextView)mRowView.findViewById(R.id.desc);

    // Format char
    mValueChar = (EditText)mRowView.findViewById(R.id.valueChar);

    // Format Number
    mValueIntegral = (EditText)mRowView.findViewById(R.id.valueIntegral);
    mValueFractional =  (EditText)mRowView.findViewById(R.id.valueFractional);
    mDot =  (ImageView)mRowView.findViewById(R.id.dot);
    
    // Format Date & time
    mValueDateTime = (EditText)mRowView.findViewById(R.id.valueDateTime);

    // Wrapped again here because the caller passes the controller as a strong reference.
    mParentController = new WeakReference<IOnSurveyAction>(controller);
    
    return mRowView;
  }

  @Override
  public ImageView getSelected() {
    return mSelectedImg;
  }
  /**
   * Rebinds this recycled row to one result row: it refreshes the colours, the question text and
   * the visible input group, and installs new click handlers that capture this bind's rowId and
   * position.
   */
  public void dataBind(RowIdOp.RowData dataRow, Boolean isSelected, int position) {
	long rowId;

    if (mRowView == null)
      return;

    // An empty slot hides the row but keeps its space, because INVISIBLE still takes part in
    // layout.
    if (dataRow == null) {
      mRowData = null;
      mRowView.setVisibility(View.INVISIBLE);
      return;
    }

    // The row id tag lets clients of the presenter identify which result a row view shows.
    mRowView.setTag(dataRow.getRowId());    // For clients of the presenter    
    rowId = dataRow.getRowId();
    mRowData = SurveyResultOp.getRow(dataRow.getRowId());
    // This cast assumes the adapter supplies SurveyResultOp.RowIdData instances.
    mRowIdData = (SurveyResultOp.RowIdData)dataRow;
    if(mRowData == null) {
      mRowView.setVisibility(View.INVISIBLE);
      return;
    }
    mRowView.setVisibility(View.VISIBLE);
    mSurveyExtKey = SurveyOp.getRow(mRowData.getWorkOrderSurveyId()).getExtKey();

    Context context = (mRefContext != null?mRefContext.get(): null);

    // The answer is parsed again on every bind. If no information was provided, it stays null.
    mCurrentAnswer = null;
    if (!StringUtils.isEmpty(mRowData.getInformationProvided())){
      mCurrentAnswer = AnswerGiven.fromXmlString(mRowData.getOriginalInfoReqData(), mRowData.getInformationProvided());
    }

    // Mandatory or Conditional
    if(mRowData.getIsMandatory() || mRowData.getIsConditional()) {
      mRowView.setBackgroundColor(context.getResources().getColor(R.color.white));
    }                              
    else {      
      mRowView.setBackgroundColor(context.getResources().getColor(R.color.whitegrey));
    }

    // Set question type
    mQuestionTypeImg.setImageResource(R.drawable.app_ic_survey_open_question);

    // Description
    InfoReqData  infoReqData = mRowData.getOriginalInfoReqData();
    mDesc.setText(infoReqData.getQText());

    // An open question is bound using only its first possible answer, so the list must contain at
    // least one entry.
    mAnswerData = (AnswerData)infoReqData.getPossibleAnswers().get(0);
    mFormatData = mAnswerData.getFormat();
    
    // Get current answer for format type
    mSavedAnswer = null;
    if(mCurrentAnswer != null) {
      int answerId = mCurrentAnswer.getIdAt(0);
      
      // -1 from getIdAt marks the absence of an entry, which leaves mSavedAnswer null.
      if(answerId != -1){
        AnswerUserData answerData = (AnswerUserData)mCurrentAnswer.getAnswer(answerId);
        mSavedAnswer = answerData;        
      }
    }
    

    if (mSavedAnswer != null){
      mSavedAnswer.getUserData();
    }

    // The header turns green once any answer exists and stays grey while the parsed answer is
    // missing or empty.
    if(mCurrentAnswer == null || mCurrentAnswer.size() == 0){
      mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.actionBarGrey));
    }else{
    	mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));
    }

    if (mFormatView != null) {
      mFormatView.setVisibility(View.GONE);
    }

    switch(mFormatData.getFormatType()){
      case Character:
        mFormatView =  mRowView.findViewById(R.id.formatCharacter);        
        // For a maximum length of 40, the translated text has its xxx replaced, giving for example
        // "The maximum allowed length is 40 characters."; otherwise the hint is cleared so no
        // stale hint remains from a previous bind.
        if(mFormatData.getMaxLength() != null && mFormatData.getMaxLength() > 0){
          mValueChar.setHint(AppPreferences.getTranslation("The maximum allowed length is xxx characters.").replace("xxx", mFormatData.getMaxLength().toString()));
        }else{
          mValueChar.setHint("");
        }
        mValueChar.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            IOnSurveyAction controller = mParentController.get();
            if (controller != null) {
              // The row id is stored before the dialog opens, so the list fragment can reselect
              // this row when it redisplays.
              CacheStore.setWeak(SurveyBodyListPresenter.REPOSITION_ROW_ID_CACHE_STORE_KEY, mRowData.getRowId());
              Bundle bundle = new Bundle();
              bundle.putString(OverlayBundleKeys.DialogSize.toString(), OverlayDialogSizes.Small.toString());
              bundle.putSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString(), mAnswerData);
              bundle.putLong(SurveyBundleKeys.RowId.toString(), rowId);
              bundle.putInt(SurveyBundleKeys.Position.toString(), position);
              controller.notifyParent(SurveyActionType.OpenQuestionAnswerValueDialog, bundle);
            }
          }
        });
        setAnswer(mSavedAnswer);
        break;
      case Numeric:
    	  mFormatView =  mRowView.findViewById(R.id.formatNumber);
        // The hint shows one zero per allowed digit, so 3 positions before the decimal point give
        // "000"; with none, the integral field is hidden.
        if(mFormatData.getBeforeDecPos() != null && mFormatData.getBeforeDecPos() > 0){
          mValueIntegral.setHint(StringUtils.repeat("0", mFormatData.getBeforeDecPos()));
          mValueIntegral.setVisibility(View.VISIBLE);
        }else{
          mValueIntegral.setVisibility(View.GONE);
        }
        mValueIntegral.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            IOnSurveyAction controller = mParentController.get();
            if (controller != null) {
          CacheStore.setWeak(SurveyBodyListPresenter.REPOSITION_ROW_ID_CACHE_STORE_KEY, mRowData.getRowId());
              Bundle bundle = new Bundle();
              bundle.putString(OverlayBundleKeys.DialogSize.toString(), OverlayDialogSizes.Small.toString());
              bundle.putSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString(), mAnswerData);
              bundle.putLong(SurveyBundleKeys.RowId.toString(), rowId);
              bundle.putInt(SurveyBundleKeys.Position.toString(), position);
              controller.notifyParent(SurveyActionType.OpenQuestionAnswerValueDialog, bundle);
            }
          }
        });
        
        // With no positions after the decimal point, both the fractional field and the dot are
        // hidden, leaving an integer-only input.
        if(mFormatData.getAfterDecPos() != null && mFormatData.getAfterDecPos() > 0){
          mValueFractional.setHint(StringUtils.repeat("0", mFormatData.getAfterDecPos()));
          mValueFractional.setVisibility(View.VISIBLE);
          mDot.setVisibility(View.VISIBLE);
        }else{
          mValueFractional.setVisibility(View.GONE);
          mDot.setVisibility(View.GONE);
        }
        mValueFractional.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            IOnSurveyAction controller = mParentController.get();
            if (controller != null) {
            CacheStore.setWeak(SurveyBodyListPresenter.REPOSITION_ROW_ID_CACHE_STORE_KEY, mRowData.getRowId());
              Bundle bundle = new Bundle();
              bundle.putString(OverlayBundleKeys.DialogSize.toString(), OverlayDialogSizes.Small.toString());
              bundle.putSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString(), mAnswerData);
              bundle.putLong(OverlayBundleKeys.RowId.toString(), rowId);
              bundle.putInt(SurveyBundleKeys.Position.toString(), position);
              controller.notifyParent(SurveyActionType.OpenQuestionAnswerValueDialog, bundle);
            }
          }
        });
        setAnswer(mSavedAnswer);
        break;
      case Date:
      // Date-time answers open a full-screen dialog, while date-only answers open a large one;
      // dialogSize is final so the click handler can capture it.
      case DateTime:
    	  mFormatView =  mRowView.findViewById(R.id.formatDate);

        final OverlayDialogSizes dialogSize;
        
        if(mFormatData.getFormatType() == AnswerFormatType.DateTime){
          mValueDateTime.setHint(AppPreferences.getTranslation("Please select a date and time."));
          dialogSize = OverlayDialogSizes.FullScreen;
        }else{
          mValueDateTime.setHint(AppPreferences.getTranslation("Please select a date."));
          dialogSize =  OverlayDialogSizes.Large;
        }        
      
        setAnswer(mSavedAnswer);
        mValueDateTime.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            IOnSurveyAction controller = mParentController.get();
            if (controller != null) {
            CacheStore.setWeak(SurveyBodyListPresenter.REPOSITION_ROW_ID_CACHE_STORE_KEY, mRowData.getRowId());
              Bundle bundle = new Bundle();
              bundle.putString(OverlayBundleKeys.DialogSize.toString(), dialogSize.toString());
              bundle.putSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString(), mAnswerData);
              bundle.putLong(SurveyBundleKeys.RowId.toString(), rowId);
              bundle.putInt(SurveyBundleKeys.Position.toString(), position);
              controller.notifyParent(SurveyActionType.OpenQuestionAnswerValueDialog, bundle);
            }
          }
        });
        break;
      default:
    	  break;
    }

    // Shows only the group chosen by the switch; the other groups keep whatever visibility was set
    // on them before.
    mFormatView.setVisibility(View.VISIBLE);


    // The check image uses INVISIBLE rather than GONE, so the row layout does not shift when the
    // selection changes.
    if(isSelected) {
      mRowView.setSelected(true);
      mSelectedImg.setVisibility(View.VISIBLE);
    }
    else {      
      mRowView.setSelected(false);
      mSelectedImg.setVisibility(View.INVISIBLE);
    }       
  }


  /**
   * The lint check is suppressed because the call is guarded by the SDK level test.
   */
  @SuppressLint("NewApi")
  public void formatDatePicker(DatePicker datePicker){
    // setCalendarViewShown exists only from Honeycomb on; older pickers are left as they are.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
      datePicker.setCalendarViewShown(false);
    }
  }

  /**
   * Writes a saved answer into whichever input group matches mFormatData, so dataBind must set the
   * format first; null or empty user data leaves the fields untouched.
   */
  public void setAnswer(AnswerUserData answerData){
    if(answerData == null)
      return;

    String[] data = answerData.getUserData();
    if(mFormatData == null 
        || mFormatData.getFormatType() == null 
        || data == null || data.length == 0){
      return;
    }

    switch(mFormatData.getFormatType()){
      case Character:
        mValueChar.setText(data[0]);
        break;
      // The user data holds the integral part at index 0 and the fractional part at index 1; a
      // missing part leaves its field unchanged.
      case Numeric:
        if(data[0] != null){
          mValueIntegral.setText(data[0]);
        }
        if(data.length > 1 && data[1] != null){
          mValueFractional.setText(data[1]);
        }
        break;
      case Date:
        // The stored value is parsed by DateOp and redisplayed with the day of week; date-time
        // values go through an XML string before formatting.
        mValueDateTime.setText(DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(data[0])));
        break;
      case DateTime:
        mValueDateTime.setText(DateOp.uiFormatDateTimeStringWithDayOfWeek(DateOp.toXmlString(DateOp.getDateValue(data[0]))));
        break;
      default:
        break;
    }

    // Runs after every non-empty setAnswer, including those made during dataBind, and assumes the
    // context is a SurveyActivity.
    if(mRefContext != null){
		((SurveyActivity)mRefContext.get()).checkSurveyFinished();
	}
  }
}
