/*
 * Shows a work order's identification, customer reference, work description and a table of extra
 * key/value columns, and redraws them when a sync broadcast reports changed data. onCreateView
 * loads the row by planning id and fills both sections through setWorkOrderValue and
 * setExtWorkOrderValue. Those two methods also record the mutation dates that onSyncDataReceived
 * compares to skip redrawing unchanged data. The sync receiver is created in onCreateView,
 * registered in onResume and unregistered in onPause and onDestroyView, so the view must exist
 * before onResume. Shadow bars at the top and bottom of the scroll container show whether more
 * content lies above or below.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Work order info block that also receives sync broadcasts through ISyncDataTaskObserver.
 */
public class WorkOrderWoInfoFragment extends Fragment implements ISyncDataTaskObserver
{
	//**********************************************************************************************
	//   V A R I A B L E
	//**********************************************************************************************

	private static final String ARG_HIDE_HEADER  = "hideHeader";
	/**
	 * onCreateView and onSyncDataReceived cast this argument to Long, so it must have been set by
	 * newInstance.
	 */
	private static final String ARG_PLANNING_ID = "planningId";

	/**
	 * Last shown mutation dates of the work order and of its extra storage, starting as "" and
	 * compared on each sync to decide whether to redraw.
	 */
	private String mWorkOrderMutationDate;
	private String mWorkOrderExtStorageMutationDate;

	/**
	 * Set in onCreateView and read by the scroll listener and the runnable posted in onResume.
	 */
	private View mShadowBarTop = null;
	private View mShadowBarBottom = null;
	private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

	/**
	 * A null controller hides the settings icon in onCreateView.
	 */
	WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);

	//**********************************************************************************************
	//   E V E N T - H A N D L E R S   S C R O L L   B A R S
	//**********************************************************************************************

	private NestedScrollView.OnScrollChangeListener mOnScrollChangeListener = new NestedScrollView.OnScrollChangeListener()
	{
		// Both bars are shown first and then hidden at the ends. The bottom is reached when
		// scrollY equals the child height minus the inner height: a 1200 px child in a 500 px view
		// with 10 px padding top and bottom ends at 1200 - 480 = 720.
		@Override
		public void onScrollChange(NestedScrollView pNestedScrollView, int i, int scrollY, int i2, int i3)
		{
			// make both shadow bars visible
			mShadowBarTop.setVisibility(View.VISIBLE);
			mShadowBarBottom.setVisibility(View.VISIBLE);

			// hide top shadowbar when scrolled to top
			if (scrollY == 0)
			{
				mShadowBarTop.setVisibility(View.INVISIBLE);
			}

			// hide bottom shadowbar when scrolled to bottom
			if (scrollY == pNestedScrollView.getChildAt(0).getMeasuredHeight() - (pNestedScrollView.getMeasuredHeight() - pNestedScrollView.getPaddingTop() - pNestedScrollView.getPaddingBottom()))
			{
				mShadowBarBottom.setVisibility(View.INVISIBLE);
			}
		}
	};

	//**********************************************************************************************
	//   S E T T I N G S   H E L P   D I A L O G
	//**********************************************************************************************

	private View.OnClickListener mSettingsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The help dialog goes to the child fragment manager, so its lifetime is bound to this
			// fragment.
			DialogHelpFragment.newInstance(mHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
		}
	};

	/**
	 * Supplies the help dialog's translated title and its single video link.
	 */
	private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener()
	{
		@Override
		public String getYoutubeTitle()
		{
			return AppPreferences.getTranslation(R.string.App_WorkOrderInfoSettings_HelpLabel);
		}

		@Override
		public String[] getYoutubeLinks()
		{
			return new String[]{AppPreferences.getTranslation(R.string.App_WorkOrderInfoSettings_Youtube)};
		}
	};

	//**********************************************************************************************
	//   N E W   I N S T A N C E
	//**********************************************************************************************

	public WorkOrderWoInfoFragment()
	{
		// The planning id starts as a string placeholder until newInstance overwrites it with a
		// long, and the header is shown by default.
		Bundle args = new Bundle();
		args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
		args.putBoolean(ARG_HIDE_HEADER, false);
		this.setArguments(args);

		mWorkOrderMutationDate = "";
		mWorkOrderExtStorageMutationDate = "";
	}

	public static WorkOrderWoInfoFragment newInstance(long pPlanningId, boolean pHideHeader, IOnWorkOrderAction pParentController)
	{
		WorkOrderWoInfoFragment fragment = new WorkOrderWoInfoFragment();
		fragment.mParentController = new WeakReference<>(pParentController);

		// Reuses the constructor's bundle and overwrites both keys.
		Bundle args = fragment.getArguments();
		args.putLong(ARG_PLANNING_ID, pPlanningId);
		args.putBoolean(ARG_HIDE_HEADER, pHideHeader);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// A host activity that implements IOnWorkOrderAction replaces the controller passed to
		// newInstance.
		if (context instanceof IOnWorkOrderAction)
		{
			this.mParentController = new WeakReference<>((IOnWorkOrderAction) context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		NestedScrollView scroller;

		View rootView = inflater.inflate(R.layout.app_fragment_block_work_order_info, container, false);

		((TextView) rootView.findViewById(R.id.title)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleWorkOrderInfo));

		((TextView) rootView.findViewById(R.id.tvTextIdentification)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_WoInfoIdentification));
		((TextView) rootView.findViewById(R.id.tvTextIdentificationUsedByClient)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_WoInfoCustomerReference));
		((TextView) rootView.findViewById(R.id.tvTextDescription)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_WoInfoWorkDescription));

		if (this.getArguments().getBoolean(ARG_HIDE_HEADER))
		{
			rootView.findViewById(R.id.titleContainer).setVisibility(View.GONE);
		}

		//Values werden erg√§nzt
		WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRow((Long) this.getArguments().get(ARG_PLANNING_ID));

		this.setWorkOrderValue(rootView, workOrderRow);
		this.setExtWorkOrderValue(rootView, workOrderRow);

		//Settings Icon
		ImageView ivSettings = (ImageView) rootView.findViewById(R.id.settings_icon);
		// The settings icon is usable only when some controller was supplied.
		if (this.mParentController.get() == null)
		{
			ivSettings.setVisibility(View.GONE);
		}
		else
		{
			ivSettings.setOnClickListener(this.mSettingsClickListener);
		}

		//Shadow bars
		this.mShadowBarTop = rootView.findViewById(R.id.gridShadowBarTop);
		// Both shadow bars start hidden; onResume shows the bottom one when content overflows.
		this.mShadowBarTop.setVisibility(View.INVISIBLE);
		this.mShadowBarBottom = rootView.findViewById(R.id.gridShadowBarBottom);
		this.mShadowBarBottom.setVisibility(View.INVISIBLE);

		//Vertical List Container to handle on Scroll
		scroller = (NestedScrollView) rootView.findViewById(R.id.nestedScrollContainer);
		if (scroller != null)
		{
			scroller.setOnScrollChangeListener(this.mOnScrollChangeListener);
		}

		//Reacts on Sync Data Task and updates data on view
		this.mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.mSyncDataReceiver.registerReceiver(getActivity());

		try
		{
			final NestedScrollView scroller = (NestedScrollView) this.getView().findViewById(R.id.nestedScrollContainer);

			// Posting defers the check until layout has given the scroller and its child real
			// heights.
			scroller.post(new Runnable()
			{
				@Override
				public void run()
				{
					int scrollViewHeight = scroller.getHeight() - scroller.getPaddingTop() - scroller.getPaddingBottom();

					// Content taller than the inner height can scroll, so the bottom shadow is
					// shown.
					if (scroller.getChildAt(0).getHeight() > scrollViewHeight)
					{
						mShadowBarBottom.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		catch (Exception e)
		{
			//nothing
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (this.mSyncDataReceiver != null)
		{
			this.mSyncDataReceiver.unregisterReceiver(getActivity());
		}
	}

	@Override
	public void onDestroyView()
	{
		// Unregistering again here covers the case where the view is destroyed without an
		// unregister in onPause; the reference is then cleared.
		if (this.mSyncDataReceiver != null)
		{
			this.mSyncDataReceiver.unregisterReceiver(getActivity());
		}
		this.mSyncDataReceiver = null;

		super.onDestroyView();
	}

	@Override
	public void onSyncDataReceived(String pDataName)
	{
		WorkOrderOp.RowData workOrderRow;
		String newMutationDate;

		if ("WorkOrder".equalsIgnoreCase(pDataName))
		{
			workOrderRow = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));

			// The main fields are redrawn only when the stored mutation date differs from the last
			// one shown.
			if (this.mWorkOrderMutationDate != null)
			{
				if (!this.mWorkOrderMutationDate.equals(workOrderRow.getMutationDate()))
				{
					this.setWorkOrderValue(this.getView(), workOrderRow);
				}
			}
		}
		else if (ExtStorageTable.WorkOrderExtStorage.toString().equalsIgnoreCase(pDataName))
		{
			workOrderRow = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));

			// Without extra storage data the new date is "", which matches the initial value, so
			// nothing is redrawn in that case.
			newMutationDate = "";
			if (workOrderRow.getRowExtStorage() != null && workOrderRow.getRowExtStorage().hasMAData())
			{
				newMutationDate = workOrderRow.getRowExtStorage().getMutationDate();
			}

			if (this.mWorkOrderExtStorageMutationDate != null)
			{
				if (!this.mWorkOrderExtStorageMutationDate.equals(newMutationDate))
				{
					this.setExtWorkOrderValue(this.getView(), workOrderRow);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		View view = this.getView();

		// Reapplies the maximum key width after a configuration change, for both fixed labels and
		// the first cell of every row in the generated table.
		int descriptionColMaxWidth = getResources().getDimensionPixelSize(R.dimen.app_workorder_info_description_max_width);

		((TextView)view.findViewById(R.id.tvTextIdentification)).setMaxWidth(descriptionColMaxWidth);
		((TextView)view.findViewById(R.id.tvTextIdentificationUsedByClient)).setMaxWidth(descriptionColMaxWidth);

		// The generated table is found by the id that setExtWorkOrderValue assigns; it is absent
		// when there is no extra data.
		TableLayout tableView = ((TableLayout)view.findViewById(R.id.tlWorkOrderInfoOwnColumn));
		if (tableView != null)
		{
			for (int i=0; i < tableView.getChildCount(); i++)
			{
				View tabRow = tableView.getChildAt(i);
				if (tabRow instanceof TableRow)
				{
					// the key cell is the first column of each row
					View cell = ((TableRow)tabRow).getChildAt(0);
					if (cell instanceof TextView)
					{
						((TextView)cell).setMaxWidth(descriptionColMaxWidth);
					}
				}
			}
		}
	}

	/**
	 * Records the mutation date and shows each field, replacing the literal "''" with "-".
	 */
	private void setWorkOrderValue(View pRootView, WorkOrderOp.RowData pWorkOrderRow)
	{
		this.mWorkOrderMutationDate = pWorkOrderRow.getMutationDate();
		TextView tvIdentification = (TextView) pRootView.findViewById(R.id.tvIdentification);

		if (pWorkOrderRow.getIdentification().equals("''"))
		{
			tvIdentification.setText("-");
		}
		else
		{
			tvIdentification.setText(pWorkOrderRow.getIdentification());
		}

		TextView tvIdentificationUsedByClient = (TextView) pRootView.findViewById(R.id.tvIdentificationUsedByClient);

		if (pWorkOrderRow.getIdentificationUsedByClient().equals("''"))
		{
			tvIdentificationUsedByClient.setText("-");
		}
		else
		{
			tvIdentificationUsedByClient.setText(pWorkOrderRow.getIdentificationUsedByClient());
		}

		TextView tvDescription = (TextView) pRootView.findViewById(R.id.tvDescription);

		if (pWorkOrderRow.getWorkDescription().equals("''"))
		{
			tvDescription.setText("-");
		}
		else
		{
			tvDescription.setText(pWorkOrderRow.getWorkDescription());
		}
	}

	/**
	 * Rebuilds the extra-column table from scratch on every call and hides the section when there
	 * is no extra data. The extra storage mutation date is recorded only when data is present.
	 */
	private void setExtWorkOrderValue(View pRootView, WorkOrderOp.RowData pWorkOrderRow)
	{
		LinearLayout llExtWorkOrderRow;
		TextView tvExtWorkOrderLabelRow;
		TableLayout tlOwnColumnRow;
		String value;

		llExtWorkOrderRow = (LinearLayout) pRootView.findViewById(R.id.ownColumnsContainer);

		ExtStorage extStorage = pWorkOrderRow.getRowExtStorage();
		if (extStorage != null && extStorage.hasMAData())
		{
			this.mWorkOrderExtStorageMutationDate = pWorkOrderRow.getRowExtStorage().getMutationDate();

			llExtWorkOrderRow.setVisibility(View.VISIBLE);

			tvExtWorkOrderLabelRow = (TextView) pRootView.findViewById(R.id.tvOwnColumnsLabel);
			tvExtWorkOrderLabelRow.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_WoInfoOwnColumns));
			tvExtWorkOrderLabelRow.setVisibility(View.VISIBLE);

			// Clearing the container keeps repeated sync redraws from stacking tables.
			llExtWorkOrderRow.removeAllViews();

			tlOwnColumnRow = new TableLayout(this.getActivity());
			// This id lets onConfigurationChanged find the table.
			tlOwnColumnRow.setId(R.id.tlWorkOrderInfoOwnColumn);

			tlOwnColumnRow.setPadding(getResources().getDimensionPixelOffset(R.dimen.app_spacer_horizontal),
					getResources().getDimensionPixelOffset(R.dimen.app_spacer_vertical),
					getResources().getDimensionPixelOffset(R.dimen.app_spacer_horizontal),
					getResources().getDimensionPixelOffset(R.dimen.app_spacer_vertical));

			tlOwnColumnRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			// One row per map entry, in the map's iteration order, with a bold single-line key cut
			// at the maximum width.
			for (Map.Entry<String, String> currentEntry : extStorage.getUIMaData().entrySet())
			{
				String key = currentEntry.getKey();
				value = currentEntry.getValue();

				TableRow trOwnColumnRow = new TableRow(this.getActivity());
				trOwnColumnRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

				TextView tvOwnColumnKey = new TextView(this.getActivity());
				tvOwnColumnKey.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				tvOwnColumnKey.setText(key);
				tvOwnColumnKey.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.app_workorder_info_description_max_width));
				tvOwnColumnKey.setMaxLines(1);
				tvOwnColumnKey.setEllipsize(TextUtils.TruncateAt.END);
				tvOwnColumnKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));
				tvOwnColumnKey.setTypeface(null, Typeface.BOLD);
				trOwnColumnRow.addView(tvOwnColumnKey);

				TextView tvOwnColumnValue = new TextView(this.getActivity());
				// Zero width with weight 1 lets the value column take all remaining row width.
				tvOwnColumnValue.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1));
				tvOwnColumnValue.setPadding(getResources().getDimensionPixelSize(R.dimen.app_spacer_horizontal), 0, 0, 0);
				if (value.equals("''"))
				{
					tvOwnColumnValue.setText("-");
				}
				else
				{
					tvOwnColumnValue.setText(value);
				}
				tvOwnColumnValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));

				trOwnColumnRow.addView(tvOwnColumnValue);
				tlOwnColumnRow.addView(trOwnColumnRow);
			}

			llExtWorkOrderRow.addView(tlOwnColumnRow);
		}
		else
		{
			llExtWorkOrderRow.setVisibility(View.GONE);

			tvExtWorkOrderLabelRow = (TextView) pRootView.findViewById(R.id.tvOwnColumnsLabel);
			tvExtWorkOrderLabelRow.setVisibility(View.GONE);
		}
	}

}
