/*
 * Shows a summary of one user's travel, work and pause minutes, each formatted as hh:mm, together
 * with the user's name. The default constructor seeds all four arguments with zeros, and
 * newInstance overwrites them in that same Bundle, so onCreateView can always read every key. The
 * parent controller is held only through a WeakReference, so the fragment does not keep it alive.
 */
package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class TimeSheetManagementConfirmationFragment extends Fragment implements Serializable {

	/**
	 * Argument keys: the user id is stored as a long and the three totals as int minutes.
	 */
	private static final String ARG_USER_ID = "userId";
	private static final String ARG_TOTAL_TRAVEL = "travel";
	private static final String ARG_TOTAL_WORK = "work";
	private static final String ARG_TOTAL_PAUSE = "pause";

	WeakReference<IOnUserAction> mParentController = new WeakReference<IOnUserAction>(null);

	public TimeSheetManagementConfirmationFragment() {
		// Seeding every key means the unboxing casts in onCreateView never meet a missing value,
		// even for an instance built without newInstance.
		Bundle b = new Bundle();
		b.putLong(ARG_USER_ID, 0L);
		b.putInt(ARG_TOTAL_TRAVEL, 0);
		b.putInt(ARG_TOTAL_WORK, 0);
		b.putInt(ARG_TOTAL_PAUSE, 0);
		setArguments(b);
	}

	public static TimeSheetManagementConfirmationFragment newInstance(long pUserId, int pTravel, int pWork, int pPause, IOnUserAction pParentController) {
		TimeSheetManagementConfirmationFragment fragment = new TimeSheetManagementConfirmationFragment();
		fragment.mParentController = new WeakReference<IOnUserAction>(pParentController);
		// Writes into the Bundle the constructor created rather than a new one, so setArguments
		// receives the same object back.
		Bundle args = fragment.getArguments();
		args.putLong(ARG_USER_ID, pUserId);
		args.putInt(ARG_TOTAL_TRAVEL, pTravel);
		args.putInt(ARG_TOTAL_WORK, pWork);
		args.putInt(ARG_TOTAL_PAUSE, pPause);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bundle.get returns an Object, which these casts unbox to the primitive type each key was
        // stored as.
        long userId= (long) this.getArguments().get(ARG_USER_ID);
		int totalTravel = (int) this.getArguments().get(ARG_TOTAL_TRAVEL);
		int totalWork = (int) this.getArguments().get(ARG_TOTAL_WORK);
		int totalPause = (int) this.getArguments().get(ARG_TOTAL_PAUSE);

		View view = inflater.inflate(R.layout.app_fragment_timesheet_management_confirm_fragment, container, false);

		((TextView) view.findViewById(R.id.tvTotalTravelLabel)).setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_SaveDialogTotalTravel));
		((TextView) view.findViewById(R.id.tvTotalWorkLabel)).setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_SaveDialogTotalWork));
		((TextView) view.findViewById(R.id.tvTotalPauseLabel)).setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_SaveDialogTotalPause));

		TextView tvUserName = ((TextView) view.findViewById(R.id.tvUserName));
		String userName = UserOp.getRow(userId).getName();
		// The translated label carries the placeholder XXX, which is replaced by the user's name.
		tvUserName.setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_SaveDialogUserName).replace("XXX", userName));

		TextView tvTotalTravel = ((TextView) view.findViewById(R.id.tvTotalTravel));
		// Minutes are split into hours and remaining minutes: 135 gives 2 and 15, shown as 02:15.
		// %02d pads but does not cut, so 6000 minutes shows as 100:00.
		long travelHours = totalTravel / 60;
		long travelMinutes = totalTravel % 60;
		tvTotalTravel.setText(String.format("%02d", travelHours) + ':' + String.format("%02d", travelMinutes));

		TextView tvTotalWork = ((TextView) view.findViewById(R.id.tvTotalWork));
		long workHours = totalWork / 60;
		long workMinutes = totalWork % 60;
		tvTotalWork.setText(String.format("%02d", workHours) + ':' + String.format("%02d", workMinutes));

		TextView tvTotalPause = ((TextView) view.findViewById(R.id.tvTotalPause));
		long pauseHours = totalPause / 60;
		long pauseMinutes = totalPause % 60;
		tvTotalPause.setText(String.format("%02d", pauseHours) + ':' + String.format("%02d", pauseMinutes));

		// total covers travel and work time only
		TextView tvTotal = ((TextView) view.findViewById(R.id.tvTotal));
		// For example, travel 45 and work 90 give 135 minutes, shown as 02:15, whatever the pause
		// is.
		long totalHours = (totalTravel + totalWork) / 60;
		long totalMinutes = ((totalTravel + totalWork)) % 60;
		tvTotal.setText(String.format("%02d", totalHours) + ':' + String.format("%02d", totalMinutes));

		return view;
	}
}
