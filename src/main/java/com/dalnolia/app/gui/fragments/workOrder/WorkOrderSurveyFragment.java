/*
 * Shows the surveys of one work order as a sortable, filterable grid inside a work order screen,
 * and switches to a wider layout with equipment columns when any survey of the work order is tied
 * to equipment. onCreateView resolves the work order from the planning id argument, loads the
 * column settings and builds the header and search bars. It also fills mDataSource, a list that
 * SurveyAdapter reads directly. Sorting, searching, sync broadcasts, parent notifications and the
 * return from the survey activity each reload that list through the work order query, then ask the
 * adapter to redraw. A row tap opens the survey editor, while a tap on the ready icon asks for
 * confirmation before completing and sending the survey.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.Compare;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.EquipmentOp;
import com.dalnolia.app.dao.ExtSchema;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyBodyOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.activities.SurveyActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.GridHeaderController;
import com.dalnolia.app.gui.fragments.GridSearchController;
import com.dalnolia.app.gui.fragments.GridSettingsControllerFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance receives three kinds of callbacks: work order notifications to and from the parent
 * (IOnWorkOrderAction), row taps from its adapter (IOnUserAction) and sync broadcasts
 * (ISyncDataTaskObserver).
 */
public class WorkOrderSurveyFragment extends Fragment
		implements IOnWorkOrderAction,
				   IOnUserAction,
				   ISyncDataTaskObserver {

	/* ----------------------------------------------------------------------- */
	// Identifiers.
	/* ----------------------------------------------------------------------- */
	private static final String ARG_PLANNING_ID 	= "planningId";

	/* ----------------------------------------------------------------------- */
	// Grid columns.
	/* ----------------------------------------------------------------------- */
	private static final String[] GRID_COLUMNS_WITHOUT_EQUIPMENT = new String[] {
			"WorkOrderSurvey.Completion."   + GridColumn.ColumnType.ImageView    		+ "." + GridColumn.Visibility.Show,
			"Status.Status."                + GridColumn.ColumnType.ImageView    		+ "." + GridColumn.Visibility.Show,
			"Survey.Name."                  + GridColumn.ColumnType.TextView     		+ "." + GridColumn.Visibility.Show,
			"Status.MandatoryQuestions."    + GridColumn.ColumnType.SmallTextView		+ "." + GridColumn.Visibility.Show,
			"Status.OptionalQuestions."     + GridColumn.ColumnType.SmallTextView		+ "." + GridColumn.Visibility.Show,
			};

	/**
	 * Each entry joins table, column, column type and visibility with dots, the same scheme as the
	 * list above. This grid keeps the five survey columns and appends ten equipment columns.
	 */
	private static final String[] GRID_COLUMNS_WITH_EQUIPMENT = new String[] {
			"WorkOrderSurvey.Completion."        + GridColumn.ColumnType.ImageView     + "." + GridColumn.Visibility.Show,
			"Status.Status."                     + GridColumn.ColumnType.ImageView     + "." + GridColumn.Visibility.Show,
			"Survey.Name."                       + GridColumn.ColumnType.TextView 	   + "." + GridColumn.Visibility.Show,
			"Status.MandatoryQuestions."         + GridColumn.ColumnType.SmallTextView + "." + GridColumn.Visibility.Show,
			"Status.OptionalQuestions."          + GridColumn.ColumnType.SmallTextView + "." + GridColumn.Visibility.Show,
			"Equipment.Picture."                 + GridColumn.ColumnType.ImageView	   + "." + GridColumn.Visibility.Show,
			"Equipment.Identification."          + GridColumn.ColumnType.TextView  	   + "." + GridColumn.Visibility.Show,
			"Equipment.SerialNumber."            + GridColumn.ColumnType.TextView  	   + "." + GridColumn.Visibility.Show,
			"Equipment.Description."             + GridColumn.ColumnType.TextView  	   + "." + GridColumn.Visibility.Show,
			"Equipment.InstallationDate."        + GridColumn.ColumnType.DateTime 	   + "." + GridColumn.Visibility.Show,
			"Equipment.LastVisitDate."           + GridColumn.ColumnType.DateTime 	   + "." + GridColumn.Visibility.Show,
			"Equipment.Manufacturer."            + GridColumn.ColumnType.TextView      + "." + GridColumn.Visibility.Show,
			"Equipment.TypeIdentification."      + GridColumn.ColumnType.TextView      + "." + GridColumn.Visibility.Show,
			"Equipment.TypeDescription."         + GridColumn.ColumnType.TextView  	   + "." + GridColumn.Visibility.Show,
			"Equipment.ContractInfo."            + GridColumn.ColumnType.TextView      + "." + GridColumn.Visibility.Show,
			};

	/**
	 * Version numbers passed to the GridSettings loaders together with each column list; each of
	 * the two grids and the extra ext-storage column set carries its own.
	 */
	private static final int GRID_COLUMNS_WITHOUT_EQUIPMENT_VERSION = 2;

	private static final int GRID_COLUMNS_WITH_EQUIPMENT_VERSION = 1;

	private static final int GRID_EXTRA_COLUMNS_WITH_EQUIPMENT_VERSION = 1;


	/* ----------------------------------------------------------------------- */
	// Grid Header controller.
	/* ----------------------------------------------------------------------- */
	private GridHeaderController mGridHeaderController;
	/**
	 * Both controllers are built in onCreateView from the final column list. The header supplies
	 * the sort column and direction and the search controller supplies the filter map, and every
	 * reload reads both again.
	 */
	private GridSearchController mGridSearchController;

	/* ----------------------------------------------------------------------- */
	// Grid fields.
	/* ----------------------------------------------------------------------- */
	private SurveyAdapter mAdapter;
	/**
	 * Shared by reference with SurveyAdapter. Reloads clear and refill this same list in place, so
	 * the adapter always reads the current rows without being handed a new list.
	 */
	private final List<RowIdOp.RowData> mDataSource        = new ArrayList<>();
	private ArrayList<GridColumn > mGridColumns;
	/**
	 * Localized grid name used as the settings key; getGridSettingsController also compares it
	 * with the equipment grid name to tell which grid is showing.
	 */
	private String			       mGridSettingsName = "";
	private RecyclerView 		 mRecyclerView;
	/**
	 * Created in onCreateView, registered in onResume, unregistered in onPause and again in
	 * onDestroyView, then cleared.
	 */
	private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

	/* ----------------------------------------------------------------------- */
	// Current drawn grid info
	/* ----------------------------------------------------------------------- */
	private boolean  mCurrentGridHasEquipment;

	/* ====================================================================== */
	/* Parent communication variables.                                        */
	/* ====================================================================== */
	WeakReference<IOnWorkOrderAction> mParentController;

	/* ====================================================================== */
	/* Constructors.                                                          */
	/* ====================================================================== */
	public WorkOrderSurveyFragment() {
		// Required empty public constructor.
		mParentController = new WeakReference<IOnWorkOrderAction>(null);

		// Store arguments.
		Bundle arguments = new Bundle();
		// The bundle is created here so newInstance can fetch it with getArguments and add to it.
		// newInstance then replaces the value under this key with the long planning id, which
		// onCreateView reads back as a Long.
		arguments.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
		setArguments(arguments);
	}

	/**
	 * Builds the fragment for one planning id and holds the controller only weakly, so the
	 * fragment does not keep the parent alive. onAttach swaps in the host context when that
	 * context implements IOnWorkOrderAction.
	 */
	public static WorkOrderSurveyFragment newInstance(long planningId, IOnWorkOrderAction controller) {
		// Create fragment and store it along with arguments.
		WorkOrderSurveyFragment fragment = new WorkOrderSurveyFragment();

		// Store planningId in workOrder fragment arguments.
		fragment.mParentController = new WeakReference<IOnWorkOrderAction>(controller);
		Bundle workOrderArguments = fragment.getArguments();
		// Same key as the constructor's entry, so the long overwrites it.
		workOrderArguments.putLong(ARG_PLANNING_ID, planningId);
		fragment.setArguments(workOrderArguments);
		return fragment;
	}

	/* ====================================================================== */
	/* Attach, create and start.                                              */
	/* ====================================================================== */
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
		// When the host is not an IOnWorkOrderAction, the controller given to newInstance stays in
		// place.
		if (context instanceof IOnWorkOrderAction) {
			// Initialize callback.
			mParentController = new WeakReference<IOnWorkOrderAction>((IOnWorkOrderAction)context);
		}
    }

	/**
	 * Chooses the grid kind from the equipment survey count and builds the header, search bar and
	 * list from the chosen columns. It loads the work order's rows unsorted and creates the sync
	 * receiver. The chosen kind is stored so onSyncDataReceived can tell when the data no longer
	 * fits the drawn grid.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate current view.
		View fragmentView = inflater.inflate(R.layout.app_fragment_block_survey, container, false);

		// Get workorder rowId.
		Long planningId = (Long)getArguments().get(ARG_PLANNING_ID);
		// Surveys are queried by work order row id, so the planning id is resolved to the work
		// order on every load.
		long workOrderId = WorkOrderOp.getRow(planningId).getRowId();

		// A count of zero or less picks the survey-only grid. A single linked survey switches the
		// whole grid: for example, two equipment surveys out of five give equipment columns on all
		// five rows.
		if(SurveyOp.countSurveyWithEquipmentRows(workOrderId) <= 0) {
			// Load fragment grid definition.
			mGridSettingsName = getResources().getString(R.string.App_WorkOrderSideBar_Surveys_Without_Equipment);
			mGridColumns = GridSettings.loadGridSettings(mGridSettingsName, GRID_COLUMNS_WITHOUT_EQUIPMENT, GRID_COLUMNS_WITHOUT_EQUIPMENT_VERSION);
			// Both header and row cells are built by walking this list, so the order returned here
			// sets the on-screen column order.
			mGridColumns = GridSettings.orderGridColumns(mGridColumns);
			mCurrentGridHasEquipment = false;
		}else{
			// Load fragment grid definition.
			mGridSettingsName = getResources().getString(R.string.App_WorkOrderSideBar_Surveys_With_Equipment);
			mGridColumns = GridSettings.loadGridSettings(mGridSettingsName, GRID_COLUMNS_WITH_EQUIPMENT, GRID_COLUMNS_WITH_EQUIPMENT_VERSION);
			// To continue building up the grid, pick up and add the columns from extstorage field of equipment table
			ArrayList<GridColumn> extraGridColumns = GridSettings.loadExtStorageGridSettings(mGridSettingsName, ExtSchema.GetMASchema(ExtStorageTable.EquipmentExtStorage), GRID_EXTRA_COLUMNS_WITH_EQUIPMENT_VERSION);
			// The ext-storage equipment columns are appended before ordering, so they are ordered
			// together with the fixed columns.
			mGridColumns.addAll(extraGridColumns);
			mGridColumns = GridSettings.orderGridColumns(mGridColumns);
			mCurrentGridHasEquipment = true;
		}

		// Create grid header.
		mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
		// Header, search bar and adapter all receive the same ordered list, which keeps header
		// cells, search fields and row cells aligned column for column.
		mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

		// Set block title.
		TextView blockTitle = (TextView) fragmentView.findViewById(R.id.title);
		blockTitle.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleSurvey));

		// Setting up grid header and grid search view.
		LinearLayout gridHeader = (LinearLayout) fragmentView.findViewById(R.id.gridHeaderBar);
		gridHeader.addView(mGridHeaderController.createGridHeader(inflater, container));
		LinearLayout gridSearch = (LinearLayout) fragmentView.findViewById(R.id.gridSearchBar);
		gridSearch.addView(mGridSearchController.createGridSearchBar(inflater, container));

		// Get grid shadow bars. They will be updated later.
		final View gridShadowTop = fragmentView.findViewById(R.id.gridShadowBarTop);
		final View gridShadowBottom = fragmentView.findViewById(R.id.gridShadowBarBottom);

		// Set adapter and reference into layout views.
		mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.surveyList);
		// The adapter starts with the search controller's filter map; notifyDataSetChanged hands
		// it over again through setFilterList on each reload.
		mAdapter = new SurveyAdapter(mDataSource, mGridColumns,mGridSearchController.getFilterList());
		mAdapter.setSurveyActionListener(this);

		// Set layout manager to position the items.
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(mAdapter);
		// Every scroll recalculates the top and bottom shadow bars through refreshShadowBars.
		mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);

		// Set grid data.
		mDataSource.clear();
		// The first load uses the unsorted query; sort and filter apply only to later reloads
		// through notifyDataSetChanged or onSyncDataReceived.
		mDataSource.addAll(SurveyOp.getRowIdList(workOrderId));

		// Empty list of data, no borders.
		if (mDataSource.size() == 0) {
			// With at least one row, the bars keep the visibility the layout gives them until
			// refreshShadowBars first runs on scroll.
			gridShadowTop.setVisibility(View.GONE);
			gridShadowBottom.setVisibility(View.GONE);
		}

		// Set settings button.
		ImageView imgBtnSettings = (ImageView)fragmentView.findViewById(R.id.settings_icon);
		imgBtnSettings.setOnClickListener(mSettingsClickListener);

		// Initialize sync task broadcast receiver.
		mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

		return fragmentView;
	}

	/**
	 * When the survey count exceeds the resource limit, caps the parent container's height as a
	 * share of the screen height so the block scrolls instead of growing. The value read is
	 * multiplied directly by heightPixels, so it acts as a fraction: 0.4 on a 2000 pixel tall
	 * screen gives 800 pixels.
	 */
	@Override
	public void onViewCreated(@NonNull View fragmentView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(fragmentView, savedInstanceState);

		// Redimension container depending on the screen size.
		int maxRowsVisibleWithoutScroll = getResources().getInteger(R.integer.app_work_order_fragment_block_grid_max_rows_without_recycle);
		int gridRowsCount = mDataSource.size();
		// The row count is read once at view creation; later reloads do not resize the container.
		if (gridRowsCount > maxRowsVisibleWithoutScroll) {
			// Calculate grid max height depending on screen size.
			TypedValue tvMaxHeightPct = new TypedValue();
			getResources().getValue(R.dimen.app_work_order_fragment_block_container_max_height_percentage, tvMaxHeightPct, true);
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
			int dpMaxHeight = (int) (metrics.heightPixels * tvMaxHeightPct.getFloat());

			// Change RecyclerView list container layout params.
			ViewGroup.LayoutParams layoutParams = ((ViewGroup) fragmentView.getParent()).getLayoutParams();
			layoutParams.height = dpMaxHeight;
			((ViewGroup) fragmentView.getParent()).setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so sync broadcasts sent while the fragment is paused do
		// not reach onSyncDataReceived.
		mSyncDataReceiver.registerReceiver(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSyncDataReceiver != null) { mSyncDataReceiver.unregisterReceiver(getActivity()); }
	}

	@Override
	public void onDestroyView() {
		// Stop sync task broadcast receiver.
		if (mSyncDataReceiver != null) { mSyncDataReceiver.unregisterReceiver(getActivity()); }
		// After clearing, a later onPause skips unregistering; onCreateView creates a fresh
		// receiver whenever the view is rebuilt, such as by the detach and attach reload.
		mSyncDataReceiver = null;
		super.onDestroyView();
	}

	/**
	 * Looks up the fragment view through getView on each scroll instead of holding the shadow bar
	 * views.
	 */
	private RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Get shadow grid bars and refresh them.
			View v = getView();
			refreshShadowBars(v);
		}
	};

	/* Refresh shadow bars displayed when there are hidden elements above or below the view.
     ========================================================================================= */
	private void refreshShadowBars(View fragmentView) {
		// Get shadow grid bars and refresh them.
		final View gridShadowTop = fragmentView.findViewById(R.id.gridShadowBarTop);
		final View gridShadowBottom = fragmentView.findViewById(R.id.gridShadowBarBottom);
		// Only a LinearLayoutManager reports first and last completely visible positions, so any
		// other manager leaves both bars unchanged.
		RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
			int itemCount = linearLayoutManager.getItemCount();
			if (itemCount == 0) {
				gridShadowTop.setVisibility(View.GONE);
				gridShadowBottom.setVisibility(View.GONE);
			} else {
				// The bottom bar hides only when the last row is fully visible. With 10 rows and
				// row 9 fully shown, 9 equals 10 - 1 and the bar hides; if the last row is cut
				// off, the bar stays visible.
				int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
				int itemCountDown = mRecyclerView.getAdapter().getItemCount() - 1;
				if( lastVisiblePosition == itemCountDown) {
					gridShadowBottom.setVisibility(View.GONE);
				} else {
					gridShadowBottom.setVisibility(View.VISIBLE);
				}

				// findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is
				// fully visible, which keeps the top bar shown.
				int firstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
				if( firstVisiblePosition == 0) {
					gridShadowTop.setVisibility(View.GONE);
				} else {
					gridShadowTop.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/* ====================================================================== */
	/* Settings button handler.                                               */
	/* ====================================================================== */
	private View.OnClickListener mSettingsClickListener = new View.OnClickListener()   {
		@Override
		public void onClick(View view) {
			// The help dialog takes its title, video entries and grid settings screen from
			// mHelpDialogListener, and it is shown in the child fragment manager.
			DialogHelpFragment dialogFragment = DialogHelpFragment.newInstance(mHelpDialogListener);
			dialogFragment.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
		}
	};

	/**
	 * A sort from the header triggers a full reload; notifyDataSetChanged reads the new sort
	 * column and direction back from the header controller.
	 */
	private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {
		@Override
		public void onColumnSort() {
			notifyDataSetChanged();
		}

		@Override
		public View getView() {
			return WorkOrderSurveyFragment.this.getView();
		}
	};

	/**
	 * A search triggers a full reload; notifyDataSetChanged reads the updated filter map back from
	 * the search controller and passes it to the adapter.
	 */
	private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {
		@Override
		public void onSearch() {
			notifyDataSetChanged();
		}

		@Override
		public View getView() {
			return WorkOrderSurveyFragment.this.getView();
		}
	};

	/* ====================================================================== */
	/* Help dialog listener.                                                  */
	/* ====================================================================== */
	private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener()  {
		// Each text comes from AppPreferences translations by resource id.
		@Override
		public String  getYoutubeTitle() { return AppPreferences.getTranslation(R.string.App_SurveySettings_HelpLabel); }
		@Override
		public String[] getYoutubeLinks() {
			return new String[] {
					AppPreferences.getTranslation(R.string.App_SurveySettings_Youtube)
			};
		}

		// Builds the settings screen for the grid on display. Ext-storage equipment columns are
		// offered only when mGridSettingsName equals the equipment grid name; otherwise the
		// ext-storage name passed is null.
		@Override
		public Fragment getGridSettingsController() {
			// Create the grid settings controller; the parent is notified when the grid structure changes.
			String title = AppPreferences.getTranslation(R.string.App_SurveySettings_SettingsLabel);
			String text = AppPreferences.getTranslation(R.string.App_SurveySettings_GridSettings);
			// only if grid of with Equipment, then load equipment's extra columns from extstorage
			String extStorageName = mGridSettingsName.equals(getResources().getString(R.string.App_WorkOrderSideBar_Surveys_With_Equipment)) ? ExtStorageTable.EquipmentExtStorage.toString() : null;

			GridSettingsControllerFragment controllerFragment =
					GridSettingsControllerFragment.newInstance(title, text, mGridSettingsName, extStorageName,
							new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
								@Override
								public void onGridSettingsUpdated() {
									// On a settings change, the grid name is sent as the origin of
									// NotifyGridStructureChanged to the parent; this fragment does
									// not rebuild its own columns at this point.
									Bundle argument = new Bundle();
									argument.putString(WoBundleKeys.Origin.toString(), mGridSettingsName);
									mParentController.get().notifyParent(WoActionType.NotifyGridStructureChanged, argument);
								}
							});
			return controllerFragment;
		}
	};

	/* ====================================================================== */
	/* Refresh data only if rowId array of items has changed.                 */
	/* ====================================================================== */
	@Override
	public void onSyncDataReceived(String dataEntityName) {
		// Only sync events named WorkOrderSurvey, compared without case, are handled; every other
		// entity name is ignored.
		if ("WorkOrderSurvey".equalsIgnoreCase(dataEntityName)) {
			// Verify if current data has changed.
			// Get workorder rowId.
			Long planningId = (Long)getArguments().get(ARG_PLANNING_ID);
			long workOrderId = WorkOrderOp.getRow(planningId).getRowId();
			int surveyEquipmentRows = SurveyOp.countSurveyWithEquipmentRows(workOrderId);
			// If the equipment count no longer matches the grid kind drawn, the grid is rebuilt.
			// For example, a grid built without equipment whose sync adds one equipment survey
			// gets the equipment columns.
			if(!mCurrentGridHasEquipment && surveyEquipmentRows > 0 ||
					mCurrentGridHasEquipment && surveyEquipmentRows <= 0) {
				// Reload view from the fragment.
				if (getFragmentManager() != null) {
					// Detaching and reattaching destroys and recreates the view, so onCreateView
					// runs again and picks the other column set. getFragmentManager is null while
					// the fragment is not attached, and then nothing is rebuilt.
					getFragmentManager().beginTransaction().detach(this).attach(this).commit();
				}
			}else{
				// Sort data.
				String selectedTable = "";
				String selectedColumn = "";
				// The sort key splits on dots into table and column, so Survey.Name gives table
				// Survey and column Name. A key without a dot leaves both empty.
				String[] sortOn = mGridHeaderController.getSortOn().split("\\.");
				if (sortOn.length > 1) {
					selectedTable = sortOn[0];
					selectedColumn = sortOn[1];
				}
				// Direction 0 maps to descending and any other value to ascending; both use a
				// case-insensitive SQL collation.
				String sortDirection = mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC";
				List<RowIdOp.RowData> dataSource = SurveyOp.getRowIdListWithSort(workOrderId, selectedTable, selectedColumn, sortDirection, mGridSearchController.getFilterList());
				// Set grid data and refresh data source.
				if (!Compare.isRowIdListEqual(mDataSource, dataSource)) {
					mDataSource.clear();
					mDataSource.addAll(dataSource);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/* ====================================================================== */
	/* Parent communication.                                                  */
	/* ====================================================================== */
	@Override
	public void notifyParent(WoActionType updateType, Bundle bundle) {
		// Forwards unchanged to the parent controller and relies on the weak reference still
		// holding it.
		mParentController.get().notifyParent(updateType, bundle);
	}

	/**
	 * Only data changed and data deleted notices reload the grid; every other action type from the
	 * parent is ignored.
	 */
	@Override
	public void notifyChild(WoActionType actionType, Bundle bundle) {
		// Receive callback and determine what to do.
		if (actionType == WoActionType.NotifyDataChanged || actionType == WoActionType.NotifyDataDeleted) {
			// Grid data has changed. Refresh data.
			notifyDataSetChanged();
		}
	}

	/* ====================================================================== */
	/* Observes touch actions from the adapter.                               */
	/* ====================================================================== */
	@Override
	public void onUserActionExecuted(UserActionType actionType, Bundle actionParams) {
		// Verify bundle is available.
		if (actionParams == null) { return; }

		// Get data.
		if (actionType == UserActionType.RowSelect) {
			// The row tap and the ready icon tap both report RowSelect. The row tap stores the id
			// under the RowSelect key, while the icon stores it under the NotifyDataChanged key. A
			// missing RowSelect key therefore reads as 0, which marks an icon tap.
			long rowId = actionParams.getLong(UserActionType.RowSelect.toString());
			if (rowId == 0) {
				// Check if survey has been completed and must be sent.
				long surveyId = actionParams.getLong(WoActionType.NotifyDataChanged.toString());
				// Zero here means neither key held an id, so the tap is ignored.
				if (surveyId == 0) { return; }

				// Show dialog asking if user is ready to send the data.
				DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
					@Override
					public void onDialogViewCreated(DialogFragment dialogFragment) {
						DialogAlertFragment dialog = (DialogAlertFragment)dialogFragment;
						dialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Survey_SendConfirmationTitle));
						dialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Survey_SendConfirmationMessage));
						dialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Survey_SendConfirmationButton_Confirm));
						dialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Survey_SendConfirmationButton_Cancel));
					}
					@Override
					public boolean onDismissDialogFragment(DialogFragment fragment, Bundle bundleParams) {
						// A missing result key falls back to Unknown, so only an explicit Positive
						// result completes and sends the survey.
						DialogAlertFragmentResult result = DialogAlertFragmentResult.valueOf(bundleParams.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
						if (result == DialogAlertFragmentResult.Positive) {
							// Survey completed and ready to send.
							SurveyOp.performCompleteSurvey(surveyId, null);
							// After the survey is marked complete, the send task starts and the
							// grid reloads, so the row's icons and counters reflect the new state.
							MASendAsyncTask.startMASendAsyncTask(false);
							notifyDataSetChanged();
						}
						return true;
					}
				}).show(getChildFragmentManager(), DialogAlertFragment.class.getName());
			} else {
				// Open activity for result and wait until survey completed.
				if (getActivity() instanceof MainActivity) { ((MainActivity)getActivity()).showLoadingScreen(); }
				getView().clearFocus();
				Intent intent = new Intent(getActivity(), SurveyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("workOrderSurveyId", rowId);
				intent.putExtras(bundle);
				// Request code 1 is the one onActivityResult handles; it also hides the loading
				// screen shown above.
				startActivityForResult(intent, 1);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reload and the hiding of the loading screen run for any result code of request 1,
		// including a survey closed without changes.
		switch(requestCode) {
			case (1) : {
				// New data has been introduced. Refresh.
				notifyDataSetChanged();
				if (getActivity() instanceof MainActivity) { ((MainActivity)getActivity()).hideLoadingScreen(); }
				break;
			}
		}
	}

	/**
	 * Reloads every row with the current sort and filter and always redraws, unlike
	 * onSyncDataReceived, which redraws only on change. It also hands the current filter map to
	 * the adapter so the highlighted cells match the query.
	 */
	private void notifyDataSetChanged() {
		// Get sorting data.
		String selectedTable = "";
		String selectedColumn = "";
		String[] sortOn = mGridHeaderController.getSortOn().split("\\.");
		if (sortOn.length > 1) {
			selectedTable = sortOn[0];
			selectedColumn = sortOn[1];
		}

		// Set grid data.
		Long planningId = (Long)getArguments().get(ARG_PLANNING_ID);
		long workOrderId = WorkOrderOp.getRow(planningId).getRowId();
		String sortDirection = mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC";

		mDataSource.clear();
		mDataSource.addAll(SurveyOp.getRowIdListWithSort(workOrderId, selectedTable, selectedColumn, sortDirection, mGridSearchController.getFilterList()));
		// Refresh data source.
		mAdapter.setFilterList(mGridSearchController.getFilterList());
		mAdapter.notifyDataSetChanged();
	}

	/* Row view holder. References the column views stored in a row of the list.
	*********************************************************************************/
	private static class SurveyRowHolder extends RecyclerView.ViewHolder {

		/* ====================================================================== */
		/* Layout references.                                                     */
		/* ====================================================================== */
		// Survey columns.
		public ImageView ivWorkOrderSurveyCompletion;
		public TextView  tvName;
		public TextView  tvMandatoryQuestions;
		public TextView  tvOptionalQuestions;
		public ImageView ivStatus;

		// Equipment columns.
		public ImageView ivEquipmentPicture;
		public TextView  tvEquipmentIdentification;
		public TextView  tvEquipmentSerialNumber;
		public TextView  tvEquipmentDescription;
		public TextView  tvEquipmentInstallationDate;
		public TextView  tvEquipmentLastVisitDate;
		public TextView  tvEquipmentManufacturer;
		public TextView  tvEquipmentTypeIdentification;
		public TextView  tvEquipmentTypeDescription;
		public TextView  tvEquipmentContractInfo;


		// Stores a reference into a row object. References layout fields.
		public SurveyRowHolder(View rowView) {
			super(rowView);
			// Each view is found by the column name tag set in onCreateViewHolder. A column that
			// is hidden or absent from the grid leaves its field null, which is why every bind
			// step checks for null first.
			ivWorkOrderSurveyCompletion = (ImageView) rowView.findViewWithTag("Completion");
			tvName                      = (TextView) rowView.findViewWithTag("Name");
			tvMandatoryQuestions        = (TextView) rowView.findViewWithTag("MandatoryQuestions");
			tvOptionalQuestions         = (TextView) rowView.findViewWithTag("OptionalQuestions");
			ivStatus                    = (ImageView) rowView.findViewWithTag("Status");
			ivEquipmentPicture          = (ImageView) rowView.findViewWithTag("Picture");
			tvEquipmentIdentification   = (TextView) rowView.findViewWithTag("Identification");
			tvEquipmentSerialNumber     = (TextView) rowView.findViewWithTag("SerialNumber");
			tvEquipmentDescription      = (TextView) rowView.findViewWithTag("Description");
			tvEquipmentInstallationDate = (TextView) rowView.findViewWithTag("InstallationDate");
			tvEquipmentLastVisitDate    = (TextView) rowView.findViewWithTag("LastVisitDate");
			tvEquipmentManufacturer     = (TextView) rowView.findViewWithTag("Manufacturer");
			tvEquipmentTypeIdentification = (TextView) rowView.findViewWithTag("TypeIdentification");
			tvEquipmentTypeDescription    = (TextView) rowView.findViewWithTag("TypeDescription");
			tvEquipmentContractInfo     = (TextView) rowView.findViewWithTag("ContractInfo");

		}
	}

	/* 	Row adapter: how a survey row in the list behaves and looks.                                  	*/
	/*			mColorRow: 	main row color.																  	*/
	/*			mColorRowAlt: alternate row color.													   		*/
	/*			mColorRowFilter: color to apply to the column filtered								   		*/
	/*********************************************************************************/
	private static class SurveyAdapter extends RecyclerView.Adapter<SurveyRowHolder> {
		/**
		 * Same list object as the fragment's mDataSource; the fragment refills it before calling
		 * notifyDataSetChanged.
		 */
		private List<RowIdOp.RowData> mDataSource;
		private ArrayList<com.dalnolia.app.gui.helper.GridColumn> mGridColumns;
		/**
		 * Held weakly so the adapter does not keep the fragment alive. Click handlers read it at
		 * click time and drop the event if it is gone.
		 */
		private WeakReference<IOnUserAction> mWeakUserActionListener;

		private int mColorRow;
		private int mColorRowFilter;
		private int mColorRowAlt;

		/**
		 * Keys are table.column paths, possibly with more dot parts; only the first two parts are
		 * used to find the cell to tint.
		 */
		private HashMap<String,String> mFilterList; // It contains pairs columnOn,select

		public SurveyAdapter(List<RowIdOp.RowData> dataSource, ArrayList<GridColumn> gridColumns, HashMap<String,String> filterList) {
			mWeakUserActionListener = new WeakReference<IOnUserAction>(null);
			mDataSource = dataSource;
			mGridColumns = gridColumns;
			mFilterList = filterList;
			// getItemId returns each row id, and RecyclerView expects stable ids to be unique
			// across the list.
			setHasStableIds(true); // Enable unique ids.
			// Get all colors possible
			mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
			mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
			mColorRowFilter = AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
		}

		/* Set click action listener.
        ========================================================================================= */
		public void setSurveyActionListener(IOnUserAction listener) {
			mWeakUserActionListener = new WeakReference<IOnUserAction>(listener);
		}

		/**
		 * Builds one cell per visible column in column order, so every row has the same cell set
		 * and a single view type. Each cell is a LinearLayout tagged table.column that holds one
		 * child tagged with the column name; binding finds cells and values through these two
		 * tags.
		 */
		@Override
		@NonNull
		public SurveyRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// Create new view and store it in a layout.
			LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.app_grid_row, parent, false);
			// Stores selected object
			view.setTag(0L);
			// Set appearance.
			for (com.dalnolia.app.gui.helper.GridColumn column : mGridColumns) {
				if (column.isVisible()) {
					LinearLayout.LayoutParams param;
					LinearLayout columnView = (LinearLayout) LayoutInflater.from(parent.getContext())
							.inflate(R.layout.app_grid_row_item, parent, false);
					// Width comes from the column settings and height from the shared grid row
					// height dimension.
					param = new LinearLayout.LayoutParams(column.getWidth(),(int)parent.getResources().getDimension(R.dimen.app_grid_row_height));

					// Apply the width column programatically at the moment

					columnView.setLayoutParams(param);
					// Set tag to filter colum's background later
					columnView.setTag(column.getTableName() + "." + column.getColumnName());

					// Any column type not listed here gets a cell with no child view.
					switch (column.getColumnType()) {
						case TextView:
						case DateTime:
						case TextViewNumeric:
							TextView textView = new TextView(parent.getContext());
							textView.setSingleLine(true);
							textView.setEllipsize(TextUtils.TruncateAt.END);
							textView.setTag(column.getColumnName()); // Set tag to remind what is the stored data.
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
							textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
							textView.setGravity(Gravity.CENTER_VERTICAL);
							columnView.addView(textView);
							break;

						// Same as the text cell except for centred gravity; the question counter
						// columns use this type.
						case SmallTextView:
							TextView smallTextView = new TextView(parent.getContext());
							smallTextView.setSingleLine(true);
							smallTextView.setEllipsize(TextUtils.TruncateAt.END);
							smallTextView.setTag(column.getColumnName()); // Set tag to remind what is the stored data.
							smallTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
							smallTextView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
							smallTextView.setGravity(Gravity.CENTER);
							columnView.addView(smallTextView);
							break;

						case ImageView:
							ImageView imageView = new ImageView(parent.getContext());
							imageView.setTag(column.getColumnName()); // Set tag to remind what is the stored data.
							imageView.setAdjustViewBounds(true);
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							columnView.addView(imageView);
							break;
					}

					// Add children component to parent.
					view.addView(columnView);
				}
			}

			// Return new row.
			return new SurveyRowHolder(view);
		}

		/**
		 * Each bind reads the database several times: the survey row, the mandatory answer check,
		 * the question totals, every result row and, for equipment surveys, the equipment row.
		 */
		@Override
		public void onBindViewHolder(@NonNull final SurveyRowHolder holder, int position) {
			// Get survey row id.
			final long surveyRowId = mDataSource.get(position).getRowId();

			// Set rowId as a tag for onClick method communication.
			holder.itemView.setTag(surveyRowId);

			// Set background color for row.
			holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);

			// Even rows: reset all cell backgrounds. Odd rows: highlight the filtered columns.
			if (position % 2 == 0){
				// Setting a background resource replaces the view's padding with the drawable's,
				// so the padding is saved before and restored after.
				for (int i = 0; i < ((ViewGroup)holder.itemView).getChildCount(); i++) {
					View tableCell = ((ViewGroup) holder.itemView).getChildAt(i);
					// Save current paddings. setting background resets them.
					int paddingTop = tableCell.getPaddingTop();
					int paddingBottom = tableCell.getPaddingBottom();
					int paddingLeft = tableCell.getPaddingLeft();
					int paddingRight = tableCell.getPaddingRight();
					tableCell.setBackgroundResource(R.drawable.app_grid_table_cell);
					// Restore saved paddings.
					tableCell.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			} else if (mFilterList != null) {
				// An empty select value restores the plain cell instead of tinting it. For
				// example, key Survey.Name with value abc tints the Survey.Name cell. Since even
				// rows reset every cell, a recycled holder loses its tint when it is bound at an
				// even position.
				for (Map.Entry<String,String> entry : mFilterList.entrySet()){
					String columnOn  = entry.getKey();
					String select    = entry.getValue();
					String[] columnOnSplit = columnOn.split("\\."); // column On comes like TABLE.COLUMN
					// Only the first two dot parts are joined back, so Equipment.Description.x
					// looks up the cell tagged Equipment.Description.
					String cellTag = columnOnSplit[0]+"."+columnOnSplit[1];
					LinearLayout tableCell = (LinearLayout) holder.itemView.findViewWithTag(cellTag);
					if (tableCell != null){
						// Save current paddings. setting background resets them.
						int paddingTop    = tableCell.getPaddingTop();
						int paddingBottom = tableCell.getPaddingBottom();
						int paddingLeft   = tableCell.getPaddingLeft();
						int paddingRight  = tableCell.getPaddingRight();
						if (!select.isEmpty()) { tableCell.setBackgroundColor(mColorRowFilter); }
						else {
							tableCell.setBackgroundResource(R.drawable.app_grid_table_cell);
							// Restore saved paddings.
							tableCell.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						}
					}
				}
			}

			// Link onClick events to function to propagate to parent controller.
			if (mWeakUserActionListener.get() != null) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long surveyRowId = (long) v.getTag();
						IOnUserAction listener = mWeakUserActionListener.get();
						if (listener != null) {
							Bundle params = new Bundle();
							params.putLong(UserActionType.RowSelect.toString(), surveyRowId);
							listener.onUserActionExecuted(UserActionType.RowSelect, params);
						}
					}
				});
			}
			// Get survey row data.
			final SurveyOp.RowData surveyRow = SurveyOp.getRow(surveyRowId);
			// This flag drives both the mandatory completion icon and the ready icon with its send
			// action.
			boolean completed = SurveyResultOp.areMandatoryQuestionsAnswered(surveyRowId);

			// Set survey completion status.
			if (holder.ivWorkOrderSurveyCompletion != null) {
				// Non-mandatory surveys show no completion icon; resource 0 clears any image left
				// over from a recycled row.
				if (surveyRow.getIsMandatory()) {
					if (completed) {
						// Set status icon.
						holder.ivWorkOrderSurveyCompletion.setImageResource(R.drawable.app_ic_survey_mandatory_finished);
					} else {
						// Set status icon.
						holder.ivWorkOrderSurveyCompletion.setImageResource(R.drawable.app_ic_survey_mandatory_unfinished);
					}
				} else {
					holder.ivWorkOrderSurveyCompletion.setImageResource(0);
				}
			}

			// Set survey status.
			if (holder.ivStatus != null) {
				// Only a survey whose mandatory questions are all answered shows the ready icon
				// and receives the send click listener.
				if (completed){
					// Set status icon.
					holder.ivStatus.setImageResource(R.drawable.app_ic_survey_ready);

					// Attach a click event to the image to send to the parent that
					// rowObject is ready to be completed.
					holder.ivStatus.setTag(surveyRowId);
					holder.ivStatus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							long surveyRowId = (long) v.getTag();
							IOnUserAction listener = mWeakUserActionListener.get();
							if (listener != null) {
								Bundle params = new Bundle();
								// The id goes under the NotifyDataChanged key instead of
								// RowSelect, which is how onUserActionExecuted tells this tap from
								// a plain row tap.
								params.putLong(WoActionType.NotifyDataChanged.toString(), surveyRowId);
								listener.onUserActionExecuted(UserActionType.RowSelect, params);
							}
						}
					});
				}else{
					// Set status icon.
					holder.ivStatus.setImageResource(0);
				}
			}

			// Set survey name.
			if (holder.tvName != null) { holder.tvName.setText(surveyRow.getSurveyName()); }

			// Set number of summary questions.
			if ((holder.tvMandatoryQuestions != null)||(holder.tvOptionalQuestions != null)) {
				// Totals come from the survey definition, while the answered counts come from this
				// work order survey's result rows. For example, 3 completed mandatory results out
				// of 5 mandatory questions shows 3 / 5.
				int totalQuestionsMandatory = SurveyBodyOp.countMandatoryRows(surveyRow.getSurveyId());
				int totalQuestionsOptional = SurveyBodyOp.countOptionalRows(surveyRow.getSurveyId());
				int answeredQuestionsMandatory = 0;
				int answeredQuestionsOptional  = 0;
				List<RowIdOp.RowData> surveyResultsRowIds = SurveyResultOp.getRowIdList(surveyRowId);

				for (RowIdOp.RowData surveyResultRowId : surveyResultsRowIds) {
					// Row ids of zero or below are skipped without loading a result row.
					if (surveyResultRowId.getRowId() <= 0){ continue; }
					SurveyResultOp.RowData surveyResult = SurveyResultOp.getRow(surveyResultRowId.getRowId());
					if(surveyResult.getIsMandatory() && surveyResult.getIsCompleted()) {
						++answeredQuestionsMandatory;
					}
					if(surveyResult.getIsOptional() && surveyResult.getIsCompleted()) {
						++answeredQuestionsOptional;
					}
				}
				if (holder.tvMandatoryQuestions != null){
					holder.tvMandatoryQuestions.setText(answeredQuestionsMandatory + " / " + totalQuestionsMandatory);
				}
				if (holder.tvOptionalQuestions  != null){
					holder.tvOptionalQuestions.setText( answeredQuestionsOptional  + " / " + totalQuestionsOptional);
				}
			}

			// Set survey extended properties.
			if (surveyRow.getEquipmentId() > 0) {
				// Equipment cells are filled only when the survey has an equipment id above zero.
				EquipmentOp.RowData equipmentRow = EquipmentOp.getRow(surveyRow.getEquipmentId());

				// Bind piece of code for extstorage's grid blocks columns
				ExtStorage extStorage = equipmentRow.getRowExtStorage();
				// Ext-storage values are keyed by UI label. Each label is matched against the
				// equipment schema to find its database column name, which builds both the cell
				// tag, table.column, and the tag of the text view inside it.
				if (extStorage != null && extStorage.hasSimonMAData()) {
					Map<String,String> myMap = extStorage.getSimonUIMaData();
					Set set = myMap.entrySet();
					Iterator iterator = set.iterator();
					// Get the model of equipment block to compare the column's label and match labels
					List<ExtSchema> equipEschema = ExtSchema.GetMASchema(ExtStorageTable.EquipmentExtStorage);

					// Iterate through the loaded equip's extstorage fields to set their values at the correspondent cells
					while (iterator.hasNext()) {
						String dbColName = "";
						Map.Entry mentry = (Map.Entry) iterator.next();
						String keyUiColLbl = (String) mentry.getKey();
						String value = (String) mentry.getValue();
						Iterator<ExtSchema> it = equipEschema.iterator();
						// read the uicol_label and get the dbColName to give the correspondence label
						while (it.hasNext()) {
							ExtSchema eschema = it.next();
							// The first schema entry with a matching label wins; if none matches,
							// dbColName stays empty.
							if (eschema.uiColLabel.equals(keyUiColLbl)) {
								dbColName = eschema.dbColName;
								break;
							}
						}
						// Empty values are skipped, so their cells keep whatever text they already
						// show.
						if (!value.isEmpty()) {
							// The table part is the storage table's enum name, joined with a dot
							// to the database column name.
							String cellTag = extStorage.rowStorageTable.name() + "." + dbColName;
							LinearLayout cell = (LinearLayout) holder.itemView.findViewWithTag(cellTag);
							TextView value_tv = (TextView) cell.findViewWithTag(dbColName);
							value_tv.setText(value);
						}
					}
				} else {
					// cleanup the equipment's extstorage data grid in each row
					for (GridColumn column : mGridColumns) {
						// Without ext-storage data, every ext-storage equipment column is blanked
						// so that values from another row's equipment do not remain on a recycled
						// row.
						if (column.getTableName().equals(ExtStorageTable.EquipmentExtStorage.toString())) {
							String cellTag   = column.getTableName()+"."+column.getColumnName();
							LinearLayout cellLayout = (LinearLayout) holder.itemView.findViewWithTag(cellTag);
							if (cellLayout != null){
								TextView textView = (TextView) cellLayout.findViewWithTag(column.getColumnName());
								if (textView != null) { textView.setText("");	}
							}
						}
					}
				}
				// EndOf Bind the equipment's extstorage columns

				if (holder.ivEquipmentPicture != null) {
					// The equipment bitmap is set directly from the loaded row.
					holder.ivEquipmentPicture.setImageBitmap(equipmentRow.getPicture());
				}
				if (holder.tvEquipmentIdentification != null) {
					holder.tvEquipmentIdentification.setText(equipmentRow.getIdentification());
				}
				if (holder.tvEquipmentSerialNumber != null) {
					holder.tvEquipmentSerialNumber.setText(equipmentRow.getSerialNumber());
				}
				if (holder.tvEquipmentDescription != null) {
					holder.tvEquipmentDescription.setText(equipmentRow.getDescription());
				}
				if (holder.tvEquipmentInstallationDate != null) {
					// Both equipment dates are formatted through DateOp with the culture from
					// AppPreferences.
					holder.tvEquipmentInstallationDate.setText(DateOp.formatToUILocaleDateTime(equipmentRow.getInstallationDate(), AppPreferences.AppCultureInfo()));
				}
				if (holder.tvEquipmentLastVisitDate != null) {
					holder.tvEquipmentLastVisitDate.setText(DateOp.formatToUILocaleDateTime(equipmentRow.getLastVisitDate(), AppPreferences.AppCultureInfo()));
				}
				if (holder.tvEquipmentManufacturer != null) {
					holder.tvEquipmentManufacturer.setText(equipmentRow.getManufacturer());
				}
				if (holder.tvEquipmentTypeIdentification != null) {
					holder.tvEquipmentTypeIdentification.setText(equipmentRow.getTypeIdentification());
				}
				if (holder.tvEquipmentTypeDescription != null) {
					holder.tvEquipmentTypeDescription.setText(equipmentRow.getTypeDescription());
				}
				if (holder.tvEquipmentContractInfo != null) {
					holder.tvEquipmentContractInfo.setText(equipmentRow.getContractInfo());
				}

			}
		}

		/**
		 * Replaces the map reference; the new filter applies to the rows bound after this call.
		 */
		public void setFilterList(HashMap<String,String> filterList){
			mFilterList = filterList;
		}

		@Override
		public int getItemCount() {
			// Reads the shared list, so a refill by the fragment shows up once it calls
			// notifyDataSetChanged.
			return mDataSource.size();
		}

		@Override
		public long getItemId(int position) {
			// Returns the survey row id as the stable id enabled in the constructor.
			return mDataSource.get(position).getRowId();
		}
	}
}
