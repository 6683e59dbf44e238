/*
 * Loads all user rows into the logon list, warns when there are none, and can preselect a user by
 * id before rebuilding the adapter and reporting the current position. An empty list gets one of
 * two responses, chosen by the "UserListSyncedFlag" preference. Before a sync it shows a warning
 * activity. After a sync it shows a dialog on how to add users, and its Confirm button closes the
 * host activity.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.simon.gui.dialogs.WarningDialogActivity;
import com.dalnolia.simon.gui.presenters.UserListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

public class LoginFragmentList 
  extends BaseListFragment
{
  /**
   * User id 0 means no preselection, so the previous selected position is kept.
   */
  public void displayScreen()
  {
    displayScreen(0);
  }

  public void displayScreen(long userId)
  {
    syncStoreDataVector(this.mDataVector);

    this.mDataVector = UserOp.getRowIdList();
    this.syncStoreDate(mDataVector);

    if (this.mDataVector.size() == 0)
    {
      // A missing flag counts as not synced, so the wait-for-sync warning is shown.
      if (!AppPreferences.sharedPreferences().getBoolean("UserListSyncedFlag", false))
      {
        Intent startMain = new Intent().setClass(AppContext.getContext(), WarningDialogActivity.class);
        startMain.putExtra("ErrorMessage", AppPreferences.getTranslation("Unable to present users list just now, waiting for Sync with BO."));
        LoginFragmentList.this.getActivity().startActivity(startMain);

      }
      else
      {
        final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(getActivity());
        // Not cancelable: the only way out is Confirm, which also finishes the host activity.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(AppPreferences.getTranslation("Warning!"));

        final View messageView = getActivity().getLayoutInflater().inflate(R.layout.no_items_dialog, null);

        TextView text = (TextView)messageView.findViewById(R.id.text);
        text.setText(AppPreferences.getTranslation("No users available!") + "\n");

        TextView text2 = (TextView)messageView.findViewById(R.id.text2);
        text2.setText(AppPreferences.getTranslation("Use Simons office program to insert users!") + "\n" + AppPreferences.getTranslation("After this you can logon to the Simon-app"));

        TextView hyperlinkText = (TextView)messageView.findViewById(R.id.hyperlink);
        // Both the link target and its text come from translations; LinkMovementMethod makes the
        // link respond to taps.
        hyperlinkText.setText(Html.fromHtml("<a href=\"" + AppPreferences.getTranslation("HyperlinkUsers") + "\">" + AppPreferences.getTranslation("Read how to insert users.") + "</a>"));
        hyperlinkText.setMovementMethod(LinkMovementMethod.getInstance());

        alertDialog.setView(messageView);

        final String buttonCloseText = AppPreferences.getTranslation("Confirm");
        alertDialog.setNegativeButton(buttonCloseText, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.cancel();
            mActivity.finish();
          }
        });

        alertDialog.show();
      }
    }

    if (userId != 0L)
    {
      // The vector from UserOp.getRowIdList is cast to RowIdOp.ListRowData so that a row's
      // position can be found by id. An index outside the list, such as a negative one, leaves the
      // selection as it was.
      RowIdOp.ListRowData listRowData = (RowIdOp.ListRowData)mDataVector;
      if (listRowData != null)
      {
        final int idx = listRowData.getPosition(userId);
        if (idx >= 0 && idx < this.mDataVector.size())
        {
          mCurrentSelectedPosition = idx;
        }
      }
    }

    setListAdapter(new PresenterListAdapter(getActivity(), R.layout.login_screen_list, mDataVector, new UserListPresenter.Factory()));
    // Called after the adapter is set, with false as the second flag, so activity listeners see a
    // plain selection rather than a double tap.
    raiseListItemChanged(mCurrentSelectedPosition, false);
  }
}
