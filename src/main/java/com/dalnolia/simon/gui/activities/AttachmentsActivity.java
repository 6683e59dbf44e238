/*
 * Shows the attachment list for the data owners passed in the launching intent's "DataOwners"
 * extra. onCreate reads that map, hooks the list fragment's selection listener and renders the
 * list. The selection callback and onDataReceived then call displayScreen again with the same map.
 * The static fileName names a file under the config folder's Attachments subfolder, which
 * onActivityResult deletes when request code 1 returns. The UI notifier is started, paused and
 * stopped with resume, pause and destroy.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;

import java.io.File;
import java.util.Map;

public class AttachmentsActivity extends BaseFragmentActivity implements WsService.DataReceivedListener
{
	/**
	 * Static, so it is shared by every instance and outlives this one; onActivityResult appends it
	 * to the Attachments path to find the file to delete.
	 */
	public static String fileName;
	public static String encryptedFileName;
	private final WsUINotifier mUINotifier = new WsUINotifier(this, "Attachments");
	private AttachmentsFragmentList listFrag = null;
	/**
	 * Owner keys mapped to row ids, taken from the intent once and passed unchanged to every
	 * refresh.
	 */
	private Map<String, Long> mDataOwners;

	private final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener()
	{
		@Override
		public void onListItemChanged(long rowId, boolean isSelected)
		{
			// Only a selection refreshes the list; a deselection is ignored.
			if (isSelected && listFrag != null)
			{
				listFrag.displayScreen(mDataOwners);
			}
		}
	};

    @Override
    public void onDataReceived(String type)
    {
        // The notification type is ignored: any received data rebuilds the whole list from the
        // same owners map.
        if (listFrag != null)
        {
            listFrag.displayScreen(mDataOwners);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attachments_screen);

		// On a fresh start, clears any names left over from an earlier instance, because static
		// fields survive the activity. A recreated instance keeps them for onActivityResult.
		if (savedInstanceState == null)
		{
			fileName = null;
			encryptedFileName = null;
		}

		// get data form parent activity
		mDataOwners = (Map<String, Long>) getIntent().getExtras().get("DataOwners");

		// Initialize action bar
		mActionBar.setTitle(AppPreferences.getTranslation("Attachments"));
		mActionBar.setDisplayHomeAsUpEnabled(true);


		// Initialize list fragment
		listFrag = (AttachmentsFragmentList) mFragmentManager.findFragmentById(R.id.fragAttachmentsList);
		if (listFrag != null)
		{
			listFrag.registerListItemChangedListener(mListItemChangedListener);
		}

		// Display screen
		if (listFrag != null)
		{
			listFrag.displayScreen(mDataOwners);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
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
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Only request code 1 is handled, and the result code is not checked, so the file is
		// deleted on any outcome if it exists.
		switch (requestCode)
		{
			case 1:
				// delete file
				File configFolder = ConfigFileUtils.getConfigFolder();
				File fileToDelete = new File(configFolder + "/Attachments/" + fileName);
				if (fileToDelete.exists())
				{
					fileToDelete.delete();
				}
				break;
		}
	}
}
