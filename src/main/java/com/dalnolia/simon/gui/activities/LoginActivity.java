/*
 * Hosts the user list for logon and, on wide layouts that contain the rightPane view, the password
 * details fragment beside it. On wide layouts each selection updates the side fragment; on narrow
 * layouts a double tap opens LoginDetailsActivity. Unlicensed users get a warning dialog.
 * OnUserLoggedIn launches the after-login activity and closes this one. It is called by the
 * details fragment after a correct password and also on each resume, so an active session skips
 * the logon screen. The "User" WsUINotifier redraws the list when data arrives.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.LicenseInfoOp;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.IActivityLauncher;
import com.dalnolia.gui.services.NotificationHandler;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.CustomAlertDialogBuilder;

public class LoginActivity
  extends BaseFragmentActivity
  implements
    LoginFragmentDetails.UserLoginListener, WsService.DataReceivedListener
{
  private LoginFragmentList listFrag = null;
  private LoginFragmentDetails detailsFrag = null;

  /**
   * Created in the constructor with this activity as listener; started, paused and stopped in step
   * with resume, pause and destroy.
   */
  private final WsUINotifier mUINotifier;

  public LoginActivity()
  {
    mUINotifier = 
        new WsUINotifier(this, "User");
  }  
  
  @Override
  public void onDataReceived(String dataType)
  {
    if (listFrag != null)
    {
      // displayScreen() passes user id 0, so no new preselection is made and the previous position
      // is kept.
      listFrag.displayScreen();  
    }
  }  
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_screen);

    mActionBar.setTitle(AppPreferences.getTranslation("Logon"));
    mActionBar.setDisplayHomeAsUpEnabled(true);
    
    // Make sure the automatic sanity check is scheduled:
    WsService.scheduleSanityCheck();      
    
    listFrag = (LoginFragmentList)mFragmentManager.findFragmentById(R.id.fragLoginList);
    if (listFrag != null)
    {
      listFrag.registerListItemChangedListener(mListItemChangedListener);
    }

    // if we are running on a tablet, the details fragment will be found
    // if we are running on a phone, the details fragment will be null (in that case the LoginDetailsActivity will be used to show details)
    if (mActivity.findViewById(R.id.rightPane) != null)
    {
      detailsFrag = (LoginFragmentDetails)mFragmentManager.findFragmentById(R.id.fragLoginDetails);
    }
    else
    {
      detailsFrag = null;  
    }

    if (detailsFrag != null)
    {
      // Id 0 is shown before any user is chosen; if UserOp.getRow finds no row for it, the details
      // view is hidden.
      detailsFrag.displayScreen(0L);
    } 
    
    if (listFrag != null)
    {
      // The list opens with the last logged-on user preselected.
      listFrag.displayScreen(AppPreferences.getLastLoggedOnUserId());
    }
    
    ActivityHelper.setFont(getWindow().getDecorView().getRootView());
  }

  final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener()
  {
    @Override
    public void onListItemChanged(long rowId, boolean isTwoTimerClick)
    {
      boolean isLicensedUser = LicenseInfoOp.isLicensed(rowId);
      
      String userNotLicensedMsg = AppPreferences.getTranslation("User not licensed to use the mobile app!");
                    
      if (detailsFrag == null) // initially it is null, because it is not used on smaller layouts.
      {
        // On narrow layouts, single selections and non-positive ids are ignored; only a double tap
        // on a real row goes further.
        if (rowId > 0 && isTwoTimerClick)
        {
          if (isLicensedUser)
          {
            Intent i = new Intent(mActivity, LoginDetailsActivity.class);
            i.putExtra("rowId", rowId);
            startActivity(i);
          }
          else
          {
            CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(LoginActivity.this);
            alertDialog.setMessage(userNotLicensedMsg);
            alertDialog.setTitle(AppPreferences.getTranslation("Warning"));
            alertDialog.setCancelable(true);
            final String buttonCloseText = AppPreferences.getTranslation("Close");
            alertDialog.setNegativeButton(buttonCloseText, null);            
            alertDialog.show();
          }
        }
      }
      else
      {
        // On wide layouts every change, single or double, shows the user at once; the warning for
        // an unlicensed user appears on top, but the details stay visible.
        detailsFrag.displayScreen(rowId);
        
        if (!isLicensedUser)
        {
          // Show the alert dialog if unlicensed:
          CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(LoginActivity.this);
          alertDialog.setMessage(userNotLicensedMsg);
          alertDialog.setTitle(AppPreferences.getTranslation("Warning"));
          alertDialog.setCancelable(true);
          final String buttonCloseText = AppPreferences.getTranslation("Close");
          alertDialog.setNegativeButton(buttonCloseText, null);
          alertDialog.show();
        }
      }
    }
  };

  @Override
  protected void onResume()
  {
    super.onResume();

    OnUserLoggedIn();

    // The value recorded in currentActivity tells the two-pane form apart from the list alone.
    if (mActivity.findViewById(R.id.rightPane) != null)
    {
      AppContext.currentActivity = "LoginAndLoginDetails";
    }
    else
    {
      AppContext.currentActivity = "Login";
    }

    mUINotifier.start();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    
    mUINotifier.pause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
    mUINotifier.stop();
  }

  @Override
  public void OnUserLoggedIn()
  {
    // A logged-in user id above 0 counts as a session. Finishing after the launch keeps Back from
    // returning to the logon screen.
    if (AppPreferences.getLoggedInUserId() > 0)
    {
      // A user is logged on now, so (re)initialize the notification handler:
      NotificationHandler.initNotificationHandler();

      ActivityLauncher activityLauncher = new ActivityLauncher();
      activityLauncher.LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.AFTERLOGIN);
      mActivity.finish();
    }
  }
}
