/*
 * Shows the item-group list and, in selection mode, acts as a picker: a double tap on a row
 * returns that row's id to the caller and finishes. Intent extras set the mode and the starting
 * id, and a saved state overrides the id. Each data notification from the "ItemGroup" WsUINotifier
 * redraws the list with the same selection. The notifier is started in onResume, paused in onPause
 * and stopped in onDestroy.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;

public class ItemGroupListActivity
  extends BaseFragmentActivity
  implements WsService.DataReceivedListener
{
  private ItemGroupFragmentList listFrag = null;
  private Boolean mIsSelect = false;
  /**
   * Bundle.getLong yields 0 when the key is absent, so once any extras or saved state are read
   * this is no longer null.
   */
  private Long mItemGroupId = null;

  private final WsUINotifier mUINotifier = new WsUINotifier(this, "ItemGroup");

  @Override
  public void onDataReceived(String dataType)
  {
    if (listFrag != null)
    {
      if (mIsSelect)
      {
        listFrag.displayScreen(mItemGroupId);
      }
      else
      {
        listFrag.displayScreen();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.item_groups_screen);

    mActionBar.setTitle(AppPreferences
      .getTranslation("Item Groups"));

    mActionBar.setDisplayHomeAsUpEnabled(true);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      mIsSelect = bundle.getBoolean("IsSelect");
      mItemGroupId = bundle.getLong("ItemGroupId");

    }

    // After recreation, the id saved in onSaveInstanceState replaces the one from the intent.
    if (savedInstanceState != null)
    {
      mItemGroupId = savedInstanceState.getLong("ItemGroupId");
    }

    listFrag = (ItemGroupFragmentList)mFragmentManager.findFragmentById(R.id.fragItemGroupList);
    if (listFrag != null)
    {
      listFrag.registerListItemChangedListener(mListItemChangedListener);
    }

    if (listFrag != null)
    {
      if (mIsSelect)
      {
        listFrag.displayScreen(mItemGroupId);
      }
      else
      {
        listFrag.displayScreen();
      }
    }
  }

  final private BaseListFragment.ListItemChangedListener mListItemChangedListener = new BaseListFragment.ListItemChangedListener()
  {
    @Override
    public void onListItemChanged(long rowId, boolean isTwoTimerClick)
    {

      // A single selection does nothing; only a double tap returns the row id with RESULT_OK and
      // closes the picker.
      if (isTwoTimerClick)
      {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ItemGroupId", rowId);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
      }

    }
  };

  @Override
  protected void onResume()
  {
    super.onResume();

    AppContext.currentActivity = "ItemGroupList";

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
  protected void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState != null && mItemGroupId != null)
    {
      savedInstanceState.putLong("ItemGroupId", mItemGroupId);
    }

  }

}
