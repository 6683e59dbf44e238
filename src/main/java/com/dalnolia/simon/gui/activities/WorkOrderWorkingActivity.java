/*
 * Drives the screen for working on one planned work order, identified by the "PlanningId" extra.
 * Each resume reloads the work order row, counts its open surveys for a badge and redraws the info
 * fragment; a "WorkOrder" message from the notifier triggers the same reload. Back, Home and the
 * finish button all lead to a confirmation dialog that weighs unfinished surveys before marking
 * the work ended, queueing an "EndWork" message, opening the timesheet and closing. The listeners
 * read mWorkOrderRow, so they depend on refreshScreen having run in onResume first.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.dao.util.WorkflowUtils;
import com.dalnolia.gui.asyncTasks.MARestAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.dao.ItemOp;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WorkOrderWorkingActivity extends BaseFragmentActivity 
											implements RemarkFragmentInputDialog.RemarkSavedListener,WsService.DataReceivedListener{
	
	/**
	 * Stays null when the layout holds no WorkOrderFragmentInfo under that id; refreshScreen then
	 * skips redrawing it.
	 */
	private WorkOrderFragmentInfo infoFrag = null;
	/**
	 * Read once in onCreate and used as the key for every work order lookup, status update and
	 * outgoing message.
	 */
	private long mPlanningId = 0;
	/**
	 * Set by refreshScreen; if the lookup returns null the activity finishes instead of keeping a
	 * stale row.
	 */
	private WorkOrderOp.RowData mWorkOrderRow = null;
	/**
	 * Built with this activity as listener and the tag "WorkOrder", the same string onDataReceived
	 * reacts to.
	 */
	private final WsUINotifier mUINotifier = new WsUINotifier(this,"WorkOrder");
	private TextView mSurveyAmount;
	private MenuItem planningSelector;
	
	@Override
	public void onDataReceived(String message) {
		
		// Any other message is ignored, so only work order updates cause a reload.
		if (message.equals("WorkOrder"))
			refreshScreen();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workorder_working_screen);
		
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws; a missing "PlanningId" key yields 0 instead.
		mPlanningId = this.getIntent().getExtras().getLong("PlanningId");
		mActionBar.setTitle(AppPreferences.getTranslation("Work On Workorder"));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		// The instanceof test also rejects null, so a missing fragment just leaves infoFrag null.
		Fragment frag=mFragmentManager.findFragmentById(R.id.fragWorkorderInfo);
		if (frag != null && frag instanceof WorkOrderFragmentInfo)
			this.infoFrag = (WorkOrderFragmentInfo)frag;
		
		mActivity.findViewById(R.id.ibUsedItems).setOnClickListener(mUsedItemsListener);
		mActivity.findViewById(R.id.ibRemark).setOnClickListener(mRemarkListener);
		mActivity.findViewById(R.id.ibSurvey).setOnClickListener(mSurveyListener);
		mActivity.findViewById(R.id.ibWorkFinished).setOnClickListener(mWorkFinishedListener);
	    mActivity.findViewById(R.id.workOrder).setOnClickListener(mWorkorderListener);
	    mActivity.findViewById(R.id.attachments).setOnClickListener(mAttachmentsListener);
	    // Badge showing the number of open surveys, filled in by refreshScreen.
	    mSurveyAmount = (TextView)mActivity.findViewById(R.id.surveysAmount);
	    
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		AppContext.currentActivity = "WorkOrderWorking";
		// The screen is reloaded before the notifier starts, so mWorkOrderRow is set before any
		// notifier-driven refresh.
		refreshScreen();
		this.mUINotifier.start();
		// A queued message with code 0 is forwarded to the notifier as "Planning".
		if (mUINotifier.hasMessages(0))
			mUINotifier.onDataReceived("Planning");
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		mUINotifier.pause();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		mUINotifier.stop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
	    // Relies on the superclass having inflated a menu that contains viewplanning_icon;
	    // otherwise findItem returns null and the next line throws.
	    planningSelector = menu.findItem(R.id.viewplanning_icon);
	    planningSelector.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    planningSelector.setVisible(true);
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home skips the superclass and returns false; the confirmation dialog decides whether the
		// activity closes.
		if (item.getItemId()==android.R.id.home){
			this.confirmWorkFinishedAction(true);
			return false;
		}
		else if (item.getItemId()==R.id.viewplanning_icon){
			Intent intent = new Intent(AppContext.getContext(), PlanningCalendarActivity.class);
			// The planning calendar is opened read-only from this screen.
			intent.putExtra("ReadOnly", true);
			mActivity.startActivity(intent);
		}	
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		
		// Failures while resetting the logoff timer are swallowed so they never block leaving the
		// screen.
		try {
			//reset Auto Logoff session timeout
			AutoLogoffService.setTouchTimestamp();
		} catch (Exception e) {}

		this.confirmWorkFinishedAction(true);
	}

	private void refreshScreen() {
		mWorkOrderRow = WorkOrderOp.getRow(mPlanningId);
		
		if (mWorkOrderRow==null){
			finish();
			return;
		}
		
		//count unfinished surveys that have questions
		List<RowIdOp.RowData> releaseIdList = SurveyOp.getRowIdList(mWorkOrderRow.getRowId());
		int surveyCount = 0;
		
		// Only incomplete surveys with at least one question count; e.g. three such surveys set
		// the badge to "3".
		for (RowIdOp.RowData release:releaseIdList){
			SurveyOp.RowData survey = SurveyOp.getRow(release.getRowId());
			if ( (!survey.getIsCompleted()) && (survey.getNoQuestions()>0) ){
				surveyCount++;
				
			}
		}
		
		if (surveyCount > 0){
			// The badge holds one digit, so ten or more open surveys show "..." instead of a
			// number.
			if (surveyCount > 9)
				mSurveyAmount.setText("...");
			else
				mSurveyAmount.setText(String.valueOf(surveyCount));
			// Visibility is changed only when it differs, toggling between VISIBLE and INVISIBLE
			// so the layout keeps its space.
			if (mSurveyAmount.getVisibility() == View.INVISIBLE)
				mSurveyAmount.setVisibility(View.VISIBLE);
		}
		else{
			
			mSurveyAmount.setText("");
			if (mSurveyAmount.getVisibility() == View.VISIBLE)
				mSurveyAmount.setVisibility(View.INVISIBLE);
		}

		
		if (infoFrag!=null)
			this.infoFrag.displayScreen(mPlanningId);
	}

	/**
	 * Counts open surveys and shows a dialog; when work is ended, exitOnConfirm chooses between
	 * opening the timesheet and finishing, or just refreshing. Every caller here passes true.
	 */
	private void confirmWorkFinishedAction( final boolean exitOnConfirm ) { 
		//count partial and mandatory surveys
		int partialSurveysCount = 0;
		int mandatorySurveyCount = 0;

		try {
			// An exception during counting is printed and the dialog still opens with whatever
			// counts were reached.
			List<RowIdOp.RowData> associatedSurveysList = SurveyOp.getRowIdList(mWorkOrderRow.getRowId());
			for (RowIdOp.RowData associatedSurveyRowId:associatedSurveysList){							
				SurveyOp.RowData survey = SurveyOp.getRow(associatedSurveyRowId.getRowId());
				if ( (!survey.getIsCompleted()) && (survey.getNoQuestions()!=0) ){
					if (survey.getIsMandatory())//count mandatory surveys
						mandatorySurveyCount++;
					// partialSurveysCount counts questionnaire results, not surveys: one open
					// survey with one completed result and one with an answer adds 2.
					List<RowIdOp.RowData> questionnairesList =  SurveyResultOp.getRowIdList(survey.getRowId());
					if (!questionnairesList.isEmpty()){
						for (RowIdOp.RowData questionnaireRowData: questionnairesList){
							SurveyResultOp.RowData questionnaireRow = SurveyResultOp.getRow(questionnaireRowData.getRowId());
							if ( (questionnaireRow.getIsCompleted()) || (questionnaireRow.getIsAnswerProvided()) )
													partialSurveysCount++;
						}
					}

				}
			}
		} catch (Exception e) {e.printStackTrace();}
		
		//determine if there are unfinished mandatory surveys or partial surveys
		final boolean unfinishedSurveys = ( (partialSurveysCount > 0) || (mandatorySurveyCount > 0) );
		    
		    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
			builder.setTitle(AppPreferences.getTranslation("End Work"));
			
			
			final String proceedText;
			final String cancelText;
			
			// With unfinished surveys, "Yes" opens the surveys and "No" ends the work anyway;
			// without them, "Proceed" ends the work and "Cancel" closes.
			if (unfinishedSurveys){
				cancelText = AppPreferences.getTranslation("No");
				proceedText = AppPreferences.getTranslation("Yes");
				
				// The partial count takes precedence; the mandatory count is shown only when no
				// partial results exist.
				if (partialSurveysCount > 0)
					builder.setMessage(AppPreferences.getTranslation("You have xx partially completed surveys. Finish surveys?").replace("xx", Integer.toString(partialSurveysCount)));
				else
					builder.setMessage(AppPreferences.getTranslation("You have xx unfinished mandatory surveys. Finish surveys?").replace("xx", Integer.toString(mandatorySurveyCount)));

			}
			else{
				cancelText = AppPreferences.getTranslation("Cancel");
				proceedText = AppPreferences.getTranslation("Proceed");
			
				// "xxx" is replaced with the work order identification.
				builder.setMessage(AppPreferences.getTranslation("Do you want to end the work on WorkOrder xxx?").replace("xxx", mWorkOrderRow.getIdentification()));

			}
			
			builder.setPositiveButton(proceedText,
		            new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    if (unfinishedSurveys){
		                    	dialog.dismiss();
		                		// Reuses the survey button's listener; it ignores its View
		                		// argument, so null is passed.
		                		mSurveyListener.onClick(null);
		                    }
		                    else{
		                    	try {
		                    		// The notifier is stopped before ending the work and starts
		                    		// again only if onResume runs once more.
		                    		mUINotifier.stop();
									executeWorkFinishAction();
								} catch (Exception e) {
									e.printStackTrace();
								}
		                        dialog.dismiss();
		                        if (exitOnConfirm){
		                        	//execute timesheet
		                        	executeTimesheetActivity();
		                        	mActivity.finish();
		                        	
		                        }
		                        else
		                        	refreshScreen();
		                    }
		                        
		                }
		            });
			
			builder.setNegativeButton(cancelText,
		            new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	// Here the negative button is the "end anyway" path and repeats the
		                	// positive path's finish steps.
		                	if (unfinishedSurveys){
		                		try {
		                			mUINotifier.stop();
									executeWorkFinishAction();
								} catch (Exception e) {
									e.printStackTrace();
								}
		                		 dialog.dismiss();
		                		 if (exitOnConfirm){
		                			//execute timesheet
		 		                	executeTimesheetActivity();
		 		                	mActivity.finish();
		 		                }
		 		                else
		 		                	refreshScreen();
		                	}
		                    else
		                    	dialog.cancel();
		                }
		            });
			
			builder.show();

		
	}

	
	private void executeWorkFinishAction(){
		
		try {
			// The status update comes first; executeTimesheetActivity later checks for this status
			// before opening the timesheet.
			PlanningOp.updateWorkOrderStatus(mPlanningId, PlanningOp.StatusWorkOrder.EndWorkingOnWorkOrder);
			
			Date localDateTime = new Date();
			// The same local time stamps the XML message and the stored send row.
			String dateTime = DateOp.toXmlString(localDateTime);
			String xmlMessage = MASendDAO.composePlanningResultInformationXMLMessage(dateTime, "EndWork",mWorkOrderRow.getRowId(), 0, mPlanningId, "");
			MaSendOp.insertMASendRow(xmlMessage, localDateTime);
			// The message is persisted before the send task starts, so the task can find it in the
			// store.
			MASendAsyncTask.startMASendAsyncTask(false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private void executeTimesheetActivity() {
		
		// If executeWorkFinishAction failed before updating the status, the status does not match
		// and no timesheet opens.
		String currentStatus = PlanningOp.getWorkOrderStatus(mPlanningId);
		
		if (currentStatus.equals(PlanningOp.StatusWorkOrder.EndWorkingOnWorkOrder.toString())){

            Intent intent = new Intent().setClass(mActivity, WorkOrderTimesheetActivity.class);
            	// The planning id is stored in shared preferences as well as passed as an extra.
            	AppPreferences.updateSharedPreferences("PlanningId", mPlanningId);
            	intent.putExtra("WorkOrderId",mWorkOrderRow.getRowId());
				intent.putExtra("PlanningId", mPlanningId);
				startActivity(intent);
		}
		
	}
	
	private View.OnClickListener mUsedItemsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
	        try {
		        //reset Auto Logoff session timeout
		        AutoLogoffService.setTouchTimestamp();
	        } catch (Exception e) { }
	        
			// The used items screen opens only when at least one item exists; otherwise a warning
			// dialog explains how items are added.
			if (ItemOp.getItemCount() > 0){
				
				Intent intent = new Intent().setClass(AppContext.getContext(), WorkOrderUsedItemsActivity.class);
	            intent.putExtra("WorkOrderId",mWorkOrderRow.getRowId());
				intent.putExtra("PlanningId", mWorkOrderRow.getPlanningId());
				startActivity(intent);
			}
			else{
				
				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
				builder.setTitle(AppPreferences.getTranslation("Warning!"));
				
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.no_items_dialog, null); 
				
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setText(AppPreferences.getTranslation("No items available.") + "\n");

				text = (TextView) view.findViewById(R.id.text2);
				text.setText(AppPreferences.getTranslation("Items must be inserted using the BackOffice program."));
				
				text = (TextView) view.findViewById(R.id.hyperlink);
				// Both the link target and its text come from translations, and LinkMovementMethod
				// makes the link clickable.
				text.setText(Html.fromHtml("<a href=\"" + AppPreferences.getTranslation("HyperlinkItems") + "\">"+ AppPreferences.getTranslation("Read how to use BO to insert Items") +"</a>"));
				text.setMovementMethod(LinkMovementMethod.getInstance());
				
				builder.setView(view);
				builder.setNegativeButton(AppPreferences.getTranslation("Confirm"),
			            new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                  dialog.cancel();
			                }
			            });
				
				builder.show();
			
			}			
		}
	};
	
	private View.OnClickListener mRemarkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
	        try {
		        //reset Auto Logoff session timeout
		        AutoLogoffService.setTouchTimestamp();
	        } catch (Exception e) { }
			
			RemarkFragmentInputDialog dialog = RemarkFragmentInputDialog.newInstance();
			// Not cancelable, so only the dialog's own controls close it; a saved remark arrives
			// through OnRemarkSaved.
			dialog.setCancelable(false);
			dialog.show(mFragmentManager, "RemarkDialog");
		}
	};
	
	private View.OnClickListener mWorkFinishedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
	        try {
		        //reset Auto Logoff session timeout
		        AutoLogoffService.setTouchTimestamp();
	        } catch (Exception e) { }
	        
			confirmWorkFinishedAction( true );
				
		}
	};
	
	private View.OnClickListener mWorkorderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// A null address or the text "Unavailable" is treated as having no connection.
			String ipAddres = AppPreferences.getLocalIpAddress();
			
			boolean unavailableAddress = (ipAddres == null || ipAddres.equals("Unavailable"));

			if (unavailableAddress){
				
				  CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
					builder.setMessage(AppPreferences.getTranslation("Unable to show Work Order, you don't have an internet connection."));
					builder.setTitle(AppPreferences.getTranslation("Warning"));
					
					builder.setNegativeButton(AppPreferences.getTranslation("Close"),
				            new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
				                    dialog.cancel();
				                }
				            });
					
					builder.show();
			}
			else{
				
				// The work order row id is passed as text to the background task.
				MARestAsyncTask async = new MARestAsyncTask(Long.toString(mWorkOrderRow.getRowId()),MARestAsyncTask.Action.WORKORDERDIGITALPRESENTATION,mActivity);
				async.execute();			}
			
		}
	};
	
	private View.OnClickListener mAttachmentsListener = new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			
			// Attachments are gathered for two owners, keyed by owner type: this work order and
			// its location.
			HashMap<String, Long> dataOwners = new HashMap<String, Long>();
			dataOwners.put("WorkOrder", mWorkOrderRow.getRowId());
			dataOwners.put("Location", mWorkOrderRow.getLocationId());
			Intent intent = new Intent().setClass(AppContext.getContext(), AttachmentsActivity.class);
			intent.putExtra("DataOwners", dataOwners);
			
			startActivity(intent);
		
			
		}
	};
	
	private View.OnClickListener mSurveyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			//remember the selected workorder for the surveys screen
			WorkflowUtils.selectedWorkOrderId = mWorkOrderRow.getRowId();
			
			// The survey screen also gets the work order id as an extra.
			Intent intent = new Intent().setClass(mActivity, SurveysActivity.class);
			intent.putExtra("WorkOrderId",mWorkOrderRow.getRowId());
			mActivity.startActivity(intent);
			
		}
	};
	
	
	//called by the remark dialog once a remark has been saved
	@Override
	public void OnRemarkSaved(String remark) {

		// An empty remark queues nothing but still triggers the refresh below.
		if (!remark.equals("")){
			
			try {
					Date localDateTime = new Date();
					String dateTime = DateOp.toXmlString(localDateTime);
					// The remark is HTML-encoded before it is placed in the XML message, so
					// characters such as < and & do not break the markup.
					String xmlMessage = MASendDAO.composePlanningResultInformationXMLMessage(dateTime, "AddedRemark",mWorkOrderRow.getRowId() , 0, mPlanningId, TextUtils.htmlEncode(remark)); 
					MaSendOp.insertMASendRow(xmlMessage, localDateTime);
					MASendAsyncTask.startMASendAsyncTask(false);

				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Runs after every save, whether or not a message was queued.
		refreshScreen();
	

	}

}
