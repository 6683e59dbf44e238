/*
 * Edits the answer to one Picture or Sketch survey question, working on the result row cached in
 * CacheStore under a fixed key. onCreate reads that row and restores any earlier answer, and
 * loadView picks the answer fragment and wires the buttons. dataBind then pushes the question and
 * current answer into that fragment when the activity starts or resumes. Save reads the answer
 * back from the fragment, stores it as XML in the row, saves the row and returns RESULT_OK; Cancel
 * and Close only finish.
 */
package com.dalnolia.app.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.fragments.survey.SurveyAnswerPictureFragment;
import com.dalnolia.simon.gui.activities.SurveyAnswerSketchFragment;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SurveyQuestionActivity extends AppCompatActivity {
    /**
     * Bundle key that onCreate reads for a saved answer as an XML string.
     */
    private final String STATE_KEY_CURRENT_ANSWER = "com.dalnolia.app.gui.activities.SurveyQuestionActivity.userAnswer";

    private SurveyResultOp.RowData mResultData = null;
    private SurveyOp.RowData mSurveyData = null;
    /**
     * Answer shown in the fragment: taken from the saved bundle first, then from the row's stored
     * InformationProvided, otherwise null.
     */
    private InfoReqOp.AnswerGiven mCurrentAnswer = null;

    /**
     * Set by loadView only for Picture and Sketch questions; for other types it stays null, and
     * dataBind and Save then do nothing.
     */
    private Fragment mFragment = null;
    /**
     * Set after binding in onStart so onResume does not bind again; onPause clears it so a resume
     * without a stop binds again.
     */
    private boolean mDataBound = false;
    private Map<String, String> mCustomSurveyTitles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_fragment_survey_question_screen);

        // Missing or empty cached row finishes the activity at once. mResultData then stays null,
        // so onStart and onResume skip binding.
        SurveyResultOp.RowData cacheData = (SurveyResultOp.RowData) CacheStore.getWeak("com.dalnolia.app.dao.SurveyResultOp.CurrentRowData");
        if (cacheData == null || cacheData.getIsEmpty()) {
            finish();
            return;
        } else {
            mCustomSurveyTitles = (Map<String, String>) CacheStore.get("CustomSurveyTitles");

            mResultData = cacheData;
            mSurveyData = SurveyOp.getRow(mResultData.getWorkOrderSurveyId());

            if(savedInstanceState != null){
                String answerState = savedInstanceState.getString(STATE_KEY_CURRENT_ANSWER);
                if(!StringUtils.isEmpty(answerState)){
                    // Answers are parsed against the row's original question data, so the XML must
                    // match that question's format.
                    mCurrentAnswer = InfoReqOp.AnswerGiven.fromXmlString(mResultData.getOriginalInfoReqData(), answerState);
                }
            }
            if(mCurrentAnswer == null && !StringUtils.isEmpty(mResultData.getInformationProvided())){
                mCurrentAnswer = InfoReqOp.AnswerGiven.fromXmlString(mResultData.getOriginalInfoReqData(), mResultData.getInformationProvided());
            }

            loadView(mResultData.getOriginalInfoReqData());
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        if(mResultData != null){
            dataBind(mResultData.getOriginalInfoReqData());
            mDataBound = true;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        if(mResultData != null && !mDataBound){
            dataBind(mResultData.getOriginalInfoReqData());
            mDataBound = true;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        mDataBound = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void loadView(InfoReqOp.InfoReqData infoReq){

        TextView qText = (TextView)findViewById(R.id.qText);
        qText.setText(infoReq.getQText());

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        ImageView ivTitle = (ImageView)findViewById(R.id.ivQuestionType);

        // Any other question type leaves the fragment, icon and title unchanged.
        switch (infoReq.getQType()){
            case Picture:
                mFragment = new SurveyAnswerPictureFragment();
                ivTitle.setImageResource(R.drawable.app_ic_survey_picture);
                tvTitle.setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentTitle_Picture));
                break;
            case Sketch:
                mFragment = new SurveyAnswerSketchFragment();
                ivTitle.setImageResource(R.drawable.app_ic_survey_sketch);
                tvTitle.setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentTitle_Sketch));
                break;
        }

        if(mFragment != null){
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.answerFragmentContainer, mFragment);
                ft.commit();
            }
            catch (Exception ex){
            }
        }

        Button btnSave = (Button)findViewById(R.id.btnPositive);
        btnSave.setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Save));
        btnSave.setOnClickListener(mSaveListener);

        Button btnCancel = (Button)findViewById(R.id.btnNegative);
        btnCancel.setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Cancel));
        btnCancel.setOnClickListener(mCancelListener);

        ((View)findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void dataBind(InfoReqOp.InfoReqData infoReq){

        if(mFragment == null){
            return;
        }

        // Each case checks the fragment's class as well as the type, so a mismatched fragment is
        // simply not bound.
        switch (infoReq.getQType()){
            case Picture:
                if(mFragment != null && mFragment instanceof SurveyAnswerPictureFragment){
                    ((SurveyAnswerPictureFragment)mFragment).displayScreen(infoReq, mCurrentAnswer);
                }
                break;
            case Sketch:
                if(mFragment != null && mFragment instanceof SurveyAnswerSketchFragment){
                    ((SurveyAnswerSketchFragment)mFragment).displayScreen(mCurrentAnswer);
                }
                break;
        }


    }

    /**
     * Returns null when no fragment exists or the fragment does not match the question type.
     */
    private InfoReqOp.AnswerGiven getUserAnswer(){
        InfoReqOp.AnswerGiven answer = null;
        InfoReqOp.InfoReqData infoReq = mResultData.getOriginalInfoReqData();
        switch (infoReq.getQType()){
            case Picture:
                if(mFragment != null && mFragment instanceof SurveyAnswerPictureFragment){
                    answer = ((SurveyAnswerPictureFragment)mFragment).getAnswer();
                }
                break;
            case Sketch:
                if(mFragment != null && mFragment instanceof SurveyAnswerSketchFragment){
                    answer = ((SurveyAnswerSketchFragment)mFragment).getAnswer();
                }
                break;
        }

        return answer;

    }

    private final View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            InfoReqOp.AnswerGiven answer = getUserAnswer();

            // A null answer, or a failed saveData(true), leaves the activity open and sets no
            // result.
            if(answer != null){
                // The XML layout depends on the question type, so the same type that was used for
                // parsing is passed here.
                String dataResponse = answer.toXmlString(mResultData.getOriginalInfoReqData().getQType());
                mResultData.setInformationProvided(dataResponse);

                if(mResultData.saveData(true)) {
                    Intent surveyTaskData = new Intent();
                    setResult(Activity.RESULT_OK, surveyTaskData);
                    finish();
                }
            }

        }
    };

    private final View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            Intent surveyTaskData = new Intent();
            setResult(Activity.RESULT_CANCELED, surveyTaskData);
        }
    };

}
