/*
 * Shows the password details for one user on narrow layouts, using the "rowId" extra that
 * LoginActivity puts in its intent. Data notifications for "User" redraw the same user. After a
 * successful logon it only finishes itself. LoginActivity, resumed underneath, then sees the
 * logged-in user in its onResume and moves on.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;

public class LoginDetailsActivity
  extends BaseFragmentActivity
  implements LoginFragmentDetails.UserLoginListener, WsService.DataReceivedListener
{
  LoginFragmentDetails detailsFrag = null;
  /**
   * Zero until onCreate reads the extra; kept so that data notifications redraw the same user.
   */
  long rowId = 0;
  
  private final WsUINotifier mUINotifier = new WsUINotifier(this, "User");
  
  @Override
  public void onDataReceived(String dataType)
  {
    if (detailsFrag != null)
    {
      detailsFrag.displayScreen(rowId);
    }
  }  
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_screen_details);

    mActionBar.setTitle(AppPreferences.getTranslation("Logon"));

    mActionBar.setDisplayHomeAsUpEnabled(true);
    
    detailsFrag = (LoginFragmentDetails)mFragmentManager.findFragmentById(R.id.fragLoginDetails);

    final Bundle extras = getIntent().getExtras();
    rowId = extras.getLong("rowId");

    if (detailsFrag != null)
    {
      detailsFrag.displayScreen(rowId);
    }
    
    ActivityHelper.setFont(getWindow().getDecorView().getRootView());       
    
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    
    mUINotifier.pause();
  }
    
  @Override
  protected void onResume()
  {
    super.onResume();
    
    AppContext.currentActivity = "LoginDetails";
    
    mUINotifier.start();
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
    if (AppPreferences.getLoggedInUserId() > 0)
    {
      mActivity.finish();
    }
  }
}
