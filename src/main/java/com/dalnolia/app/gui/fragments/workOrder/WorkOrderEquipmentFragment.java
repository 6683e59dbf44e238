/*
 * Shows the equipment attached to one work order as a scrollable grid whose columns, sorting and
 * search filters are user-configurable. onCreateView loads the column layout, wires the header
 * (sort) and search controllers, and fills the shared list of row ids. On bind, the adapter looks
 * up each equipment record by id. Sorting, searching, parent notifications and "Equipment" sync
 * broadcasts reload that list from the database with the current sort and filters. The fragment
 * also asks its parent, through notifyParent with HideBlock, to hide the block while the list is
 * empty and to show it again when rows appear, tracking this in mHidden.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.dalnolia.app.dao.WorkOrderEquipmentOp;
import com.dalnolia.app.dao.WorkOrderOp;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as a child that receives work-order actions (notifyChild) and as a relay to its parent
 * (notifyParent), and observes sync broadcasts through SyncDataTaskBroadcastReceiver once onResume
 * has registered it.
 */
public class WorkOrderEquipmentFragment extends Fragment implements IOnWorkOrderAction, ISyncDataTaskObserver {

    private static final String ARG_PLANNING_ID = "planningId";
    /**
     * Default column set handed to GridSettings.loadGridSettings: each entry joins table, column,
     * column type and visibility with dots. The column name part is also the tag that
     * EquipmentRowHolder and the bind code use to find a cell's inner view.
     */
    private static final String[] GRID_COLUMNS = {"Equipment.Picture." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
            "Equipment.Identification." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Equipment.SerialNumber." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Equipment.Description." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Equipment.InstallationDate." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Show,
            "Equipment.LastVisitDate." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Show,
            "Equipment.Manufacturer." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Equipment.TypeIdentification." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Equipment.TypeDescription." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Equipment.ContractInfo." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
    };
    /**
     * Passed with the column defaults to GridSettings together with the extension-column version
     * below.
     */
    private static final int GRID_COLUMNS_VERSION = 0;
    private static final int GRID_EXTRA_COLUMNS_VERSION = 0;

    private ArrayList<GridColumn> mGridColumns;
    /**
     * The adapter receives this same list instance, so every clear/addAll here must be followed by
     * an adapter notify for the RecyclerView to stay consistent. Each entry holds a
     * work-order-equipment row id, not an equipment id.
     */
    private final List<RowIdOp.RowData> mDataSource = new ArrayList<RowIdOp.RowData>();
    private RecyclerView mRecyclerView;
    private EquipmentAdapter mAdapter;
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    private GridHeaderController mGridHeaderController;
    private GridSearchController mGridSearchController;
    /**
     * True while the parent has been asked to hide this block; it changes only when the parent
     * reference was reachable, so a missed notification is retried on the next sync.
     */
    private boolean mHidden;

    /**
     * Weak so this fragment does not keep its parent alive; get() may return null, which the
     * hide/show code checks before notifying.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<IOnWorkOrderAction>(null);

    /**
     * Creates the argument Bundle up front so newInstance can fetch it with getArguments and store
     * the real planning id under the same key.
     */
    public WorkOrderEquipmentFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
        setArguments(args);
    }

    /**
     * The listener given here is kept unless onAttach later finds that the hosting context itself
     * implements IOnWorkOrderAction.
     */
    public static WorkOrderEquipmentFragment newInstance(long planningId,
                                                         IOnWorkOrderAction notificationListener) {
        WorkOrderEquipmentFragment fragment = new WorkOrderEquipmentFragment();
        fragment.mParentController = new WeakReference<>(notificationListener);

        Bundle args = fragment.getArguments();
        args.putLong(ARG_PLANNING_ID, planningId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the parent reference with the attaching activity only when that activity implements
     * IOnWorkOrderAction; otherwise the newInstance listener stays.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    /**
     * Order matters here: columns must be loaded and ordered before the header, search controller
     * and adapter are built from them, and the adapter needs the search controller's filter map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_block_equipment, container, false);

        // Saved settings for the fixed equipment columns come first, then the columns described by
        // the equipment extension schema are appended, so both kinds can be ordered together.
        mGridColumns =
                GridSettings.loadGridSettings(getResources().getString(R.string.App_WorkOrderSideBar_Equipment), GRID_COLUMNS, GRID_COLUMNS_VERSION);
        mGridColumns.addAll(
                GridSettings.loadExtStorageGridSettings(getResources().getString(R.string.App_WorkOrderSideBar_Equipment),
                        ExtSchema.GetMASchema(ExtStorageTable.EquipmentExtStorage), GRID_EXTRA_COLUMNS_VERSION));
        // Reassigned, so the controllers and adapter created below all share the ordered list, not
        // the unordered one.
        mGridColumns = GridSettings.orderGridColumns(mGridColumns);
        mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
        mGridSearchController = GridSearchController.newInstance(mGridColumns,
                getActivity(), mGridSearchListener);
        // Fill controls with data
        TextView newTitle = (TextView) view.findViewById(R.id.title);
        newTitle.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleEquipment));
        LinearLayout x = (LinearLayout)view.findViewById(R.id.gridHeaderBar);
        x.addView(mGridHeaderController.createGridHeader(inflater, container));
        ((LinearLayout) view.findViewById(R.id.gridSearchBar)).addView(mGridSearchController.createGridSearchBar(inflater, container));
        final View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
        final View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);

        // create grid
        mRecyclerView = (RecyclerView) view.findViewById(R.id.equipmentList);
        // The adapter gets the fragment's own list and the live filter map by reference.
        mAdapter = new EquipmentAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());
        mAdapter.setEquipmentActionListener();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        // The planning id selects the work order, and that work order's row id selects its
        // equipment rows. This first load uses getRowIdList without the header's sort or the
        // search filters.
        WorkOrderOp.RowData row = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
        mDataSource.clear();
        mDataSource.addAll(WorkOrderEquipmentOp.getRowIdList(row.getRowId()));
        // With no rows there is nothing to scroll, so neither shadow bar is shown.
        if (mDataSource.size() == 0) {
            shadowBarTop.setVisibility(View.GONE);
            shadowBarBottom.setVisibility(View.GONE);

        }
        ((ImageView) view.findViewById(R.id.settings_icon)).setOnClickListener(mSettingsClickListener);
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        // An empty block asks the parent to hide it (Boolean false); mHidden is set only if a
        // parent was there to receive the request.
        if (mDataSource.size() <= 0) {
            String strOrigin = getResources().getString(R.string.App_WorkOrderSideBar_Equipment);
            IOnWorkOrderAction parent = mParentController.get();
            if (parent != null) {
                Bundle args = new Bundle();
                args.putString(WoBundleKeys.Origin.toString(), strOrigin);
                args.putBoolean(WoBundleKeys.Boolean.toString(), false);
                parent.notifyParent(WoActionType.HideBlock, args);
                mHidden = true;
            }
        }

        return view;
    }

    /**
     * Caps the block's height when it holds many rows, so the grid scrolls inside it instead of
     * stretching the page.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        int maxRowsWithNoRecycling = getResources().getInteger(R.integer.app_work_order_fragment_block_grid_max_rows_without_recycle);
        // Checked once with the row count from onCreateView, so rows added later by a sync do not
        // change the height set here.
        if (mDataSource.size() > maxRowsWithNoRecycling) {
            TypedValue outValue = new TypedValue();
            getResources().getValue(R.dimen.app_work_order_fragment_block_container_max_height_percentage, outValue, true);
            float maxHeightPercentage = outValue.getFloat();
            // Height is a fraction of the screen height: with heightPixels 1920 and a percentage
            // of 0.5 the parent container gets 960 px. The layout params of the parent view are
            // changed, not this fragment's own root.
            int maxHeight = (int) ((getActivity().getResources().getDisplayMetrics().heightPixels) * maxHeightPercentage);
            ViewGroup.LayoutParams params = ((ViewGroup) view.getParent()).getLayoutParams();
            params.height = maxHeight;
            ((ViewGroup) view.getParent()).setLayoutParams(params);
        }

    }

    /**
     * The receiver is created in onCreateView, so it exists by the time the fragment resumes; sync
     * callbacks arrive only between this point and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
    }

    /**
     * Unregisters again in case the view is torn down without a matching pause, then drops the
     * receiver so a later onPause skips it.
     */
    @Override
    public void onDestroyView() {
        if (mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        mSyncDataReceiver = null;
        super.onDestroyView();
    }

    /**
     * Shows a shadow at each edge only where more rows are hidden beyond it. Example: with 10 rows
     * and row 9 last fully visible the bottom bar is hidden; with row 3 first fully visible the
     * top bar is shown.
     */
    private void refreshShadowBars(View view) {
        final View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
        final View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) layoutManager);
            if (linearLayoutManager.getItemCount() == 0) {
                shadowBarTop.setVisibility(View.GONE);
                shadowBarBottom.setVisibility(View.GONE);
                return;
            }
            // Compares against the adapter's count, so the bottom bar disappears once the final
            // row is completely on screen.
            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == mRecyclerView.getAdapter().getItemCount() - 1) {
                shadowBarBottom.setVisibility(View.GONE);
            } else {
                shadowBarBottom.setVisibility(View.VISIBLE);
            }
            if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                shadowBarTop.setVisibility(View.GONE);
            } else {
                shadowBarTop.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the fixed equipment columns' views, found by their column-name tag. A field stays null
     * when that column is hidden, because onCreateViewHolder builds no view for hidden columns;
     * the bind code checks each one for null.
     */
    private static class EquipmentRowHolder extends RecyclerView.ViewHolder {
        public ImageView ivPicture;
        public TextView tvIdentification;
        public TextView tvSerialNumber;
        public TextView tvDescription;
        public TextView tvInstallationDate;
        public TextView tvLastVisitDate;
        public TextView tvManufacturer;
        public TextView tvTypeIdentification;
        public TextView tvTypeDescription;
        public TextView tvContractInfo;

        public EquipmentRowHolder(View itemView) {
            super(itemView);
            ivPicture = (ImageView) itemView.findViewWithTag("Picture");
            tvIdentification = (TextView) itemView.findViewWithTag("Identification");
            tvSerialNumber = (TextView) itemView.findViewWithTag("SerialNumber");
            tvDescription = (TextView) itemView.findViewWithTag("Description");
            tvInstallationDate = (TextView) itemView.findViewWithTag("InstallationDate");
            tvLastVisitDate = (TextView) itemView.findViewWithTag("LastVisitDate");
            tvManufacturer = (TextView) itemView.findViewWithTag("Manufacturer");
            tvTypeIdentification = (TextView) itemView.findViewWithTag("TypeIdentification");
            tvTypeDescription = (TextView) itemView.findViewWithTag("TypeDescription");
            tvContractInfo = (TextView) itemView.findViewWithTag("ContractInfo");
        }
    }

    /**
     * Binds work-order-equipment row ids to grid rows, building one cell per visible column and
     * loading each equipment record when its row is bound.
     */
    private class EquipmentAdapter extends RecyclerView.Adapter<EquipmentRowHolder> {

        private List<RowIdOp.RowData> mDataSource;
        private ArrayList<GridColumn> mGridColumns;
        private HashMap<String, String> mFilterList;
        private int mColorRow;
        private int mColorRowAlt;
        private int mColorRowFilter;

        /**
         * Stable ids are enabled because getItemId returns the database row id. Row colours are
         * read once here from the application context.
         */
        public EquipmentAdapter(List<RowIdOp.RowData> ds, ArrayList<GridColumn> gridColumns, HashMap<String, String> filterList) {
            this.mDataSource = ds;
            this.mGridColumns = gridColumns;
            this.mFilterList = filterList;
            setHasStableIds(true);
            mColorRow = AppContext.getContext().getResources()
                    .getColor(R.color.appColorListRow);
            mColorRowAlt = AppContext.getContext().getResources()
                    .getColor(R.color.appColorListRowAlt);
            mColorRowFilter = AppContext.getContext().getResources()
                    .getColor(R.color.appColorListRowFiltered);
        }

        /**
         * Every row has the same structure, built from the column list as it stands, so viewType
         * is not used.
         */
        @Override
        public @NonNull EquipmentRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create a new view
            LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.app_grid_row,
                    parent, false);
            // The row's tag starts as 0L and is replaced with the row id in onBindViewHolder; the
            // click handler reads it back as a long.
            row.setTag(0L);
            for (GridColumn gridColumn : mGridColumns) {
                if (gridColumn.isVisible()) {
                    LinearLayout cell = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.app_grid_row_item,
                            parent, false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridColumn.getWidth(), (int) parent.getResources().getDimension(R.dimen.app_grid_row_height));
                    cell.setLayoutParams(params);
                    // Cells are tagged "Table.Column" and their inner view just "Column". The
                    // filter highlighting and the extension-column code look cells up by the first
                    // tag, and then the text view inside by the second.
                    cell.setTag(gridColumn.getTableName() + "." + gridColumn.getColumnName());

                    switch (gridColumn.getColumnType()) {
                        case ImageView:
                            ImageView iv = new ImageView(parent.getContext());
                            iv.setTag(gridColumn.getColumnName());
                            iv.setAdjustViewBounds(true);
                            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            cell.addView(iv);
                            break;
                        // Numeric, text and date columns all get the same single-line,
                        // end-ellipsized TextView; formatting differences are applied only when
                        // binding.
                        case TextViewNumeric:
                        case TextView:
                            TextView tv = new TextView(parent.getContext());
                            tv.setSingleLine();
                            tv.setEllipsize(TextUtils.TruncateAt.END);
                            tv.setTag(gridColumn.getColumnName());
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            tv.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            tv.setGravity(Gravity.CENTER_VERTICAL);
                            cell.addView(tv);
                            break;
                        case DateTime:
                            TextView tv2 = new TextView(parent.getContext());
                            tv2.setSingleLine();
                            tv2.setEllipsize(TextUtils.TruncateAt.END);
                            tv2.setTag(gridColumn.getColumnName());
                            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            tv2.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            tv2.setGravity(Gravity.CENTER_VERTICAL);
                            cell.addView(tv2);
                            break;
                        default:
                            break;
                    }
                    row.addView(cell);
                }
            }
            EquipmentRowHolder vh = new EquipmentRowHolder(row);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull EquipmentRowHolder holder, int position) {
            // The list holds work-order-equipment ids; the equipment record itself is fetched
            // further down through getEquipmentId.
            RowIdOp.RowData dataRow = this.mDataSource.get(position);
            final long rowId = dataRow.getRowId();
            holder.itemView.setTag(rowId);

            // Even positions use the normal row colour and odd positions the alternate one.
            holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);
            // Filter highlighting is applied only on odd rows. Even rows instead get the plain
            // cell drawable on every cell in the else branch below.
            if (position % 2 != 0) {
                if (mFilterList != null) {
                    for (Map.Entry<String, String> pair : mFilterList.entrySet()) {
                        String tableColumn = pair.getKey();
                        String value = pair.getValue();
                        // Filter keys must contain at least two dot-separated parts;
                        // "Equipment.SerialNumber" gives the cell tag "Equipment.SerialNumber". A
                        // non-empty filter value colours that cell, and an empty one restores the
                        // plain cell background.
                        String[] tcSplit = tableColumn.split("\\.");
                        String tag = tcSplit[0] + "." + tcSplit[1];
                        LinearLayout cell = (LinearLayout) holder.itemView.findViewWithTag(tag);
                        if (cell != null) {
                            // Padding is saved first because setting a drawable background can
                            // replace the view's padding with the drawable's own; it is put back
                            // right after.
                            int paddingTop = cell.getPaddingTop();
                            int paddingBottom = cell.getPaddingBottom();
                            int paddingLeft = cell.getPaddingLeft();
                            int paddingRight = cell.getPaddingRight();
                            if (!value.isEmpty()) {
                                cell.setBackgroundColor(mColorRowFilter);
                            } else {
                                cell.setBackgroundResource(R.drawable.app_grid_table_cell);
                                cell.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < ((ViewGroup) holder.itemView).getChildCount(); ++i) {
                    View cell = ((ViewGroup) holder.itemView).getChildAt(i);
                    int paddingTop = cell.getPaddingTop();
                    int paddingBottom = cell.getPaddingBottom();
                    int paddingLeft = cell.getPaddingLeft();
                    int paddingRight = cell.getPaddingRight();
                    cell.setBackgroundResource(R.drawable.app_grid_table_cell);
                    cell.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }

            // A new listener is set on every bind, because holders are reused for different rows;
            // it reads the row id from the view's tag at click time rather than from the bound
            // position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final long rowId = (long) v.getTag();
                    // Opens a large alert dialog. Its dismiss callback always returns true, so any
                    // result closes the dialog.
                    DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, new DialogFragmentListener() {
                        @Override
                        public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle args) {
                            boolean closeFragment = true;
                            if (args != null) {
                                if (args.containsKey(DialogAlertFragmentResult.getBundleKey())) {

                                }
                            }
                            return closeFragment;
                        }

                        // Turns the alert into a details viewer: the standard body and positive
                        // button are hidden, and WorkOrderEquipmentDetailsFragment for the clicked
                        // row is placed into the custom body through the dialog's child fragment
                        // manager.
                        @Override
                        public void onDialogViewCreated(DialogFragment dialogFragment) {
                            DialogAlertFragment alert = (DialogAlertFragment) dialogFragment;
                            alert.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogTitle));
                            alert.getDialogIcon().setImageResource(R.drawable.app_ic_menu_equipment);
                            alert.getDialogIcon().setVisibility(View.VISIBLE);
                            alert.getDialogBody().setVisibility(View.GONE);
                            alert.getDialogPositiveButton().setVisibility(View.GONE);
                            alert.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogCloseButton));
                            alert.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                            FragmentTransaction ft = alert.getChildFragmentManager().beginTransaction();
                            Fragment fr = WorkOrderEquipmentDetailsFragment.newInstance(rowId, null);
                            ft.replace(alert.getCustomDialogBody().getId(), fr, WorkOrderEquipmentDetailsFragment.class.getName());
                            ft.commit();
                        }
                    }).show(getFragmentManager(), DialogAlertFragment.class.getSimpleName());

                }
            });
            // Two lookups per bind: the work-order-equipment row first, then the equipment record
            // it points to.
            WorkOrderEquipmentOp.RowData workOrderEquipmentRow = WorkOrderEquipmentOp.getRow(rowId);
            EquipmentOp.RowData equipmentRow = EquipmentOp.getRow(workOrderEquipmentRow.getEquipmentId());

            ExtStorage extStorage = equipmentRow.getRowExtStorage();
            // Holders are reused, so extension cells are blanked first and then filled from the MA
            // data, or only blanked in the else branch. Otherwise they would keep text from the
            // row bound to this holder before.
            boolean bIsSimonMA = extStorage != null && extStorage.hasSimonMAData();

            // Fallback text for the contract info cell when the equipment has none.
            String extraInfo = "";
            if (bIsSimonMA) {
                clearExtCells(holder);
                List<ExtSchema> maSchema = ExtSchema.GetMASchema(ExtStorageTable.EquipmentExtStorage);
                // The extension data maps UI labels to values. Each label is turned into a
                // database column name through the MA schema, and that column name is then used to
                // find the cell.
                for (Map.Entry<String, String> uiData : extStorage.getSimonUIMaData().entrySet()) {
                    String value = uiData.getValue();
                    // column name of the schema entry with this UI label, empty if none matches
                    String columnName = "";
                    for (ExtSchema mExtMA : maSchema) {
                        // When no schema entry has this label, columnName stays empty, and the
                        // value is shown only if some cell happens to carry the resulting "Table."
                        // tag.
                        if (mExtMA.uiColLabel.equals(uiData.getKey())) {
                            columnName = mExtMA.dbColName;
                            break;
                        }
                    }
                    // find grid cell at row item
                    if (!value.isEmpty()) {
                        // The cell tag is the storage table name plus the column name, matching
                        // the "Table.Column" tag set in onCreateViewHolder for extension columns.
                        // Empty values are skipped, leaving the cell as clearExtCells blanked it.
                        final String tag = extStorage.rowStorageTable.name() + "." + columnName;
                        LinearLayout cell = (LinearLayout) holder.itemView.findViewWithTag(tag);
                        if (cell != null) {
                            TextView textView = cell.findViewWithTag(columnName);
                            if (textView != null)
                                textView.setText(value);
                        }
                    }
                }
            } else {

                // Without MA data, only the extension-table columns are blanked, so a recycled
                // holder shows no values from its previous equipment.
                for (GridColumn x : mGridColumns) {
                    if (!x.getTableName().equals(ExtStorageTable.EquipmentExtStorage.toString()))
                        continue;
                    final String tag = x.getTableName() + "." + x.getColumnName();
                    LinearLayout cell = (LinearLayout) holder.itemView.findViewWithTag(tag);
                    if (cell != null) {
                        TextView textView = cell.findViewWithTag(x.getColumnName());
                        if (textView != null) {
                            textView.setText("");
                        }
                    }
                }
            }

            // A hidden picture column leaves ivPicture null, so no bitmap is set.
            if (holder.ivPicture != null)
                holder.ivPicture.setImageBitmap(equipmentRow.getPicture());
            // Text fields show the stored value unless it is null, empty or the literal two-quote
            // string "''", in which case the cell is blanked. Blanking is needed because the
            // holder may still show the previous row's text.
            if (holder.tvIdentification != null)
                holder.tvIdentification.setText(!TextUtils.isEmpty(equipmentRow.getIdentification()) && equipmentRow.getIdentification().equals("''") == false ? equipmentRow.getIdentification() : "");
            if (holder.tvSerialNumber != null)
                holder.tvSerialNumber.setText(!TextUtils.isEmpty(equipmentRow.getSerialNumber()) && equipmentRow.getSerialNumber().equals("''") == false ? equipmentRow.getSerialNumber() : "");
            if (holder.tvDescription != null)
                holder.tvDescription.setText(!TextUtils.isEmpty(equipmentRow.getDescription()) && equipmentRow.getDescription().equals("''") == false ? equipmentRow.getDescription() : "");
            // Dates are shown in the app's culture format. An empty date or one whose text
            // contains "1900" leaves the cell blank.
            if (holder.tvInstallationDate != null) {
                if (!TextUtils.isEmpty(equipmentRow.getInstallationDate()) && equipmentRow.getInstallationDate().contains("1900") == false)
                    holder.tvInstallationDate.setText(DateOp.formatToUILocaleDateTime(equipmentRow.getInstallationDate(), AppPreferences.AppCultureInfo()));
                else
                    holder.tvInstallationDate.setText("");
            }
            if (holder.tvLastVisitDate != null) {
                if (!TextUtils.isEmpty(equipmentRow.getLastVisitDate()) && equipmentRow.getLastVisitDate().contains("1900") == false)
                    holder.tvLastVisitDate.setText(DateOp.formatToUILocaleDateTime(equipmentRow.getLastVisitDate(), AppPreferences.AppCultureInfo()));
                else
                    holder.tvLastVisitDate.setText("");
            }
            if (holder.tvManufacturer != null)
                holder.tvManufacturer.setText(!TextUtils.isEmpty(equipmentRow.getManufacturer()) && equipmentRow.getManufacturer().equals("''") == false ? equipmentRow.getManufacturer() : "");
            if (holder.tvTypeIdentification != null)
                holder.tvTypeIdentification.setText(!TextUtils.isEmpty(equipmentRow.getTypeIdentification()) && equipmentRow.getTypeIdentification().equals("''") == false ? equipmentRow.getTypeIdentification() : "");
            if (holder.tvTypeDescription != null)
                holder.tvTypeDescription.setText(!TextUtils.isEmpty(equipmentRow.getTypeDescription()) && equipmentRow.getTypeDescription().equals("''") == false ? equipmentRow.getTypeDescription() : "");
            if (holder.tvContractInfo != null) {
                // Unlike the other fields, an empty contract info falls back to extraInfo instead
                // of a literal empty string.
                holder.tvContractInfo.setText(!TextUtils.isEmpty(equipmentRow.getContractInfo()) && equipmentRow.getContractInfo().equals("''") == false ? equipmentRow.getContractInfo() : extraInfo);
            }
        }

        /**
         * Clears the text of every extension-table column cell in the holder; the fixed equipment
         * columns are handled separately by the holder fields.
         */
        private void clearExtCells(EquipmentRowHolder holder) {
            for (GridColumn x : mGridColumns) {
                if (!x.getTableName().equals(ExtStorageTable.EquipmentExtStorage.toString()))
                    continue;
                LinearLayout cell = (LinearLayout) holder.itemView.findViewWithTag(x.getTableName() + "." + x.getColumnName());
                if (cell != null) {
                    TextView textView = cell.findViewWithTag(x.getColumnName());
                    if (textView != null) {
                        textView.setText("");
                    }
                }
            }
        }

        /**
         * Replaces the map used for odd-row cell highlighting. It takes effect on the next bind,
         * which is why the fragment calls this before notifying the adapter.
         */
        public void setFilterList(HashMap<String, String> newFilterList) {
            this.mFilterList = newFilterList;
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }

        // Return the stable ID for the item at position
        @Override
        public long getItemId(int position) {
            // Row ids must be unique within the list for stable ids to keep views matched to the
            // right equipment.
            return mDataSource.get(position).getRowId();
        }

        public void setEquipmentActionListener() {
        }
    }

    /**
     * The settings icon opens the help dialog, which also gives access to the grid settings
     * through mHelpDialogListener.
     */
    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelpFragment.newInstance(mHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /**
     * Sorting by a header column reloads the rows from the database with the new sort instead of
     * sorting them in memory.
     */
    private GridHeaderController.GridHeaderListener mGridHeaderListener =
            new GridHeaderController.GridHeaderListener() {
                @Override
                public void onColumnSort() {
                    notifyDataSetChanged();
                }

                @Override
                public View getView() {
                    return WorkOrderEquipmentFragment.this.getView();
                }


            };

    /**
     * Each search reloads the rows from the database with the search controller's current filters
     * and passes that filter map to the adapter.
     */
    private GridSearchController.GridSearchListener mGridSearchListener =
            new GridSearchController.GridSearchListener() {
                @Override
                public void onSearch() {
                    notifyDataSetChanged();
                }

                @Override
                public View getView() {
                    return WorkOrderEquipmentFragment.this.getView();
                }
            };

    /**
     * Supplies the help dialog's video title, a one-element link list and a grid settings page
     * scoped to the equipment grid and its extension table.
     */
    private HelpDialogFragmentListener mHelpDialogListener =
            new HelpDialogFragmentListener() {

                @Override
                public String getYoutubeTitle() {
                    return AppPreferences.getTranslation(R.string.App_EquipmentSettings_HelpLabel);
                }

                @Override
                public String[] getYoutubeLinks() {
                    return new String[]{
                            AppPreferences.getTranslation(R.string.App_EquipmentSettings_Youtube)
                    };
                }

                @Override
                public Fragment getGridSettingsController() {
                    return GridSettingsControllerFragment.newInstance(
                            AppPreferences.getTranslation(R.string.App_EquipmentSettings_SettingsLabel),
                            AppPreferences.getTranslation(R.string.App_EquipmentSettings_GridSettings),
                            getResources().getString(R.string.App_WorkOrderSideBar_Equipment),
                            ExtStorageTable.EquipmentExtStorage.toString(),
                            new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
                                @Override
                                public void onGridSettingsUpdated() {
                                    // After the grid settings change, the parent is told that this
                                    // block's grid structure changed, identified by the same
                                    // origin string used for the hide requests.
                                    Bundle args = new Bundle();
                                    args.putString(WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_Equipment));
                                    mParentController.get().notifyParent(WoActionType.NotifyGridStructureChanged, args);
                                }
                            }
                    );
                }
            };


    /**
     * Passes actions straight up to the parent; this fragment does not act on them itself.
     */
    @Override
    public void notifyParent(WoActionType action, Bundle data) {
        mParentController.get().notifyParent(action, data);
    }

    /**
     * Only data-changed and data-deleted notifications reload the grid; every other action is
     * ignored.
     */
    @Override
    public void notifyChild(WoActionType action, Bundle data) {
        if (action != WoActionType.NotifyDataChanged && action != WoActionType.NotifyDataDeleted) {
            return;
        }
        notifyDataSetChanged();
    }

    /**
     * Reacts only to syncs named "Equipment" (case-insensitive). It re-runs the sorted, filtered
     * query, updates the block's visibility and redraws only if the row ids changed.
     */
    @Override
    public void onSyncDataReceived(String SyncDataReceived) {
        if ("Equipment".equalsIgnoreCase(SyncDataReceived)) {
            String tName = "";
            String cName = "";
            // The header's sort key is "Table.Column": "Equipment.SerialNumber" gives tName
            // "Equipment" and cName "SerialNumber". A key without a dot leaves both empty.
            String cSort = mGridHeaderController.getSortOn();
            String[] cSplit = cSort.split("\\.");
            if (cSplit.length > 1) {
                tName = cSplit[0];
                cName = cSplit[1];
            }
            // A sort direction of 0 means descending and any other value ascending; both compare
            // case-insensitively.
            String order = mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC";
            WorkOrderOp.RowData workOrderRowData = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
            List<RowIdOp.RowData> list =
                    WorkOrderEquipmentOp.getRowIdListWithSort(workOrderRowData.getRowId(), tName, cName, order, mGridSearchController.getFilterList());

            // If it is not empty then show block
            if (list.size() > 0 && mHidden) {
                String strOrigin = getResources().getString(R.string.App_WorkOrderSideBar_Equipment);
                IOnWorkOrderAction parent = mParentController.get();
                if (parent != null) {
                    Bundle args = new Bundle();
                    args.putString(WoBundleKeys.Origin.toString(), strOrigin);
                    args.putBoolean(WoBundleKeys.Boolean.toString(), true);
                    parent.notifyParent(WoActionType.HideBlock, args);
                    mHidden = false;
                }
            }
            // The mirror case: rows disappeared, so the parent is asked to hide the block, with
            // the same parent-null rule as above.
            if (list.size() <= 0 && mHidden == false) {
                String strOrigin = getResources().getString(R.string.App_WorkOrderSideBar_Equipment);
                IOnWorkOrderAction parent = mParentController.get();
                if (parent != null) {
                    Bundle args = new Bundle();
                    args.putString(WoBundleKeys.Origin.toString(), strOrigin);
                    args.putBoolean(WoBundleKeys.Boolean.toString(), false);
                    parent.notifyParent(WoActionType.HideBlock, args);
                    mHidden = true;
                }
            }
            // Replacing the list only when the ids differ avoids a full redraw on every sync.
            // Unlike notifyDataSetChanged, this path does not push the filter map to the adapter.
            if (!(Compare.isRowIdListEqual(mDataSource, list))) {
                mDataSource.clear();
                mDataSource.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shadow bars are recalculated on every scroll step from the fragment's root view.
     */
    private RecyclerView.OnScrollListener mRecyclerViewScrollListener =
            new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    refreshShadowBars(getView());
                }
            };

    /**
     * Reloads unconditionally with the header's sort and the search filters, then updates the
     * adapter's filter map and redraws. The block's hidden state is left as it is; only sync
     * events change it.
     */
    private void notifyDataSetChanged() {
        String tName = "";
        String cName = "";
        String cSort = mGridHeaderController.getSortOn();
        String[] cSplit = cSort.split("\\.");
        if (cSplit.length > 1) {
            tName = cSplit[0];
            cName = cSplit[1];
        }
        // Same rule as in onSyncDataReceived: direction 0 sorts descending, anything else
        // ascending.
        String order = mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC";
        WorkOrderOp.RowData workOrderRowData = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
        mDataSource.clear();
        mDataSource.addAll(WorkOrderEquipmentOp.getRowIdListWithSort(workOrderRowData.getRowId(), tName, cName, order, mGridSearchController.getFilterList()));
        // The filter map must reach the adapter before the redraw so that odd-row highlighting
        // matches the filters just used in the query.
        mAdapter.setFilterList(mGridSearchController.getFilterList());
        mAdapter.notifyDataSetChanged();
    }

}
