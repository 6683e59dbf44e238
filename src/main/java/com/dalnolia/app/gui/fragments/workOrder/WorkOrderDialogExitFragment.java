/*
 * Shows the choices for leaving a work order (finish, not finish, abort) and checks whether the
 * work order's surveys have been answered. The host creates it with newInstance, which stores the
 * planning id in the arguments and keeps a weak link to a listener. onCreateView builds the radio
 * group and the abort-reason field, and tells that listener about every radio change. The two
 * survey checks read the planning id back, load the work order and its surveys, and fill the
 * unanswered lists. The getters then expose those lists and the views, so the checks and
 * onCreateView must run before the getters return anything useful.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.FinishDialogRadioButtonListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class WorkOrderDialogExitFragment extends Fragment {
    /**
     * The default constructor puts a string placeholder under this key, and newInstance replaces
     * it with the long planning id that both survey checks cast back to Long.
     */
    private static final String ARG_PLANNING_ID = "planningId";

    /**
     * Held weakly so the fragment does not keep its listener alive. Only newInstance sets it, so a
     * fragment built any other way notifies no one when the radio selection changes.
     */
    WeakReference<FinishDialogRadioButtonListener> mRadioButtonDelegate;
    /**
     * These view references stay null until onCreateView has run.
     */
    private RadioGroup mRadioGroupStopWorkOrder;
    private LinearLayout mErrorMessageContainer;
    private TextView mErrorMessage;
    private TextView mErrorSurveyList;
    /**
     * The survey checks fill these, with one " - name\n" line per unanswered survey.
     */
    private String mListOfUnansweredSurveys = "";
    private String mListOfUnansweredMandatorySurveys = "";
    /**
     * Mirrors the abort-reason field on every keystroke. Hiding the field by picking another
     * option does not clear it.
     */
    private String mAbortWorkReason = "";

    public WorkOrderDialogExitFragment() {

        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, "planningId");
        setArguments(args);
    }

    public RadioGroup getRadioGroupStopWorkOrder() {
        return mRadioGroupStopWorkOrder;
    }

    public LinearLayout getErrorMessageContainer() {
        return mErrorMessageContainer;
    }

    public TextView getErrorMessage() {
        return mErrorMessage;
    }

    public TextView getErrorSurveyList() {
        return mErrorSurveyList;
    }

    public String getListOfUnansweredSurveys() {
        return mListOfUnansweredSurveys;
    }

    public String getListOfUnansweredMandatorySurveys() {
        return mListOfUnansweredMandatorySurveys;
    }

    public String getAbortWorkReason() {
        return mAbortWorkReason;
    }

    public static WorkOrderDialogExitFragment newInstance(long lPlanningId, FinishDialogRadioButtonListener parent) {
        WorkOrderDialogExitFragment fragment = new WorkOrderDialogExitFragment();

        // pass link to click event on radiobutton
        fragment.mRadioButtonDelegate = new WeakReference <>(parent);

        // Reuses the bundle made by the constructor, so putLong under the same key overwrites the
        // placeholder string.
        Bundle args = fragment.getArguments();
        args.putLong(ARG_PLANNING_ID, lPlanningId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every label and radio text comes from AppPreferences.getTranslation, not straight from
        // the string resources.
        View rootView = inflater.inflate(R.layout.app_fragment_work_order_exit_dialog, container, false);

        // set the language here for the texts
        TextView workOrderExitLabel = (TextView) rootView.findViewById(R.id.tvWorkOrderExitDesc);
        workOrderExitLabel.setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_Description));

        TextView tvAbortWorkReason = (TextView) rootView.findViewById(R.id.tvAbortWorkReason);
        tvAbortWorkReason.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialog_AbortWork_Warning));

        RadioButton radioButtonFinish = (RadioButton) rootView.findViewById(R.id.rbFinish);
        radioButtonFinish.setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_Finish));

        RadioButton radioButtonNotFinish = (RadioButton) rootView.findViewById(R.id.rbNotFinish);
        radioButtonNotFinish.setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_NotFinish));

        RadioButton radioButtonAbort= (RadioButton) rootView.findViewById(R.id.rbAbortWork);
        radioButtonAbort.setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_AbortWork));

        // get references to UI controls
        mRadioGroupStopWorkOrder = (RadioGroup) rootView.findViewById(R.id.rgStopWorkOrder);
        mErrorMessageContainer = (LinearLayout) rootView.findViewById(R.id.llErrorMessageContainer);
        mErrorMessage = (TextView) rootView.findViewById(R.id.tvErrorMessage);
        mErrorSurveyList = (TextView) rootView.findViewById(R.id.tvErrorSurveyList);
        final EditText etAbortWorkReason = (EditText) rootView.findViewById(R.id.etAbortWorkReason);
        etAbortWorkReason.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copying the text here lets getAbortWorkReason return the current text without
                // reading the EditText.
                mAbortWorkReason = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });

        etAbortWorkReason.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard request is posted to the view's queue so that it runs after the
                    // focus change has been handled. Any failure is swallowed, so the keyboard may
                    // simply not appear.
                    etAbortWorkReason.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputMethodManager inputMethodManager = (InputMethodManager) AppContext.getContext().
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(etAbortWorkReason, InputMethodManager.SHOW_IMPLICIT);
                            } catch (Exception ex) {
                                // Ignore if anything fails.
                            }
                        }
                    });
                } else {
                    // On losing focus, the keyboard is hidden with the field's own window token.
                    etAbortWorkReason.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                            InputMethodManager inputMethodManager = (InputMethodManager) AppContext.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(etAbortWorkReason.getWindowToken(), 0);
                            } catch (Exception ex) {
                                // Ignore if anything fails.
                            }
                        }
                    });
                }
            }
        });

        final LinearLayout llAbortWorkReason = (LinearLayout) rootView.findViewById(R.id.llAbortWorkReason);

        // The parent is notified first, and only then is the reason field shown or hidden.
        // Choosing abort calls requestFocus, which fires the focus listener above and brings up
        // the keyboard.
        mRadioGroupStopWorkOrder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int optionId) {

                // raise event to parent
                if (mRadioButtonDelegate != null && mRadioButtonDelegate.get() != null){
                    mRadioButtonDelegate.get().ProcessSelectedRadioButton();
                }

                if (optionId != R.id.rbAbortWork) {
                    llAbortWorkReason.setVisibility(View.GONE);
                } else {
                    llAbortWorkReason.setVisibility(View.VISIBLE);
                    etAbortWorkReason.requestFocus();
                }
            }
        });

        return rootView;
    }

    /**
     * Looks up the work order by the planning id, walks its surveys and collects every mandatory
     * one whose mandatory questions are not all answered. Returns true when there are none; an
     * empty survey list also gives true. Requires arguments that hold a long id, as set by
     * newInstance.
     */
    public boolean areAllMandatorySurveysAnswered() {

        StringBuilder sb = new StringBuilder();
        // initialisations
        boolean allMandatorySurveysAnswered = true;
        WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));

        // get the surveys which are connected to the planning part
        List<RowIdOp.RowData> listOfSurveyRowIds = SurveyOp.getRowIdList(workOrderData.getRowId());

        for (RowIdOp.RowData surveyStatus : listOfSurveyRowIds) {

            // Null entries and non-positive row ids are skipped without loading them.
            if (surveyStatus == null || surveyStatus.getRowId() <= 0) {
                continue;
            }

            // getting the data for the given survey
            SurveyOp.RowData surveyData = SurveyOp.getRow(surveyStatus.getRowId());

            if (surveyData.getIsMandatory() && !SurveyResultOp.areMandatoryQuestionsAnswered(surveyData.getRowId())) {
                allMandatorySurveysAnswered = false;
                sb.append(" - " + surveyData.getSurveyName() + "\n");
            }
        }

        // The list is rebuilt on each call, so it is empty after a passing check.
        mListOfUnansweredMandatorySurveys = sb.toString();
        return allMandatorySurveysAnswered;
    }

    /**
     * Works like areAllMandatorySurveysAnswered, but also checks surveys flagged optional, and
     * mandatory ones are listed first. Example: if an unanswered optional "B" comes before an
     * unanswered mandatory "A" in the row id list, the result is false and the list reads " - A\n
     * - B\n".
     */
    public boolean areAllSurveysAnswered() {

        StringBuilder sb = new StringBuilder();
        StringBuilder sbMandatory = new StringBuilder();
        // initialisations
        boolean allSurveysAnswered = true;
        WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));

        // get the surveys which are connected to the planning part
        List<RowIdOp.RowData> listOfSurveyRowIds = SurveyOp.getRowIdList(workOrderData.getRowId());

        for (RowIdOp.RowData surveyStatus : listOfSurveyRowIds) {

            if (surveyStatus == null || surveyStatus.getRowId() <= 0) {
                continue;
            }

            // getting the data for the given survey
            SurveyOp.RowData surveyData = SurveyOp.getRow(surveyStatus.getRowId());

            // A survey flagged neither mandatory nor optional is ignored. Optional surveys are
            // judged by the same mandatory-questions test.
            if (surveyData.getIsMandatory()) {
                if (!SurveyResultOp.areMandatoryQuestionsAnswered(surveyData.getRowId())) {
                    allSurveysAnswered = false;
                    sbMandatory.append(" - " + surveyData.getSurveyName() + "\n");
                }
            } else if (surveyData.getIsOptional()) {
                if (!SurveyResultOp.areMandatoryQuestionsAnswered(surveyData.getRowId())) {
                    allSurveysAnswered = false;
                    sb.append(" - " + surveyData.getSurveyName() + "\n");
                }
            }
        }
        // The list is replaced on every check, so after a passing check it is empty.
        if (!allSurveysAnswered) {
            // mandatory surveys first, then the optional ones
            sbMandatory.append(sb);
            mListOfUnansweredSurveys = sbMandatory.toString();
        } else {
            mListOfUnansweredSurveys = "";
        }

        return allSurveysAnswered;
    }
}
