/*
 * Shows one survey question, taken from a result row left in the weak cache, and stores the user's
 * answer back on that row. onCreate reads the row and looks up its survey for the title. It
 * restores any earlier answer, from saved state first and then from the information already
 * stored, and then builds the views. onStart or onResume pushes the question and that answer into
 * the answer fragment once per visible cycle, tracked by mDataBound. Save reads the answer back
 * from the fragment, turns it into XML and saves the row.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SurveyQuestionActivity extends BaseFragmentActivity {

    /**
     * Bundle key read in onCreate; a non-empty value is parsed with fromXmlString against the
     * row's question definition and wins over the answer stored on the row.
     */
    private final String STATE_KEY_CURRENT_ANSWER = "com.dalnolia.simon.gui.activities.SurveyQuestionActivity.userAnswer";

    private SurveyResultOp.RowData mResultData = null;
    private SurveyOp.RowData mSurveyData = null;
    private InfoReqOp.AnswerGiven mCurrentAnswer = null;
    private Fragment mFragment = null;
    /**
     * Set once dataBind has run, so onResume does not bind again right after onStart; onPause
     * clears it so that a resume after a pause binds again.
     */
    private boolean mDataBound = false;
    private Map<String, String> mCustomSurveyTitles = null;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.survey_question_screen);

        // The current row comes through the cache, not intent extras; a weak entry can already be
        // gone, and a null or empty row ends the activity before any view is set up.
        final SurveyResultOp.RowData surveyRow = (SurveyResultOp.RowData )CacheStore.getWeak("com.dalnolia.app.dao.SurveyResultOp.CurrentRowData");
        if (surveyRow == null || surveyRow.getIsEmpty()) {
            mActivity.finish();
            return;
        }
        
        // Optional map from survey external key to display title; when it is absent or lacks the
        // key, the survey name is used as the title.
        mCustomSurveyTitles = (Map<String,String>)CacheStore.get("CustomSurveyTitles");

        mResultData = surveyRow;
        mSurveyData = SurveyOp.getRow(mResultData.getWorkOrderSurveyId());


        String title = mCustomSurveyTitles != null && mCustomSurveyTitles.containsKey(mSurveyData.getSurveyExtKey()) ? mCustomSurveyTitles.get(mSurveyData.getSurveyExtKey()) : mSurveyData.getSurveyName();
        mActionBar.setTitle(title);

        mActionBar.setDisplayHomeAsUpEnabled(true);

        if (icicle != null) {
            final String answer = icicle.getString(STATE_KEY_CURRENT_ANSWER);
            if (!StringUtils.isEmpty(answer)) {
                mCurrentAnswer = InfoReqOp.AnswerGiven.fromXmlString(mResultData.getOriginalInfoReqData(), answer);
            }
        }
        // Falls back to the answer saved earlier on the row; with neither source, mCurrentAnswer
        // stays null and the fragment is bound with no answer.
        if (mCurrentAnswer == null && !StringUtils.isEmpty(mResultData.getInformationProvided())) {
            mCurrentAnswer = InfoReqOp.AnswerGiven.fromXmlString(mResultData.getOriginalInfoReqData(), mResultData.getInformationProvided());
        }

        loadView(mResultData.getOriginalInfoReqData());
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (mResultData != null) {
            dataBind(mResultData.getOriginalInfoReqData());
            mDataBound = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mResultData != null && !mDataBound) {
            dataBind(mResultData.getOriginalInfoReqData());
            mDataBound = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDataBound = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Only Picture and Sketch questions get a fragment and an icon; for any other type mFragment
     * stays null, so dataBind does nothing, getUserAnswer returns null and Save does nothing.
     */
    private void loadView(final InfoReqOp.InfoReqData infoReq) {

        final TextView tv = (TextView)mActivity.findViewById(R.id.qText);
        if (tv != null) {
            tv.setText(infoReq.getQText());
        }


        //
        // Load fragment depending on info requested
        //
        final ImageButton ib = (ImageButton)mActivity.findViewById(R.id.ibQuestionType);
        switch (infoReq.getQType()) {
            case Picture:
                mFragment = new SurveyAnswerPictureListFragment();
                ib.setImageResource(R.drawable.surveypicture);
                break;

            case Sketch:
                mFragment = new SurveyAnswerSketchFragment();
                ib.setImageResource(R.drawable.surveysketch);
                break;
        }
        ib.setTag(infoReq.getQType().toString());
        ib.setFocusable(false);
        ib.setFocusableInTouchMode(false);
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String infoText = "";
                try {
                    String text = infoReq.getQType().toString();
                    StringBuffer sb = new StringBuffer();
                    sb.append(text);
                    switch (infoReq.getQType()) {
                        case Picture:
                            // Example: a Picture question with 5 possible answers looks up the
                            // translation of "Picture, maximum xxx." and replaces xxx with 5; the
                            // key is built from the enum's toString.
                            sb.append(", maximum xxx.");
                            infoText = AppPreferences.getTranslation(sb.toString());
                            infoText = infoText.replace("xxx", Integer.toString(infoReq.getPossibleAnswers().size()));
                            break;

                        case Sketch:
                            infoText = AppPreferences.getTranslation(sb.toString());
                            break;
                    }
                }
                catch (Exception ex) {
                    LogHelper.LogError("SurveyQuestionActivity QuestionType button  onClickListener exception", ex);
                }

                if (!StringUtils.isEmpty(infoText)) {
                    Toast.makeText(SurveyQuestionActivity.this.mActivity, infoText, Toast.LENGTH_LONG).show();
                }
            }
        });


        // A failed transaction is swallowed, so the screen still shows the question text and
        // buttons, just with no answer area.
        if (mFragment != null) {
            try {
                final FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.replace(R.id.answerFragmentContainer, mFragment);
                ft.commit();
            }
            catch (Exception ex) {
                // NOP
            }
        }


        //
        // Buttons
        //
        final Button btnSave = (Button)mActivity.findViewById(R.id.save);
        btnSave.setText(AppPreferences.getTranslation("Save Answer"));
        btnSave.setOnClickListener(mSaveListener);
        final Button btnCancel = (Button)mActivity.findViewById(R.id.cancel);
        btnCancel.setText(AppPreferences.getTranslation("Cancel"));
        btnCancel.setOnClickListener(mCancelListener);
    }


    /**
     * The Picture fragment gets the whole question definition, which carries the possible answers,
     * while the Sketch fragment gets only the current answer.
     */
    private void dataBind(final InfoReqOp.InfoReqData infoReq) {

        if (mFragment == null) return;

        switch (infoReq.getQType()) {
            case Picture:
                if (mFragment != null && mFragment instanceof SurveyAnswerPictureListFragment) {
                    ((SurveyAnswerPictureListFragment)mFragment).displayScreen(infoReq, mCurrentAnswer);
                }
                break;


            case Sketch:
                if (mFragment != null && mFragment instanceof SurveyAnswerSketchFragment) {
                    ((SurveyAnswerSketchFragment)mFragment).displayScreen(mCurrentAnswer);
                }
                break;
        }
    }


    /**
     * Returns null when no fragment exists or its class does not match the question type.
     */
    private InfoReqOp.AnswerGiven getUserAnswer() {

        final InfoReqOp.InfoReqData infoReq = mResultData.getOriginalInfoReqData();

        switch (infoReq.getQType()) {
            case Picture:
                if (mFragment != null && mFragment instanceof SurveyAnswerPictureListFragment) {
                    return ((SurveyAnswerPictureListFragment)mFragment).getAnswer();
                }
                break;


            case Sketch:
                if (mFragment != null && mFragment instanceof SurveyAnswerSketchFragment) {
                    return ((SurveyAnswerSketchFragment)mFragment).getAnswer();
                }
                break;
        }
        return null;
    }


    private final View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final InfoReqOp.AnswerGiven answer = getUserAnswer();
            // With no answer nothing is stored and the screen stays open.
            if (answer == null) return; 

            // Save the given information answer
            final String xmlString = answer.toXmlString(mResultData.getOriginalInfoReqData().getQType());

            mResultData.setInformationProvided(xmlString);
            // The new XML is already set on the row in memory; the screen closes only when
            // saveData reports success and stays open otherwise.
            if (mResultData.saveData(true)) {
                mActivity.finish();
            }
        }
    };

    private final View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.finish();
        }
    };

}
