package com.dalnolia.simon.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;
import com.dalnolia.simon.ws.WsService;

/**
 * Shows received messages. With a rightPane the details are shown inline; on phones
 * MaReceiveDetailsActivity opens on a two-timer click.
 */
public class MaReceiveActivity 
  extends BaseFragmentActivity 
  implements WsService.DataReceivedListener
{
  MaReceiveFragmentList listFrag = null;
  MaReceiveFragmentDetails detailsFrag = null;
  
  /**
   * This screen does not refresh when new data arrives.
   */
  @Override
  public void onDataReceived(String dataType)
  {
  }  
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mareceive_screen);

    mActionBar.setTitle(AppPreferences.getTranslation("MAReceive"));
    mActionBar.setDisplayHomeAsUpEnabled(true);

    listFrag = (MaReceiveFragmentList)mFragmentManager.findFragmentById(R.id.fragMaReceiveList);
    if (listFrag != null)
    {
      listFrag.registerListItemChangedListener(mListItemChangedListener);
    }

    // if we are running on a tablet, the details fragment will be found
    // if we are running on a phone, the details fragment will be null (in that case the MaReceiveDetailsActivity will be used to show details)
    if (mActivity.findViewById(R.id.rightPane) != null)
    {
      detailsFrag = (MaReceiveFragmentDetails)mFragmentManager.findFragmentById(R.id.fragMaReceiveDetails);
    }
    else detailsFrag = null;

    // The details pane starts with row id 0 until a list item is selected.
    if (detailsFrag != null) detailsFrag.displayScreen(0L);
    
    if (listFrag != null) listFrag.displayScreen();
    
    ActivityHelper.setFont(getWindow().getDecorView().getRootView());       
    
  }

  final BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener()
  {
    @Override
    public void onListItemChanged(long rowId, boolean isTwoTimerClick)
    {
      if (detailsFrag == null) // initially it is null, because it is not used on smaller layouts.
      {
        // On phones a single click does nothing. Only a two-timer click on a row id > 0 opens the
        // details.
        if (rowId > 0 && isTwoTimerClick)
        {
          Intent i = new Intent(AppContext.getContext(), MaReceiveDetailsActivity.class);
          i.putExtra("rowId", rowId);
          startActivity(i);
        }
      }
      else
      {
        detailsFrag.displayScreen(rowId);
      }
    }
  };

  /**
   * These overrides only call super, and unlike the other screens no notifier is started or
   * stopped here.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
}
