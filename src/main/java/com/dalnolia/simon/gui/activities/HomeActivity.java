/*
 * Home screen. On creation it sets up the action bar, the version label, the logon button and a
 * logo that depends on the language. It also registers a battery receiver that stores the level in
 * preferences, starts the auto-logoff, web-service and GPS services, and opens the initial sync
 * dialog when no MaHelp rows exist yet. Exit is coordinated through static AppContext flags: when
 * goToExit is set, onResume either finishes once the exit cleanup reports completion, or starts
 * MAExitActivity with a closure message chosen from the exit-reason flags. The back and logon
 * actions both branch on whether a user id is stored.
 */
package com.dalnolia.simon.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaHelpOp;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.IActivityLauncher;
import com.dalnolia.app.services.gps.GPSService;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.MAExitActivity;
import com.dalnolia.simon.gui.dialogs.CleanupDialogActivity;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.TextViewPlus;

import java.util.Date;

public class HomeActivity extends BaseFragmentActivity
{
	/**
	 * Restored from the saved bundle under "IsInitialized"; onCreate sets it to true on every
	 * path.
	 */
	private boolean IsInitialized = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		if (savedInstanceState != null){
			IsInitialized = savedInstanceState.getBoolean("IsInitialized");
		}
		else{
			IsInitialized = false;
		}
		
        if (IsInitialized == false){
        	IsInitialized = true;
        }
        // Start auto-logoff feature
        AutoLogoffService.start();
		
		// Call super
        super.onCreate(savedInstanceState);

        // Load resources
        setContentView(R.layout.home_screen);

        // Set ActionBar
        mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(AppPreferences.getTranslation("Welcome"));
		// The subtitle shows the date and time when the activity was created, and nothing here
		// refreshes it.
		mActionBar.setSubtitle(DateOp.uiDateTimeString(new Date()));

        // Show app version
        try
        {
            TextView flavor = (TextView)mActivity.findViewById(R.id.code);
            // Shows this package's versionName; if the package lookup fails, the message is only
            // logged and the label keeps its layout text.
            flavor.setText(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	LogHelper.LogError(e.getMessage());
        }
        
        // Assign event handlers
        ImageButton iButtonLogon = (ImageButton)mActivity.findViewById(R.id.ibLogon);
        iButtonLogon.setOnClickListener(mLogonClickListener);
        
        // Assign UI caption with translation from db
    	TextViewPlus label = (TextViewPlus)mActivity.findViewById(R.id.labelLogon);
    	label.setText(AppPreferences.getTranslation("Logon"));
    	ImageView textImage = (ImageView)mActivity.findViewById(R.id.logoTextImage);
    	
        // Assign UI image depending on customer language
		switch(AppContext.getLicenseData().getCustomerLanguage()){
			// DUTCH and the default case use the same drawable; only ENGLISH selects the English
			// logo.
			case DUTCH: {
				textImage.setImageDrawable(getResources().getDrawable(R.drawable.welcome_home_transp_text));
				break;
			}
			case ENGLISH:{
				textImage.setImageDrawable(getResources().getDrawable(R.drawable.welcome_home_transp_text_english));
				break;
			}
			default:{
				textImage.setImageDrawable(getResources().getDrawable(R.drawable.welcome_home_transp_text));
				break;
			}
		}       
     
        // Assign device's battery-status as global
        mActivity.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Start services
        WsService.startService();
        GPSService.startService();

        
        // Start the initial sync for a new database (no MaHelp rows synced yet)
        if (MaHelpOp.getCount() == 0 && mFragmentManager.findFragmentByTag("InitialSyncDialog") == null){
	        // The tag lookup stops a recreated activity from showing a second initial sync dialog
	        // while one is still attached.
	        InitialSyncDialog newDialog = InitialSyncDialog.newInstance();
	        newDialog.show(mFragmentManager, "InitialSyncDialog");
	    }

    }

    /**
     * Static, so the same receiver instance is registered in onCreate and unregistered in
     * onDestroy. The raw "level" extra is stored with 0 as the fallback, without scaling by the
     * "scale" extra. The battery-changed broadcast is sticky, so a value arrives right after
     * registration.
     */
    private static final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            AppPreferences.updateSharedPreferences(AppPreferences.KeyNames.DeviceBatteryStatus.toString(), level);
        }
    };
    
    @Override
    protected void onResume() {    	
    	// Prevent redirect to home, then show the exit activity if an exit is pending.
    	AppContext.goToHome = false;

    	super.onResume();
    	// Runs on every resume while goToExit is set. The first pass starts MAExitActivity; once
    	// getSimonExitCompleted reports true on a later resume, finish() closes the home screen.
    	if (AppContext.goToExit){
    		if (AppContext.getSimonExitCompleted()){
    			// Ready with cleanup routine, can now exit app
    			finish();
    		}
    		else{
    			// Do not perform cleanup if license has been deactivated
   				AppContext.performDatabaseCleanup = true;
    			
    			// The reasons are checked in a fixed order: inactivity, no password, license
    			// deactivated, server shutdown. The first one set picks the message, and if none
    			// is set an empty title is passed along.
    			String closureMessage = "";
    			if (AppContext.inactivityExit){
    				closureMessage = AppPreferences.getTranslation("Inactivity for to long, Simon-app will now close.");
    			}
    			else if (AppContext.noPasswordExit){
    				closureMessage = AppPreferences.getTranslation("No password, Simon-app will now close.");
    			}
    			else if (AppContext.licenseDeactivatedExit){
    				closureMessage = AppPreferences.getTranslation("Your license has been deactivated, Simon-app will now close.");
    				// Overrides the true set above, so a deactivated license is the only case that
    				// skips the database cleanup.
    				AppContext.performDatabaseCleanup = false;
    			}
    			else if (AppContext.shutdownCommand){
    				closureMessage = AppPreferences.getTranslation("Server shutdown request.");
    				AppContext.performDatabaseCleanup = true;
    			}
    			
    			// Start exit activity
    			Intent intent = new Intent().setClass(mActivity, MAExitActivity.class);
    		    // Pass along possible error/closure message.
    		    if (closureMessage != null){
        		    Bundle bundle = new Bundle();
        		    bundle.putString("title", closureMessage);
        		    intent.putExtras(bundle);
    		    }
    		    mActivity.startActivity(intent);
    	    }
    	}

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);    	
		// Uses the same key that onCreate reads back.
		savedInstanceState.putBoolean("IsInitialized", IsInitialized);    	
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
            	// The Up button runs the same logic as back, including the auto-logoff touch
            	// timestamp.
            	onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
    	// Store current timestamp of custom touch beacon
        AutoLogoffService.setTouchTimestamp();
 
        // A user id of 0 means nobody is logged on. Back has three paths: a logged-on user gets
        // the BEFORELOGOFF screen, debug logging shows a cleanup question passed as
        // "ErrorMessage", and otherwise the app requests cleanup and starts MAExitActivity.
        // super.onBackPressed is never called, so back does not finish this activity directly.
        if (AppPreferences.getLoggedInUserId() != 0){
	    	// If user is already logged on, try to open his LogOffScreen
    	    ActivityLauncher launcherLogOff = new ActivityLauncher();
    	    launcherLogOff.LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.BEFORELOGOFF);
    	}
    	else if (LogHelper.GetDebugLogLevel() == true){
	    	// Debug mode, quit with confirmation dialog.
    		AppContext.goToExit = true;
    		
	    	// Launch database cleanup dialog
		    Intent intent = new Intent().setClass(mActivity, CleanupDialogActivity.class);
	        String dialogMessage = AppPreferences.getTranslation("Perform Database CleanUp?");
	    	intent.putExtra("ErrorMessage", dialogMessage);
	    	mActivity.startActivity(intent);
    	}
    	else{
    		// Quit without dialogs
    		AppContext.goToExit = true;
    		AppContext.performDatabaseCleanup = true;
    		// Launch cleanup routines by activity
    	    Intent intent = new Intent().setClass(mActivity, MAExitActivity.class);
    	    mActivity.startActivity(intent);
    	}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister the battery receiver
        try {
        	// Each step has its own try, so if unregistering throws (for example because the
        	// receiver is no longer registered), clearing the user still runs.
        	mActivity.unregisterReceiver(mBatteryReceiver);
        }
        catch (Exception ignored){}
        try {
			// Resets the stored user whenever the home screen is destroyed, so the next logon
			// press opens LoginActivity.
			AppPreferences.setLoggedInUserId(0l);
        }
        catch (Exception ignored){}
    }

    private View.OnClickListener mLogonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Store current timestamp of custom touch beacon
	        AutoLogoffService.setTouchTimestamp();
		    // Uses the same zero-means-logged-out check as onBackPressed: a stored user goes to
		    // the AFTERLOGIN screen, and anyone else goes to the login screen.
		    if (AppPreferences.getLoggedInUserId() != 0){
	        	// If user is already logged on, try to open his AfterLoginScreen
		        ActivityLauncher launcherAfterLogin = new ActivityLauncher();
	        	launcherAfterLogin.LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.AFTERLOGIN);
		    }
		    else {
	        	// Show login screen
		        Intent intent = new Intent().setClass(mActivity, LoginActivity.class);
		        mActivity.startActivity(intent);
		    }
	    }
	};

}
