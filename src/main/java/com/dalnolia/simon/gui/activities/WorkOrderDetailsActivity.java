/*
 * Shows one planned work order and drives its field workflow: starting and aborting travel,
 * arriving on site, starting or declining work, and opening the timesheet, attachments or the
 * order's digital presentation. onCreate reads the planning id from the launching Intent, loads
 * the work order row, wires the toolbar buttons and, when work is already in progress, hands over
 * at once to WorkOrderWorkingActivity. Each action asks for confirmation in a dialog and then
 * calls setWorkOrderStatus, which updates the local planning tables, queues outgoing rows in the
 * MaSend table and starts MASendAsyncTask. refreshToolbarStatus turns the stored status string
 * into button visibility, and refreshScreen reruns it on resume, on a pushed "WorkOrder" message,
 * after travel starts and after TimeRegistrationActivity returns OK.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.asyncTasks.MARestAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.BlinkAnimation;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Registered through mUINotifier as a WsService listener, so pushed data messages arrive in
 * onDataReceived while the notifier is running.
 */
public class WorkOrderDetailsActivity extends BaseFragmentActivity implements WsService.DataReceivedListener {
   /**
    * Found in the layout by onCreate; it stays null if the fragment slot holds another fragment
    * type, and then every displayScreen call is skipped.
    */
   private WorkOrderFragmentInfo infoFrag = null;
   /**
    * Read from the "PlanningId" extra; the status reads and writes and the planning-time updates
    * in this class use it as their key.
    */
   private long mPlanningId = 0;
   private long mUserId = 0;
   /**
    * Reloaded by refreshScreen; when the lookup returns null the activity finishes, so the click
    * listeners read it without null checks.
    */
   private WorkOrderOp.RowData mWorkOrderRow = null;
   /**
    * When true, the six workflow buttons are disabled, onCreate neither redirects nor sets the
    * toolbar, back simply finishes, and the planning menu item is not made visible.
    */
   private Boolean mReadOnly = false;
   /**
    * Forwards messages for the "WorkOrder" topic to onDataReceived; it is started in onResume,
    * paused in onPause and stopped in onDestroy.
    */
   private final WsUINotifier mUINotifier = new WsUINotifier(this, "WorkOrder");
   private MenuItem planningSelector;

   /**
    * Only the "WorkOrder" message reloads the screen; any other message text is ignored.
    */
   @Override
   public void onDataReceived(String msg) {
      if (msg.equals("WorkOrder")) {
         refreshScreen();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.workorder_details_screen);
      mUserId = AppPreferences.getLoggedInUserId();

      // getExtras() must not be null, so the launcher has to put at least one extra; absent keys
      // read as false and 0.
      mReadOnly = (Boolean) getIntent().getExtras().getBoolean("ReadOnly");

      mPlanningId = getIntent().getExtras().getLong("PlanningId");
      // Stored so later code can read it back.
      AppPreferences.updateSharedPreferences("planningId", mPlanningId);

      // A planning id with no work order row finishes the activity at once; no buttons, title or
      // fragment are set up in that case.
      mWorkOrderRow = WorkOrderOp.getRow(mPlanningId);

      if (mWorkOrderRow == null) {
         mActivity.finish();
      } else {
         // Written only after the row is known to exist, so a missing work order leaves the
         // previous "workOrderId" preference untouched.
         AppPreferences.updateSharedPreferences("workOrderId", mWorkOrderRow.getRowId());

         mActionBar.setTitle(AppPreferences.getTranslation("Workorder"));
         mActionBar.setDisplayHomeAsUpEnabled(true);
         mActionBar.setSubtitle(AppPreferences.getTranslation("Choose activity"));

         // The fragment comes from the layout, so it is looked up rather than created, then given
         // the planning id and the read-only flag.
         Fragment f = mFragmentManager.findFragmentById(R.id.fragWorkorderInfo);
         if (f != null) {
            if (f instanceof WorkOrderFragmentInfo) {
               infoFrag = (WorkOrderFragmentInfo) f;
            }
         }
         if (infoFrag != null) {
            infoFrag.displayScreen(mPlanningId, mReadOnly.booleanValue());
         }

         // Each of the six workflow buttons gets its listener and, in read-only mode, is disabled
         // and made unclickable; a button absent from the layout is skipped without error.
         View btn = mActivity.findViewById(R.id.ibTravelStart);
         if (btn != null) {
            btn.setOnClickListener(mStartTravelListener);
            if (mReadOnly) {
               btn.setEnabled(false);
               btn.setClickable(false);
            }
         }

         btn = mActivity.findViewById(R.id.ibTravelAbort);
         if (btn != null) {
            btn.setOnClickListener(mAbortTravelListener);
            if (mReadOnly) {
               btn.setEnabled(false);
               btn.setClickable(false);
            }
         }

         btn = mActivity.findViewById(R.id.ibAtLocation);
         if (btn != null) {
            btn.setOnClickListener(mArrivedAtLocationListener);
            if (mReadOnly) {
               btn.setEnabled(false);
               btn.setClickable(false);
            }
         }

         btn = mActivity.findViewById(R.id.ibWorkStart);
         if (btn != null) {
            btn.setOnClickListener(mStartWorkListener);
            if (mReadOnly) {
               btn.setEnabled(false);
               btn.setClickable(false);
            }
         }

         btn = mActivity.findViewById(R.id.ibWorkAbort);
         if (btn != null) {
            btn.setOnClickListener(mAbortWorkListener);
            if (mReadOnly) {
               btn.setEnabled(false);
               btn.setClickable(false);
            }
         }

         btn = mActivity.findViewById(R.id.ibTimesheet);
         if (btn != null) {
            btn.setOnClickListener(mTimesheetListener);
            if (mReadOnly) {
               btn.setEnabled(false);
               btn.setClickable(false);
            }
         }

         // The work order and attachments buttons only show information, so they stay active even
         // in read-only mode.
         btn = mActivity.findViewById(R.id.workOrder);
         if (btn != null) {
            btn.setOnClickListener(mWorkorderListener);
         }

         btn = mActivity.findViewById(R.id.attachments);
         if (btn != null) {
            btn.setOnClickListener(mAttachmentsListener);
         }

         // An order already in the working state skips this screen: WorkOrderWorkingActivity opens
         // with the same planning id and this activity finishes; any other status just sets the
         // toolbar.
         if (!mReadOnly) {
            String status = PlanningOp.getWorkOrderStatus(mPlanningId);

            if (status.contains(PlanningOp.StatusWorkOrder.WorkOnWorkOrder.toString())) {
               Intent i = new Intent().setClass(mActivity, WorkOrderWorkingActivity.class);
               i.putExtra("PlanningId", mPlanningId);
               startActivity(i);
               mActivity.finish();
            } else {
               refreshToolbarStatus(status);
            }
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stops UI updates while in the background; onResume restarts the notifier after refreshing
      // from the database.
      mUINotifier.pause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      AppContext.currentActivity = "WorkOrderDetails";
      // The database is read before the notifier restarts; if it reports pending messages of type
      // 0, a "Planning" message is fed through it.
      refreshScreen();

      mUINotifier.start();
      if (mUINotifier.hasMessages(0)) {
         mUINotifier.onDataReceived("Planning");
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      mUINotifier.stop();
   }

   @Override
   public void onBackPressed() {
      // Read-only viewers leave without any status check.
      if (mReadOnly) {
         finish();
         return;
      }

      try {
         AutoLogoffService.setTouchTimestamp();
         // check if there is an active WorkOrder
         String status = PlanningOp.getWorkOrderStatus(mPlanningId);
         // Exact matches here, unlike the contains checks in refreshToolbarStatus: no status
         // (stored as two single quotes) or an ended, declined or reset order goes back to
         // PlanningCalendarActivity, where CLEAR_TOP removes the activities above an existing
         // calendar instance; any other status counts as open and needs confirmation.
         if (status.equals("''") || status.equals("EndWorkingOnWorkOrder") ||
             status.equals("NotWorkedOnWorkOrder") || status.equals("ResetWorkOrder")) {

            Intent i = new Intent(AppContext.getContext(), PlanningCalendarActivity.class);
            i.putExtra("ReadOnly", false);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(i);

         } else {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
            builder.setMessage(AppPreferences.getTranslation("Are you sure you want to exit? This will end the current WorkOrder."));
            builder.setTitle(AppPreferences.getTranslation("Confirm"));

            builder.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Proceeding opens the timesheet for this order and finishes this screen; the
                  // status itself is not changed here.
                  Intent i = new Intent().setClass(mActivity, WorkOrderTimesheetActivity.class);
                  i.putExtra("WorkOrderId", mWorkOrderRow.getRowId());
                  i.putExtra("PlanningId", mWorkOrderRow.getPlanningId());
                  startActivity(i);
                  finish();
               }
            });

            builder.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {

                  dialog.cancel();
               }

            });
            builder.show();
         }
      } catch (Exception ce) {
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      boolean returnValue = super.onCreateOptionsMenu(menu);

      if (!mReadOnly) {
         // findItem relies on the base class having inflated a menu that holds viewplanning_icon;
         // the item is shown only for editable sessions.
         planningSelector = menu.findItem(R.id.viewplanning_icon);
         planningSelector.setShowAsAction(2);
         planningSelector.setVisible(true);
      }

      return returnValue;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Home acts like the back key, so the same status checks and confirmation apply.
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         return false;
      }

      if (item.getItemId() == R.id.connectivity_icon) {
         return super.onOptionsItemSelected(item);
      }

      // Opens the calendar read-only on top of this screen, without CLEAR_TOP, so going back
      // returns here.
      if (item.getItemId() == R.id.viewplanning_icon) {
         Intent i = new Intent(AppContext.getContext(), PlanningCalendarActivity.class);
         i.putExtra("ReadOnly", true);
         mActivity.startActivity(i);

         return super.onOptionsItemSelected(item);
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Re-reads both the row and the status so the toolbar matches the database; unlike onCreate it
    * also runs in read-only mode, and a vanished row finishes the screen.
    */
   private void refreshScreen() {
      mWorkOrderRow = WorkOrderOp.getRow(mPlanningId);
      if (mWorkOrderRow == null) {
         finish();
      } else {
         String status = PlanningOp.getWorkOrderStatus(mPlanningId);
         refreshToolbarStatus(status);
         if (infoFrag != null) {
            infoFrag.displayScreen(mPlanningId, mReadOnly.booleanValue());
         }
      }
   }

   /**
    * The status is matched with contains, so the first name found in the chain below (StartTravel,
    * AbortTravel, ArrivedLocation, WorkOnWorkOrder, NotWorkedOnWorkOrder, EndWorkingOnWorkOrder,
    * NoActionPermitted) wins; for example, a status holding both StartTravel and ArrivedLocation
    * gets the travelling layout. Buttons a branch does not touch keep their previous visibility.
    */
   private void refreshToolbarStatus(String status) {
      // A null, empty, two-quote or reset status shows the starting set: start travel, at location
      // and start work.
      if (status == null || status.length() == 0 || status.equals("''") ||
          status.contains(PlanningOp.StatusWorkOrder.ResetWorkOrder.name())) {
         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTimesheet).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.GONE);

         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.VISIBLE);

      }

      // Null was handled above and must stop here, since every check below calls contains on the
      // string.
      if (status == null) {
         return;
      }

      // While travelling, only abort travel and arrived remain.
      if (status.contains(PlanningOp.StatusWorkOrder.StartTravel.name())) {
         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTimesheet).setVisibility(View.GONE);

         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.VISIBLE);

      } else if (status.contains(PlanningOp.StatusWorkOrder.AbortTravel.name())) {
         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTimesheet).setVisibility(View.GONE);

         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.VISIBLE);

      } else if (status.contains(PlanningOp.StatusWorkOrder.ArrivedLocation.name())) {
         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTimesheet).setVisibility(View.GONE);

         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.VISIBLE);

      } else if (status.contains(PlanningOp.StatusWorkOrder.WorkOnWorkOrder.name())) {
         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.VISIBLE);

      } else if (status.contains(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.name())) {
         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTimesheet).setVisibility(View.GONE);

         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.VISIBLE);

      } else if (status.contains(PlanningOp.StatusWorkOrder.EndWorkingOnWorkOrder.name())) {
         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTimesheet).setVisibility(View.GONE);

         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.VISIBLE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.VISIBLE);

      } else if (status.contains(PlanningOp.StatusWorkOrder.NoActionPermitted.name())) {
         mActivity.findViewById(R.id.ibTravelStart).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTravelAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibAtLocation).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkStart).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibWorkAbort).setVisibility(View.GONE);
         mActivity.findViewById(R.id.ibTimesheet).setVisibility(View.GONE);

      }
   }

   /**
    * Warns when today is before or after the planned start day; the same day gives the plain
    * question. Example: planned start tomorrow gives "Start work is earlier than scheduled!". A
    * date failure is printed and falls back to the plain question.
    */
   private View.OnClickListener mStartWorkListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
         try {
            AutoLogoffService.setTouchTimestamp();
         } catch (Exception e) {

            e.printStackTrace();
         }

         String warning = "";

         try {
            if (DateOp.getTODAY().before(DateOp.getShortDate(mWorkOrderRow.getPlannedStart()))) {
               warning = AppPreferences.getTranslation("Start work is earlier than scheduled!");
            } else if (DateOp.getTODAY().after(DateOp.getShortDate(mWorkOrderRow.getPlannedStart()))) {
               warning = AppPreferences.getTranslation("Start work is later than scheduled!");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (warning == "") {
            warning = AppPreferences.getTranslation("Start work for this work order?");
         }

         CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mActivity);
         alert.setMessage(warning);
         alert.setTitle(AppPreferences.getTranslation("Confirm"));
         alert.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

               // The status is re-read after the update; only when it now contains WorkOnWorkOrder
               // does the working screen open, and setWorkOrderStatus swallows errors, so a failed
               // update leaves the user on this screen.
               setWorkOrderStatus(PlanningOp.StatusWorkOrder.WorkOnWorkOrder, "WorkOnWorkOrder", "");
               dialog.dismiss();
               String status = PlanningOp.getWorkOrderStatus(mPlanningId);

               if (status.contains(PlanningOp.StatusWorkOrder.WorkOnWorkOrder.toString())) {
                  Intent i = new Intent().setClass(mActivity, WorkOrderWorkingActivity.class);
                  i.putExtra("PlanningId", mPlanningId);
                  startActivity(i);
                  mActivity.finish();
               }

            }
         });
         alert.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

               dialog.cancel();
            }
         });

         alert.show();

      }
   };

   /**
    * The dialog offers navigate or don't navigate as two image checkboxes whose Boolean tags hold
    * the selection; don't navigate starts selected, and without a connection both are disabled so
    * that default stays.
    */
   private View.OnClickListener mStartTravelListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         final boolean connected = DeviceFeatureManager.isConnected();
         CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
         dialog.setTitle(AppPreferences.getTranslation("Confirm"));
         LayoutInflater inflater = getLayoutInflater();
         View dialoglayout = inflater.inflate(R.layout.start_drive_layout, null);
         TextView title = (TextView) dialoglayout.findViewById(R.id.message);
         title.setText(AppPreferences.getTranslation("Start Travel for this work order?"));

         // create the options
         final TextView textNo = (TextView) dialoglayout.findViewById(R.id.textNo);
         textNo.setText(AppPreferences.getTranslation("Dont Navigate"));

         final TextView textYes = (TextView) dialoglayout.findViewById(R.id.textYes);
         textYes.setText(AppPreferences.getTranslation("Navigate"));

         final ImageView checkboxNo = (ImageView) dialoglayout.findViewById(R.id.imgCheckboxNo);
         checkboxNo.setTag(true);
         final ImageView checkboxYes = (ImageView) dialoglayout.findViewById(R.id.imgCheckboxYes);
         checkboxYes.setTag(false);

         // Clicking an unchecked box checks it and unchecks the other, while clicking the checked
         // one does nothing, so exactly one option is always selected.
         checkboxNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               if (!(Boolean) v.getTag()) {
                  ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_checked));
                  v.setTag(true);
                  checkboxYes.setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_unchecked));
                  checkboxYes.setTag(false);
               }

            }
         });

         checkboxYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               if (!(Boolean) v.getTag()) {
                  ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_checked));
                  v.setTag(true);
                  checkboxNo.setImageDrawable(getResources().getDrawable(R.drawable.changed_planning_unchecked));
                  checkboxNo.setTag(false);
               }

            }
         });

         final TextView noInternetText = (TextView) dialoglayout.findViewById(R.id.nointernet);

         if (connected) {
            checkboxNo.setEnabled(true);
            checkboxYes.setEnabled(true);
            textNo.setTextColor(getResources().getColor(R.color.simon_text_color));
            textYes.setTextColor(getResources().getColor(R.color.simon_text_color));

            noInternetText.setText(AppPreferences.getTranslation("Navigation uses your internet" + "connection and thus consumes data."));

         } else {
            checkboxNo.setEnabled(false);
            checkboxYes.setEnabled(false);
            textNo.setTextColor(getResources().getColor(R.color.actionBarGrey));
            textYes.setTextColor(getResources().getColor(R.color.actionBarGrey));

            BlinkAnimation animation = new BlinkAnimation();
            // A repeat count of -1 is Animation.INFINITE, so the offline notice blinks until the
            // dialog closes.
            animation.setRepeatCount(-1);
            noInternetText.startAnimation(animation);
            noInternetText.setText(AppPreferences.getTranslation("Navigation not possible, no internet connection."));

         }

         dialog.setView(dialoglayout);
         dialog.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.cancel();
            }
         });
         dialog.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

               // The travel status is recorded before the optional navigation launch.
               setWorkOrderStatus(PlanningOp.StatusWorkOrder.StartTravel, "StartTravel", "");

               // The choice is read back from the Yes checkbox tag through the shown dialog's own
               // view.
               boolean goNavigate = (boolean) ((ImageView) ((AlertDialog) dialog).findViewById(R.id.imgCheckboxYes)).getTag();
               if (goNavigate) {
                  
                  WorkOrderOp.RowData rowData = WorkOrderOp.getRow(mPlanningId);
                  
                  // The destination is address, zip code and city joined by ", " and URL-encoded;
                  // the zip is left out when empty or the two-quote placeholder. Example: address
                  // "Main 1", zip "''", city "X" gives daddr "Main 1, X".
                  Uri gmmIntentUri =
                        Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(rowData.getLocationAddress() + ", " +
                                  ((rowData.getLocationZipCode().length() > 0 && !rowData.getLocationZipCode().equals("''")) ? rowData.getLocationZipCode()
                                                                                                                             + ", " : "") +
                                  rowData.getLocationCity()));
                  Intent NavIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                  // Naming the maps activity sends the intent straight to that app instead of
                  // letting the system choose a handler.
                  NavIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                  startActivity(NavIntent);
               }
               dialog.dismiss();
               // Reloads so the toolbar switches to the travelling layout.
               refreshScreen();

            }
         });

         dialog.show();

      }

   };

   
   private View.OnClickListener mWorkorderListener = new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  // Connectivity here is judged by the local IP address: null or "Unavailable" counts
	    	  // as offline, which differs from the DeviceFeatureManager check used by the travel
	    	  // dialog.
	    	  String ipAdd = AppPreferences.getLocalIpAddress();
              final boolean connected = ipAdd == null || ipAdd.equals("Unavailable") ? false : true;
	         if (!connected) {
	            CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
	            dialog.setMessage(AppPreferences.getTranslation("Unable to show Work Order, you don't have an internet connection."));
	            dialog.setTitle(AppPreferences.getTranslation("Warning"));
	            dialog.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	                  dialog.cancel();
	               }
	            });
	            dialog.show();
	         } else {
	            // Online, MARestAsyncTask runs with the WORKORDERDIGITALPRESENTATION action for
	            // this work order id.
	            new MARestAsyncTask(Long.toString(mWorkOrderRow.getRowId()), MARestAsyncTask.Action.WORKORDERDIGITALPRESENTATION, mActivity).execute();
	         }

	      }
	   };
	   
	   private View.OnClickListener mAttachmentsListener = new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  // Both the work order and its location are passed as data owners; a HashMap is
		    	  // Serializable, so it travels in the Intent as one extra.
		    	  HashMap<String, Long> dataOwners = new HashMap<String, Long>();
		    	  dataOwners.put("WorkOrder", mWorkOrderRow.getRowId());
		    	  dataOwners.put("Location", mWorkOrderRow.getLocationId());
		         Intent intent = new Intent().setClass(AppContext.getContext(),AttachmentsActivity.class);
		         
		         intent.putExtra("DataOwners", dataOwners); 
		         startActivity(intent);
		      }
		   };

   private View.OnClickListener mArrivedAtLocationListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

         CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
         builder.setMessage(AppPreferences.getTranslation("Arrived at work order location?"));
         builder.setTitle(AppPreferences.getTranslation("Confirm"));

         builder.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.cancel();
            }
         });
         builder.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               // After recording arrival, TimeRegistrationActivity opens with cancelling disabled
               // and work times hidden; request code 2 makes onActivityResult refresh when it
               // returns RESULT_OK.
               setWorkOrderStatus(PlanningOp.StatusWorkOrder.ArrivedLocation, "ArrivedLocation", "");

               Intent i = new Intent(AppContext.getContext(), TimeRegistrationActivity.class);
               i.putExtra("WorkOrderId", mWorkOrderRow.getRowId());
               i.putExtra("UserId", mUserId);
               i.putExtra("PlanningId", mPlanningId);
               i.putExtra("AllowCancel", false);
               i.putExtra("ShowWorkTimes", false);

               startActivityForResult(i, 2);
            }
         });

         builder.show();
      }
   };

   private View.OnClickListener mAbortTravelListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

         CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
         builder.setMessage(AppPreferences.getTranslation("Are you sure you want to abort travel?"));
         builder.setTitle(AppPreferences.getTranslation("Confirm"));

         builder.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

               dialog.cancel();

            }
         });
         builder.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               // Same flow as arrival but with AbortTravel, which setWorkOrderStatus records
               // without adjusting planning times.
               setWorkOrderStatus(PlanningOp.StatusWorkOrder.AbortTravel, "AbortTravel", "");

               Intent i = new Intent(AppContext.getContext(), TimeRegistrationActivity.class);
               i.putExtra("WorkOrderId", mWorkOrderRow.getRowId());
               i.putExtra("UserId", mUserId);
               i.putExtra("PlanningId", mPlanningId);
               i.putExtra("AllowCancel", false);
               i.putExtra("ShowWorkTimes", false);

               startActivityForResult(i, 2);

            }
         });

         builder.show();

      }
   };

   /**
    * Declining needs two confirmations: the first collects a reason, the second shows it with a
    * warning that the order leaves only this device's planning.
    */
   private View.OnClickListener mAbortWorkListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);

         dialog.setTitle(AppPreferences.getTranslation("Confirm"));

         LayoutInflater inflater = getLayoutInflater();

         final View dialoglayout = inflater.inflate(R.layout.reason_not_working_dialog, null);

         TextView title = (TextView) dialoglayout.findViewById(R.id.message);
         title.setText(AppPreferences.getTranslation("Please add reason for not working on this Workorder"));

         dialog.setView(dialoglayout);

         dialog.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.cancel();
            }
         });

         dialog.setPositiveButton(AppPreferences.getTranslation("Proceed"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

               // Read when the first dialog's Proceed is pressed and kept final for the second
               // dialog; an empty reason is accepted.
               final String reason = ((EditText) dialoglayout.findViewById(R.id.reason)).getText().toString();

               CustomAlertDialogBuilder d2 = new CustomAlertDialogBuilder(mActivity);
               d2.setMessage(AppPreferences.getTranslation("Your reason:") + "\n\n" + reason + "\n\n" +
                             AppPreferences.getTranslation("The workorder will be removed from your phone/tablet planning ONLY.") +
                             "\n\n" +
                             AppPreferences.getTranslation("If you want it back, ask the backoffice to update your planning!"));

               d2.setTitle(AppPreferences.getTranslation("Warning"));

               d2.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {

                     dialog.cancel();
                  }
               });

               d2.setPositiveButton(AppPreferences.getTranslation("Confirm"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog2, int whichButton) {
                     // htmlEncode escapes characters such as < and & before the reason is placed
                     // in the outgoing message; the timesheet then opens and this screen finishes.
                     setWorkOrderStatus(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder, "NotWorkedOnWorkOrder", TextUtils.htmlEncode(reason));
                     dialog2.dismiss();

                     Intent i = new Intent().setClass(mActivity, WorkOrderTimesheetActivity.class);
                     i.putExtra("WorkOrderId", mWorkOrderRow.getRowId());
                     i.putExtra("PlanningId", mWorkOrderRow.getPlanningId());
                     startActivity(i);
                     mActivity.finish();
                  }
               });

               d2.show();

            }
         });

         dialog.show();

      }
   };

   private View.OnClickListener mTimesheetListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         try {
            // Refreshes the auto-logoff timer; failures are ignored so the timesheet still opens.
            AutoLogoffService.setTouchTimestamp();
         } catch (Exception ce) {
         }
         Intent i = new Intent().setClass(mActivity, WorkOrderTimesheetActivity.class);
         i.putExtra("WorkOrderId", mWorkOrderRow.getRowId());
         i.putExtra("PlanningId", mWorkOrderRow.getPlanningId());
         startActivity(i);
      }
   };

   /**
    * Works in two steps: for NotWorkedOnWorkOrder, WorkOnWorkOrder, StartTravel and
    * ArrivedLocation it may first adjust and queue planning times, then it records the status
    * change unless already present. Any exception is printed and swallowed, so callers cannot tell
    * whether the update happened.
    */
   private final void setWorkOrderStatus(PlanningOp.StatusWorkOrder status, String statusName, String reason) {
      try {

         if (status == PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder ||
             status == PlanningOp.StatusWorkOrder.WorkOnWorkOrder ||
             status == PlanningOp.StatusWorkOrder.StartTravel || status == PlanningOp.StatusWorkOrder.ArrivedLocation) {

            // For a declined order, now is passed as the single time to updateLocalPlanningTimes,
            // but never less than planned start plus 5 minutes. Example: planned start 10:00, now
            // 10:02 gives 10:05; now 11:00 stays 11:00.
            if (status.equals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder)) {

               List<String> sqlList = null;

               Calendar cal = Calendar.getInstance();

               sqlList = new ArrayList<String>();

               PlanningOp.RowData rd =
                     PlanningOp.getRow(mPlanningId);
               
               Calendar calPlannedStart = Calendar.getInstance();
               calPlannedStart.setTime(DateOp.getDateValue(rd.getPlannedStarted()));
               
               if (rd != null && rd.getIsNew() != true) {
                  if (cal.before(calPlannedStart)) {
                     cal.setTime(calPlannedStart.getTime());
                     cal.add(Calendar.MINUTE, 5);
                  }
               }
               
               // Integer division truncates, so 4 minutes 59 seconds counts as 4 and is moved to
               // start plus 5 minutes; a negative difference is moved as well.
               if (((cal.getTimeInMillis() - calPlannedStart.getTimeInMillis()) / (60 * 1000)) < 5) {
                  cal.setTime(calPlannedStart.getTime());
                  cal.add(Calendar.MINUTE, 5);
               }
               
               PlanningOp.updateLocalPlanningTimes(mPlanningId, cal.getTime());

               sqlList.add(PlanningOp.composePlanningTableUpdateMessage(mPlanningId, cal.getTime()));

               Date dtm = new Date();

               // The queued row carries the same Date as its message timestamp, then the sender
               // task is started to deliver it.
               MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(dtm), sqlList, null), dtm);

               MASendAsyncTask.startMASendAsyncTask(false);

            } else if (MemoOp.getPlanningIsFirstAction("Planning", Long.toString(mPlanningId))) {

               // And create a record in the MaSend table to the back office.
               List<String> sqlList = null;

               Calendar cal = Calendar.getInstance();


               // For the first action on this planning, as MemoOp reports it, the planning is
               // moved to start now and last its planned minutes. Example: 90 planned minutes at
               // 14:00 gives 14:00 to 15:30.
               Calendar calEnd = Calendar.getInstance();
               PlanningOp.RowData rd = PlanningOp.getRow(mPlanningId);

               calEnd.add(Calendar.MINUTE, rd.calculatePlannedMinutes());

               PlanningOp.updateLocalPlanningTimes(mPlanningId, cal.getTime(), calEnd.getTime());

               sqlList = new ArrayList<String>();

               sqlList.add(PlanningOp.composePlanningTableUpdateMessage(mPlanningId, cal.getTime(), calEnd.getTime()));

               Date dtm = new Date();

               String dtmm = DateOp.toXmlString(dtm);
               MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(dtmm, sqlList, null), dtm);

               // A second queued row marks the planning as accepted by the logged-in user; both
               // rows share the same timestamp.
               sqlList = new ArrayList<String>();

               sqlList.add(PlanningOp.composeSingleTableUpdateMessagePlanningAccepted(mPlanningId, AppPreferences.getLoggedInUserId(), dtm));

               MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(dtmm, sqlList, null), dtm);

               MASendAsyncTask.startMASendAsyncTask(false);
            }
         }

         // The time updates above have already run; if the stored status already contains this
         // name, or is null, nothing more is written or sent, which keeps repeated taps from
         // queuing duplicate status messages.
         String prevStatus = PlanningOp.getWorkOrderStatus(mPlanningId);
         if (prevStatus == null || prevStatus.contains(status.name())) {
            return; // don't insert status if already set
         }
         
         // The local status is stored first, then a result message with the status name, work
         // order id, planning id and reason is queued and the sender started.
         PlanningOp.updateWorkOrderStatus(mPlanningId, status);
         Date dt = new Date();
         MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(dt), statusName, mWorkOrderRow.getRowId(), 0,
                                                                                       mPlanningId, reason), dt);
         MASendAsyncTask.startMASendAsyncTask(false);

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {

      super.onActivityResult(requestCode, resultCode, intent);

      // Request code 2 comes from the arrived and abort-travel flows; other results, and cancelled
      // ones, leave the screen as is.
      if (resultCode == RESULT_OK && requestCode == 2) {
         refreshScreen();
      }
   }
}
