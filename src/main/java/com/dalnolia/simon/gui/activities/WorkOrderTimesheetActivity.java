/*
 * Lets a worker confirm the worked and travel hours for one work order before leaving it. On
 * creation it reads the work order and planning ids from the intent, labels the totals area, hooks
 * the timesheet list fragment and at once opens TimeRegistrationActivity for the logged-in user. A
 * RESULT_OK from that screen marks the times as entered manually, animates the save button and
 * refreshes the totals and the list. Saving writes the user's row, queues outgoing messages,
 * clears the timesheet and planning data, resets the work order status and then picks the next
 * screen. Back and Up only show a dialog telling the user to save.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.IActivityLauncher;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.dao.TimeSheetOp;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WorkOrderTimesheetActivity extends BaseFragmentActivity{
    /**
     * Becomes true only after a registration screen returns RESULT_OK, and is sent as the
     * AllowCancel extra. So the automatic first launch gets false, and later launches after a
     * successful return get true.
     */
    private boolean mTimesEnteredManually;
    private TimesheetFragmentList listFrag = null;
    private long mWorkOrderId = 0;
    private long mPlanningId = 0;
    /**
     * Guards the save handler against re-entry; the finally block restores it even when saving
     * throws.
     */
    private boolean mSaveAllowed = true;
    /**
     * These three value views are looked up lazily by displayTotals and cached for later
     * refreshes.
     */
    private TextView noPersons      = null;
    private TextView totalWork      = null;
    private TextView totalTravel    = null;

    /**
     * Starts registration for the user reported by the fragment, using request code 2, which is
     * the only code onActivityResult reacts to.
     */
    private final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener(){

        @Override
        public void onListItemChanged(long userId, boolean openRegistrationActivity) {
            if (openRegistrationActivity) {
                Intent intent = new Intent(AppContext.getContext(), TimeRegistrationActivity.class);
                intent.putExtra("WorkOrderId", mWorkOrderId);
                intent.putExtra("UserId", userId);
                intent.putExtra("PlanningId", mPlanningId);
                intent.putExtra("AllowCancel", mTimesEnteredManually);
                startActivityForResult(intent, 2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workorder_timesheet_screen);

        // getLong yields 0 for a missing key, so an absent or non-positive work order id ends the
        // activity before any view is set up.
        mWorkOrderId = getIntent().getExtras().getLong("WorkOrderId");

        if(mWorkOrderId<=0){mActivity.finish(); return; }

        mPlanningId = getIntent().getExtras().getLong("PlanningId");

        // Cleared on each creation, so the check below always opens registration for the logged-in
        // user when the screen is built.
        mTimesEnteredManually = false;

        mActionBar.setTitle(AppPreferences.getTranslation("Report Worked Hours"));
        mActionBar.setDisplayHomeAsUpEnabled(true);

        TextView tvTxt = (TextView)mActivity.findViewById(R.id.noPersonsLabel);
        tvTxt.setText(AppPreferences.getTranslation("Number Of Persons:"));

        tvTxt = (TextView)mActivity.findViewById(R.id.totalTravelTimeLabel);
        tvTxt.setText(AppPreferences.getTranslation("Total Reported Travel Time:"));

        tvTxt = (TextView)mActivity.findViewById(R.id.totalWorkTimeLabel);
        tvTxt.setText(AppPreferences.getTranslation("Total Reported Work Time:"));

        // The fragment may be missing from the layout, so every use of listFrag is null-checked.
        listFrag = (TimesheetFragmentList)mFragmentManager.findFragmentById(R.id.fragTimesheetList);
        if(listFrag!=null) listFrag.registerListItemChangedListener(mListItemChangedListener);

        if (!mTimesEnteredManually) {
            mListItemChangedListener.onListItemChanged(AppPreferences.getLoggedInUserId(), true);
        }

        ImageButton rbSave = (ImageButton) mActivity.findViewById(R.id.ibSaveData);

        rbSave.setOnClickListener(mSaveOnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.currentActivity = "WorkOrderTimeSheet";
        // Totals and list are rebuilt on each resume, so changes made in other screens show up. If
        // the save button animation flag is set, the button is re-enabled and animated again.
        displayTotals();
        if(listFrag!=null) listFrag.displayScreen(mWorkOrderId);

        if (mRunButtonAnimation) {
            ImageButton saveButton = (ImageButton) mActivity.findViewById(R.id.ibSaveData);
            if(saveButton!=null){
                saveButton.setEnabled(true);
                RunButtonAnimation(saveButton);
            }
        }
    }

    private final View.OnClickListener mSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mSaveAllowed){
                try{
                    // Cleared before any work, so a second tap while saving does nothing.
                    mSaveAllowed = false;

                    TimeSheetOp.RowData timeSheetPerson = TimeSheetOp.getRow(mWorkOrderId, AppPreferences.getLoggedInUserId());

                    // With no stored row, one is built from the registered data and the registered
                    // minutes are copied into the reported ones. For example, 95 registered work
                    // minutes are reported as 95.
                    if (timeSheetPerson == null) {
                        timeSheetPerson = TimeSheetOp.RowData.getTimeSheetData(mWorkOrderId, AppPreferences.getLoggedInUserId(), mPlanningId);
                        timeSheetPerson.setReportedTravelMinutes(timeSheetPerson.getRegisteredTravelMinutes());
                        timeSheetPerson.setReportedWorkedMinutes(timeSheetPerson.getRegisteredWorkedMinutes());
                    }

                    TimeSheetOp.updateTimeSheetInformation(mWorkOrderId,AppPreferences.getLoggedInUserId(),timeSheetPerson, true);

                    mRunButtonAnimation = false;

                    mTimesEnteredManually = false;

                    Date updateTimeStamp = new Date();

                    TimeSheetOp.deleteLeftoverTimesheets(mWorkOrderId);

                    // Both messages share one timestamp and are queued, with a send task started,
                    // only when something was reported.
                    if(TimeSheetOp.isSomethingReported()) {
                        MaSendOp.insertMASendRow(MASendDAO.composeInsertTimeSheetXMLMessage(DateOp.toXmlString(updateTimeStamp), mWorkOrderId), updateTimeStamp);
                        MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(updateTimeStamp), "ReportedWorkedHours", mWorkOrderId, 0L, mPlanningId, ""), updateTimeStamp);
                        MASendAsyncTask.startMASendAsyncTask(false);
                    }

                    // Runs after the messages are queued, so they are composed while the timesheet
                    // rows still exist.
                    TimeSheetOp.deleteTimesheets(mWorkOrderId);

                    boolean memoStatusWorkOrder = true;

                    // The status memo is read before cleanUpPlanningMemos runs, so its value is
                    // still known afterwards.
                    MemoOp.RowData migrationMemoStatusNotReset = MemoOp.getRow("Planning", String.valueOf(mPlanningId), "WorkOrderStatus");
                    MemoOp.cleanUpPlanningMemos(mWorkOrderId, AppPreferences.getLoggedInUserId(), mPlanningId, false);

                    // Keep the "not worked on" status memo after the planning memos were cleaned up
                    if(migrationMemoStatusNotReset != null && migrationMemoStatusNotReset.getMemoValue() != null && migrationMemoStatusNotReset.getMemoValue().equals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString()) ){
                        memoStatusWorkOrder = false;
                        MemoOp.addRow("Planning", Long.toString(mPlanningId), "WorkOrderStatus", PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString()).save();
                    }

                    // The work order status is reset whichever branch ran above.
                    PlanningOp.updateWorkOrderStatus(mPlanningId,PlanningOp.StatusWorkOrder.ResetWorkOrder);

                    // Clearing the stored ids means later screens no longer see an active planning
                    // or work order.
                    AppPreferences.updateSharedPreferences("planningId", 0L);
                    AppPreferences.updateSharedPreferences("workOrderId", 0L);

                    boolean startSurvey = false;

                    // The survey check only runs when the work order was not marked "not worked
                    // on" and its memo actions text contains the translated "FinishedWorkOrder".
                    if (memoStatusWorkOrder) {
                        String actionsList = WorkOrderOp.getMemoActionsText(mWorkOrderId);
                        if (actionsList.contains(AppPreferences.getTranslation("FinishedWorkOrder"))) {
                            startSurvey = true;
                        }
                    }

                    if (startSurvey) {
                        // Counts surveys that are mandatory, not completed and have at least one
                        // question. For example, with one mandatory incomplete survey of 5
                        // questions, one mandatory completed survey and one optional survey, the
                        // count is 1.
                        List<RowIdOp.RowData> uSurveyList = SurveyOp.getRowIdList(mWorkOrderId);
                        int uNoSurveys = 0;
                        Iterator iter = uSurveyList.iterator();
                        while (iter.hasNext()) {
                            RowIdOp.RowData listRow = (RowIdOp.RowData) iter.next();
                            SurveyOp.RowData surveyInfo = SurveyOp.getRow(listRow.getRowId());
                            if (surveyInfo.getIsMandatory() && !surveyInfo.getIsCompleted() && surveyInfo.getNoQuestions()>0) {
                                uNoSurveys++;
                            }
                        }

                        // Any pending mandatory survey leads to the AFTERLOGIN screen, and none
                        // leads to AFTERWORKORDER. Both launches clear the activities above the
                        // target.
                        if (uNoSurveys > 0) {
                            new ActivityLauncher().LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.AFTERLOGIN, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP});
                        }
                        else {
                            new ActivityLauncher().LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.AFTERWORKORDER, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP});
                        }
                    }
                    else {
                        // Work orders that were not finished, or were marked "not worked on", also
                        // go to AFTERLOGIN.
                        new ActivityLauncher().LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.AFTERLOGIN, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP});
                    }
                }
                catch(Exception ex){ ex.printStackTrace(); }
                finally{ mSaveAllowed = true; }
            }
        }//OnClick
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up records a touch timestamp for the auto-logoff service, ignoring any failure, and
            // shows the save reminder instead of navigating.
            case android.R.id.home:
                try {
                    AutoLogoffService.setTouchTimestamp();
                } catch (Exception e) {
                }
                showErrorDialog();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            AutoLogoffService.setTouchTimestamp();
        } catch (Exception e) {
        }
        showErrorDialog();
    }

    /**
     * Minute totals are shown as hours and minutes, so 135 minutes becomes "02:15". Hours above 99
     * just print more digits.
     */
    private void displayTotals(){
        if(noPersons == null){
            noPersons = (TextView)mActivity.findViewById(R.id.noPersonsValue);
        }

        noPersons.setText(Integer.toString(TimeSheetOp.getCount(mWorkOrderId)));

        if(totalWork == null){
            totalWork = (TextView)mActivity.findViewById(R.id.totalWorkTimeValue);
        }
        long totalWorkTime = TimeSheetOp.getTotalReportedWorkTimeMinValue(mWorkOrderId);
        totalWork.setText(String.format("%02d:%02d",totalWorkTime/60,(totalWorkTime%60)));

        if(totalTravel == null){
            totalTravel = (TextView)mActivity.findViewById(R.id.totalTravelTimeValue);
        }
        long totalTravelTime = TimeSheetOp.getTotalReportedTravelTimeMinValue(mWorkOrderId);
        totalTravel.setText(String.format("%02d:%02d",totalTravelTime/60, (totalTravelTime%60)));

    }

    /**
     * The dialog has a single Ok button, which only cancels it.
     */
    private void showErrorDialog()
    {
        CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(mActivity);
        alertDialog.setTitle(AppPreferences.getTranslation("End Work"));
        alertDialog.setMessage(new StringBuilder().append(AppPreferences.getTranslation("Back is not allowed, press the save button to confirm your times.")));
        alertDialog.setNegativeButton(AppPreferences.getTranslation("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                mTimesEnteredManually = true;
                ImageButton saveButton = (ImageButton) mActivity.findViewById(R.id.ibSaveData);
                mRunButtonAnimation = true;
                RunButtonAnimation(saveButton);
                displayTotals();
                if (listFrag != null) {
                    listFrag.displayScreen(mWorkOrderId);
                }
            }
        }
    }

}
