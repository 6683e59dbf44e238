/*
 * Presents one work order row of a planning list. loadView inflates the row layout and caches its
 * widgets. dataBind then fills those widgets for a row id from work order, configuration, memo,
 * survey and attachment data, and wires each button to a listener held as a field. loadView must
 * run before dataBind, which does nothing while no view exists. The listeners read what dataBind
 * last set, chiefly mWorkOrderRow and surveysFinished. They open detail, finish, attachment and
 * planning screens, dial phone numbers, request a digital presentation, or save a manual status
 * locally and queue it as an outgoing update message.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.AttachmentsOp;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.asyncTasks.MARestAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.activities.AttachmentsActivity;
import com.dalnolia.simon.gui.activities.PlanningInformationActivity;
import com.dalnolia.simon.gui.activities.WorkOrderDetailsActivity;
import com.dalnolia.simon.gui.activities.WorkOrderFinishedActivity;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.app.common.ImageProcessing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance serves a single row view, so its listener fields and cached widgets always act on
 * the work order most recently passed to dataBind.
 */
public class PlanningListPresenter 
{
	//---Private members---
	private Context mContext = null;
	private View mRowView = null;
	/**
	 * Loaded from the row id in each dataBind call; the attachments, show, manual status and
	 * planning information listeners read it at click time rather than the view's tag.
	 */
	private WorkOrderOp.RowData mWorkOrderRow = null;
	private TextView mWorkOrderDescription = null;
	private TextView mWorkOrderAddress = null;
	private TextView mWorkOrderName = null;
	private TextView mWorkOrderIdentification = null;
	private TextView mWorkOrderCity = null;
	private TextView mStartDate = null;
	private TextView mEndDate = null;
	private TextView mTelephone1Label = null;
	private TextView mTelephone2Label = null;
	private TextView mAttachmentsAmount = null;
	private TextView mCurrentWorkOrderStatus = null;
	private ImageButton mImageView = null;
	private ImageButton mImageFinish = null;
	private ImageButton mTelephone1 = null;
	private ImageButton mTelephone2 = null;
	private ImageButton mAttachments = null;
	private ImageButton mShowWorkOrder = null;
	private ImageButton mManualStatus = null;
	private ImageButton mPlanningInformation = null;
	private LinearLayout mDateContainer = null;
	/**
	 * Set only by dataBind when the finish icon is shown: false while any mandatory, incomplete
	 * survey with questions exists, true otherwise. The finish listener branches on it.
	 */
	private Boolean surveysFinished;
	/**
	 * Spinner position last saved from the manual status dialog. Once set, it decides the
	 * preselected entry instead of the stored status, until the next dataBind.
	 */
	private Integer mPreviousManualStatusIndex = null;
	
	//---Handler members---
	private final View.OnClickListener mWorkOrderDetailsListener = new View.OnClickListener() 
	{
        // Opens the work order details screen for the row id that dataBind stored as this button's
        // tag.
        public void onClick(View v) 
        {
        	// Settings touch service timestamp for service auto logoff
			try 
			{
				AutoLogoffService.setTouchTimestamp();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
        	
        	Long planningId = 0L;
        	try
        	{
        		// A tag that is missing or not a Long leaves planningId at 0, and the check below
        		// then starts nothing.
        		planningId = (Long)v.getTag();
        	}
        	catch (Exception e)
        	{
        		// Tag is not a planning id, keep 0
        	}
        	if (planningId > 0L)
        	{
        		Intent intent = new Intent().setClass(mContext, WorkOrderDetailsActivity.class);
        		intent.putExtra("PlanningId", planningId);
            	mContext.startActivity(intent);
        	}
        };
    };
    
    /**
     * Opens the finished screen only when dataBind found no blocking surveys; otherwise it shows a
     * warning that mandatory surveys must be completed first.
     */
    private final View.OnClickListener mWorkOrderFinishListener = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {
        	// Settings touch service timestamp for service auto logoff
			try 
			{
				AutoLogoffService.setTouchTimestamp();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if(surveysFinished)
			{
	        	Long planningId = 0L;
	        	try
	        	{
	        		planningId = (Long)v.getTag();
	        	}
	        	catch (Exception e)
	        	{
	        		// Tag is not a planning id, keep 0
	        	}
	        	if (planningId > 0L)
	        	{
	        		Intent intent = new Intent().setClass(mContext, WorkOrderFinishedActivity.class);
	        		intent.putExtra("PlanningId", planningId);
	            	mContext.startActivity(intent);
	        	}
			}
			else
			{
        		// Reached when surveysFinished is false, meaning dataBind saw at least one
        		// mandatory, incomplete survey that has questions.
        		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mContext);

        		alert.setTitle(AppPreferences.getTranslation("Warning"));
        		alert.setMessage(AppPreferences.getTranslation("Cannot finish WorkOrder. Unfinished Mandatory Survey(s).") + "\n" + AppPreferences.getTranslation("Use normal flow to finish Survey(s) for this WorkOrder."));          
        		alert.setNegativeButton(AppPreferences.getTranslation("Back"), new DialogInterface.OnClickListener() 
        		{   
        			public void onClick(DialogInterface dialog, int which) 
        			{
        				// Settings touch service timestamp for service auto logoff
        				AutoLogoffService.setTouchTimestamp();
        				dialog.dismiss();
        			}
        		});

        		alert.show();	
			}
        };
    };
    
    /**
     * Passes the same owner map that dataBind uses to count attachments, keyed "WorkOrder" and
     * "Location", so the screen lists exactly the files behind the shown count.
     */
    private View.OnClickListener mAttachmentsListener =  new View.OnClickListener() 
    {   
		public void onClick(View v) 
		{
			HashMap<String, Long> dataOwners = new HashMap<String, Long>();
    		dataOwners.put("WorkOrder", mWorkOrderRow.getRowId()); 
            dataOwners.put("Location", mWorkOrderRow.getLocationId()); 
            Intent intent = new Intent().setClass(AppContext.getContext(), AttachmentsActivity.class);
            intent.putExtra("DataOwners", dataOwners);
            mContext.startActivity(intent);
		}
	};
	
	/**
	 * The tag holds the phone number only after dataBind replaced the row id with it, which
	 * happens only for a visible phone button. ACTION_DIAL opens the dialer with the number filled
	 * in, without placing the call.
	 */
	private View.OnClickListener mPhoneClickListener =  new View.OnClickListener() 
	{   
		public void onClick(View v) 
		{
			// Settings touch service timestamp for service auto logoff
			try 
			{
				AutoLogoffService.setTouchTimestamp();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			String phoneNumber = "";
			
			if(v.getTag() != null)
			{
				try 
				{
					// A tag that is not a String throws here, and the catch below prints the error
					// so the click does nothing.
					phoneNumber = (String)v.getTag();
					
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + phoneNumber));
					mContext.startActivity(callIntent);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
		}
	};
	
	/**
	 * Requests the work order's digital presentation over the network, or explains that it cannot
	 * while no local IP address is available.
	 */
	private View.OnClickListener mShowWorkOrderListener =  new View.OnClickListener() 
	{   
		public void onClick(View v) 
		{
			boolean showAlertDialog = false;
			String localIpAdress = AppPreferences.getLocalIpAddress();
			
			// Both a null address and the literal "Unavailable" count as having no connection.
			if(localIpAdress == null || localIpAdress.equals("Unavailable"))
			{
				showAlertDialog = true;
			}
			
			if(showAlertDialog)
			{
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mContext);
				alert.setMessage(AppPreferences.getTranslation("Unable to show Work Order, you don't have an internet connection."));
				alert.setTitle(AppPreferences.getTranslation("Warning"));       
						
				alert.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						 dialog.cancel();
					}
				});

				alert.show();
			}
			else
			{
				MARestAsyncTask.Action action = MARestAsyncTask.Action.WORKORDERDIGITALPRESENTATION;
	    	    // The work order row id is passed as a decimal string, e.g. 42 becomes "42".
	    	    new MARestAsyncTask(Long.toString(mWorkOrderRow.getRowId()), action, mContext).execute();  
			}
		}
	};
	
	/**
	 * Lets the user choose a manual status from the configured "ManualStatus" values, save it
	 * locally, queue it for sending, and update the status label. With no configured values it
	 * only shows a warning.
	 */
	private View.OnClickListener mManualStatusListener =  new View.OnClickListener() 
	{   
		public void onClick(View v) 
		{
			// Settings touch service timestamp for service auto logoff
			try 
			{
				AutoLogoffService.setTouchTimestamp();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			List<RowIdOp.RowData> rowIdList = ConfigurationInfoOp.getRowIdList("ManualStatus");
	    	if(rowIdList.size() > 0)
	    	{		
	    		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mContext);

	    		alert.setTitle(AppPreferences.getTranslation("Set Status on WorkOrder"));
	    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		View layout = inflater.inflate(R.layout.customer_location_description_dialog, null);
	    		alert.setView(layout);          
	    		alert.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() 
	    		{   
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	dialog.cancel();
	                }
	            });

	    		// The two lists run in parallel: entry i of configInfoList is shown in the
	    		// spinner, and entry i of configInfoOrderList is the sort order stored as the
	    		// status. Index 0 is the empty choice that stands for status "0".
	    		List<String> configInfoList = new ArrayList<String>();
	    		List<String> configInfoOrderList = new ArrayList<String>();
	    		
	            configInfoList.add("");
	            configInfoOrderList.add("0");
	    		for (RowIdOp.RowData rowData : rowIdList)
	    		{
	    			ConfigurationInfoOp.RowData configInfoRow = ConfigurationInfoOp.getRow(rowData.getRowId());
	    			configInfoList.add(configInfoRow.getValue());
	    			configInfoOrderList.add(configInfoRow.getSortOrder());
	    		}
	    		
	    		ArrayAdapter<String> aa = new ArrayAdapter<String>(mContext,R.layout.spinner_item, configInfoList);
	            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            Spinner spConfigInfo = (Spinner) layout.findViewById(R.id.configInfoSpinner);
	            spConfigInfo.setAdapter(aa);
	            
	            // With values "Waiting" (order "3") and "Done" (order "5"), the lists are ["",
	            // "Waiting", "Done"] and ["0", "3", "5"]. A stored status of "5" preselects index
	            // 2. If no order matches, indexOf yields -1. After a save in this bind, the saved
	            // index wins instead.
	            int index =  mPreviousManualStatusIndex == null ? 
	            			 configInfoOrderList.indexOf(mWorkOrderRow.getManualStatus()) : mPreviousManualStatusIndex;
	                        
	            spConfigInfo.setSelection(index);
	            
	    		alert.setPositiveButton(AppPreferences.getTranslation("Set Status"), new DialogInterface.OnClickListener() 
	    		{   
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	String statusValue = "";
	                	
	                	// Because of the leading empty entry, spinner position p maps to rowIdList
	                	// entry p - 1. In the example, picking "Done" (2) reads rowIdList.get(1),
	                	// and picking the blank entry (0) gives status "0".
	                	int index = spConfigInfo.getSelectedItemPosition();
	                	
	                	// First spinner entry is the empty status
	                	int indexAdjusted = index - 1;
	                	if(indexAdjusted < 0)
	                	{
	                		statusValue = "0";
	                	}
	                	else
	                	{
	                		ConfigurationInfoOp.RowData configInfoRow = ConfigurationInfoOp.getRow(rowIdList.get(indexAdjusted).getRowId());
	                		statusValue = configInfoRow.getSortOrder();
	                	}
	                	
	                	if(!statusValue.isEmpty() && !statusValue.equals(""))
	                	{
	                		List<String> messageList = new ArrayList<String>();
	                		 
		                	// The local work order is updated first. A table update message for
		                	// the same id and value is then composed and wrapped with the current
		                	// time into one outgoing message. That message is inserted into the
		                	// send queue before the send task is started, so the task finds it.
		                	WorkOrderOp.updateLocalWorkOrderManualStatus(mWorkOrderRow.getRowId(), statusValue);
		        			String message = WorkOrderOp.composeWorkOrderTableUpdateMessageManualStatus(mWorkOrderRow.getRowId(), statusValue);
		        			messageList.add(message);
	                		
		        			// Remembered so that reopening the dialog preselects this choice,
		        			// since the status read into mWorkOrderRow at bind time is not changed
		        			// here. The next dataBind clears it.
		        			mPreviousManualStatusIndex = index;
		        			
		        			Date currentDatTime = new java.util.Date();
		        			String messageToInsert = MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(currentDatTime), messageList, null);
		                	MaSendOp.insertMASendRow(messageToInsert, currentDatTime);
		                	MASendAsyncTask.startMASendAsyncTask(false);
	                	}
	                	
	                	// Update screen
	                	String currentStatus = configInfoList.get(index);   
	                	if(!currentStatus.equals(""))
		                {
	                		mCurrentWorkOrderStatus.setText(currentStatus);
			                mCurrentWorkOrderStatus.setVisibility(View.VISIBLE);
		                }
		                else
		                {
		                	// Hiding TextView for current status on WorkOrder
		    	        	mCurrentWorkOrderStatus.setVisibility(View.GONE);
		                }
	                	
	                	dialog.dismiss();
	                }
	            });
	    		
	    		alert.show();	 
	    	}
	    	else
	    	{
	    		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mContext);

	    		alert.setTitle(AppPreferences.getTranslation("Warning"));
	    		alert.setMessage(AppPreferences.getTranslation("Use Simons office program to insert settable status information."));          
	    		alert.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() 
	    		{   
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	dialog.cancel();
                    }
                });

	    		alert.show();	
	    	}	
		}
	};
	
/**
 * Opens the planning information screen with the bound work order's row id passed as
 * "WorkOrderId".
 */
private View.OnClickListener mPlanningInformationListener =  new View.OnClickListener() 
{   
	public void onClick(View v) 
	{
		Intent intent = new Intent().setClass(AppContext.getContext(), PlanningInformationActivity.class);
		intent.putExtra("WorkOrderId", mWorkOrderRow.getRowId());
        mContext.startActivity(intent);
	}
};
    
    //---Public methods---
    public View loadView(Context context)
    {	
    	// Kept for starting activities, building dialogs and loading drawables in the listeners
    	// and in dataBind.
    	mContext = context;
		
		// Retrieving a layoutinflater instance 
		mRowView = LayoutInflater.from(context).inflate(R.layout.planning_screen_list, null);  
		mStartDate = (TextView)mRowView.findViewById(R.id.startDate);
		mEndDate = (TextView)mRowView.findViewById(R.id.endDate);
		mWorkOrderDescription = (TextView)mRowView.findViewById(R.id.workOrderDescription);
		mWorkOrderIdentification = (TextView)mRowView.findViewById(R.id.workOrderIdentification);
		mWorkOrderAddress = (TextView)mRowView.findViewById(R.id.workOrderAddress);
		mWorkOrderName = (TextView)mRowView.findViewById(R.id.workOrderName);
		mWorkOrderCity = (TextView)mRowView.findViewById(R.id.workOrderCity);
		mTelephone1Label = (TextView)mRowView.findViewById(R.id.telephone1Label);
		mTelephone2Label = (TextView)mRowView.findViewById(R.id.telephone2Label);
		mAttachmentsAmount = (TextView)mRowView.findViewById(R.id.attachmentsAmount);
		mCurrentWorkOrderStatus = (TextView)mRowView.findViewById(R.id.currentWorkOrderStatus);
		mImageView = (ImageButton) mRowView.findViewById(R.id.img);
		// Buttons inside a list row would otherwise take focus and keep the row itself from being
		// selected or clicked; each image button below is made non-focusable for this reason.
		mImageView.setFocusable(false);
		mImageFinish = (ImageButton) mRowView.findViewById(R.id.imgFinish);
		mImageFinish.setFocusable(false);
		mTelephone1 = (ImageButton) mRowView.findViewById(R.id.telephone1);
		mTelephone1.setFocusable(false);
		mTelephone2 = (ImageButton) mRowView.findViewById(R.id.telephone2);
		mTelephone2.setFocusable(false);
		mAttachments = (ImageButton) mRowView.findViewById(R.id.attachments);
		mAttachments.setFocusable(false);
		mShowWorkOrder = (ImageButton) mRowView.findViewById(R.id.showWorkOrder);
		mShowWorkOrder.setFocusable(false);
		mManualStatus = (ImageButton) mRowView.findViewById(R.id.manualStatus);
		mManualStatus.setFocusable(false);
		mPlanningInformation = (ImageButton) mRowView.findViewById(R.id.planningInformation);
		mPlanningInformation.setFocusable(false);
		mDateContainer = (LinearLayout)mRowView.findViewById(R.id.dateContainer);
		
        // The same view is reused by every later dataBind call on this presenter.
        return mRowView;
    }
    
    /**
     * Fills the cached widgets for the planning row with rowData's id. A null row or an unknown
     * work order makes the row view invisible. Each bind resets mPreviousManualStatusIndex and
     * rereads every value, so a reused presenter shows no data from the previous row.
     */
    public void dataBind(RowIdOp.RowData rowData, Boolean isSelected, Boolean readOnly)
    {
    	// Guards against a call before loadView, when no widgets exist to fill.
    	if(mRowView == null)
    		return;
    	
    	if(rowData == null)
    	{
    		// No entry found, hide view container
    		mRowView.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		// There is a view to display, so set container to visible
    		mRowView.findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
    		
	        // The same id keys the work order lookup, the button tags and the "Planning" memo
	        // lookup below.
	        mWorkOrderRow = WorkOrderOp.getRow(rowData.getRowId());
	        mPreviousManualStatusIndex = null;

	        if(mWorkOrderRow != null)
	        {    		
	    		// Setting screen values
	        	mWorkOrderName.setText(mWorkOrderRow.getLocationName());
	        	mWorkOrderAddress.setText(mWorkOrderRow.getLocationAddress());
	        	mWorkOrderCity.setText(mWorkOrderRow.getLocationCity());
	        	mWorkOrderIdentification.setText(mWorkOrderRow.getIdentification());
	        	mWorkOrderDescription.setText(mWorkOrderRow.getWorkDescription());
	        	
				// Always show hours and minutes and not seconds
	    		String startDate = mWorkOrderRow.getPlannedStart();
	    		// "N/A" is shown as stored; any other value is reduced to hours and minutes by the
	    		// regional settings formatter.
	    		startDate = startDate.equals("N/A") ? startDate : DateOp.RegionalSettingsTextFormatter.getHoursAndMinutesFromDate(startDate);
	        	mStartDate.setText(startDate);
	        	
				// Always show hours and minutes and not seconds
	    		String endDate = mWorkOrderRow.getPlannedEnd();
	    		endDate = endDate.equals("N/A") ? endDate : DateOp.RegionalSettingsTextFormatter.getHoursAndMinutesFromDate(endDate);
	        	mEndDate.setText(endDate);
	        	
	        	// "Normal" and empty share one background, "Low" and "High" each get their own.
	        	// Any other value, or a null priority, leaves whatever background the view last
	        	// had.
	        	if(mWorkOrderRow.getPriority() != null)
	    		{
	    			if(mWorkOrderRow.getPriority().equals("Normal") || mWorkOrderRow.getPriority().equals(""))
	    			{
	    				// Change row background
	    				mRowView.setBackgroundColor(ImageProcessing.convertHexToInt("#FFFFFF"));
	    			}
	    			else if(mWorkOrderRow.getPriority().equals("Low"))
	    			{
	    				// Change row background
	    				mRowView.setBackgroundColor(ImageProcessing.convertHexToInt("#5599FF"));
	    			}
	    			else if(mWorkOrderRow.getPriority().equals("High"))
	    			{
	    				// Change row background
	    				mRowView.setBackgroundColor(ImageProcessing.convertHexToInt("#FF5522"));
	    			}
	    		}
	        	
	        	// "0" means no manual status. Otherwise the label shows the configured value whose
	        	// sort order equals the stored status. If none matches, the label is hidden.
	        	if(!mWorkOrderRow.getManualStatus().equals("0"))
	        	{
	        		// Hidden first so that it stays hidden when no configured value matches. If
	        		// several values share the stored sort order, the last one in the list sets
	        		// the text.
	        		mCurrentWorkOrderStatus.setVisibility(View.GONE);
	        		List<RowIdOp.RowData> rowIdList = ConfigurationInfoOp.getRowIdList("ManualStatus");
	        		
	            	for (RowIdOp.RowData rowDataCI : rowIdList)
	            	{
	            		ConfigurationInfoOp.RowData configInfoRow = ConfigurationInfoOp.getRow(rowDataCI.getRowId());
		    			
		    			if(configInfoRow.getSortOrder().equals(mWorkOrderRow.getManualStatus()))
		    			{
		    				mCurrentWorkOrderStatus.setVisibility(View.VISIBLE);
		    				mCurrentWorkOrderStatus.setText(configInfoRow.getValue());
		    			}
	            	}
	        	}
	        	else
	        	{
	        		// Hiding TextView for current status on WorkOrder
		        	mCurrentWorkOrderStatus.setVisibility(View.GONE);
	        	}
	        	
	        	// Applying listeners
	        	mImageView.setTag(rowData.getRowId());
				// Only these two buttons are enabled or disabled by the read-only flag; the
				// contact, attachment and status buttons stay usable.
				mImageView.setOnClickListener(mWorkOrderDetailsListener);
				
				mImageFinish.setTag(rowData.getRowId());
	    		mImageFinish.setOnClickListener(mWorkOrderFinishListener);
	    		
	    		// This first setting is provisional. For an editable row, the check further below
	    		// re-enables the buttons only when the work order is not reported finished and not
	    		// marked as not worked.
	    		if(readOnly)
				{
	    			mImageView.setEnabled(false);
		    		mImageFinish.setEnabled(false);
				}
				else
				{
					mImageView.setEnabled(true);
		    		mImageFinish.setEnabled(true);
				}
	    		
				// Both phone buttons get the row id here. The phone checks below replace it with
				// the number whenever a number is shown.
				mTelephone1.setTag(rowData.getRowId());
				mTelephone1.setOnClickListener(mPhoneClickListener);
				
				mTelephone2.setTag(rowData.getRowId());
				mTelephone2.setOnClickListener(mPhoneClickListener);
				
				mAttachments.setTag(rowData.getRowId());
				mAttachments.setOnClickListener(mAttachmentsListener);
				
				mShowWorkOrder.setTag(rowData.getRowId());
				mShowWorkOrder.setOnClickListener(mShowWorkOrderListener);
				
				mManualStatus.setTag(rowData.getRowId());
				mManualStatus.setOnClickListener(mManualStatusListener);
				
				mPlanningInformation.setTag(rowData.getRowId());
				mPlanningInformation.setOnClickListener(mPlanningInformationListener);
	        	
	        	// Handling customer phone number label and button depending on DB data
	    		if(mWorkOrderRow.getLocationPhoneNumber() == null || mWorkOrderRow.getLocationPhoneNumber().equals(""))
	    		{
	    			mTelephone1Label.setVisibility(View.GONE);
	    			mTelephone1.setVisibility(View.GONE);
	    		}
	    		else if(mWorkOrderRow.getLocationPhoneNumber().equals("''"))
	    		{
	    			mTelephone1Label.setVisibility(View.GONE);
	    			mTelephone1.setVisibility(View.GONE);
	    		}
	    		else
	    		{
	    			mTelephone1Label.setVisibility(View.VISIBLE);
	    			mTelephone1.setVisibility(View.VISIBLE);
	    			mTelephone1Label.setPadding(0, 0, 5, 0);
	    			// The number replaces the row id tag so that mPhoneClickListener can read it
	    			// as a String.
	    			mTelephone1.setTag(mWorkOrderRow.getLocationPhoneNumber());
	    			mTelephone1Label.setText(mWorkOrderRow.getLocationPhoneNumber());
	    		}
				
				// Handled like the location phone number: null, empty and "''" hide the second
				// label and button.
				if(mWorkOrderRow.getExtraPhoneNumber() == null || mWorkOrderRow.getExtraPhoneNumber().equals(""))
	    		{
	    			mTelephone2Label.setVisibility(View.GONE);
	    			mTelephone2.setVisibility(View.GONE);
	    		}
	    		else if(mWorkOrderRow.getExtraPhoneNumber().equals("''"))
	    		{
	    			mTelephone2Label.setVisibility(View.GONE);
	    			mTelephone2.setVisibility(View.GONE);
	    		}
	    		else
	    		{
	    			mTelephone2Label.setVisibility(View.VISIBLE);
	    			mTelephone2.setVisibility(View.VISIBLE);
	    			mTelephone2Label.setPadding(5, 0, 10, 0);
	    			mTelephone2.setTag(mWorkOrderRow.getExtraPhoneNumber());
	    			mTelephone2Label.setText(mWorkOrderRow.getExtraPhoneNumber());
	    		}
	    		
	    		// Attachments, setting amount of attached files
	    		HashMap<String, Long> dataAttachments = new HashMap<String, Long>();
	    		dataAttachments.put("WorkOrder", mWorkOrderRow.getRowId());
	    		dataAttachments.put("Location", mWorkOrderRow.getLocationId());
	    		// The count covers attachments owned by the work order and by its location, the
	    		// same map the attachments listener passes on.
	    		int attachmentsCount = AttachmentsOp.getRowIdList(dataAttachments).size();
	    		mAttachmentsAmount.setText(String.valueOf(attachmentsCount));
	    		
	    		// Getting WorkOrder status
				MemoOp.RowData memoRow = MemoOp.getRow("Planning", String.valueOf(rowData.getRowId()), "WorkOrderStatus");
				
				boolean isMarkedNotWorked = false;
				if (memoRow != null)
				{
					if (memoRow.getMemoValue() != null)
					{
						isMarkedNotWorked = memoRow.getMemoValue().equals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString());
					}					 
				}
				String memoActionsResponse = WorkOrderOp.getMemoActionsText(mWorkOrderRow.getRowId());
				// Finishing is offered only when the work order's memo actions text contains the
				// translated "FinishedWorkOrder" text.
				boolean containsFinishedWorkOrderAction = memoActionsResponse.contains(AppPreferences.getTranslation("FinishedWorkOrder"));				
				// Either condition hides the finish button and shows the planned dates. For
				// example, a memo reading NotWorkedOnWorkOrder hides the button even when the
				// finished action is present.
				if (isMarkedNotWorked || !containsFinishedWorkOrderAction)
				{
					mImageFinish.setVisibility(View.GONE);
					mDateContainer.setVisibility(View.VISIBLE);
	        	}
				else
	        	{
	        		mImageFinish.setVisibility(View.VISIBLE);
	        		mDateContainer.setVisibility(View.GONE);
	        		
	        		// Enable WorkOrder reporting if there are no surveys for the work order
	        		// or all surveys are completed.
	        		List<RowIdOp.RowData> surveyRowList = SurveyOp.getRowIdList(mWorkOrderRow.getRowId());
	        		List<SurveyOp.RowData> unfinishedSurveysList = new ArrayList<SurveyOp.RowData>();
	        		for (RowIdOp.RowData rowData2 : surveyRowList)
	                {	                    
	                    SurveyOp.RowData tempSurveyRow = SurveyOp.getRow(rowData2.getRowId());
	                    
	                    // A survey blocks finishing only if it is mandatory, not completed and has
	                    // at least one question. A mandatory survey with zero questions never
	                    // blocks.
	                    if(tempSurveyRow.getIsMandatory() && !tempSurveyRow.getIsCompleted())
	                    {
	                        if(tempSurveyRow.getNoQuestions() > 0)
	                        {
	                            unfinishedSurveysList.add(tempSurveyRow);
	                        }
	                    }
	                }

					// The icon shows the outcome: the survey icon while blocking surveys remain,
					// the work finished icon once none do. surveysFinished makes the finish
					// listener choose between the finish screen and the warning.
					if(unfinishedSurveysList.size() > 0)
					{
						// Survey not completed, showing survey icon
						surveysFinished = false;
						mImageFinish.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mo_survey));
					}
					else
					{
						// Surveys completed, showing work finished icon
						surveysFinished = true;
						mImageFinish.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mo_work_finished));
					}					
	        	}				

	        	if (!readOnly)
	        	{
	        		// A reported-finished user id of 0 is read as not yet reported; any other id,
	        		// or a not-worked mark, disables both buttons.
	        		if (mWorkOrderRow.getReportedFinishedUserId() == 0 && !isMarkedNotWorked) 
	        		{
		        		mImageView.setEnabled(true);
		        		mImageFinish.setEnabled(true);
		        	}
	        		else
	        		{
		        		mImageView.setEnabled(false);
		        		mImageFinish.setEnabled(false);
		        	}
	        	}
	        } 
	    	else 
	    	{   
	    		// WorkOrder not found, hiding view
	    		mRowView.setVisibility(View.INVISIBLE);
	        }     
    	}
    }
}
