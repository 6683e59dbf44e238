/*
 * Fills the attachments list for a map of data owners, or tells the user there are none and closes
 * the host activity. displayScreen first hands the old row-id vector to syncStoreDataVector and
 * then replaces it with the row ids fetched for the owners. A non-empty vector gets a fresh
 * adapter that renders each row through the attachments presenter factory.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.AttachmentsOp;
import com.dalnolia.simon.gui.presenters.AttachmentsListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Map;

public class AttachmentsFragmentList extends BaseListFragment
{
	public void displayScreen(Map<String, Long> mDataOwners)
	{
		//Save previous selection
		syncStoreDataVector(mDataVector);
		
		// Get the attachment row ids for the data owners
		mDataVector = AttachmentsOp.getRowIdList(mDataOwners);
		
		// The dialog cannot be cancelled, so Close is the only way out, and it finishes the
		// activity.
		if (mDataVector.size() == 0)
		{
			// Display notification dialog to user
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
			builder.setMessage(AppPreferences.getTranslation("No attachments for this Work Order. Use your BackOffice program to add attachments."));
			builder.setTitle(AppPreferences.getTranslation("Warning"));
			builder.setCancelable(false);
			builder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					mActivity.finish();				
				}
			});
			builder.show();
		}
		else
		{
			// Set list view
			setListAdapter(new PresenterListAdapter(getActivity(), R.layout.attachments_screen_list, mDataVector, new AttachmentsListPresenter.Factory()));
			
			// Set data
			raiseListItemChanged(mCurrentSelectedPosition, false);
		}
	}
}
