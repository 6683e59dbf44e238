package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.SyncOp;
import com.dalnolia.simon.dao.ScreenContentOp;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Non-cancelable dialog that shows initial sync progress from WS notifications. A 30-second
 * watchdog offers to keep waiting or to exit when no notification arrives.
 */
public class InitialSyncDialog extends DialogFragment implements WsService.DataReceivedListener {

	/**
	 * Listens for every initial-sync table name. A name outside mInitialSyncTableNames is treated
	 * as completion.
	 */
	private final WsUINotifier mUINotifier = new WsUINotifier(this, SyncOp.getAllInitialSyncTableNames());
	
	private DialogFragment mDialog = null;

	private View mView = null;
	private TextView mTableAmount = null;
	private TextView mTableName = null;
	private ProgressBar mProgressBar = null;
	private ProgressBar mProgressBarTranslations = null;
	private ImageView mRotatingIcon = null;
	
	private List<String> mInitialSyncTableNames = null;
	/**
	 * 1-based index of the furthest table seen so far; 0 means none yet.
	 */
	private int mPositionLastSyncedTable = 0;
	/**
	 * Number of notifications received in a row for the current table.
	 */
	private int mInsertedCounter = 1;
	/**
	 * Default maximum of the translations bar. onCreateView sets the bar maximum to this value
	 * lowered by the number of ScreenContent rows already stored.
	 */
	private int mProgressBarMax = 54;
	private String mSettingsText = null;
	private String mTranslationsText = null;
	// Timer
	private Timer mTimer = new Timer();
	/**
	 * 30000 ms, so 30 s without a notification brings up the kickstart prompt.
	 */
	private long mTimerInterval = 30000l;
	private AlertDialog mKickstartDialog = null;
	private AlertDialog mInterruptDialog = null;

	// Strings
	private Boolean mRotationToggle = true;
	private String mKickstartTitle = null;
	private String mKickstartText = null;
	private String mKickstartPositiveButton = null;
	private String mKickstartNegativeButton = null;
	
	@Override
	public void onDataReceived(String tableName) {

		// Any table name outside the initial-sync list ends the dialog and brings HomeActivity
		// back.
		if (mInitialSyncTableNames.contains(tableName)) {
			// Animate rotating-icon
	        RotateAnimation anim;
		    // Rotate the icon 180/360 degrees depending on toggle value.
	        anim = new RotateAnimation((mRotationToggle ? 360.0f : 180.0f), (mRotationToggle ? 180.0f : 0.0f), 
	        		                    Animation.RELATIVE_TO_SELF, 0.5f, 
	        		                    Animation.RELATIVE_TO_SELF, 0.5f);
	        
	        anim.setInterpolator(new LinearInterpolator());
	        anim.setRepeatCount(0);
	        anim.setDuration(500);
	        anim.setFillAfter(true);
	        mRotatingIcon.startAnimation( anim );		
			mRotationToggle = !mRotationToggle;

	        // Restart timer that will try to kickstart after no change within specified timespan
			if (mKickstartDialog==null || !mKickstartDialog.isShowing()){
				mTimer.cancel();
				mTimer = new Timer();
		        mTimer.schedule(new KickstartTimerTask(), mTimerInterval);
			}
			
			// Determine current tablename being processed.
			int idx = mInitialSyncTableNames.indexOf(tableName) + 1;
			// The same table again only bumps the counter. An earlier table changes neither the
			// counter nor the bars, so progress never moves back.
			if (idx == mPositionLastSyncedTable){
				mInsertedCounter++;
			}
			else if(idx > mPositionLastSyncedTable){
				mInsertedCounter = 1;
				mPositionLastSyncedTable = idx;
				// Update main progressbar with received table-name (only if new table)
		        mProgressBar.setProgress(mPositionLastSyncedTable);
				String tableAmount =  mPositionLastSyncedTable + "/" +  mInitialSyncTableNames.size();
		        mTableAmount.setText(tableAmount);
			}
	        
	        String tableNameText = "";
	        if (tableName.equals("GeneralSettings")){
	        	// First do general settings
	        	tableNameText = mSettingsText + " (" + String.valueOf(mInsertedCounter) + ")";
	        } 
	        else if (tableName.equals("ScreenContent")){
	        	// Next sync the translations (ScreenContent)
		        tableNameText = mTranslationsText + " (" + String.valueOf(mInsertedCounter) + ")";	
		        // Display second progressbar
		        mProgressBarTranslations.setVisibility(View.VISIBLE);
		        // Clamped to the bar maximum, e.g. 60 notifications on a max of 54 shows 54.
		        mProgressBarTranslations.setProgress(mInsertedCounter<mProgressBarTranslations.getMax()? mInsertedCounter : mProgressBarTranslations.getMax());
	        }
	        else { 
	        	// Inform initial sync about current tablename, with a counter if same tablename for multiple records is received.
	        	tableNameText = AppPreferences.getTranslation("Syncing table: "+tableName) + " (" + String.valueOf(mInsertedCounter) + ")";
		        // Hide second progressbar
		        mProgressBarTranslations.setVisibility(View.INVISIBLE);
	        }
	        mTableName.setText(tableNameText);
	        
		}
		else{
			// Initial Sync is completed, close dialog.
			mDialog.dismiss();
		    // Switch back to Home Activity
			Intent i = new Intent().setClass(mDialog.getActivity(), HomeActivity.class);
			// CLEAR_TOP returns to the existing HomeActivity and closes the activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mDialog.getActivity().startActivity(i);
		}
	}
	
	// Factory
    public static InitialSyncDialog newInstance() {
    	InitialSyncDialog frag = new InitialSyncDialog();
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// Listeners reach the host activity through this reference. setRetainInstance keeps fields
    	// such as the sync position across activity recreation.
    	mDialog = this;
    	
        // retain this fragment
        setRetainInstance(true);
        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Only DUTCH gets its own title; any other language gets the English one.
    	Dialog dialog =  super.onCreateDialog(savedInstanceState);
        if(dialog != null){
        	// Set UI caption depending on customer language
    		switch(AppContext.getLicenseData().getCustomerLanguage()){
    			case DUTCH: {
    				dialog.setTitle("Eenmalige Startup");
    				break;
    			}
    			case ENGLISH:{
    				dialog.setTitle("Initial Sync");
    				break;
    			}
    			default:{
    				dialog.setTitle("Initial Sync");
    				break;
    			}
    		}       
        }
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  		mView = inflater.inflate(R.layout.initial_sync_dialog, null);
		
  		// Table names are reloaded on every view creation, while the retained position and counter
  		// carry over.
  		mInitialSyncTableNames = SyncOp.getInitialSyncTableNames();
  		
        // Kickstart timer to time incoming change notifications
        // (the timer may already be cancelled when the view is recreated)
        mTimer.cancel();
        // A fresh Timer is needed because the previous one may already be cancelled.
        mTimer = new Timer();
        mTimer.schedule(new KickstartTimerTask(), mTimerInterval);
  		// Retrieve and set UI components
  		mTableAmount = (TextView) mView.findViewById(R.id.tableAmount);
  		mTableName = (TextView) mView.findViewById(R.id.tableName);
		mRotatingIcon = (ImageView) mView.findViewById(R.id.rotatingIcon);
  		mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
  		mProgressBarTranslations = (ProgressBar) mView.findViewById(R.id.progressBarTranslations);
  		
  		// Check if any screencontent-records are available locally
  		int records = ScreenContentOp.CountTableRows();  	
  		// records / 10 is integer division, e.g. 125 rows lower the max by 12, from 54 to 42.
  		int progressBarMax = mProgressBarMax;
  		if (records > 0){
  			// Decrease the ProgressbarMax by one per 10 rows of already synced data.
  			progressBarMax -= Math.round(records / 10);
  		}
  		mProgressBarTranslations.setMax(progressBarMax);
        // Assign OnClick to button 
        Button interruptButton = (Button) mView.findViewById(R.id.interruptButton);
        interruptButton.setOnClickListener(mInterruptClickListener);

        TextView txtView1 = (TextView) mView.findViewById(R.id.text1);
        TextView txtView2 = (TextView) mView.findViewById(R.id.text2);

        
        // Set UI strings depending on customer language
		switch(AppContext.getLicenseData().getCustomerLanguage()){
			case DUTCH: {
	    		mSettingsText =  "Settings";
				mTranslationsText = "ophalen Vertalingen";
		        txtView1.setText("Welkom!\nBij het eerste gebruik haalt Simon de basis gegevens van jouw kantoorprogramma op. Dit kan eventjes duren, heb een beetje geduld.");
		        txtView2.setText("Dit is het enige moment waarop een internet verbinding verplicht is. Na deze eenmalige stap werkt Simon on- en offline door elkaar heen!");
		        interruptButton.setText("Onderbreken");

		        mKickstartTitle = "Waarschuwing";
		        mKickstartText = "Simon ziet dat het contact met je kantoorprogramma moeizaam verloopt. Helaas moet de initiele sync klaar zijn alvorens je off-line kunt werken.\n" +
		        		         "Simon probeert al om de verbinding te herstellen. Je kunt het eventueel ook later proberen.";
				mKickstartNegativeButton = "Later Proberen";
				mKickstartPositiveButton = "Doorgaan";
				break;
			}
			case ENGLISH:{
				mSettingsText =  "Settings";
				mTranslationsText = "getting Translations";
		        txtView1.setText("Initial one-time database sync in progress. All BackOffice data will be synced to this mobile device. Please be patient, this process could take a while.");
		        txtView2.setText("During this process an internet connection is required. After the initial sync has been completed, Simon works independent of the current internet connection.");
		        interruptButton.setText("Interrupt");
		        
		        mKickstartTitle = "Warning";
		        mKickstartText = "Simon notices a poor internet connectivity to your office program. Unfortunately the initial sync must complete before working off-line is possible.\n" +
		   		                 "Simon is already trying to re-establish the connection. You can also decide to try again later.";
				mKickstartNegativeButton = "Try later";
				mKickstartPositiveButton = "Continue";
				break;
			}
			default:{
				mSettingsText =  "Settings";
				mTranslationsText = "getting Translations";
		        txtView1.setText("Initial one-time database sync in progress. All BackOffice data will be synced to this mobile device. Please be patient, this process could take a while.");
		        txtView2.setText("During this process an internet connection is required. After the initial sync has been completed, Simon works independent of the current internet connection.");
		        interruptButton.setText("Interrupt");
		        
		        mKickstartTitle = "Warning";
		        mKickstartText = "Simon notices a poor internet connectivity to your office program. Unfortunately the initial sync must complete before working off-line is possible.\n" +
		            		     "Simon is already trying to re-establish the connection. You can also decide to try again later.";
				mKickstartNegativeButton = "Try Later";
				mKickstartPositiveButton = "Continue";				
				break;
			}
		}       

        // Assign initial default text (overwritten when sync events are received)
        mTableAmount.setText(mPositionLastSyncedTable + "/" +  mInitialSyncTableNames.size());

        // Assign maximum progress to total-progressbar (= amount of tables).
  		mProgressBar.setMax(mInitialSyncTableNames.size());
        // Restores the retained position when the view is recreated.
        mProgressBar.setProgress(mPositionLastSyncedTable);

        
        // Disable closing this dialog
        setCancelable(false);

        // Start listening to WS-notifications
        mUINotifier.start();
        
        return mView;
    }
    
    private final View.OnClickListener mInterruptClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View view) {
	        	// Prompt whether user intentionally wants to kill the initial sync
			
				String text = "This initial sync will continue where you left off as soon as you start Simon again.";
		        // English is the default; only DUTCH overrides it, so any other language keeps
		        // these strings.
		        String title = "Warning";
		        String btnPositive = "Continue";
		        String btnNegative = "Abort Sync";
	    		switch(AppContext.getLicenseData().getCustomerLanguage()){
	    			case DUTCH: {
	    				text = "Deze eenmalige synchronisatie  gaat verder waar je gebleven bent zodra je Simon weer opstart. ";
	    		        title = "Waarschuwing";
	    		        btnPositive = "Doorgaan";
	    		        btnNegative = "Afbreken Sync";
	    		        break;
	    			}
	    		}       
	
		    	final CustomAlertDialogBuilder abortDialog = new CustomAlertDialogBuilder(mDialog.getActivity());
		    	abortDialog.setTitle(title);
			    abortDialog.setMessage(text);
			    abortDialog.setCancelable(false);
			    // "Abort Sync" marks the exit and returns to HomeActivity, whose onResume starts
			    // the exit activity.
			    abortDialog.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		        		// Exit the app
		        		AppContext.goToExit = true;

		    			mDialog.dismiss();
						// Exit from all activity dialogs by directly switching to HomeActivity
						Intent intent = new Intent().setClass(mDialog.getActivity(), HomeActivity.class); 
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mDialog.getActivity().startActivity(intent);	        			
		            }
		        });
			    // Closing the prompt leaves the sync and the watchdog running.
			    abortDialog.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// Close dialog and continue sync
		            	dialog.dismiss();
		            }
		        });
				
				// Kept so onDestroyView can dismiss it with the view.
				mInterruptDialog = abortDialog.show();
			}
	};

	
	// Implements callback to launch new dialog from UIhandler
	private Handler timerCallback = new Handler() {
	    // KickstartTimerTask runs on the Timer thread, so it posts here. The dialog is then built
	    // on the looper of the thread that created the fragment.
	    @Override
	    public void handleMessage(Message msg) {
	    	if (msg.obj != mTimer) return;
		    // Prompt to try again to kickstart the synchronisation. Shown when no updates were received within the timer interval.
	    	final CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(mDialog.getActivity());
	    	dialogBuilder.setTitle(mKickstartTitle);
		    dialogBuilder.setMessage(mKickstartText);
		    dialogBuilder.setCancelable(false);
		    dialogBuilder.setNegativeButton(mKickstartNegativeButton, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	        		// Exit the app
		    		AppContext.goToExit = true;
	        		
	    			mDialog.dismiss();
					// Exit from all activity dialogs by directly switching to HomeActivity
					Intent intent = new Intent().setClass(mDialog.getActivity(), HomeActivity.class); 
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mDialog.getActivity().startActivity(intent);	        			
	            }
	        });
		    // The task cancelled the old Timer, so a new one arms the watchdog for another 30 s.
		    dialogBuilder.setPositiveButton(mKickstartPositiveButton, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// Restart timer to let user continue the initial sync
	    	        mTimer = new Timer();
	    	        mTimer.schedule(new KickstartTimerTask(), mTimerInterval);
	            	dialog.dismiss();
	            }
	        });
		    // Kept so onDataReceived skips restarting the watchdog while the prompt shows, and so
		    // onDestroyView can dismiss it.
		    mKickstartDialog = dialogBuilder.show(); 

	     } 
	 }; 
	 
 	
	@Override 
	public void onDestroyView() { 

	    // Notifications and the watchdog stop before the views go, since their callbacks touch
	    // those views.
	    mUINotifier.stop();
		mTimer.cancel();
		if ((mKickstartDialog != null) && mKickstartDialog.isShowing()){
			mKickstartDialog.dismiss();
		}
		if ((mInterruptDialog != null) && mInterruptDialog.isShowing()){
			mInterruptDialog.dismiss();
		}

	    // Detaches the dismiss listener so the dialog closing together with its view does not
	    // dismiss the retained fragment.
	    if ((getDialog() != null) && getRetainInstance()) 
	      getDialog().setOnDismissListener(null); 
	 
	    super.onDestroyView(); 
	} 

	// Internal class instantiation
	private class KickstartTimerTask extends TimerTask {
		private final Timer mOwner = mTimer;
		public void run() {
			// Cancels its own Timer so it fires only once; a later restart always needs a new
			// Timer.
			mOwner.cancel();
			// Try firing WsService sanity check one more time, then display
			// a message that checks whether sync must be continued or aborted.
			WsService.scheduleSanityCheck();
			// Hands off to the handler, because the prompt cannot be built on the Timer thread.
			timerCallback.obtainMessage(0, mOwner).sendToTarget();
		}
	}
	
}
