/*
 * Base activity shared by screens such as the attachments screen; it ties each screen to shared
 * app flags, the WsService listeners and the connectivity view in the action bar. onCreate caches
 * the activity, action bar and fragment manager and stamps the touch timestamp. onResume does one
 * of three things: it finishes the screen, shows a fatal database dialog, or registers the data
 * listener, the state listener and a local broadcast receiver. onPause and onDestroy remove the
 * data listener and the receiver. The listeners, the receiver and onPause all reach the
 * connectivity view through the menu saved in onCreateOptionsMenu.
 */
package com.dalnolia.simon.gui.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.BackgroundLogger;
import com.dalnolia.simon.gui.ConnectivityState;
import com.dalnolia.simon.gui.activities.helpers.ConnectivityReceiver;
import com.dalnolia.simon.gui.activities.helpers.MaHelpWorkflowLogic;
import com.dalnolia.simon.gui.dialogs.DummyActivity;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.BlinkAnimation;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.util.WsClient;

import org.apache.commons.lang.StringUtils;

public class BaseFragmentActivity extends FragmentActivity implements WsService.WsWebSocketStateListener
{
	/**
	 * Runs from the state listener registered in onResume. If WsClient reports open, it starts the
	 * background logger. It then refreshes the icon and finishes the screen only when both
	 * goToExit and shutdownCommand are set. Exceptions are logged, not thrown.
	 */
	@Override
	public void onStateChanged()
	{
		try
		{
			LogHelper.LogDebug("BaseFragmentActivity.onStateChanged - START processing web socket state notification.");

			if (WsClient.getIsOpen())
			{
				LogHelper.LogDebug("BaseFragmentActivity.onStateChanged - start background logger.");
				BackgroundLogger.start();
			}

            LogHelper.LogDebug("BaseFragmentActivity.onStateChanged - refresh connectivity icon.");
            ConnectivityReceiver.refreshConnectivityIcon(mActivityMenu);

			if (AppContext.goToExit && AppContext.shutdownCommand)
			{
				finish();
			}

			LogHelper.LogDebug("BaseFragmentActivity.onStateChanged - END processing.");
		}
		catch (Exception ex)
		{
			LogHelper.LogDebug("BaseFragmentActivity.onStateChanged error.", ex);
		}
	}

	// Data receive animation
	protected static boolean mRunButtonAnimation;
	/**
	 * Posts to the UI thread because the action view is a view and must be touched there. Any
	 * failure, including a null menu before onCreateOptionsMenu, is swallowed.
	 */
	private WsService.DataReceivedListener mAnimationListener = new WsService.DataReceivedListener()
	{
		@Override
		public void onDataReceived(String data)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						ConnectivityState connState = (ConnectivityState) mActivityMenu.findItem(R.id.connectivity_state).getActionView();
						if (connState != null)
						{
							connState.dataReceivedAnimation();
						}
					}
					catch (Exception ex)
					{
					}
				}
			});
		}
	};

	// MaSend broadcast receiver
	private volatile boolean mMASendReceiverRegistered = false;
    /**
     * Refreshes the pending counter on the connectivity view for each local broadcast of the
     * action registered in onResume. mMASendReceiverRegistered keeps register and unregister
     * paired across onResume, onPause and onDestroy.
     */
    private final BroadcastReceiver mMASendReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                ConnectivityState connState = (ConnectivityState) mActivityMenu.findItem(R.id.connectivity_state).getActionView();
                if (connState != null)
                {
                    connState.refreshWCFCounter();
                }
            }
            catch (Exception ex)
            {
            }
         }
    };
    
    // Generic
	protected FragmentActivity mActivity = null;
	/**
	 * Null until onCreateOptionsMenu runs; code that uses it either checks for null or catches the
	 * resulting exception.
	 */
	protected Menu mActivityMenu = null;
	protected ActionBar mActionBar = null;
	protected FragmentManager mFragmentManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get activity reference
		mActivity = this;

		// Initialize action bar
		mActionBar = this.getActionBar();

		// Get reference to fragment manager
		mFragmentManager = this.getSupportFragmentManager();

		// Set the last touch timestamp
		try
		{
			// A failure to stamp the time is ignored so that creation always proceeds.
			AutoLogoffService.setTouchTimestamp();
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Check if some user is logged in
		String fragActivityClassName = mActivity.getClass().getSimpleName();
		// Treats a zero logged-in user id as having no session and marks the app for exit.
		// HomeActivity and any class whose simple name contains Login are exempt. The next check
		// then finishes this screen.
		if (!AppContext.goToExit
                && AppPreferences.getLoggedInUserId() == 0
                && AppPreferences.getLoggedInUserId() == 0
                && !fragActivityClassName.equalsIgnoreCase("HomeActivity")
                && !StringUtils.containsIgnoreCase(fragActivityClassName, "Login"))
		{
			LogHelper.LogError(String.format("No logged in user detected in %s. AppContext.loggedInUser = 0. Decision: Exit application.", fragActivityClassName));
			Toast.makeText(mActivity.getApplicationContext(), AppPreferences.getTranslation("Simon is exiting ..."), Toast.LENGTH_LONG).show();
			AppContext.goToExit = true;
		}

		// Check if need to go Home
		if (AppContext.goToHome || AppContext.goToExit)
		{
			// If we are already HomeActivity let the base activity to continue work ...
			if (!fragActivityClassName.equalsIgnoreCase("HomeActivity"))
			{
				finish();
			}
		}
		else if (AppContext.databaseStructureError)
		{
			// Close marks the app for exit and brings DummyActivity up with NEW_TASK; the dialog
			// cannot be dismissed any other way.
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
			builder.setTitle(AppPreferences.getTranslation("Database Error!"));
			builder.setCancelable(false);
			builder.setMessage(AppPreferences.getTranslation("Sorry a serious error has occurred. Simon needs to close.")
					+ "\n"
					+ AppPreferences.getTranslation("Please do an immediate UPDATE from the GoogleStore!")
					+ "\n"
					+ AppPreferences.getTranslation("This should resolve the issue.")
					+ "\n" + AppPreferences.getTranslation("If the issue persists mail support@simple-simon.net"));
			builder.setPositiveButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dlg, int whichButton)
				{
					AppContext.goToExit = true;
					
					Intent actActivityBlank = new Intent().setClass(AppContext.getContext(), DummyActivity.class);
					actActivityBlank.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					actActivityBlank.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(actActivityBlank);						
					dlg.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			// Register MaSend broadcast receiver
			if (!mMASendReceiverRegistered)
			{
                // The flag is set before registering, so a second onResume without an onPause in
                // between does not register the receiver twice.
                mMASendReceiverRegistered = true;
                LocalBroadcastManager.getInstance(this).registerReceiver(mMASendReceiver, new IntentFilter("net.simple-simon.MASendChanged"));
			}
			
			// Start listening listeners
			WsService.registerDataReceivedListener(mAnimationListener);
			WsService.registerWebSocketStateListener(this);

			// Update the connectivity state icon
			ConnectivityReceiver.refreshConnectivityIcon(mActivityMenu);
			
			// A missing connectivity_state item makes getActionView throw; the catch lets onResume
			// finish anyway.
			try
			{
				// Update MaSend pending counter
				if (mActivityMenu != null)
				{
					ConnectivityState connState = (ConnectivityState) mActivityMenu.findItem(R.id.connectivity_state).getActionView();
	                if (connState != null)
	                {
	                    connState.refreshWCFCounter();
	                }
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Stop listening listeners
		WsService.unregisterDataReceivedListener(mAnimationListener);

		// Unregister MaSend broadcast receiver
		if (mMASendReceiverRegistered)
		{
            mMASendReceiverRegistered = false;
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMASendReceiver);
		}

		try
		{
			ConnectivityState connState = (ConnectivityState) mActivityMenu.findItem(R.id.connectivity_state).getActionView();
			if (connState != null)
			{
				connState.dataReceivedAnimationClear();
			}
		}
		catch (Exception ex)
		{
		}

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Unregister MaSend broadcast receiver
		if (mMASendReceiverRegistered)
		{
            mMASendReceiverRegistered = false;
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMASendReceiver);
		}
		WsService.unregisterDataReceivedListener(mAnimationListener);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Saves the menu for later lookups. The icon is refreshed right away because the refresh
		// in onResume may have run while the menu was still null.
		mActivityMenu = menu;

        ConnectivityReceiver.refreshConnectivityIcon(mActivityMenu);

		return super.onCreateOptionsMenu(mActivityMenu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The send and receive icons are shown only in debug mode, and this is checked again each
		// time the menu is prepared.
		if (!AppContext.debugMode)
		{
			menu.findItem(R.id.masend_icon).setVisible(false);
			menu.findItem(R.id.mareceive_icon).setVisible(false);
		}
        else
        {
            menu.findItem(R.id.masend_icon).setVisible(true);
            menu.findItem(R.id.mareceive_icon).setVisible(true);
        }

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Any menu tap refreshes the touch timestamp; a failure is printed and item handling
			// continues.
			AutoLogoffService.setTouchTimestamp();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			// Up just finishes this activity; it does not open a parent screen.
			finish();
		}
		else if (itemId == R.id.connectivity_icon)
		{
			ConnectivityReceiver.displayConnectivityDialog(mActivity);
		}
		else if (itemId == R.id.mareceive_icon)
		{
			Intent actActivityMaReceive = new Intent().setClass(AppContext.getContext(), MaReceiveActivity.class);
			// SINGLE_TOP and REORDER_TO_FRONT bring an existing instance forward instead of
			// stacking a new copy.
			actActivityMaReceive.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			actActivityMaReceive.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(actActivityMaReceive);
		}
		else if (itemId == R.id.masend_icon)
		{
			Intent actActivityMaSend = new Intent().setClass(AppContext.getContext(), MaSendActivity.class);
			actActivityMaSend.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			actActivityMaSend.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(actActivityMaSend);
		}
		else if (itemId == R.id.help_icon)
		{
			MaHelpWorkflowLogic.populateMaHelpDialog(mActivity, null, mActivity);
		}

		// Every item, handled here or not, is also passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The blink repeats forever, so it keeps running until the button's animation is cleared or
	 * replaced. It is posted to the UI thread so callers on any thread can use it; errors are
	 * swallowed.
	 */
	protected void RunButtonAnimation(final ImageButton button)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					BlinkAnimation animation = new BlinkAnimation();
					animation.setRepeatCount(Animation.INFINITE);

					// Set animation listener
					animation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation arg0)
						{
						}

						@Override
						public void onAnimationRepeat(Animation arg0)
						{
						}

						@Override
						public void onAnimationEnd(Animation arg0)
						{
						}
					});

					button.startAnimation(animation);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}
}
