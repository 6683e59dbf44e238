/*
 * Reloads the item-group rows into the list adapter and, when an item-group id is given, finds its
 * row and scrolls the list to it. The selected position is then reported through
 * raiseListItemChanged, whether or not it came from this call.
 */
package com.dalnolia.simon.gui.activities;

import com.dalnolia.R;
import com.dalnolia.app.dao.ItemGroupOp;
import com.dalnolia.simon.gui.presenters.ItemGroupListPresenter;

public class ItemGroupFragmentList extends BaseListFragment
{
  private Long mSelectItemGroupId = null;

  public void displayScreen()
  {
    displayScreen(null);  
  }

  public void displayScreen(Long selectedItemGroupId)
  {  
    mSelectItemGroupId = selectedItemGroupId;
    
    // The old vector goes to syncStoreDataVector before it is replaced by a fresh query.
    syncStoreDataVector(mDataVector);
    mDataVector = ItemGroupOp.getRowIdList();
    this.syncStoreDate(mDataVector);

    setListAdapter(new PresenterListAdapter(getActivity(), R.layout.item_groups_list,
      this.mDataVector, new ItemGroupListPresenter.Factory()));

    // If no row matches, mCurrentSelectedPosition keeps the value it had before this call.
    for (int i = 0; i < this.mDataVector.size(); i++)
    {
      if (selectedItemGroupId != null && this.mDataVector.get(i).getRowId() == selectedItemGroupId)
      {
        this.mCurrentSelectedPosition = i;
      }
    }

    if (mSelectItemGroupId != null)
    {
      if (this.mCurrentSelectedPosition >= 0)
      {
        this.getListView().setSelection(this.mCurrentSelectedPosition);          
      }
    }

    raiseListItemChanged(this.mCurrentSelectedPosition, false);
  }
}
