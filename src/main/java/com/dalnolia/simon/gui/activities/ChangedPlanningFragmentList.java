/*
 * Lists plannings for the changed-planning screen: either all plannings of today for the logged-in
 * user including deleted ones, or only the changed ones. Each call rebuilds the adapter and
 * restores the previous scroll position. It then checks separately for changed plannings and, if
 * none remain, shows a non-cancelable warning whose only button closes the activity.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.simon.gui.presenters.ChangedPlanningListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Date;
import java.util.List;

public class ChangedPlanningFragmentList extends BaseListFragment {

	public void displayScreen(boolean includeDeleted) {
		// Called with the list about to be replaced, before the new query; syncStoreDate gets the
		// new list afterwards.
		syncStoreDataVector(mDataVector);

		if (includeDeleted) {
			// Today's date as a short string plus the logged-in user id select the rows, deleted
			// ones included.
			mDataVector = PlanningOp.getRowIdListWithDeleted(DateOp.toShortString(new Date()), AppPreferences.getLoggedInUserId());
		} else {
			mDataVector = PlanningOp.getRowIdListChangedPlannings();
		}
		
		syncStoreDate(mDataVector);
		setListAdapter(new PresenterListAdapter(getActivity(), R.layout.changed_planning_screen_list, mDataVector, new ChangedPlanningListPresenter.Factory()));
		// Restores the list position and top offset held by the base fragment, so a refresh keeps
		// the user's place.
		getListView().setSelectionFromTop(mCurrentSelectedPosition, mScrollTop);

		// Without any remaining changed plannings this screen has nothing left to show
		List<RowIdOp.RowData> list = PlanningOp.getRowIdListChangedPlannings();
		// This check ignores includeDeleted, so the warning can appear even while deleted rows are
		// on screen.
		if (list == null || list.size() == 0) {
			CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(getActivity());
			alertDialogBuilder.setTitle(AppPreferences.getTranslation("Warning"));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setMessage("" + AppPreferences.getTranslation("Changes have been undone, screen no longer valid."));
			alertDialogBuilder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            // Finishing the host activity is the only way out of this dialog, because it
		            // cannot be cancelled.
		            getActivity().finish();
		            dialog.dismiss();
		        }
		    });
			alertDialogBuilder.show();
		}
	}

}
