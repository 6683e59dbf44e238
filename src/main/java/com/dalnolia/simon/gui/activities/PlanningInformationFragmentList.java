/*
 * Rebuilds the planning list either for one work order or for every planning at that work order's
 * location, then reports the current selection with selectionCleared false, which the hosting
 * activity's listener ignores, so a reload does not trigger another reload.
 */
package com.dalnolia.simon.gui.activities;

import com.dalnolia.R;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.simon.gui.presenters.PlanningInformationListPresenter;

public class PlanningInformationFragmentList extends BaseListFragment {
    public void displayScreen(long rowId, boolean location) {
        syncStoreDataVector(mDataVector);

        if (location)
            mDataVector = PlanningOp.getRowIdListFromLocationId(WorkOrderOp.getRowWithWorkOrderId(rowId).getLocationId());
        else
            mDataVector = PlanningOp.getRowIdList(rowId);

        setListAdapter(new PresenterListAdapter(getActivity(), R.layout.planning_information_screen_list, mDataVector, new PlanningInformationListPresenter.Factory()));

        raiseListItemChanged(mCurrentSelectedPosition, false);
    }
}
