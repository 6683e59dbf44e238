/*
 * Shows one user's picture, name and address with a password field, and handles the logon button.
 * A correct password resets the wrong-attempt counter, records the logged-in user, starts a REST
 * task with the name and password, queues a "Logon" message and calls the host's OnUserLoggedIn. A
 * wrong password raises a counter kept in shared preferences. From the fourth failure in a row, a
 * wait dialog blocks input while a background thread sleeps; the thread then asks WaitTimeHandler
 * to dismiss the dialog.
 */
package com.dalnolia.simon.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LicenseInfoOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.asyncTasks.MARestAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.dialogs.WarningDialogActivity;

import java.lang.ref.WeakReference;
import java.util.Date;

public class LoginFragmentDetails 
  extends Fragment
  implements Runnable
{
  /**
   * Set only by displayScreen, so displayScreen must run before the button is pressed; while this
   * is null the host callback is skipped.
   */
  private FragmentActivity mActivity = null;
  private View mView = null;
  private long mUserId = -1;
  private EditText mPasswordEditText = null;
  
  private final View.OnClickListener mDoLogin = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      try
      {
        // Records a touch timestamp with AutoLogoffService; a failure is only printed, and the
        // logon continues.
        AutoLogoffService.setTouchTimestamp();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // The license check comes before the password check, so an unlicensed user never has a
      // password tested or the counter changed.
      if (!LicenseInfoOp.isLicensed(mUserId))
      {
        Intent startMain = new Intent().setClass(AppContext.getContext(), WarningDialogActivity.class);
        startMain.putExtra("ErrorMessage", AppPreferences.getTranslation("User not licensed to use the mobile app!"));
        getActivity().startActivity(startMain);
        return;
      }

      boolean passwordIsOK = UserOp.checkPassword(mUserId, mPasswordEditText.getText().toString());

      if (passwordIsOK)
      {
        // Reset counter for wrong login attempts
        AppPreferences.updateSharedPreferences("wrongPasswordCounter", 0);
        AppPreferences.setLoggedInUserId(mUserId);

        (new MARestAsyncTask(UserOp.getRow(mUserId).getName(), mPasswordEditText.getText().toString())).execute();

        // Send Logon message to MA (BO)

        try
        {
          final Date nowDate = new Date();
          String logonReason = "Logon";
          long workOrderId = 0;
          long vehicleId = 0;
          long planningId = 0;

          // The message carries the current time and the "Logon" reason; the three ids are 0 and
          // the last argument is empty. Failures in this block are logged and do not undo the
          // logon.
          String sXMLMessage = MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(nowDate), logonReason, workOrderId, vehicleId, planningId, "");

          MaSendOp.insertMASendRow(sXMLMessage, nowDate);
          MASendAsyncTask.startMASendAsyncTask(false);
        }
        catch (Exception e)
        {
          LogHelper.LogError("Exception while registering and sending the <Logon> message during login.", e);
        }
        
        // Let the activity do whatever it needs to on login:
        UserLoginListener activity = (UserLoginListener)mActivity;
        if (activity != null)
        {
          try
          {
            activity.OnUserLoggedIn();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      else
      {
        mPasswordEditText.setText("");

        // Increment counter for wrong login attempts
        int wrongPasswordCounter = AppPreferences.sharedPreferences().getInt("wrongPasswordCounter", 0);
        wrongPasswordCounter++;
        AppPreferences.updateSharedPreferences("wrongPasswordCounter", wrongPasswordCounter);

        Toast.makeText(mActivity, AppPreferences.getTranslation("Wrong Password!"), 1).show();

        // Example: the fourth wrong attempt gives a counter of 4, so the message says (4 - 2) * 30
        // = 60 seconds; the fifth attempt says 90.
        if (wrongPasswordCounter > 3)
        {
          // Enable blocking feature.
          // User must wait (wrongPasswordCounter - 2) * 30 sec. before trying to login again,
          // so the delay grows with each wrong login attempt.
          String blockingOptionMessage = AppPreferences.getTranslation("Security blocking feature is activated for xxx seconds!");

          blockingOptionMessage = blockingOptionMessage.replace("xxx", Integer.toString((wrongPasswordCounter - 2) * 30));

          // The dialog is indeterminate and not cancelable, so it stays until WaitTimeHandler
          // dismisses it.
          mWaitDialog = ProgressDialog.show(mActivity, AppPreferences.getTranslation("Please wait..."), blockingOptionMessage, true, false);

          mWaitDialog.setCancelable(false);
          mWaitDialog.closeOptionsMenu();
          mWaitDialog.onBackPressed();
          mWaitDialog.setIcon(R.drawable.ma_header_logo_icon96x96);

          // The wait runs on a new thread, so the UI thread is not blocked while it sleeps.
          new Thread(LoginFragmentDetails.this).start();
        }
      }
    }

  };

  private ProgressDialog mWaitDialog = null;
  /**
   * Handler binds to the looper of the thread that constructs the fragment, which lets the
   * sleeping thread hand the dismiss back to that thread.
   */
  private Handler mWaitDialogHandler = new WaitTimeHandler(this);



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mView = inflater.inflate(R.layout.login_screen_details_frag, container, false);

    ImageButton enterPasswordButton = (ImageButton)mView.findViewById(R.id.enterPasswordButton);

    enterPasswordButton.setOnClickListener(mDoLogin);

    mPasswordEditText = (EditText)mView.findViewById(R.id.passwordEditText);

    return mView;
  }

  /**
   * Requires onCreateView to have run, because mView is used directly. An id with no row hides the
   * whole view instead of clearing the fields.
   */
  public void displayScreen(long userId)
  {
    if (mActivity == null)
    {
      mActivity = getActivity();  
    }
    
    mUserId = userId;

    UserOp.RowData rowData = UserOp.getRow(mUserId);

    if (rowData != null)
    {
      if (mView.getVisibility() != View.VISIBLE)
        mView.setVisibility(View.VISIBLE);
      ((ImageView)mView.findViewById(R.id.img)).setImageBitmap(rowData.getPicture());
      ((TextView)mView.findViewById(R.id.userNameText)).setText(rowData.getName());
      ((TextView)mView.findViewById(R.id.userAddressText)).setText(rowData.getAddress());
      ((TextView)mView.findViewById(R.id.passwordLabel)).setText(AppPreferences.getTranslation("Password"));
    }
    else
    {
      mView.setVisibility(View.INVISIBLE);
    }
  }

  // Inner Class
  static class WaitTimeHandler 
    extends Handler
  {
    /**
     * Held weakly so that a pending message does not keep a destroyed fragment alive; if the
     * fragment is gone, the message is dropped.
     */
    WeakReference<LoginFragmentDetails> mFrag = null;
    WaitTimeHandler(LoginFragmentDetails frag)
    {
      mFrag = new WeakReference<LoginFragmentDetails>(frag);
    }

    @Override
    public void handleMessage(Message msg)
    {
      LoginFragmentDetails frag  = mFrag.get();
      if (frag == null)
      {
        return;
      }
      if (frag.mWaitDialog != null)
      {
        frag.mWaitDialog.dismiss();
      }
    }
  };

  @Override
  public void run()
  {

    int wrongPasswordCounter = AppPreferences.sharedPreferences().getInt("wrongPasswordCounter", 0);

    int i = 0;

    // The loop sleeps 3 seconds (counter - 2) * 10 times, which matches the (counter - 2) * 30
    // seconds in the message. A counter of 4 gives 20 sleeps, or 60 seconds. An interrupt is
    // swallowed and still counts as a step.
    while (i < (wrongPasswordCounter - 2) * 10)
    {
      try
      {
        Thread.sleep(3000);
      }
      catch (InterruptedException ex)
      {
      }
      i++;
    }
    mWaitDialogHandler.sendEmptyMessage(0);

  }

  public interface UserLoginListener
  {
    void OnUserLoggedIn();
  }

}
