/*
 * Shows a paged, sortable and filterable grid of Location rows, each joined with its Customer and
 * its extension-storage data, in a RecyclerView whose columns come from saved grid settings.
 * onCreateView loads the columns, wires the header (sort) and search (filter) controllers, and
 * fills mDataSource with the first page synchronously. Scrolling near the end fetches further
 * pages on a background thread through loadDataAsync, and mDataProviderState holds back the
 * adapter refresh until scrolling stops. Sorting, searching and Location sync broadcasts all
 * reload from offset 0. loadDataSource returns only row ids; LocationAdapter fetches each location
 * and customer when the row is bound.
 */
package com.dalnolia.app.gui.fragments.planning;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.ActivityHelper;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.ExtSchema;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.GridHeaderController;
import com.dalnolia.app.gui.fragments.GridSearchController;
import com.dalnolia.app.gui.fragments.GridSettingsControllerFragment;
import com.dalnolia.app.gui.fragments.MainOverlayFragment;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own adapter's row-click listener, through onUserActionExecuted, and as the sync
 * observer handed to SyncDataTaskBroadcastReceiver.
 */
public class LocationListFragment extends Fragment implements ISyncDataTaskObserver, IOnUserAction {
    /**
     * Each entry has four dot-separated parts: table, column, column type and visibility. The
     * first two later become the "Table.Column" tags on row cells, which LocationRowHolder and the
     * filter highlighting look up. All columns are text columns and all start visible.
     */
    private static final String[] GRID_COLUMNS = new String[] {
            "Location.Identification." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Location.Name." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Location.Address." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Location.Address2." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Location.City." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Location.Zipcode." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Location.PhoneNumber." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Location.EmailAddress." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),

            "Customer.Name." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Customer.Address." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Customer.Address2." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Customer.Zipcode." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Customer.City." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Customer.Region." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),
            "Customer.Identification." + GridColumn.ColumnType.TextView.toString() + "." + GridColumn.Visibility.Show.toString(),

    };

    /**
     * Passed to GridSettings together with the built-in column list (GRID_COLUMNS_VERSION) and
     * with the extension-storage column list (GRID_EXTRA_COLUMNS_VERSION).
     */
    private static final int GRID_COLUMNS_VERSION = 2;
    private static final int GRID_EXTRA_COLUMNS_VERSION = 0;

    /**
     * Starts as an empty reference, so get() returns null and every sender below skips the call
     * instead of failing. The weak reference does not keep the host alive.
     */
    private WeakReference<IOnUserAction> mOnUserActionController = new WeakReference<>(null);

    /**
     * Takes no arguments and sets no Bundle; the fragment needs no start state.
     */
    public static LocationListFragment newInstance() {
        LocationListFragment fragment = new LocationListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checked in priority order: a parent fragment that implements IOnUserAction wins over the
        // context, and the context wins over the activity. If none of them implements it, the
        // previous reference stays, so add and row-select actions are dropped.
        if ( getParentFragment() instanceof IOnUserAction ) {
            mOnUserActionController = new WeakReference<IOnUserAction>((IOnUserAction)getParentFragment());
        }
        else if ( context instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<IOnUserAction>((IOnUserAction) context);
        }
        else if ( getActivity() instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<IOnUserAction>((IOnUserAction) getActivity());
        }
    }

    // Grid related
    private ArrayList<GridColumn> mGridColumns = null;
    private GridHeaderController mGridHeaderController = null;
    private GridSearchController mGridSearchController = null;
    /**
     * Last state reported by onScrollStateChanged. The default of 0 equals
     * RecyclerView.SCROLL_STATE_IDLE, so before any scroll a page that arrives is shown at once by
     * mDataAsyncLoadedCallback.
     */
    private int mCurrentListViewScrollingState;
    /**
     * Guard that lets only one background page query run at a time. loadDataAsync sets it, and the
     * worker thread clears it after the query returns.
     */
    private Boolean mIsLoadingData = false;

    // Data access and dataset state

    enum DataProviderState {
        Idle,
        DataRequested,
        DataReceived
    }

    /**
     * A new page is requested only in Idle, so no second request starts while one is pending or
     * waiting to be shown.
     */
    private volatile DataProviderState mDataProviderState = DataProviderState.Idle;


    private RecyclerView mRecyclerView = null;
    /**
     * Created in each onCreateView and bound to mDataSource, mGridColumns and the search
     * controller's filter map.
     */
    private LocationAdapter mAdapter = null;
    /**
     * The adapter keeps a reference to this very list, so it must only be changed in place
     * (clear/addAll). Assigning a new list would leave the adapter showing the old one.
     */
    private List<RowIdOp.RowData> mDataSource = new ArrayList<>();

    /**
     * Created in onCreateView, registered in onResume, unregistered in onPause and in
     * onDestroyView, then nulled until the next onCreateView.
     */
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Steps run in a fixed order: columns before the controllers that take them, controllers
        // before the adapter that takes the filter map, and listeners wired before the first page
        // is loaded.
        final View layoutFragmentLocationList = inflater.inflate(R.layout.app_fragment_location_list, container, false);

        // Setup action buttons
        ((ImageView) layoutFragmentLocationList.findViewById(R.id.settings_icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help dialog also supplies the grid settings screen, through
                // mHelpDialogListener.getGridSettingsController.
                final DialogHelpFragment dialogFragment = DialogHelpFragment.newInstance(mHelpDialogListener);

                dialogFragment.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
            }
        });

        // Built-in columns come first and the extension-storage schema columns are appended after
        // them, so cells for extension columns always follow the Location and Customer cells in
        // each row.
        mGridColumns = GridSettings.loadGridSettings(getResources().getString(R.string.App_LocationListFragment_TableName), GRID_COLUMNS, GRID_COLUMNS_VERSION);

        final List<ExtSchema> schemas = ExtSchema.GetMASchema(ExtStorageTable.LocationExtStorage);
        mGridColumns.addAll( GridSettings.loadExtStorageGridSettings(getResources().getString(R.string.App_LocationListFragment_TableName), schemas, GRID_EXTRA_COLUMNS_VERSION) );

        // Both controllers share the same mGridColumns list. Their listeners below trigger a full
        // reload on a sort or search change.
        mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
        mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

        // Localize title
        final TextView titleView = (TextView) layoutFragmentLocationList.findViewById(R.id.title);
        titleView.setText( AppPreferences.getTranslation(R.string.App_LocationListFragment_Title) );

        // create and add grid header
        LinearLayout headerControlsLayout = (LinearLayout) layoutFragmentLocationList.findViewById(R.id.gridHeaderBar);
        // The controllers inflate their own views, which are then placed into the fixed
        // placeholder bars of this layout.
        View headerView = mGridHeaderController.createGridHeader(inflater, container);
        headerControlsLayout.addView(headerView);

        // create and add search bar
        LinearLayout searchControlsLayout = (LinearLayout) layoutFragmentLocationList.findViewById(R.id.gridSearchBar);
        View searchView = mGridSearchController.createGridSearchBar(inflater, container);
        searchControlsLayout.addView(searchView);

        // get shadow bars
        final View shadowBarTop = layoutFragmentLocationList.findViewById(R.id.gridShadowBarTop);
        final View shadowBarBottom = layoutFragmentLocationList.findViewById(R.id.gridShadowBarBottom);

        // Setup list view
        mRecyclerView = layoutFragmentLocationList.findViewById(R.id.gridList);

        // The adapter receives the map returned by getFilterList at this moment and highlights
        // filtered cells from it. Row clicks come back to this fragment's onUserActionExecuted,
        // which forwards them.
        mAdapter = new LocationAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());
        mAdapter.setUserActionListener(this);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A shadow shows only while rows lie beyond that edge. Example with 40 rows: if
                // the last fully visible position is 39, the bottom shadow hides; if the first
                // fully visible position is 5, the top shadow shows. When no row is fully visible,
                // both finders return -1, which differs from 0 and from count-1, so both shadows
                // show.
                final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();

                if (layoutManager instanceof LinearLayoutManager) {
                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                    // No rows means nothing lies beyond either edge.
                    if (linearLayoutManager.getItemCount() == 0) {
                        shadowBarTop.setVisibility(View.GONE);
                        shadowBarBottom.setVisibility(View.GONE);
                    } else {
                        int lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                        //Toggle bottom shadow visibility
                        if (lastVisibleItem == mRecyclerView.getAdapter().getItemCount() - 1) {
                            shadowBarBottom.setVisibility(View.GONE);
                        } else {
                            shadowBarBottom.setVisibility(View.VISIBLE);
                        }

                        //Toggle top shadow visibility
                        if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            shadowBarTop.setVisibility(View.GONE);
                        } else {
                            shadowBarTop.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Stored for mDataAsyncLoadedCallback, which runs later and must know whether the
                // list is still moving.
                mCurrentListViewScrollingState = newState;

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mDataProviderState == DataProviderState.Idle) {
                        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();

                        if (layoutManager instanceof LinearLayoutManager) {
                            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                            // Prefetch threshold is half a page before the end. Example: page size
                            // 50 and 100 rows loaded give 100 - 25 = 75, so once position 75 or
                            // later is fully visible at rest, the page at offset 100 is requested.
                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition()
                                    >= (mRecyclerView.getAdapter().getItemCount() - (ActivityHelper.getMaxGridRows() / 2))) {
                                // The state is set before the call so further idle events cannot
                                // request the same page again.
                                mDataProviderState = DataProviderState.DataRequested;
                                loadDataAsync(mDataAsyncLoadedCallback);
                            }
                        }
                    }

                    // Shows a page that arrived while the list was scrolling. A request made just
                    // above in this same call leaves the state at DataRequested, so it does not
                    // refresh here.
                    if (mDataProviderState == DataProviderState.DataReceived) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        mDataProviderState = DataProviderState.Idle;
                    }
                }
            }
        });

        // The fragment instance and this list can outlive its view. Clearing first keeps a
        // recreated view from showing the earlier rows twice. The first page is queried on the
        // calling thread.
        mDataSource.clear();
        mDataSource.addAll(loadDataSource(0));

        // With no rows the list cannot scroll, so onScrolled may never run to hide the shadows.
        if (mDataSource.size() == 0) {
            // No data?, make sure shadow are hidden
            shadowBarTop.setVisibility(View.GONE);
            shadowBarBottom.setVisibility(View.GONE);
        }

        // Build add button
        ((TextView) layoutFragmentLocationList.findViewById(R.id.addText)).setText(AppPreferences.getTranslation(R.string.App_LocationListFragment_AddBtn));
        layoutFragmentLocationList.findViewById(R.id.addBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The receiver gets a UserClick with this class's simple name as origin and "ADD"
                // as data; what it does next is up to the receiver.
                final Bundle userActionBundle = new Bundle();
                userActionBundle.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), LocationListFragment.class.getSimpleName());
                userActionBundle.putString(IOnUserAction.UserActionArgs.ActionData.toString(), "ADD");

                final IOnUserAction userActionDelegate = mOnUserActionController.get();
                if (userActionDelegate != null) {
                    userActionDelegate.onUserActionExecuted(UserActionType.UserClick, userActionBundle);
                }
            }
        });

        // Built here rather than in onResume so the register and unregister calls in the lifecycle
        // methods act on one receiver per view.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        return layoutFragmentLocationList;
    }

    /**
     * Checks the flag without the lock first so a busy call returns quickly, then checks again
     * under the lock before claiming it, so two callers cannot both start a query. The offset is
     * the adapter's current count: with 100 rows loaded, the next page is queried with OFFSET 100.
     */
    private void loadDataAsync(final Runnable onCompleteCallback) {
        if (mIsLoadingData) {
            return;
        }

        synchronized (this) {
            if (mIsLoadingData) {
                return;
            }

            mIsLoadingData = true;
        }

        // Read on the calling thread before the task starts, so the offset matches the rows shown
        // at request time.
        final int start = mRecyclerView.getAdapter().getItemCount();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The page is queried here and appended to the list on the UI thread.
                final List<RowIdOp.RowData> page = loadDataSource(start);

                // Cleared before the append is posted. A new scroll request still cannot start,
                // because the scroll listener also waits for mDataProviderState to return to Idle,
                // and that happens only in the callback.
                synchronized (LocationListFragment.this) {
                    mIsLoadingData = false;
                }

                try {
                    // Any exception from posting is swallowed: the page is then not appended and
                    // the callback does not run.
                    AppContext.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mDataSource.addAll(page);

                            if (onCompleteCallback != null) {
                                onCompleteCallback.run();
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Ignore exceptions ...
                }
            }
        });
    }

    /**
     * Either refreshes the adapter now, when the list is at rest, or sets DataReceived so the
     * scroll listener refreshes when scrolling stops. Until then the appended rows are in
     * mDataSource but not yet shown.
     */
    private Runnable mDataAsyncLoadedCallback = new Runnable() {
        @Override
        public void run() {
            if (mCurrentListViewScrollingState == RecyclerView.SCROLL_STATE_IDLE) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
                mDataProviderState = DataProviderState.Idle;
            } else {
                mDataProviderState = DataProviderState.DataReceived;
            }
        }
    };

    /**
     * Android recreates fragments through this public no-argument constructor; newInstance only
     * calls it.
     */
    public LocationListFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on onCreateView having created the receiver, which happens before onResume in the
        // fragment lifecycle.
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so sync broadcasts reach the fragment only
        // while it is resumed.
        if (mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        if (mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        // Nulled so the checks in onPause and onDestroyView skip unregistering until a new view
        // creates a new receiver.
        mSyncDataReceiver = null;

        super.onDestroyView();
    }

    @Override
    public void onSyncDataReceived(String tableName) {
        // The table name is compared ignoring case. Any other table's sync leaves the list alone;
        // a Location sync drops all loaded pages and reloads from offset 0.
        if ("Location".equalsIgnoreCase(tableName)) {
            // Reload recyclerview
            notifyDataSetChanged();
        }
    }

    /**
     * A sort change reloads from offset 0, because rows already loaded were ordered by the old
     * sort key.
     */
    private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {
        @Override
        public void onColumnSort() {
            // Requery
            notifyDataSetChanged();
        }

        @Override
        public View getView() {
            // Returns the fragment's root view; this is null before onCreateView has returned and
            // after the view is destroyed.
            return LocationListFragment.this.getView();
        }
    };

    /**
     * A filter change reloads from offset 0 through loadDataSource, which reads the current filter
     * map.
     */
    private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {
        @Override
        public void onSearch() {
            // Requery
            notifyDataSetChanged();

        }

        @Override
        public View getView() {
            return LocationListFragment.this.getView();
        }
    };

    //region Help Dialog
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {

        @Override
        public String getYoutubeTitle() {
            // The title and the single link string are both looked up as translations, not read
            // directly from resources.
            return AppPreferences.getTranslation(R.string.App_LocationListSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{ AppPreferences.getTranslation(R.string.App_LocationListSettings_Youtube) };
        }

        @Override
        public Fragment getGridSettingsController() {
            // The settings fragment receives the same table-name key as
            // GridSettings.loadGridSettings in onCreateView and the LocationExtStorage table name.
            // It therefore edits the settings this grid reads when its view is created.
            return GridSettingsControllerFragment.newInstance(
                    AppPreferences.getTranslation(R.string.App_LocationListSettings_SettingsLabel),
                    AppPreferences.getTranslation(R.string.App_LocationListSettings_GridSettings),
                    getResources().getString(R.string.App_LocationListFragment_TableName),
                    ExtStorageTable.LocationExtStorage.toString(),
                    new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
                        @Override
                        public void onGridSettingsUpdated() {

                            // Ask the controller to close the dialog and reopen the grid settings
                            final Bundle bundle = new Bundle();
                            // Unlike the add and row-select bundles, the origin here is the
                            // table-name resource string, not the class name.
                            bundle.putString(MainOverlayFragment.OverlayBundleKeys.Origin.toString(), getResources().getString(R.string.App_LocationListFragment_TableName));
                            bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                            bundle.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), MainOverlayFragment.OverlayActionTypes.OpenGridSettingsDialog.toString());

                            final IOnUserAction callback = mOnUserActionController.get();

                            if (callback != null) {
                                callback.onUserActionExecuted(UserActionType.UserClick, bundle);
                            }
                        }
                    });
        }
    };
    //endregion Help Dialog

    private void notifyDataSetChanged() {
        // A full reset: every loaded page is dropped, the first page is queried again on the
        // calling thread with the current filters and sort, and paging restarts from offset 0.
        mDataSource.clear();
        mDataSource.addAll(loadDataSource(0));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserActionExecuted(UserActionType actionType, Bundle userActionBundle) {
        // Only RowSelect is forwarded; every other action type and any null bundle are ignored.
        if (userActionBundle == null) {
            return;
        }

        if (actionType == UserActionType.RowSelect) {
            // Bundle.getLong returns 0 when the key is missing. A row id of 0 is also the tag a
            // row has before it is bound, so both cases are dropped here.
            final long rowId = userActionBundle.getLong(UserActionType.RowSelect.toString());

            if (rowId == 0L) {
                return;
            }

            final IOnUserAction parent = mOnUserActionController.get();

            if (parent != null) {
                // The parent gets the same action type and bundle unchanged, including the origin
                // the adapter set.
                parent.onUserActionExecuted(actionType, userActionBundle);
            }
        }
    }

    /**
     * Selects only the id and mutation date of each Location row. LocationAdapter loads the full
     * rows by id later. The joins exist so that filters and the sort can refer to the aliases L,
     * LES and C. The method returns an empty list, never null, when the query fails or gives null.
     */
    public List<RowIdOp.RowData> loadDataSource(int start) {
        StringBuilder sbSelect = new StringBuilder();
        String rowIdColumnName = "_id";
        String modificationDateColumnName = "MutationDate";

        sbSelect.append(String.format("SELECT L.[%s], L.[%s] ", rowIdColumnName, modificationDateColumnName));
        sbSelect.append(String.format("FROM [%s] L ", "Location"));
        // The extension row shares the location's _id, and the customer is matched through
        // Location.CustomerId. LEFT JOINs keep locations that have no customer or no extension
        // row.
        sbSelect.append(String.format("LEFT JOIN [%s] LES ON LES.[%s] = L.[%s] ", ExtStorageTable.LocationExtStorage.toString(), rowIdColumnName, rowIdColumnName));
        sbSelect.append(String.format("LEFT JOIN [%s] C ON C.[%s] = L.[%s] ", "Customer", rowIdColumnName, "CustomerId"));
        sbSelect.append(" WHERE ");
        // Every "_id" in the shared id clause becomes L.[_id]. Without that prefix, _id would be
        // ambiguous, because LES and C also have an _id column.
        sbSelect.append(DatabaseUtils.GENERIC_VALID_ID.replace(rowIdColumnName, String.format("L.[%s]", rowIdColumnName)));
        // Keeps Location rows whose deletion date is earlier than the fixed timestamp in the
        // literal; the column is qualified for the same reason as _id. In SQLite a NULL
        // DeletionDate makes the comparison NULL, so such rows are left out.
        sbSelect.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "L.[DeletionDate]"));

        // Add any search routines to select
        HashMap<String,String> filterMap = mGridSearchController.getFilterList();
        // Filter keys have the form "Table.Column.Type" and values are the typed search text.
        // Entries with an empty value add no condition.
        if (filterMap != null && ! mGridSearchController.getFilterList().isEmpty()) {
            for(Map.Entry<String,String> filter: mGridSearchController.getFilterList().entrySet()) {
                final String col = filter.getKey();
                String val = filter.getValue();

                if (val.length() > 0) {

                    // split on .
                    String[] parts = col.split("\\.");

                    String table = parts.length > 0 ? parts[0] : "";
                    String column = parts.length > 1 ? parts[1] : "";
                    // Missing parts become empty strings. A key without a third part therefore
                    // falls to the default branch, and one without a second part gives an empty
                    // column name.
                    String type = parts.length > 2 ? parts[2] : "";

                    // Table names are mapped to the aliases used in the FROM clause. Any other
                    // table name is kept as it is.
                    if (table.equals("Location")) {
                        table = "L";
                    } else if (table.equals(ExtStorageTable.LocationExtStorage.toString())) {
                        table = "LES";
                    } else if (table.equals("Customer")) {
                        table = "C";
                    }

                    switch(type) {
                        case "DateTime":
                        {
                            // Both bounds start as the raw text, so if parsing fails the query
                            // still compares against the value as typed.
                            String fromDateDb = val;
                            String toDate = val;

                            try {
                                // Only the upper bound is moved to the end of that day: a value
                                // parsed to 09:15 on some day matches from 09:15 to 23:59:59.999
                                // of that same day. The lower bound keeps whatever time the parse
                                // produced.
                                final Date fromDate = DateOp.getDateValue(val);
                                fromDateDb = DateOp.toDbString(fromDate);

                                // Change date into todate
                                final Calendar calendar = Calendar.getInstance();
                                calendar.setTime(fromDate);
                                // Assume ALL one day
                                calendar.set(Calendar.HOUR_OF_DAY, 23);
                                calendar.set(Calendar.MINUTE, 59);
                                calendar.set(Calendar.SECOND, 59);
                                calendar.set(Calendar.MILLISECOND, 999);

                                toDate = DateOp.toDbString(calendar.getTime());
                            }
                            catch (Exception ex) {
                                LogHelper.LogError("Error when filtering based on DateTime", ex);
                            }

                            // Single quotes are doubled so the value stays inside its SQL string
                            // literal.
                            sbSelect.append(" AND DATETIME(" + table + ".[" + column + "]) >= DATETIME('" + fromDateDb.replace("'", "''") +"')");
                            sbSelect.append(" AND DATETIME(" + table + ".[" + column + "]) <= DATETIME('" + toDate.replace("'", "''") +"')");

                            break;
                        }
                        case "TextView":
                            // Each word in the filter must match
                            String[] split = val.split("\\s+");

                            for (String word : split) {
                                sbSelect.append(" AND " + table + ".[" + column + "] LIKE '%" + word.replace("'", "''") + "%'");
                            }
                            break;

                        default:
                            // Any other type matches the whole value as a single substring.
                            sbSelect.append(" AND " + table + ".[" + column + "] LIKE '%" + val.replace("'", "''") + "%'");
                            break;
                    }
                }
            }
        }

        // Sorting routine
        String col = "";
        // When no sort is set, the defaults are unused and the else branch below orders by
        // location id.
        String table = "C";
        String dir = "ASC";

        if ( StringUtils.isNotBlank(mGridHeaderController.getSortOn()) ) {

            String[] split = mGridHeaderController.getSortOn().split("\\.");

            // A sort key without a dot leaves col empty, and then no ORDER BY clause is added at
            // all.
            if (split.length > 1) {
                table = split[0];
                col = split[1];
            }

            if (!table.isEmpty() && !col.isEmpty()) {
                if (table.equals(ExtStorageTable.LocationExtStorage.toString())) {
                    table = "LES";
                } else if (table.equals("Customer")) {
                    table = "C";
                } else {
                    // Any table other than the extension storage or Customer, including Location,
                    // sorts through the L alias.
                    table = "L"; // Location is main sorting table
                }

                // A direction of 0 means descending; any other value means ascending. Example:
                // sort key "Customer.Name" with direction 1 gives ORDER BY C.[Name] COLLATE NOCASE
                // ASC, L.[_id] ASC. The trailing id gives equal sort values a fixed order, so
                // consecutive LIMIT/OFFSET pages neither repeat nor skip rows.
                dir = (mGridHeaderController.getSortDirection() == 0 ? "DESC" : "ASC");
                sbSelect.append(String.format(" ORDER BY %1$s.[%2$s] COLLATE NOCASE %3$s, L.[%4$s] ASC ", table, col, dir, rowIdColumnName));
            }
        }
        else {
            // Without a sort key the rows are ordered by location id only, which is also a fixed
            // order for paging.
            sbSelect.append(String.format(" ORDER BY L.[%s] ASC ", rowIdColumnName));
        }

        // Limit results
        sbSelect.append(String.format(" LIMIT %d ", ActivityHelper.getMaxGridRows()));

        // add offset
        sbSelect.append(" OFFSET " + start);

        try {
            // Any failure is logged and turned into an empty list. For the first page this shows
            // an empty grid; for a later page it appends nothing.
            final RowIdOp.ListRowData dtAll = RowIdOp.getRowListCustom(sbSelect.toString());
            if (dtAll != null) {
                return dtAll;
            }
        } catch (Exception ex) {
            LogHelper.LogError("LocationListFragment exception while building data source", ex);
        }

        return new RowIdOp.ListRowData();
    }

    /**
     * Binds the shared id list to row views built from the grid columns. The full Location and
     * Customer rows are looked up again from the database each time a row is bound.
     */
    private static class LocationAdapter extends RecyclerView.Adapter<LocationRowHolder> {
        private List<RowIdOp.RowData> mDataSource;
        private ArrayList<GridColumn> mGridColumns;
        private HashMap<String,String> mFilterList;
        private WeakReference<IOnUserAction> mWeakUserActionListener = new WeakReference<>(null);
        private int mColorRow;
        private int mColorRowAlt;
        private int mColorRowFilter;

        public LocationAdapter(List<RowIdOp.RowData> dataSource, ArrayList<GridColumn> gridColumns, HashMap<String,String> filterList) {
            mDataSource = dataSource;
            mGridColumns = gridColumns;
            mFilterList = filterList;
            // Item ids come from getItemId, which returns each row's database id.
            setHasStableIds(true);

            // The three row colours are read once, when the adapter is constructed.
            mColorRow       = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            mColorRowAlt    = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
            mColorRowFilter = AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
        }

        public void setUserActionListener(IOnUserAction listener) {
            // Kept weakly, so the adapter does not keep the fragment alive.
            mWeakUserActionListener = new WeakReference<>(listener);
        }

        @Override
        @NonNull
        public LocationRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // load row template
            final LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_row, parent, false);

            // Set rowId
            row.setTag(0L);

            // Add columns based on grid settings
            for (GridColumn column : mGridColumns) {

                if (column.isVisible()) {
                    // load row item
                    final LinearLayout rowItem = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_row_item, parent, false);
                    // The width comes from the column's saved setting and the height from the
                    // shared row-height dimension.
                    rowItem.setLayoutParams(new LinearLayout.LayoutParams(column.getWidth(), (int)parent.getResources().getDimension(R.dimen.app_grid_row_height)));
                    rowItem.setTag(column.getTableName() + "." + column.getColumnName());

                    // put inner object, depending on column type
                    switch (column.getColumnType()) {
                        // Numeric and DateTime columns get the same single-line, ellipsized
                        // TextView as plain text columns.
                        case TextView:
                        case TextViewNumeric:
                        {
                            final TextView textView = new TextView(parent.getContext());
                            textView.setSingleLine();
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTag(column.getColumnName());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            textView.setGravity(Gravity.CENTER_VERTICAL);

                            rowItem.addView(textView);
                        }
                        break;
                        case DateTime:
                        {
                            final TextView textView = new TextView(parent.getContext());
                            textView.setSingleLine();
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTag(column.getColumnName());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            textView.setGravity(Gravity.CENTER_VERTICAL);

                            rowItem.addView(textView);
                        }
                        break;
                        case ImageView:
                        {
                            final ImageView imageView = new ImageView(parent.getContext());
                            // No image is set here, and onBindViewHolder sets none either.
                            imageView.setTag(column.getColumnName());  // Defining image tag based on column name
                            imageView.setAdjustViewBounds(true);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            rowItem.addView(imageView);
                        }
                        break;
                        case Delete:
                        {
                            final RelativeLayout relativeLayout = new RelativeLayout(parent.getContext());
                            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                            // Get themed attributes for widht and height
                            final TypedArray typedArray = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView, new int[] { android.R.attr.minWidth, android.R.attr.minHeight });

                            // getLayoutDimension returns 0 when the style lacks the attribute, and
                            // the minimum size is applied only when both values are positive.
                            // recycle returns the TypedArray for reuse, so it must not be read
                            // after this point.
                            final int minWidth = typedArray.getLayoutDimension(0, 0);
                            final int minHeight = typedArray.getLayoutDimension(1, 0);
                            typedArray.recycle();

                            final ImageView imageView = new ImageView(parent.getContext());
                            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            if (minWidth > 0 && minHeight > 0) {
                                imageView.setMinimumHeight(minHeight);
                                imageView.setMinimumWidth(minWidth);
                            }

                            imageView.setLayoutParams(imageViewParams);
                            imageView.setImageResource(R.drawable.app_ic_delete);
                            relativeLayout.addView(imageView);

                            rowItem.addView(relativeLayout);
                        }
                        // A column type not listed above still gets its empty cell added to the
                        // row.
                        break;
                    }

                    // add to row
                    row.addView(rowItem);
                }
            }
            // final create viewholder
            return new LocationRowHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull final LocationRowHolder holder, final int position) {

            final long rowId = mDataSource.get(position).getRowId();
            // The tag is read by the click listener at click time, so a recycled holder always
            // reports the row it currently shows.
            holder.itemView.setTag( rowId );

            // Set whole rows background
            holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);

            // Will only color the rows that has filter set, on cellbase
            if ( (position % 2) != 0 ) {
                if (mFilterList != null) {
                    for (Map.Entry<String, String> filter : mFilterList.entrySet()) {
                        String col = filter.getKey();
                        String val = filter.getValue();
                        // The first two key parts rebuild the "Table.Column" tag of the matching
                        // cell. If the cell's column is hidden, the lookup finds nothing and the
                        // filter is skipped.
                        String[] split = col.split("\\.");
                        // Get layout containing item
                        LinearLayout ll = holder.itemView.findViewWithTag(split[0] + "." + split[1]);

                        if (ll != null) {
                            // Padding is saved and restored because setting a drawable background
                            // can replace the view's padding with the drawable's own padding.
                            int iPadTop = ll.getPaddingTop();
                            int iPadBot = ll.getPaddingBottom();
                            int iPadLeft = ll.getPaddingLeft();
                            int iPadRight = ll.getPaddingRight();

                            if (!val.isEmpty()) {
                                ll.setBackgroundColor(mColorRowFilter);
                            } else {
                                ll.setBackgroundResource(R.drawable.app_grid_table_cell);
                                ll.setPadding(iPadLeft, iPadTop, iPadRight, iPadBot);
                            }
                        }
                    }
                }
            } else {
                // We have to reset for current row, in case it was previously filtered due to recyclerview
                for (int childItem = 0; childItem < ((ViewGroup) holder.itemView).getChildCount(); childItem++) {
                    View cellItem = ((ViewGroup) holder.itemView).getChildAt(childItem);
                    int iPadTop = cellItem.getPaddingTop();
                    int iPadBot = cellItem.getPaddingBottom();
                    int iPadLeft = cellItem.getPaddingLeft();
                    int iPadRight = cellItem.getPaddingRight();

                    cellItem.setBackgroundResource(R.drawable.app_grid_table_cell);
                    cellItem.setPadding(iPadLeft, iPadTop, iPadRight, iPadBot);
                }
            }


            // A listener is attached only when one is set at bind time; otherwise the row has no
            // click handler.
            if (mWeakUserActionListener.get() != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Get rowId from view
                        final long rowId = (Long)view.getTag();

                        final IOnUserAction listener = mWeakUserActionListener.get();

                        if (listener != null) {
                            final Bundle bundle = new Bundle();
                            bundle.putLong(UserActionType.RowSelect.toString(), rowId);
                            bundle.putString(UserActionArgs.ActionOrigin.toString(), LocationListFragment.class.getSimpleName());

                            listener.onUserActionExecuted(UserActionType.RowSelect, bundle);
                        }
                    }
                });
            }

            // load row data
            final LocationOp.RowData rowData = LocationOp.getRow(rowId);

            final CustomerOp.RowData customerRowData;

            if (rowData.getCustomerId() > 0L) {
                customerRowData = CustomerOp.getRow(rowData.getCustomerId());
            } else {
                customerRowData = null;
            }

            {   // Set UI and Basic columns from ExtStorageStorage based on Mobile App Settings + Set Ext storage values
                final ExtStorage rowExtStorage = rowData.getRowExtStorage();

                if (rowExtStorage != null && rowExtStorage.hasSimonMAData()) {
                    // loop through simon data
                    final Iterator<Map.Entry<String, String>> simonDataEntries = rowExtStorage.getSimonUIMaData().entrySet().iterator();

                    // The schema maps each UI label to its database column; it is fetched again on
                    // every bind.
                    final List<ExtSchema> extStorageSchema = ExtSchema.GetMASchema(ExtStorageTable.LocationExtStorage);

                    while (simonDataEntries.hasNext()) {
                        final Map.Entry<String, String> locationExtEntry = simonDataEntries.next();
                        final String columnLabel = locationExtEntry.getKey();
                        final String columnValue = locationExtEntry.getValue();

                        String extStorageColumnName = StringUtils.EMPTY;

                        // Takes the first schema entry whose label matches. With no match the
                        // column name stays empty, and the tag lookup below then finds no real
                        // cell.
                        for (ExtSchema schema : extStorageSchema) {
                            // Find the database column for this UI label

                            if (!schema.uiColLabel.equals(columnLabel)) {
                                continue;
                            }

                            extStorageColumnName = schema.dbColName;
                            break;
                        }

                        // An empty value leaves the cell's text unchanged.
                        if (!columnValue.isEmpty()) {
                            // The cell tag joins the storage table's enum name with the database
                            // column name, and the inner TextView carries the bare database column
                            // name.
                            final String col = rowExtStorage.rowStorageTable.name() + "." + extStorageColumnName;

                            // Get layout containing item
                            LinearLayout ll = holder.itemView.findViewWithTag(col);

                            if (ll != null) {
                                TextView tv = ll.findViewWithTag(extStorageColumnName);

                                if (tv != null) {
                                    tv.setText(columnValue);
                                }
                            }
                        }
                    }
                } else {
                    // No data has been found, just blank it out

                    for (GridColumn column : mGridColumns) {
                        // will be of type LocationExtStorage - GridColumn - must exist in grid
                        if (!column.getTableName().equals(ExtStorageTable.LocationExtStorage.toString())) {
                            continue;
                        }

                        final String col = column.getTableName() + "." + column.getColumnName();

                        // Get layout containing item
                        LinearLayout ll = holder.itemView.findViewWithTag(col);

                        if (ll != null) {
                            TextView tv = ll.findViewWithTag(column.getColumnName());

                            if (tv != null) {
                                tv.setText(StringUtils.EMPTY);
                            }
                        }
                    }


                }
            }

            // Set UI
            if (holder.tvIdentification != null) {
                // Spaces and single quotes are stripped from both ends. StringUtils.strip returns
                // null for null, and TextView.setText(null) shows empty text. Cells of hidden
                // columns have null holder fields and are skipped.
                holder.tvIdentification.setText( StringUtils.strip(rowData.getIdentification(), " '"));
            }
            if (holder.tvName != null) {
                holder.tvName.setText( StringUtils.strip(rowData.getName(), " '"));
            }
            if (holder.tvAddress != null) {
                holder.tvAddress.setText( StringUtils.strip(rowData.getAddress(), " '"));
            }
            if (holder.tvAddress2 != null) {
                holder.tvAddress2.setText( StringUtils.strip(rowData.getAddress2(), " '"));
            }
            if (holder.tvCity != null) {
                holder.tvCity.setText( StringUtils.strip(rowData.getCity(), " '"));
            }
            if (holder.tvZipcode != null) {
                holder.tvZipcode.setText( StringUtils.strip(rowData.getZipcode(), " '"));
            }
            if (holder.tvPhoneNumber != null) {
                holder.tvPhoneNumber.setText( StringUtils.strip(rowData.getPhoneNumber(), " '"));
            }
            if (holder.tvEmailAddress != null) {
                holder.tvEmailAddress.setText( StringUtils.strip(rowData.getEmailAddress(), " '"));
            }
            if (holder.tvCustomerName != null) {
                // With no customer each customer cell is set to empty text, so a recycled holder
                // does not keep the previous row's customer.
                holder.tvCustomerName.setText( customerRowData == null ? StringUtils.EMPTY : StringUtils.strip(customerRowData.getName(), " '"));
            }
            if (holder.tvCustomerAddress != null) {
                holder.tvCustomerAddress.setText( customerRowData == null ? StringUtils.EMPTY : StringUtils.strip(customerRowData.getAddress(), " '"));
            }
            if (holder.tvCustomerAddress2 != null) {
                holder.tvCustomerAddress2.setText( customerRowData == null ? StringUtils.EMPTY : StringUtils.strip(customerRowData.getAddress2(), " '"));
            }
            if (holder.tvCustomerZipcode != null) {
                holder.tvCustomerZipcode.setText( customerRowData == null ? StringUtils.EMPTY : StringUtils.strip(customerRowData.getZipcode(), " '"));
            }
            if (holder.tvCustomerCity != null) {
                holder.tvCustomerCity.setText( customerRowData == null ? StringUtils.EMPTY : StringUtils.strip(customerRowData.getCity(), " '"));
            }
            if (holder.tvCustomerRegion != null) {
                holder.tvCustomerRegion.setText( customerRowData == null ? StringUtils.EMPTY : StringUtils.strip(customerRowData.getRegion(), " '"));
            }
            if (holder.tvCustomerIdentification != null) {
                holder.tvCustomerIdentification.setText( customerRowData == null ? StringUtils.EMPTY : StringUtils.strip(customerRowData.getIdentification(), " '"));
            }
        }

        /**
         * Replaces the map used for highlighting; rows show the change only when they are bound
         * again.
         */
        public void setFilterList(HashMap<String, String> filterList) {
            this.mFilterList = filterList;
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so rows appended by loadDataAsync show only after the
            // notifyDataSetChanged in mDataAsyncLoadedCallback or in the scroll listener.
            return mDataSource.size();
        }

        @Override
        public long getItemId(int position) {
            // Must stay unique per row, since stable ids are enabled in the constructor.
            return mDataSource.get(position).getRowId();
        }
    }

    /**
     * Resolves each cell's TextView once per holder, using the tags set in onCreateViewHolder. A
     * field stays null when its column is hidden.
     */
    private static class LocationRowHolder extends RecyclerView.ViewHolder {

        public TextView tvIdentification;
        public TextView tvName;
        public TextView tvAddress;
        public TextView tvAddress2;
        public TextView tvCity;
        public TextView tvZipcode;
        public TextView tvPhoneNumber;
        public TextView tvEmailAddress;
        public TextView tvCustomerName;
        public TextView tvCustomerAddress;
        public TextView tvCustomerAddress2;
        public TextView tvCustomerZipcode;
        public TextView tvCustomerCity;
        public TextView tvCustomerRegion;
        public TextView tvCustomerIdentification;

        public LocationRowHolder(View row) {
            super(row);

            // Location cells are found by bare column name, which returns the first matching view
            // in the row's depth-first order.
            tvIdentification = row.findViewWithTag("Identification");
            tvName = row.findViewWithTag("Name");
            tvAddress = row.findViewWithTag("Address");
            tvAddress2 = row.findViewWithTag("Address2");
            tvCity = row.findViewWithTag("City");
            tvZipcode = row.findViewWithTag("Zipcode");
            tvPhoneNumber = row.findViewWithTag("PhoneNumber");
            tvEmailAddress = row.findViewWithTag("EmailAddress");

            // Customer columns share inner tags such as "Name" and "Address" with Location
            // columns, so the search is scoped to the "Customer.X" cell first and cannot pick up
            // the Location view of the same name.
            final LinearLayout customerNameLayout = row.findViewWithTag("Customer.Name");

            if (customerNameLayout != null) {
                tvCustomerName = customerNameLayout.findViewWithTag("Name");
            }

            final LinearLayout customerAddressLayout = row.findViewWithTag("Customer.Address");

            if (customerAddressLayout != null) {
                tvCustomerAddress = customerAddressLayout.findViewWithTag("Address");
            }

            final LinearLayout customerAddress2Layout = row.findViewWithTag("Customer.Address2");

            if (customerAddress2Layout != null) {
                tvCustomerAddress2 = customerAddress2Layout.findViewWithTag("Address2");
            }

            final LinearLayout customerZipcodeLayout = row.findViewWithTag("Customer.Zipcode");

            if (customerZipcodeLayout != null) {
                tvCustomerZipcode = customerZipcodeLayout.findViewWithTag("Zipcode");
            }

            final LinearLayout customerCityLayout = row.findViewWithTag("Customer.City");

            if (customerCityLayout != null) {
                tvCustomerCity = customerCityLayout.findViewWithTag("City");
            }

            final LinearLayout customerRegionLayout = row.findViewWithTag("Customer.Region");

            if (customerRegionLayout != null) {
                tvCustomerRegion = customerRegionLayout.findViewWithTag("Region");
            }

            final LinearLayout customerIdentificationLayout = row.findViewWithTag("Customer.Identification");

            if (customerIdentificationLayout != null) {
                tvCustomerIdentification = customerIdentificationLayout.findViewWithTag("Identification");
            }
        }
    }
}
