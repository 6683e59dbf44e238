/*
 * Shows one work order for a planning entry and lets the user finish it with or without the
 * customer's signature, open its digital presentation, or change the location's e-mail address.
 * onCreate reads the planning id from the intent, stores it and the work order id in shared
 * preferences, and loads the row. refreshScreen reloads the row whenever the WsUINotifier reports
 * "WorkOrder" data or the screen resumes after a pause. The static ReportWorkOrderFinished reads
 * those stored ids back, so it relies on onCreate having run first. Changes are queued as MaSend
 * rows and pushed out by MASendAsyncTask.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.asyncTasks.MARestAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Listens for web service data; only the "WorkOrder" entity is relevant here.
 */
public class WorkOrderFinishedActivity extends BaseFragmentActivity implements WsService.DataReceivedListener
{	
	/**
	 * Key used by every WorkOrderOp.getRow call on this screen; it comes from the "PlanningId"
	 * intent extra.
	 */
	private long mPlanningId = 0L;
	/**
	 * Replaced on each refreshScreen call; a null result closes the screen.
	 */
	private WorkOrderOp.RowData mWorkOrderRow = null;
	/**
	 * Static, so the last menu created by any instance of this activity is the one held here.
	 */
	private static MenuItem planningSelector;
	
	@Override
	public void onDataReceived( String entityName )
	{
		// Other entity names are ignored, so only work order changes redraw the screen.
		if ( entityName.equals( "WorkOrder" ) )
		{
			refreshScreen();
		}
   		
	}
	
	//set when the activity is paused, so the screen is refreshed when it resumes.
  private boolean mRefreshDataRequested = false;
  
	//create the (local) UINotifier
  private final WsUINotifier mUINotifier = new WsUINotifier( this, "WorkOrder" );

  @Override
  protected void onCreate( Bundle savedInstanceState ) 
  {
    super.onCreate( savedInstanceState ); 
    
    // set the layout for this screen.
    setContentView( R.layout.workorder_finished_screen );
        
    // get the planning id passed to this activity from the calling activity
    mPlanningId = getIntent().getExtras().getLong( "PlanningId" ); 
    // Stored globally because the static ReportWorkOrderFinished has no instance fields and reads
    // "planningId" from shared preferences.
    AppPreferences.updateSharedPreferences( "planningId", mPlanningId );
    
    // query the work order according to the planning id we received from the calling activity.
    mWorkOrderRow = WorkOrderOp.getRow( mPlanningId ); 
		  
	  // sanity check that we indeed have a a work order.
	  if ( mWorkOrderRow == null )
	  {
	  	// sanity check failed, close the screen.
	  	mActivity.finish();
	  	// Returning stops the code below from dereferencing the missing row.
	  	return;
	  }
    // Read back by ReportWorkOrderFinished for the result message, memo cleanup and the finished
    // flag.
    AppPreferences.updateSharedPreferences("workOrderId", mWorkOrderRow.getRowId());
    
	  mActionBar.setTitle( AppPreferences.getTranslation("Workorder") );
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		((TextView) findViewById(R.id.workOrderLabel        	)).setText( AppPreferences.getTranslation( "Workorder:"                  	) );
		((TextView) findViewById(R.id.clientIdentificationLabel )).setText( AppPreferences.getTranslation( "Client Identification:" 		) );
		((TextView) findViewById(R.id.addressLabel				)).setText( AppPreferences.getTranslation( "Address:"        			) );
	  ((TextView) findViewById(R.id.approveLabel		      )).setText( AppPreferences.getTranslation( "Finish Workorder" 			) );
	  ((TextView) findViewById(R.id.showWorkorderLabel        )).setText( AppPreferences.getTranslation( "View digital presentation"  ) );
	  ((TextView) findViewById(R.id.declineLabel      		  )).setText( AppPreferences.getTranslation( "Back" 			          ) );
    
    // Fills the value fields; it loads the row once more and may finish the activity if the row is
    // gone.
    refreshScreen();
    
    // Listeners are attached only after the row is known to exist, because the work order and
    // e-mail handlers use mWorkOrderRow.
    findViewById(R.id.btnApprove		).setOnClickListener(  mApproveListener   		  );
    findViewById(R.id.btnDecline		).setOnClickListener(  mDeclineListener   		  );
    findViewById(R.id.workOrder         ).setOnClickListener(  mWorkorderListener       );        
    findViewById(R.id.editEmail         ).setOnClickListener(  mEditEmailListener       );
  }
  
  @Override
  protected void onPause()
  {
  	super.onPause();
  	// Changes that arrive while the screen is hidden are picked up by the refresh in onResume.
  	mRefreshDataRequested = true;
  	mUINotifier.pause();
  }
  
  @Override
  protected void onResume()
  {
  	super.onResume();
  	
  	// Set on every resume so the value follows whichever screen is currently visible.
  	AppContext.currentActivity = "WorkOrderDetails";
	  
  	// Refreshes only after a real pause, so the first resume after onCreate does not reload twice.
  	if ( mRefreshDataRequested )
  	{
  	  refreshScreen();
  		mRefreshDataRequested = false;
  	}
  	
  	// Notifications restart after the refresh, so the screen is already up to date when they
  	// resume.
  	mUINotifier.start();
  }
  
  @Override
  protected void onDestroy()
  {
  	super.onDestroy();
  	mUINotifier.stop();
  }
  
  @Override
  public void onBackPressed()
  {
	  // Does not call super; it returns to the editable planning calendar instead.
	  // FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an existing calendar
	  // instance. If an exception occurs it is dropped and the user stays on this screen.
	  try
	  {
	  	// Records user activity for AutoLogoffService before leaving.
	  	AutoLogoffService.setTouchTimestamp();
	  	Intent intent = new Intent( AppContext.getContext(), PlanningCalendarActivity.class );
    	intent.putExtra( "ReadOnly", false );
    	intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    	mActivity.startActivity( intent );
	  }
	  catch (Exception e)
	  {
	  }
  }
  
  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    boolean result = super.onCreateOptionsMenu( menu );
    // The base class builds the menu; this only makes the planning icon always visible in the
    // action bar.
    planningSelector = menu.findItem(R.id.viewplanning_icon);
    planningSelector.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    planningSelector.setVisible(true);            
    return result;
  }
	    	
	@Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
   	
		// Home goes through the same path as the back key, then falls through and returns false.
		if (item.getItemId() == android.R.id.home) 
    {
   		onBackPressed();
    }
    else if (item.getItemId() == R.id.connectivity_icon)
    {
    	// Connectivity handling is left to the base activity.
    	return super.onOptionsItemSelected(item);
    }
    else if (item.getItemId() == R.id.viewplanning_icon)
    {               
      // open the planning read-only
      Intent intent = new Intent( AppContext.getContext(), PlanningCalendarActivity.class );
      // The read-only calendar is opened without CLEAR_TOP, so it stacks on top of this screen and
      // back returns here.
      intent.putExtra( "ReadOnly", true );
      mActivity.startActivity( intent );
      
    	return super.onOptionsItemSelected(item);
    }

    // Reached for the home item and for any item not handled above.
    return false;
  }
  
	/**
	 * Asks whether the customer signs. "No" opens a reason dialog that reports the work order
	 * finished without a signature. "Yes" checks for unsent MaSend rows before opening the
	 * signature screen.
	 */
	private View.OnClickListener mApproveListener = new View.OnClickListener()
  {    
    public void onClick( View v )
    {
    	CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
    	dialog.setMessage(AppPreferences.getTranslation("Customer signs Workorder?"));
    	dialog.setTitle(AppPreferences.getTranslation("Signing of Workorder"));
      	dialog.setNegativeButton(AppPreferences.getTranslation("No"), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface di, int id)
    		{
					CustomAlertDialogBuilder reason = new CustomAlertDialogBuilder(mActivity);
				  reason.setTitle(AppPreferences.getTranslation("Signing of Workorder"));  	
    	  	
					  LayoutInflater inflater = getLayoutInflater();
		        // Inflated without a parent because the dialog hosts the view.
		        final View dialoglayout = inflater.inflate(R.layout.reason_not_signing_workorder_dialog, null);
		        reason.setPositiveButton(AppPreferences.getTranslation("Save"), new DialogInterface.OnClickListener() 
			      {
			    	public void onClick(DialogInterface dialog,
			    			int which) 
			    	{
			    		// The typed reason is HTML-encoded before it goes into the message
			    		// details, so "a<b" becomes "a&lt;b". An empty reason is still reported,
			    		// as just the prefix.
			    		WorkOrderFinishedActivity.ReportWorkOrderFinished("WorkOrderReportedFinished", "CustomerDidNotWantToSignWithReason: " + TextUtils.htmlEncode(((EditText) dialoglayout.findViewById(R.id.reasonValue)).getText().toString()));
			    		Intent intent = new Intent( AppContext.getContext(), PlanningCalendarActivity.class );
				    	intent.putExtra( "ReadOnly", false );
				    	intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				    	mActivity.startActivity( intent );
			    	}
			      });
			      
			      // Cancel reports nothing but still leaves for the planning calendar.
			      reason.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() 
			      {
			    	  public void onClick(DialogInterface dialog, int which) 
			    	  {
			      			dialog.cancel();
			    		  Intent intent = new Intent( AppContext.getContext(), PlanningCalendarActivity.class );
				    	  intent.putExtra( "ReadOnly", false );
				    	  intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				    	  mActivity.startActivity( intent );				    		  
			    	  }
			      });
	  		  		  
		  		  ((TextView)dialoglayout.findViewById(R.id.reasonLabel)).setText(AppPreferences.getTranslation("Reason:"));
		  		  ((TextView)dialoglayout.findViewById(R.id.text)).setText(AppPreferences.getTranslation("Workorder will be reported finished without signature."));
		  		  EditText text = (EditText)dialoglayout.findViewById(R.id.reasonValue);
		  		  text.setSelectAllOnFocus(true);
	  		  
		        reason.setView(dialoglayout);
			    // Back and outside touches cannot dismiss the dialog, so the user must choose Save
			    // or Cancel.
			    reason.setCancelable(false);
			  
			      
			    final AlertDialog reasonDialog = reason.create();
			    // The soft input mode is set between create and show so the keyboard opens
			    // together with the dialog.
			    reasonDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			    reasonDialog.show();
			      
		        text.requestFocus();
        		// The yes/no question is closed only after the reason dialog is on screen.
        		di.cancel();
    		}
    	});
			      
    	dialog.setPositiveButton(AppPreferences.getTranslation("Yes"), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface di, int id)
    		{
    			// Counts queued messages that have not yet reached the back office.
    			int unsent = 0;
    			
    			List<RowIdOp.RowData> maSendList = MaSendOp.getRowIdList(true);
    			for (RowIdOp.RowData rowIdData : maSendList)
    	    {
    				// Each listed id is read again to check its sent flag.
    				if (MaSendOp.getRow(rowIdData.getRowId()).isSent() == false)
    				{
    					unsent++;
    				}
    	  	}
    			
    			// With pending rows, sending starts in the background and the user is warned that
    			// the digital work order may be out of date. With 3 pending rows, "xxx" in the
    			// translated text becomes "3".
    			if(unsent > 0)
    			{
    				Thread worker = new Thread(new Runnable() 
    	    		{
    	    			public void run() 
    	    			{ 
    	    				MASendAsyncTask.startMASendAsyncTask(false);
    	    			}	                
    	    		});
    			
    				worker.start();
    				  
    				CustomAlertDialogBuilder noDataLeftDialog = new CustomAlertDialogBuilder(mActivity);
    				noDataLeftDialog.setMessage(AppPreferences.getTranslation("Not all your work has been sent to the backoffice yet.") + " " + 
    		    		AppPreferences.getTranslation("The Digital Workorder could therefore be outdated.") + "\n\n" + 
    		    		AppPreferences.getTranslation("xxx rows left to be sent").replace("xxx", Integer.toString(unsent)) + "\n\n" +
    		    		AppPreferences.getTranslation("Do you want to proceed with the signing of the workorder?"));
    				noDataLeftDialog.setTitle(AppPreferences.getTranslation("Warning"));
    		    	
    				noDataLeftDialog.setPositiveButton(AppPreferences.getTranslation("Confirm"), new DialogInterface.OnClickListener(){
    			    	public void onClick(DialogInterface dialog, int which) 
    			    	{
    		    	    	// Confirm continues to the signature screen and closes this one.
    		    	    	Intent intent = new Intent().setClass(AppContext.getContext(), WorkOrderSignatureActivity.class);
    		    	    	intent.putExtra("PlanningId", mPlanningId);    		    	    
    		    	    	mActivity.startActivity(intent);
    		    	    	mActivity.finish();
    			    	}
    			      });
    			    
    				// The user stays on this screen and can choose again.
    				noDataLeftDialog.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() 
    		  	    {
    		      		public void onClick(DialogInterface dialog, int which) 
    		      		{
    		      			//only close the warning
    		  				dialog.cancel();
    		      		}
    		  	    });
    		    	noDataLeftDialog.show();    				
    			}
    			else
    			{
	    			// Nothing is pending, so the signature screen opens at once.
	    			Intent intent = new Intent().setClass(AppContext.getContext(), WorkOrderSignatureActivity.class);
	    	    	intent.putExtra("PlanningId", mPlanningId);
	    	    	
	    	    	mActivity.startActivity(intent);
	    	    	mActivity.finish();
    			}
    	    	// Dismisses the yes/no dialog in both branches; the warning dialog is a separate
    	    	// dialog.
    	    	di.dismiss();
    		}
    	});
			      
      dialog.show();
    }
  };
  
  private View.OnClickListener mDeclineListener = new View.OnClickListener() 
	{    
		public void onClick( View v ) 
		{
			onBackPressed();
		}
	};
	
  /**
   * Opens the digital presentation, but only when a local IP is known; null or "Unavailable"
   * counts as offline.
   */
  private View.OnClickListener mWorkorderListener = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {    	
      String localIp = AppPreferences.getLocalIpAddress();
      boolean noConnectionToServer = localIp == null || localIp.equals("Unavailable");
      if (noConnectionToServer)
      {
        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
        dialog.setMessage(AppPreferences.getTranslation("Unable to show Work Order, you don't have an internet connection."));
        dialog.setTitle(AppPreferences.getTranslation("Warning"));
      
        dialog.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int which) 
          {
            dialog.cancel();
          }
        });

        dialog.show();
      }
      else
      {
        // The work order row id is passed as text for the request.
        new MARestAsyncTask(Long.toString(mWorkOrderRow.getRowId()), MARestAsyncTask.Action.WORKORDERDIGITALPRESENTATION, mActivity).execute();
      }
    }
	};
	 
	//LISTENERS
  private View.OnClickListener mEditEmailListener = new View.OnClickListener() 
  {
    
    // Edits the e-mail address of the work order's location. It updates the local row, queues an
    // update message, and then starts sending.
    public void onClick(View v) 
    {
      CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
      builder.setTitle(AppPreferences.getTranslation("Location EmailAddress"));

      LayoutInflater inflater = getLayoutInflater();
      
      final View dialoglayout = inflater.inflate(R.layout.edit_email_dialog, null);

      ((TextView) dialoglayout.findViewById(R.id.message)).setText(AppPreferences.getTranslation("Edit EmailAddress"));
      
      LocationOp.RowData workOrderLocationRow = LocationOp.getRow(mWorkOrderRow.getLocationId());
      final EditText text = ((EditText) dialoglayout.findViewById(R.id.email));
      // Same emptiness test as refreshScreen: an empty value or the literal "''" counts as no
      // address, so the field is left blank.
      if(workOrderLocationRow != null && workOrderLocationRow.getEmailAddress() != null && workOrderLocationRow.getEmailAddress().length() > 0 && !workOrderLocationRow.getEmailAddress().equals("''"))
      {
    	  text.setText(workOrderLocationRow.getEmailAddress());
    	  // Places the cursor after the prefilled address.
    	  text.setSelection(text.getText().length());
      }
      builder.setView(dialoglayout);
 
      builder.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          dialog.cancel();
        }
      });

      builder.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener()
      {
          public void onClick(DialogInterface dialog, int id)
          {
        	 EditText newEmailEdit = ((EditText) dialoglayout.findViewById(R.id.email));
        	 String newEmail = newEmailEdit.getText().toString();
        	 
        	 // An invalid address changes nothing and shows a warning instead.
        	 if (isEmailValid(newEmail))
        	 {
            
            //define workorderlocation        
	          List<String> cutStrings = new ArrayList<String>();
	          // The location is read again here; when it is missing, the dialog closes without an
	          // update.
	          LocationOp.RowData WorkOrderLocationRow = LocationOp.getRow(mWorkOrderRow.getLocationId());
	          // The location is checked again before the update because it was only checked when
	          // the dialog opened.
	          if (WorkOrderLocationRow == null)
	          {
	            dialog.cancel();
	            return;
	          }
	          //update the local email address and compose the xml message to store
	          LocationOp.updateLocalEmailAddress(WorkOrderLocationRow.getRowId(), newEmail);
            
	          cutStrings.add(LocationOp.composeWorkOrderTableUpdateMessageEmailAddress(WorkOrderLocationRow.getRowId(), newEmail));

	          //store xml messages in masend table
	          Date workOrderIdDate = new Date();
	          // The same Date both names the message and timestamps its MaSend row.
	          MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(workOrderIdDate), cutStrings, null), workOrderIdDate);
	           	
	          MASendAsyncTask.startMASendAsyncTask(false);	        
            
            dialog.cancel();
            // Redraws the screen so the new e-mail line is visible.
            refreshScreen();
        	 }
        	 else
        	 {   		  		
        		CustomAlertDialogBuilder invalidEmailDialog = new CustomAlertDialogBuilder(mActivity);
        		invalidEmailDialog.setMessage(AppPreferences.getTranslation("Please enter a valid EmailAddress"));
        		invalidEmailDialog.setTitle(AppPreferences.getTranslation("Warning"));
        	      
        		invalidEmailDialog.setNegativeButton(AppPreferences.getTranslation("Ok"), new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int which) 
        			{
        				dialog.cancel();
        			}
        		});

        		invalidEmailDialog.show();
        	 }
          }       
      });
        
      AlertDialog dialog = builder.create();
      dialog.show();
      // Applied after show(); clearing these window flags lets the EditText inside the dialog
      // receive keyboard input.
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
    }
                 
  };
  
  /**
   * Records the finish of the planning entry stored in shared preferences. It picks a report time,
   * queues a planning time update and a result message, starts sending, cleans up memos, marks the
   * work order as reported finished, and broadcasts "calendar_refresh" for the reported day. The
   * planning and work order ids default to 0 when they were never stored.
   */
  public static void ReportWorkOrderFinished(String type, String details)
	{    			
	    Date workOrderIdDate = new Date();
	    List<String> cutStrings = new ArrayList<String>();

	    Calendar todayCal = Calendar.getInstance();
	    PlanningOp.RowData row = PlanningOp.getRow(AppPreferences.sharedPreferences().getLong("planningId", 0));
	    // Starts as the current time and stays that way when no planning row is found.
	    java.util.Calendar end = Calendar.getInstance();
	    if (row != null)
	    {
	      end.setTime(DateOp.getDateValue(row.getPlannedStarted()));
	    }

	    //if the current time is before the planned start, report at least five minutes after the planned start.
	    if (row != null && !row.getIsNew())
	    {
	      // For a planned start of 10:00 at a current time of 09:40, the reported time becomes
	      // 10:05.
	      if (todayCal.before(end))
	      {
	    	todayCal.setTime(end.getTime());
	        todayCal.add(java.util.Calendar.MINUTE, 5);
	      }
	    }
            
	    //do not allow reporting less than five minutes after the planned start.
        long diff = (todayCal.getTimeInMillis() - end.getTimeInMillis()) / (60 * 1000);        
	    // Whole minutes after the planned start. At 10:03 with a 10:00 start, diff is 3, so the
	    // time becomes 10:05. With no planning row, end is read after todayCal, so diff is 0 or
	    // less and the time becomes five minutes after now.
	    if (diff < 5 )
	    {
	    	todayCal.setTime(end.getTime());
	        todayCal.add(java.util.Calendar.MINUTE, 5);
	    }

	    //store the local planning time
	    PlanningOp.updateLocalPlanningTimes(AppPreferences.sharedPreferences().getLong("planningId", 0), todayCal.getTime());
	    //update the planning row that is reported
	    cutStrings.add(PlanningOp.composePlanningTableUpdateMessage(AppPreferences.sharedPreferences().getLong("planningId", 0), todayCal.getTime()));		                


	    // The planning update is queued before the result message, and both share the same
	    // timestamp.
	    String updateString = MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(workOrderIdDate), cutStrings, null);    				    
	    MaSendOp.insertMASendRow(updateString, workOrderIdDate);	    

	    //add the planning result information message
	    updateString = MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(workOrderIdDate), type, AppPreferences.sharedPreferences().getLong("workOrderId", 0L), 0, AppPreferences.sharedPreferences().getLong("planningId", 0), details);
	    MaSendOp.insertMASendRow(updateString, workOrderIdDate);
	    
	    //then send the stuff
	    MASendAsyncTask.startMASendAsyncTask(false);	    

	    // Runs after sending has started; it uses the stored work order id, the logged-in user and
	    // the stored planning id.
	    MemoOp.cleanUpPlanningMemos(AppPreferences.sharedPreferences().getLong("workOrderId", 0L), AppPreferences.getLoggedInUserId(), AppPreferences.sharedPreferences().getLong("planningId", 0), true);
	    WorkOrderOp.updateReportedFinished(AppPreferences.sharedPreferences().getLong("workOrderId", 0L), AppPreferences.getLoggedInUserId());

		// The day string comes from the adjusted report time, not the current time.
		Intent intent = new Intent("calendar_refresh");
		intent.putExtra("DAY", DateOp.toShortString(todayCal.getTime()));			
   	    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
	}
  
  /**
   * Reloads the row and rewrites every value field. If the row is gone the activity finishes,
   * which also happens on refreshes triggered by notifications.
   */
  private void refreshScreen()
  {
    mWorkOrderRow = WorkOrderOp.getRow( mPlanningId );
    
    if (mWorkOrderRow == null) 
    {
    	finish();
    	return;
    }
  
    ((TextView) findViewById(R.id.workOrderValue            )).setText( mWorkOrderRow.getIdentification() );
    ((TextView) findViewById(R.id.clientIdentificationValue )).setText( mWorkOrderRow.getIdentificationUsedByClient() );
    ((TextView) findViewById(R.id.descriptionValue        	)).setText( mWorkOrderRow.getWorkDescription() );
    ((TextView) findViewById(R.id.nameValue		            )).setText( mWorkOrderRow.getLocationName() );
    ((TextView) findViewById(R.id.addressValue		        )).setText( mWorkOrderRow.getLocationAddress() );
    ((TextView) findViewById(R.id.cityValue		            )).setText( mWorkOrderRow.getLocationCity() );
    
    TextView emailTextView = ((TextView) findViewById(R.id.emailValue));
    LocationOp.RowData workOrderLocationRow = LocationOp.getRow(mWorkOrderRow.getLocationId());
    // The e-mail line is hidden when the address is null, empty or the literal "''".
    if(workOrderLocationRow != null && workOrderLocationRow.getEmailAddress() != null &&
    		workOrderLocationRow.getEmailAddress().length() > 0 && !workOrderLocationRow.getEmailAddress().equals("''") )
    {
    	emailTextView.setVisibility(View.VISIBLE);
    	emailTextView.setText(workOrderLocationRow.getEmailAddress());
    }
    else
    {
    	emailTextView.setVisibility(View.GONE);
    }
    
    //Planning periods start and end labels
    ((TextView) findViewById(R.id.plannedStartValue	        )).setText( com.dalnolia.app.dao.DateOp.RegionalSettingsTextFormatter.formatDateWithDayOfWeek( mWorkOrderRow.getPlannedStart()                                   ) );  
    ((TextView) findViewById(R.id.plannedEndValue	        )).setText( com.dalnolia.app.dao.DateOp.RegionalSettingsTextFormatter.formatDateWithDayOfWeek( mWorkOrderRow.getPlannedEnd()                                   ) );  
  }

  /**
   * Null or empty input is rejected. Otherwise the whole string must match Android's built-in
   * EMAIL_ADDRESS pattern, so surrounding spaces cause a failure.
   */
  public boolean isEmailValid(String email)
  {    
      if (TextUtils.isEmpty(email)) 
      {
          return false;
      } 
      else
      {
          return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();            
      }       
  }
}
