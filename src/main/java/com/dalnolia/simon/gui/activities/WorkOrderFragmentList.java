/*
 * Rebuilds the work order search result list from the filter stored in CacheStore, then shows an
 * alert when nothing matches. The previous data vector is stored before it is replaced, and a
 * list-item-changed event for the current selection is raised after the new adapter is set.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.simon.gui.presenters.WorkOrderListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

public class WorkOrderFragmentList extends BaseListFragment {

    public void displayScreen() {
        // Store the current data vector before reloading it.
        this.syncStoreDataVector(mDataVector);

        // The filter is read from CacheStore under this key and used without a null check, so a
        // CustomerSelectionData must have been stored there before this runs.
        final WorkOrderInsertBaseActivity.CustomerSelectionData fData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore
                .get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
        mDataVector = WorkOrderOp.getRowIdList(fData
                .getFilterWorkOrderIdentification(), fData
                .getFilterWorkOrderDescription(), fData.getFilterName(), fData
                .getFilterAddress(), fData.getFilterCity());
        // An empty result still gets an empty adapter below; the alert only tells the user that
        // the search had no hits.
        if (mDataVector.size() == 0) {
            final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(getActivity());
            alert.setTitle(AppPreferences.getTranslation("No Results"));
            alert
                    .setMessage(AppPreferences
                            .getTranslation("The entered search value didnt get any hits."));
            alert.setNegativeButton(AppPreferences.getTranslation("Ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            alert.show();
        }

        setListAdapter(new PresenterListAdapter(getActivity(), R.layout.workorder_list, mDataVector, new WorkOrderListPresenter.Factory()));

        // Raise a position changed event for the current selection.
        this.raiseListItemChanged(mCurrentSelectedPosition, false);
    }

}
