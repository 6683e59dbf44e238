/*
 * Shows a paged, filterable and sortable grid of items, with each item's group and unit of
 * measure, in a RecyclerView, and reports row clicks to a listener that shows the host dialog's
 * positive button. onCreateView loads the column layout from grid settings, builds the header and
 * search bars through GridHeaderController and GridSearchController, and fills mDataSource with
 * the first page from loadDataSource, which turns the current filters and sort into one SQL query.
 * Later pages are loaded on a pool thread when scrolling stops near the end, appended on the UI
 * thread, and announced to the adapter either at once or at the next idle scroll state, tracked
 * through DataProviderState. Sort changes, searches, accepted barcode scans and sync broadcasts
 * for Item or ItemGroup all reload from offset zero. The adapter holds only row ids and fetches
 * the full item on every bind, finding each cell by its "Table.Column" tag.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.ExtSchema;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.ItemGroupOp;
import com.dalnolia.app.dao.ItemOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UnitOfMeasureOp;
import com.dalnolia.app.gui.barcode.BarcodeController;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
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

public class ItemListFragment extends Fragment implements IOnUserAction, ISyncDataTaskObserver {
    /**
     * Default column definitions, each a "Table.Column.ColumnType.Visibility" string handed to
     * GridSettings.loadGridSettings together with GRID_COLUMNS_VERSION. The table and column parts
     * end up as the tags of the row cells that onCreateViewHolder builds, and ItemRowHolder and
     * the barcode field lookup find their views by those tags.
     */
    private static final String[] GRID_COLUMNS = {
            "Item" + "." +
                    "Picture" + "." +
                    GridColumn.ColumnType.ImageView + "." +
                    GridColumn.Visibility.Show,

            "Item" + "." +
                    "Description" + "." +
                    GridColumn.ColumnType.TextView + "." +
                    GridColumn.Visibility.Show,

            "Item" + "." +
                    "SortOrder" + "." +
                    GridColumn.ColumnType.TextViewNumeric + "." +
                    GridColumn.Visibility.Show,

            "Item" + "." +
                    "ExtKey" + "." +
                    GridColumn.ColumnType.TextView + "." +
                    GridColumn.Visibility.Show,

            "Item" + "." +
                    "BarCode" + "." +
                    GridColumn.ColumnType.TextView + "." +
                    GridColumn.Visibility.Show,

            "UnitOfMeasure" + "." +
                    "Description" + "." +
                    GridColumn.ColumnType.TextView + "." +
                    GridColumn.Visibility.Show,

            "ItemGroup" + "." +
                    "Picture" + "." +
                    GridColumn.ColumnType.ImageView + "." +
                    GridColumn.Visibility.Show,

            "ItemGroup" + "." +
                    "Description" + "." +
                    GridColumn.ColumnType.TextView + "." +
                    GridColumn.Visibility.Show,

            "ItemGroup" + "." +
                    "SortOrder" + "." +
                    GridColumn.ColumnType.TextViewNumeric + "." +
                    GridColumn.Visibility.Show,

            "ItemGroup" + "." +
                    "ExtKey" + "." +
                    GridColumn.ColumnType.TextView + "." +
                    GridColumn.Visibility.Show,
    };
    /**
     * Arguments key read in onCreateView; true makes the title layout invisible, and INVISIBLE
     * keeps its space in the layout.
     */
    public static final String ARG_HIDE_HEADER_BOOLEAN = "ItemListFragment.HideHeader";
    private static final int GRID_COLUMNS_VERSION = 2;
    private static final int GRID_EXTRA_COLUMNS_VERSION = 0;
    /**
     * Built in onCreateView as the saved grid columns followed by the ItemExtStorage columns. The
     * same list instance is shared with the header controller, the search controller and the
     * adapter.
     */
    private ArrayList<GridColumn> mGridColumns = null;
    private RecyclerView mRecyclerView = null;
    private ItemAdapter mAdapter = null;
    /**
     * The one list that both the fragment and the adapter read. The adapter keeps this reference,
     * so reloads use clear and addAll on it instead of replacing it.
     */
    private List<RowIdOp.RowData> mDataSource = new ArrayList<>();
    /**
     * True while a background page load runs. loadDataAsync sets it under the fragment's monitor,
     * and the worker clears it once its query has returned.
     */
    private Boolean mIsLoadingData = false;
    /**
     * Goes to DataRequested when a page load starts. When the rows arrive it goes back to Idle if
     * the adapter was notified at once, or to DataReceived if the list was still scrolling, and
     * the next idle scroll state then notifies the adapter.
     */
    private volatile DataProviderState mDataProviderState = DataProviderState.Idle;
    /**
     * Last state passed to onScrollStateChanged; mDataAsyncLoadedCallback reads it to decide
     * whether to notify the adapter now or defer.
     */
    private int mCurrentListViewScrollingState;
    private GridHeaderController mGridHeaderController;
    private GridSearchController mGridSearchController;
    private final BarcodeController mBarcodeController = new BarcodeController();
    /**
     * Search field of the visible Item barcode column. It stays null when that column is hidden,
     * and the scan button is then removed, so the barcode listener only runs when this is set.
     */
    private EditText mBarcodeSearchET = null;
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    /**
     * Set only by the three-argument newInstance. Its positive button is hidden on view creation
     * and on every search, and shown again on a row selection.
     */
    WeakReference<DialogAlertFragment> mDialogAlertFragment;
    /**
     * Starts as an empty reference. newInstance replaces it with the given controller, and
     * onAttach, which runs later, replaces it again when the host context implements
     * IOnWorkOrderAction.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);

    /**
     * Creates the fragment with no arguments, so the header is shown and no dialog or parent
     * controller is set.
     */
    public static ItemListFragment newInstance() {
        ItemListFragment f = new ItemListFragment();
        return f;
    }

    /**
     * Only hideHeader goes into the arguments bundle. The controller and the dialog are held in
     * plain fields as weak references, so they are not restored when the system recreates the
     * fragment from its arguments.
     */
    public static ItemListFragment newInstance(boolean hideHeader, IOnWorkOrderAction wo, DialogAlertFragment dialogAlertFragment) {
        ItemListFragment f = ItemListFragment.newInstance();
        f.mParentController = new WeakReference<>(wo);
        f.mDialogAlertFragment = new WeakReference<>(dialogAlertFragment);
        Bundle args = new Bundle();
        args.putBoolean(ARG_HIDE_HEADER_BOOLEAN, hideHeader);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host activity that implements the interface takes over from any controller given to
        // newInstance.
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    /**
     * Returns the row id of the highlighted row through the adapter's stable ids, or 0 when there
     * is no adapter or no selection. The selection is stored as an adapter position, so the id it
     * yields is the row now at that position.
     */
    public long getSelectedRowId(){
        long selectedRowId = 0;
        if (mAdapter != null) {
            int selectedPos = mAdapter.getSelectedPosition();
            if (selectedPos != ItemAdapter.NO_POSITION) {
                selectedRowId = mAdapter.getItemId(mAdapter.getSelectedPosition());
            }
        }
        return selectedRowId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.app_fragment_item_list, container, false);

        Bundle args = getArguments();
        if (args != null) {
            boolean hideHeader = args.getBoolean(ARG_HIDE_HEADER_BOOLEAN, false);
            if (hideHeader) {
                View titleLayout = mRootView.findViewById(R.id.titleLayout);
                // INVISIBLE hides the title but keeps its space.
                titleLayout.setVisibility(View.INVISIBLE);
            }
        }

        View scanBarcodeLayout = mRootView.findViewById(R.id.scanBarcode);

        TextView scanBarcodeText = scanBarcodeLayout.findViewById(R.id.scanBarcodeText);
        scanBarcodeText.setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_ScanBarcodeBtn));
        // The reader opens in the child fragment manager and sends its results to
        // mBarcodeListener.
        scanBarcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View bcdView) {
                mBarcodeController.openReader(getChildFragmentManager(), mBarcodeListener);
            }
        });

        ImageView settings = mRootView.findViewById(R.id.settings_icon);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help dialog gets its title, video link and grid settings screen from
                // mHelpDialogListener.
                DialogFragment newFragment = DialogHelpFragment.newInstance(mHelpDialogListener);
                newFragment.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
            }
        });
        // The host dialog cannot be confirmed until a row is clicked; onUserActionExecuted shows
        // the button again.
        if (mDialogAlertFragment != null && mDialogAlertFragment.get() != null) {
            mDialogAlertFragment.get().getDialogPositiveButton().setVisibility(View.GONE);
        }

        // Saved column layout for this table, with GRID_COLUMNS as the defaults. The
        // ItemExtStorage columns are appended after it, so extra columns always come after the
        // fixed ones in mGridColumns.
        mGridColumns = GridSettings.loadGridSettings(getResources().getString(R.string.App_ItemListFragment_TableName), GRID_COLUMNS, GRID_COLUMNS_VERSION);
        ArrayList<GridColumn> extraColumns = GridSettings.loadExtStorageGridSettings(getResources().getString(R.string.App_ItemListFragment_TableName), ExtSchema.GetMASchema(ExtStorageTable.ItemExtStorage), GRID_EXTRA_COLUMNS_VERSION);
        mGridColumns.addAll(extraColumns);

        // The header controller owns the sort column and direction. The search controller owns the
        // filter map that both the adapter and loadDataSource read.
        mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
        mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

        TextView viewTitle = mRootView.findViewById(R.id.title);
        viewTitle.setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_Title));


        LinearLayout gridHeaderBar = mRootView.findViewById(R.id.gridHeaderBar);
        gridHeaderBar.addView(mGridHeaderController.createGridHeader(inflater, container));

        LinearLayout gridSearchBar = mRootView.findViewById(R.id.gridSearchBar);
        gridSearchBar.addView(mGridSearchController.createGridSearchBar(inflater, container));

        // The barcode scan fills the search field of the visible item barcode column
        for (GridColumn gc : mGridColumns) {
            if (gc.isVisible() && gc.getTableName().equalsIgnoreCase("Item") && gc.getColumnName().equalsIgnoreCase(ItemOp.Columns.BarCode.toString())) {

                // Search bar cells are tagged "Table.Column.ColumnType", unlike row cells, which
                // use "Table.Column". The break keeps only the first matching column.
                View item = gridSearchBar.findViewWithTag(gc.getTableName() + "." + gc.getColumnName() + "." + gc.getColumnType());
                mBarcodeSearchET = item.findViewById(R.id.etSearchField);
                break;
            }

        }

        View shadowBarTop = mRootView.findViewById(R.id.gridShadowBarTop);
        View shadowBarBottom = mRootView.findViewById(R.id.gridShadowBarBottom);

        mRecyclerView = mRootView.findViewById(R.id.gridList);
        // The adapter gets the shared data list and the search controller's filter map, so later
        // reloads show up without creating a new adapter.
        mAdapter = new ItemAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());
        mAdapter.setUserActionListener(this);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final RecyclerView.LayoutManager layout = mRecyclerView.getLayoutManager();
                if (layout instanceof LinearLayoutManager) {
                    final LinearLayoutManager llm = (LinearLayoutManager) layout;
                    if (llm.getItemCount() == 0) {
                        shadowBarTop.setVisibility(View.GONE);
                        shadowBarBottom.setVisibility(View.GONE);
                    } else {
                        if (llm.findLastCompletelyVisibleItemPosition() == mRecyclerView.getAdapter().getItemCount() - 1) {
                            shadowBarBottom.setVisibility(View.GONE);
                        } else {
                            shadowBarBottom.setVisibility(View.VISIBLE);
                        }
                        if (llm.findFirstCompletelyVisibleItemPosition() == 0) {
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
                // Stored for mDataAsyncLoadedCallback, which defers notifying the adapter while
                // the list is still moving.
                mCurrentListViewScrollingState = newState;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Request the next page once the end of the loaded rows comes near
                    if (mDataProviderState == DataProviderState.Idle) {
                        final RecyclerView.LayoutManager layout = mRecyclerView.getLayoutManager();
                        if (layout instanceof LinearLayoutManager) {
                            final LinearLayoutManager llm = (LinearLayoutManager) layout;
                            // Example: with getMaxGridRows() at 40 the margin is 20, so with 80
                            // rows loaded the next page is requested once the last fully visible
                            // position is 60 or more.
                            if (llm.findLastCompletelyVisibleItemPosition() >= (mRecyclerView.getAdapter().getItemCount() - (ActivityHelper.getMaxGridRows() / 2))) {
                                // Set before the load starts, so further idle events do not
                                // request another page until this one has been handled.
                                mDataProviderState = DataProviderState.DataRequested;
                                loadDataAsync(mDataAsyncLoadedCallback);
                            }
                        }
                    }
                    // Rows were appended while the list was scrolling; now that it is idle the
                    // adapter is told about them and new requests are allowed again.
                    if (mDataProviderState == DataProviderState.DataReceived) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        mDataProviderState = DataProviderState.Idle;
                    }
                }
            }
        });

        // The first page loads synchronously on the UI thread at offset 0, before the view is
        // returned.
        mDataSource.clear();
        mDataSource.addAll(loadDataSource(0));

        // With no rows there is nothing to scroll, so the shadows are hidden here; onScrolled may
        // not be called at all.
        if (mDataSource.size() == 0) {
            shadowBarTop.setVisibility(View.GONE);
            shadowBarBottom.setVisibility(View.GONE);
        }

        // Without a visible barcode column a scan would have no field to fill, so the scan button
        // is removed.
        if (mBarcodeSearchET == null) {
            scanBarcodeLayout.setVisibility(View.GONE);
        }

        // Created here, registered in onResume and unregistered in onPause and onDestroyView. It
        // is set to null after the view is destroyed, which is why the unregister calls check for
        // null.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        return mRootView;
    }

    /**
     * The flag is checked once without the lock and again under it, so a second call returns while
     * a load is in flight and its callback never runs.
     */
    private void loadDataAsync(final Runnable onLoadComplete) {
        if (mIsLoadingData) return;
        synchronized (this) {
            if (mIsLoadingData) return;
            mIsLoadingData = true;
        }
        // The offset is read on the UI thread before the worker starts, so it matches the rows
        // shown at request time.
        final int start = mRecyclerView.getAdapter().getItemCount();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // The offset is the adapter's row count when the load is requested, so the new page
                // continues right after the rows already shown. The rows are appended on the UI
                // thread to the same list the adapter reads, and the adapter is then told about
                // them through the callback.
                final List<RowIdOp.RowData> rows = loadDataSource(start);
                // The flag is cleared as soon as the query returns, before the rows are appended
                // on the UI thread.
                synchronized (ItemListFragment.this) {
                    mIsLoadingData = false;
                }
                try {
                    AppContext.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // If a reload changed the list size after the request, the page does
                            // not belong after the current rows and is dropped; the callback still
                            // runs.
                            if (mDataSource.size() == start) {
                                mDataSource.addAll(rows);
                            }
                            if (onLoadComplete != null) {
                                onLoadComplete.run();
                            }
                        }
                    });
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Runs on the UI thread after a page has been appended. It notifies the adapter at once only
     * when the list is idle; otherwise it leaves DataReceived for the scroll listener to handle at
     * the next idle state.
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

    @Override
    public void onResume() {
        super.onResume();
        // Sync broadcasts are only handled between onResume and onPause.
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSyncDataReceiver != null) mSyncDataReceiver.unregisterReceiver(getActivity());
        // The barcode reader is closed whenever the fragment pauses.
        mBarcodeController.closeReader();
    }

    @Override
    public void onDestroyView() {
        if (mSyncDataReceiver != null) mSyncDataReceiver.unregisterReceiver(getActivity());
        mSyncDataReceiver = null;

        mBarcodeController.closeReader();

        super.onDestroyView();
    }


    private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {
        @Override
        public void onColumnSort() {
            // A sort change reloads the first page with the new ORDER BY and drops the pages
            // loaded so far.
            notifyDataSetChanged();
        }

        @Override
        public View getView() {
            return ItemListFragment.this.getView();
        }
    };

    private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {
        @Override
        public void onSearch() {
            // The rows are replaced by the search, so the selection is cleared and the positive
            // button is hidden until a new row is clicked.
            mDialogAlertFragment.get().getDialogPositiveButton().setVisibility(View.GONE);
            mAdapter.resetPosition();
            notifyDataSetChanged();
        }

        @Override
        public View getView() {
            return ItemListFragment.this.getView();
        }
    };


    @Override
    public void onUserActionExecuted(UserActionType actionType, Bundle args) {
        // Only RowSelect is handled, and only when it comes with arguments; it makes the host
        // dialog confirmable.
        if (args == null) return;
        if (actionType == UserActionType.RowSelect) {
            mDialogAlertFragment.get().getDialogPositiveButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies the help dialog's translated texts and a grid settings screen for this table and
     * its ItemExtStorage columns. The columns are built only in onCreateView, so after a settings
     * change it asks the parent controller to handle NotifyGridStructureChanged, with this table
     * as the origin, instead of rebuilding itself.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_ItemListSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_ItemListSettings_Youtube)};
        }

        @Override
        public Fragment getGridSettingsController() {
            return GridSettingsControllerFragment.newInstance(AppPreferences.getTranslation(R.string.App_ItemListSettings_SettingsLabel), AppPreferences.getTranslation(R.string.App_ItemListSettings_GridSettings), getResources().getString(R.string.App_ItemListFragment_TableName), ExtStorageTable.ItemExtStorage.toString(), new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
                @Override
                public void onGridSettingsUpdated() {
                    Bundle args = new Bundle();
                    args.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_ItemListFragment_TableName));
                    mParentController.get().notifyParent(IOnWorkOrderAction.WoActionType.NotifyGridStructureChanged, args);

                }
            });
        }
    };


    /**
     * Adapter over the shared list of row ids. Each row gets one cell per visible column; the
     * adapter tracks a single selected position and shades filtered columns.
     */
    private static class ItemAdapter extends RecyclerView.Adapter<ItemRowHolder> {

        /**
         * Marker for no selected row.
         */
        public static final int NO_POSITION = -1;
        private List<RowIdOp.RowData> mDataSource;
        private ArrayList<GridColumn> mGridColumns;
        /**
         * The search controller's filter map; the adapter only uses it to shade filtered columns
         * in odd rows.
         */
        private HashMap<String, String> mFilterList;

        private int mSelectedPosition = NO_POSITION;
        private int mColorRow;
        private int mColorRowAlt;
        private int mColorRowSelected;
        private int mColorRowFilter;
        private WeakReference<IOnUserAction> mWeakUserActionListener = new WeakReference<>(null);

        public ItemAdapter(List<RowIdOp.RowData> dataSource, ArrayList<GridColumn> gridColumns, HashMap<String, String> filterList) {
            mDataSource = dataSource;
            mGridColumns = gridColumns;
            mFilterList = filterList;
            // Stable ids come from getItemId, which returns the database row id.
            setHasStableIds(true);
            // Row colours are resolved once, when the adapter is created.
            mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
            mColorRowFilter = AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
            mColorRowSelected = AppContext.getContext().getResources().getColor(R.color.appColorListHighlightedRow);
        }

        public void setUserActionListener(IOnUserAction userActionListener) {
            mWeakUserActionListener = new WeakReference<>(userActionListener);
        }

        public int getSelectedPosition() {
            return mSelectedPosition;
        }

        public void resetPosition() {
            mSelectedPosition = NO_POSITION;
        }


        @NonNull
        @Override
        public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LinearLayout rowView = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_grid_row, viewGroup, false);
            // The tag starts as a boxed Long so the click listener's cast to Long also works on a
            // row whose id has not been bound yet; onBindViewHolder then sets the real row id.
            rowView.setTag((long) 0);
            for (GridColumn gc : mGridColumns) {
                if (!gc.isVisible()) continue;

                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_grid_row_item, viewGroup, false);
                LinearLayout.LayoutParams paramsLinearLayout = new LinearLayout.LayoutParams(gc.getWidth(), (int) viewGroup.getResources().getDimension(R.dimen.app_grid_row_height));
                linearLayout.setLayoutParams(paramsLinearLayout);

                linearLayout.setTag(gc.getTableName() + "." + gc.getColumnName());
                switch (gc.getColumnType()) {
                    case TextView:
                    case TextViewNumeric:
                        TextView text = new TextView(viewGroup.getContext());
                        text.setSingleLine();
                        text.setEllipsize(TextUtils.TruncateAt.END);
                        // ItemRowHolder and the ext storage binding find this view by its column
                        // name tag.
                        text.setTag(gc.getColumnName());
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewGroup.getResources().getDimension(R.dimen.app_font_size));
                        text.setTextColor(viewGroup.getResources().getColor(R.color.appColorPrimaryDark));
                        text.setGravity(Gravity.CENTER_VERTICAL);
                        linearLayout.addView(text);
                        break;
                    case ImageView:
                        ImageView image = new ImageView(viewGroup.getContext());
                        image.setTag(gc.getColumnName());
                        image.setAdjustViewBounds(true);
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        linearLayout.addView(image);
                        break;
                    // The delete icon is centred, and takes the theme's minWidth and minHeight
                    // only when both read as positive; getLayoutDimension falls back to 0.
                    case Delete:
                        RelativeLayout rl = new RelativeLayout(viewGroup.getContext());
                        rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        int[] attrs = new int[]{android.R.attr.minWidth, android.R.attr.minHeight};
                        TypedArray ta = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView, attrs);
                        int minWidth = ta.getLayoutDimension(0, 0);
                        int minHeight = ta.getLayoutDimension(1, 0);

                        ImageView imageDel = new ImageView(viewGroup.getContext());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        if (minWidth > 0 && minHeight > 0) {
                            imageDel.setMinimumHeight(minHeight);
                            imageDel.setMinimumWidth(minWidth);
                        }
                        imageDel.setLayoutParams(layoutParams);
                        imageDel.setImageResource(R.drawable.app_ic_delete);
                        rl.addView(imageDel);
                        linearLayout.addView(rl);
                        break;
                    case DateTime:
                        // Built like a text cell, so the ext storage binding can cast it to
                        // TextView and set its text.
                        TextView date = new TextView(viewGroup.getContext());
                        date.setSingleLine();
                        date.setEllipsize(TextUtils.TruncateAt.END);
                        date.setTag(gc.getColumnName());
                        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewGroup.getResources().getDimension(R.dimen.app_font_size));
                        date.setTextColor(viewGroup.getResources().getColor(R.color.appColorPrimaryDark));
                        date.setGravity(Gravity.CENTER_VERTICAL);
                        linearLayout.addView(date);
                        break;
                }

                rowView.addView(linearLayout);
            }

            ItemRowHolder viewHolder = new ItemRowHolder(rowView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemRowHolder viewHolder, int i) {

            long rowId = mDataSource.get(i).getRowId();
            // The row id stored here is what the click listener reports.
            viewHolder.itemView.setTag(rowId);
            // Rows alternate by index parity and the selected row overrides it. Example: index 3
            // gets mColorRowAlt, or mColorRowSelected if it is the selected row.
            viewHolder.itemView.setBackgroundColor((i % 2) == 0 ? mColorRow : mColorRowAlt);
            if (i == mSelectedPosition) {
                viewHolder.itemView.setBackgroundColor(mColorRowSelected);
            }

            // Only odd rows shade filtered columns: a non-empty filter gets the filter colour and
            // an empty one gets the plain cell drawable back. Even rows reset every cell, which
            // clears the shading a recycled odd row may still carry. Each filter key is expected
            // to have at least two dot-separated parts, giving the cell tag "Table.Column".
            if (!((i % 2) == 0)) {
                if(mFilterList != null) {
                    for (Map.Entry<String, String> filter : mFilterList.entrySet()) {
                        String key = filter.getKey();
                        String value = filter.getValue();
                        String[] split = key.split("\\.");
                        LinearLayout linearLayout = (LinearLayout) viewHolder.itemView.findViewWithTag(split[0] + "." + split[1]);

                        if (linearLayout != null) {
                            // Setting a background drawable can replace a view's padding with the
                            // drawable's own, so the padding is saved first and put back
                            // afterwards.
                            int paddingTop = linearLayout.getPaddingTop();
                            int paddingBottom = linearLayout.getPaddingBottom();
                            int paddingLeft = linearLayout.getPaddingLeft();
                            int paddingRight = linearLayout.getPaddingRight();

                            if (!value.isEmpty()) {
                                linearLayout.setBackgroundColor(mColorRowFilter);
                            } else {
                                linearLayout.setBackgroundResource(R.drawable.app_grid_table_cell);
                                linearLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                            }
                        }
                    }
                }
            } else {
                for (int x = 0; x < ((ViewGroup)viewHolder.itemView).getChildCount(); x++) {
                    View itemView = ((ViewGroup)viewHolder.itemView).getChildAt(x);

                    int paddingTop = itemView.getPaddingTop();
                    int paddingBottom = itemView.getPaddingBottom();
                    int paddingLeft = itemView.getPaddingLeft();
                    int paddingRight = itemView.getPaddingRight();

                    itemView.setBackgroundResource(R.drawable.app_grid_table_cell);
                    itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The old and new selected rows are both redrawn to move the highlight. The
                    // new position comes from the holder's current adapter position, and the row
                    // id from the row's tag.
                    ItemAdapter.this.notifyItemChanged(mSelectedPosition);
                    mSelectedPosition = viewHolder.getAdapterPosition();
                    ItemAdapter.this.notifyItemChanged(mSelectedPosition);
                    long selectedRowId = (Long) view.getTag();
                    IOnUserAction userActionListener = mWeakUserActionListener.get();
                    if (userActionListener != null) {
                        Bundle extras = new Bundle();
                        extras.putLong(IOnUserAction.UserActionType.RowSelect.toString(), selectedRowId);
                        extras.putString(UserActionArgs.ActionOrigin.toString(), ItemListFragment.class.getSimpleName());
                        userActionListener.onUserActionExecuted(UserActionType.RowSelect, extras);
                    }
                }
            });

            // Each bind reads the full item from the database by its row id, because the list
            // itself holds only ids.
            ItemOp.RowData item = ItemOp.getRow(rowId);
            ExtStorage extStorage = item.getRowExtStorage();
            // Ext cells are emptied first so a recycled row never shows the previous item's
            // values. Entries with an empty value leave their cell blank.
            clearExtStorageCells(viewHolder);
            if (extStorage != null && extStorage.hasSimonMAData()) {
                Iterator<Map.Entry<String, String>> entries = extStorage.getSimonUIMaData().entrySet().iterator();

                List<ExtSchema> extSchemaList = ExtSchema.GetMASchema(ExtStorageTable.ItemExtStorage);

                while (entries.hasNext()) {
                    Map.Entry<String, String> entry = entries.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String dbColName = "";
                    // The UI label is mapped to its database column through the ItemExtStorage
                    // schema. With no matching label, dbColName stays empty and the tag names no
                    // real column.
                    for (ExtSchema schema : extSchemaList) {
                        if (schema.uiColLabel.equals(key)) {
                            dbColName = schema.dbColName;
                            break;
                        }
                    }

                    if (!value.isEmpty()) {
                        String tag = extStorage.rowStorageTable.name() + "." + dbColName;
                        LinearLayout linearLayout = (LinearLayout) viewHolder.itemView.findViewWithTag(tag);
                        if (linearLayout != null) {
                            TextView textView = (TextView) linearLayout.findViewWithTag(dbColName);
                            if (textView != null) {
                                textView.setText(value);
                            }
                        }
                    }
                }
            } else {
                // Without ext data every ItemExtStorage cell in the row is emptied.
                for (GridColumn column : mGridColumns) {
                    if (column.getTableName().equals(ExtStorageTable.ItemExtStorage.toString())) {
                        String tag = column.getTableName() + "." + column.getColumnName();
                        LinearLayout linearLayout = (LinearLayout) viewHolder.itemView.findViewWithTag(tag);
                        if (linearLayout != null) {
                            TextView textView = (TextView) linearLayout.findViewWithTag(column.getColumnName());
                            if (textView != null) {
                                textView.setText("");
                            }
                        }
                    }
                }
            }

            // Holder fields are null for columns that are not visible, so those cells are skipped.
            // strip removes spaces and single quotes at both ends, so " 'Bolt' " shows as "Bolt".
            if (viewHolder.ivItemPicture != null)
                viewHolder.ivItemPicture.setImageBitmap(item.getPicture());
            if (viewHolder.tvItemDescription != null)
                viewHolder.tvItemDescription.setText(StringUtils.strip(item.getDescription(), " '"));
            if (viewHolder.tvItemSortOrder != null)
                viewHolder.tvItemSortOrder.setText(String.valueOf(item.getSortOrder()));
            if (viewHolder.tvItemExtKey != null)
                viewHolder.tvItemExtKey.setText(StringUtils.strip(item.getExtKey(), " '"));
            if (viewHolder.tvItemBarcode != null)
                viewHolder.tvItemBarcode.setText(StringUtils.strip(item.getBarcode(), " '"));

            ItemGroupOp.RowData itemGroup = item.getItemGroup();
            // A row id above 0 means the item has a group. Otherwise the group cells are cleared
            // so a recycled row does not keep the previous item's group.
            if (itemGroup.getRowId() > 0) {
                if (viewHolder.ivGroupPicture != null)
                    viewHolder.ivGroupPicture.setImageBitmap(itemGroup.getPicture());
                if (viewHolder.tvGroupDescription != null)
                    viewHolder.tvGroupDescription.setText(StringUtils.strip(itemGroup.getDescription(), " '"));
                if (viewHolder.tvGroupSortOrder != null)
                    viewHolder.tvGroupSortOrder.setText(String.valueOf(itemGroup.getSortOrder()));
                if (viewHolder.tvGroupExtKey != null)
                    viewHolder.tvGroupExtKey.setText(StringUtils.strip(itemGroup.getExtKey(), " '"));
            } else {
                if (viewHolder.ivGroupPicture != null) viewHolder.ivGroupPicture.setImageBitmap(null);
                if (viewHolder.tvGroupDescription != null)
                    viewHolder.tvGroupDescription.setText(null);
                if (viewHolder.tvGroupSortOrder != null)
                    viewHolder.tvGroupSortOrder.setText(null);
                if (viewHolder.tvGroupExtKey != null) viewHolder.tvGroupExtKey.setText(null);
            }

            UnitOfMeasureOp.RowData unit = item.getUnitOfMeasure();
            // Same rule as the group: a unit row id of 0 or less clears the cell.
            if (unit.getRowId() > 0) {
                if (viewHolder.tvUnitDescription != null)
                    viewHolder.tvUnitDescription.setText(StringUtils.strip(unit.getDescription(), " '"));
            } else {
                if (viewHolder.tvUnitDescription != null) viewHolder.tvUnitDescription.setText(null);
            }
        }

        /**
         * Empties the text of every ItemExtStorage column's cell in this row.
         */
        private void clearExtStorageCells(ItemRowHolder viewHolder) {
            for (GridColumn column : mGridColumns) {
                if (column.getTableName().equals(ExtStorageTable.ItemExtStorage.toString())) {
                    LinearLayout linearLayout = (LinearLayout) viewHolder.itemView.findViewWithTag(column.getTableName() + "." + column.getColumnName());
                    if (linearLayout != null) {
                        TextView textView = (TextView) linearLayout.findViewWithTag(column.getColumnName());
                        if (textView != null) {
                            textView.setText("");
                        }
                    }
                }
            }
        }

        /**
         * Replaces the map used for filter shading.
         */
        public void setFilterList(HashMap<String, String> filterList) {
            mFilterList = filterList;
        }

        @Override
        public int getItemCount() {
            return this.mDataSource.size();
        }

        @Override
        public long getItemId(int position) {
            return this.mDataSource.get(position).getRowId();
        }
    }

    /**
     * Holds the cells of the fixed Item, ItemGroup and UnitOfMeasure columns, found by the
     * container tag "Table.Column" and then by the column tag. A field stays null when its column
     * is not visible in the row.
     */
    private static class ItemRowHolder extends RecyclerView.ViewHolder {
        public ImageView ivItemPicture;
        public TextView tvItemDescription;
        public TextView tvItemSortOrder;
        public TextView tvItemExtKey;
        public TextView tvItemBarcode;

        public ImageView ivGroupPicture;
        public TextView tvGroupDescription;
        public TextView tvGroupSortOrder;
        public TextView tvGroupExtKey;

        public TextView tvUnitDescription;

        public ItemRowHolder(View v) {
            super(v);

            View item = v.findViewWithTag("Item." + ItemOp.Columns.Picture.toString());
            if (item != null)
                ivItemPicture = (ImageView) item.findViewWithTag(ItemOp.Columns.Picture.toString());

            item = v.findViewWithTag("Item." + ItemOp.Columns.Description.toString());
            if (item != null)
                tvItemDescription = (TextView) item.findViewWithTag(ItemOp.Columns.Description.toString());

            item = v.findViewWithTag("Item." + ItemOp.Columns.SortOrder.toString());
            if (item != null)
                tvItemSortOrder = (TextView) item.findViewWithTag(ItemOp.Columns.SortOrder.toString());

            item = v.findViewWithTag("Item." + ItemOp.Columns.ExtKey.toString());
            if (item != null)
                tvItemExtKey = (TextView) item.findViewWithTag(ItemOp.Columns.ExtKey.toString());

            item = v.findViewWithTag("Item." + ItemOp.Columns.BarCode.toString());
            if (item != null)
                tvItemBarcode = (TextView) item.findViewWithTag(ItemOp.Columns.BarCode.toString());

            item = v.findViewWithTag("ItemGroup." + ItemGroupOp.Columns.Picture.toString());
            if (item != null)
                ivGroupPicture = (ImageView) item.findViewWithTag(ItemGroupOp.Columns.Picture.toString());

            item = v.findViewWithTag("ItemGroup." + ItemGroupOp.Columns.Description.toString());
            if (item != null)
                tvGroupDescription = (TextView) item.findViewWithTag(ItemGroupOp.Columns.Description.toString());

            item = v.findViewWithTag("ItemGroup." + ItemGroupOp.Columns.SortOrder.toString());
            if (item != null)
                tvGroupSortOrder = (TextView) item.findViewWithTag(ItemGroupOp.Columns.SortOrder.toString());

            item = v.findViewWithTag("ItemGroup." + ItemGroupOp.Columns.ExtKey.toString());
            if (item != null)
                tvGroupExtKey = (TextView) item.findViewWithTag(ItemGroupOp.Columns.ExtKey.toString());

            item = v.findViewWithTag("UnitOfMeasure." + UnitOfMeasureOp.Columns.Description.toString());
            if (item != null)
                tvUnitDescription = (TextView) item.findViewWithTag(UnitOfMeasureOp.Columns.Description.toString());
        }
    }

    /**
     * States of the paged loading cycle kept in mDataProviderState.
     */
    enum DataProviderState {
        Idle,
        DataRequested,
        DataReceived,
    }

    /**
     * Synchronous full reload from offset 0 on the calling thread, which drops every page loaded
     * so far. A page requested earlier by loadDataAsync is appended only if the list size still
     * equals its offset.
     */
    private void notifyDataSetChanged() {
        mDataSource.clear();
        mDataSource.addAll(loadDataSource(0));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one query selecting item id and MutationDate, joined to ext storage, item group and
     * unit, filtered by the search map and sorted by the header's sort column, and returns one
     * page of getMaxGridRows() rows from offset start. Example: start 40 with 40 rows per page
     * returns rows 41 to 80 in that order. It returns an empty list on any failure, never null.
     */
    public List<RowIdOp.RowData> loadDataSource(int start) {
        List<RowIdOp.RowData> rows = null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT I.[_id], I.[MutationDate] ");
        sql.append(String.format(" FROM [%s] I ", "Item"));
        sql.append(String.format(" LEFT  JOIN [%s] IES ON IES.[_id] = I.[_id] ", ExtStorageTable.ItemExtStorage.toString()));
        sql.append(String.format(" LEFT JOIN [%s] IG  ON IG.[_id] = I.[ItemGroupId] ", "ItemGroup"));
        // The inner join leaves out items whose UnitOfMeasureId has no matching row; the group
        // join is a left join, so items without a group stay.
        sql.append(String.format(" INNER JOIN [%s] IU  ON IU.[_id] = I.[UnitOfMeasureId] ", "UnitOfMeasure"));
        sql.append(" WHERE ");
        // The generic valid-id condition is rewritten to name I.[_id], since several joined tables
        // have an _id column.
        sql.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "I.[_id]"));
        sql.append(" AND ");
        // Keeps only items whose DeletionDate is earlier than the fixed cutoff.
        sql.append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "I.[DeletionDate]"));

        // Filter keys have the form "Table.Column.ColumnType". The table name is mapped to its
        // join alias, and any other table name is used as it stands.
        HashMap<String, String> filterList = mGridSearchController.getFilterList();

        if (filterList != null && !mGridSearchController.getFilterList().isEmpty()) {
            for (Map.Entry<String, String> filter : mGridSearchController.getFilterList().entrySet()) {
                String key = filter.getKey();
                String value = filter.getValue();
                if (value.length() > 0) {
                    String[] split = key.split("\\.");
                    String tablePlural = split.length > 0 ? split[0] : "";
                    String column = split.length > 1 ? split[1] : "";
                    String columnType = split.length > 2 ? split[2] : "";

                    if (tablePlural.equals("Item")) {
                        tablePlural = "I";
                    } else if (tablePlural.equals(ExtStorageTable.ItemExtStorage.toString())) {
                        tablePlural = "IES";
                    } else if (tablePlural.equals("ItemGroup")) {
                        tablePlural = "IG";
                    } else if (tablePlural.equals("UnitOfMeasure")) {
                        tablePlural = "IU";
                    }

                    switch (columnType) {
                        case "TextView":
                            // Each whitespace-separated term must appear in the column. Example:
                            // "red bolt" adds LIKE '%red%' and LIKE '%bolt%'. Single quotes are
                            // doubled to keep the SQL literal intact.
                            for (String term : value.split("\\s+")) {
                                sql.append(" AND " + tablePlural + ".[" + column + "] LIKE '%" + term.replace("'", "''") + "%'");
                            }
                            break;
                        case "DateTime":
                            // Match the whole day of the given date
                            String dateStart = value;
                            String dateEnd = value;
                            // The lower bound is the parsed value as it is, and the upper bound is
                            // the same day at 23:59:59.999. If parsing fails the error is logged
                            // and the raw text is used for both bounds.
                            try {
                                Date valueDate = DateOp.getDateValue(value);
                                dateStart = DateOp.toDbString(valueDate);

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(valueDate);
                                cal.set(Calendar.HOUR_OF_DAY, 23);
                                cal.set(Calendar.MINUTE, 59);
                                cal.set(Calendar.SECOND, 59);
                                cal.set(Calendar.MILLISECOND, 999);

                                dateEnd = DateOp.toDbString(cal.getTime());
                            } catch (Exception e) {
                                LogHelper.LogError("Error when filtering based on DateTime", e);
                            }
                            sql.append(" AND DATETIME(" + tablePlural + ".[" + column + "]) >= DATETIME('" + dateStart.replace("'", "''") + "')");
                            sql.append(" AND DATETIME(" + tablePlural + ".[" + column + "]) <= DATETIME('" + dateEnd.replace("'", "''") + "')");
                            break;
                        // Other types, numeric text included, match the whole value as one
                        // substring.
                        default:
                            sql.append(" AND " + tablePlural + ".[" + column + "] LIKE '%" + value.replace("'", "''") + "%'");
                            break;
                    }
                }
            }
        }

        // The sort key has the form "Table.Column". Item and any unknown table map to I. Direction
        // 0 sorts descending and anything else ascending. The I.[_id] tiebreaker gives a fixed
        // order, so LIMIT and OFFSET pages neither overlap nor skip rows.
        if (StringUtils.isNotBlank(mGridHeaderController.getSortOn())) {
            String[] sort = mGridHeaderController.getSortOn().split("\\.");
            String tablePlural = "";
            String column = "";
            if (sort.length > 1) {
                tablePlural = sort[0];
                column = sort[1];
            }

            if (!tablePlural.isEmpty() && !column.isEmpty()) {
                String table = "IU";
                if (tablePlural.equals(ExtStorageTable.ItemExtStorage.toString())) {
                    table = "IES";
                } else if (tablePlural.equals("ItemGroup")) {
                    table = "IG";
                } else if (tablePlural.equals("UnitOfMeasure")) {
                    table = "IU";
                } else {
                    table = "I";
                }

                sql.append(String.format(" ORDER BY %1$s.[%2$s] COLLATE NOCASE %3$s, I.[_id] ASC ", table, column, (mGridHeaderController.getSortDirection() == 0 ? "DESC" : "ASC")));
            }
        } else {
            // Without a sort column, items follow their own SortOrder, then their id.
            sql.append(" ORDER BY I.[SortOrder], I.[_id] ASC ");
        }


        sql.append(String.format(" LIMIT %d ", ActivityHelper.getMaxGridRows())).append(" OFFSET " + start);

        try {
            // A failed query is logged, and the finally block replaces a null result with an empty
            // list.
            rows = RowIdOp.getRowListCustom(sql.toString());
        } catch (Exception e) {
            LogHelper.LogError("ItemListFragment exception while building data source", e);
        } finally {
            if (rows == null) {
                rows = new RowIdOp.ListRowData();
            }
        }

        return rows;
    }

    /**
     * Reloads only for Item or ItemGroup syncs, ignoring case; blank names and other tables are
     * ignored.
     */
    @Override
    public void onSyncDataReceived(String tableName) {
        if(StringUtils.isBlank(tableName)) return;

        if(tableName.equalsIgnoreCase("Item") || tableName.equalsIgnoreCase("ItemGroup")){
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty scan returns true and does nothing. Otherwise the reader is paused and a
     * dialog lists the codes, and the method returns false.
     */
    private BarcodeController.BarcodeListener mBarcodeListener = new BarcodeController.BarcodeListener() {
        @Override
        public boolean onScanned(String... barcodes) {
            if(barcodes == null || barcodes.length == 0){
                return true;
            }

            mBarcodeController.pauseReader();
            DialogAlertFragment barcodeDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                @Override
                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle resultData) {
                    // A missing result defaults to Unknown and is handled like a retry.
                    DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(resultData.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                    if (dialogResult == DialogAlertFragmentResult.Positive) {
                        // On accept, after 50 ms the reader closes, the codes joined by commas go
                        // into the barcode search field, which takes focus, and the list reloads.
                        // Any other result resumes the reader after 50 ms.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBarcodeController.closeReader();
                                mBarcodeSearchET.setText(StringUtils.join(barcodes, ','));
                                mBarcodeSearchET.requestFocus();
                                notifyDataSetChanged();
                            }
                        }, 50);
                    } else {
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBarcodeController.resumeReader();
                            }
                        }, 50);
                    }

                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment dialogFragment) {
                    DialogAlertFragment dialogAlert = (DialogAlertFragment) dialogFragment;
                    dialogAlert.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_ScanTitle));
                    dialogAlert.getDialogMessage().setText(StringUtils.join(barcodes, ","));
                    dialogAlert.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_ScanAccept));
                    dialogAlert.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_ScanRetry));
                }
            });
            barcodeDialog.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
            return false;
        }
    };
}
