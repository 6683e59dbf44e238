/*
 * Shows a sortable, searchable grid of colleagues' planning rows for today's date, and opens a
 * details dialog when a row is tapped. The column list is loaded once in onCreateView. That same
 * list is handed to the header controller (sorting), the search controller (filters) and the
 * adapter (cell layout). Sort and search callbacks, and sync broadcasts for the "Planning" entity,
 * all lead to notifyDataSetChanged. It re-queries PlanningOp into the shared mDataSource list and
 * tells the adapter to redraw. The adapter binds each row by looking up the planning, work order,
 * user, location and customer records from the row id. A row click goes back through IOnUserAction
 * to this fragment, which hosts PlanningDetailsFragment inside a DialogAlertFragment.
 */
package com.dalnolia.app.gui.fragments;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.fragments.planning.LocationListFragment;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PlanningColleaguesListFragment extends Fragment implements ISyncDataTaskObserver, IOnUserAction {

    /* region Members */
        private static final String[] GRID_COLUMNS = new String[] {
                "User.Picture." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
                "User.Name." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show + "." + AppContext.getContext().getResources().getDimension(R.dimen.app_planning_colleagues_grid_column_width_medium),

                "PlanningColleagues.PlannedStartDay." + GridColumn.ColumnType.SmallTextView + "." + GridColumn.Visibility.Show + "." + AppContext.getContext().getResources().getDimension(R.dimen.app_planning_colleagues_grid_column_width_extra_small),
                "PlanningColleagues.PlannedStartDate." + GridColumn.ColumnType.SmallTextView + "." + GridColumn.Visibility.Show + "." + AppContext.getContext().getResources().getDimension(R.dimen.app_planning_colleagues_grid_column_width_small),

                "Planning.PlannedStart." + GridColumn.ColumnType.SmallDateTime + "." + GridColumn.Visibility.Show,
                "Planning.PlannedEnd." + GridColumn.ColumnType.SmallDateTime + "." + GridColumn.Visibility.Show,
                "WorkOrder.Identification." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "WorkOrder.WorkDescription." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "WorkOrder.LocationName." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "WorkOrder.LocationAddress." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "WorkOrder.LocationAddress2." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "WorkOrder.LocationCity." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "WorkOrder.LocationZipCode." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "WorkOrder.LocationRegion." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "Customer.Name." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "Customer.Address." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "Customer.Address2." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "Customer.Zipcode." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "Customer.City." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "Customer.Region." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
                "Customer.Identification." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
        };
        /**
         * Passed with GRID_COLUMNS and the table-name string to GridSettings.loadGridSettings.
         * Each GRID_COLUMNS entry is a dot-joined "Table.Column.ColumnType.Visibility" string,
         * some with a trailing width. That width comes from getDimension, so it is a float read
         * through AppContext when the class is first initialized. AppContext must therefore
         * already have a context at that point.
         */
        private static final int GRID_COLUMNS_VERSION = 1;

        /**
         * One list instance shared by the header controller, the search controller and the
         * adapter. Changes made to a column here, such as the PlanningColleagues flags set in
         * onCreateView, are seen by all three.
         */
        private ArrayList<GridColumn> mGridColumns = null;
        /**
         * Supplies the current sort field and direction read by notifyDataSetChanged, and calls
         * back through mGridHeaderListener when a column is sorted.
         */
        private GridHeaderController mGridHeaderController = null;
        /**
         * Owns the filter map that is passed to both the sort query and the adapter, and calls
         * back through mGridSearchListener on search.
         */
        private GridSearchController mGridSearchController = null;
        private RecyclerView mRecyclerView = null;
        /**
         * Declared with the generic adapter type, so onCreateView casts it to
         * PlanningColleaguesAdapter to attach the user action listener.
         */
        private RecyclerView.Adapter<PlanningColleaguesRowHolder> mAdapter = null;
        /**
         * The adapter holds this same list object, and reloads clear and refill it in place.
         * Assigning a new list here would leave the adapter showing stale rows.
         */
        private List<RowIdOp.RowData> mDataSource = new ArrayList<>();
        /**
         * Built in onCreateView, registered in onResume, unregistered in onPause and
         * onDestroyView, and set to null in onDestroyView, so each new view gets a fresh receiver.
         */
        private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

    /* endregion */

    /* region Instances */

        public static PlanningColleaguesListFragment newInstance() {
            // No argument bundle is set; all data is read when the view is created.
            PlanningColleaguesListFragment fragment = new PlanningColleaguesListFragment();
            return fragment;
        }

    /* endregion */

    /* region Event handlers */

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.app_fragment_planning_colleagues_list, container, false);

            // The saved settings are keyed by the translated table-name resource. The returned
            // list decides the order, visibility and width of every header, search and row cell.
            mGridColumns = GridSettings.loadGridSettings(getResources().getString(R.string.App_PlanningColleaguesListFragment_TableName), GRID_COLUMNS, GRID_COLUMNS_VERSION);
            // PlanningColleagues columns are excluded from search and show no header title. This
            // runs before the controllers are built, because they receive this same list.
            for(GridColumn column : mGridColumns) {
                if(column.getTableName().equals("PlanningColleagues")) {
                    column.setSearchable(false);
                    column.setTitleVisible(false);
                }
            }

            // Both controllers call back into this fragment through anonymous listeners, which
            // reload the data and give the controllers access to the fragment's root view.
            mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
            mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

            LinearLayout gridHeaderBar = fragmentView.findViewById(R.id.gridHeaderBar);
            gridHeaderBar.addView(mGridHeaderController.createGridHeader(inflater, container));

            LinearLayout gridSearchBar = fragmentView.findViewById(R.id.gridSearchBar);
            gridSearchBar.addView(mGridSearchController.createGridSearchBar(inflater, container));

            final View gridShadowBarTopBar = fragmentView.findViewById(R.id.gridShadowBarTop);
            final View gridShadowBarBottom = fragmentView.findViewById(R.id.gridShadowBarBottom);
            mRecyclerView = fragmentView.findViewById(R.id.gridList);

            // The adapter gets the search controller's filter map so that filtered cells can be
            // highlighted while binding.
            mAdapter = new PlanningColleaguesAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());
            ((PlanningColleaguesAdapter)mAdapter).setUserActionListener(this);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);

            // Toggles the shadow bars so they appear only when rows are hidden above or below the
            // visible area. This runs only on scroll, so the empty case is also handled after the
            // first load below.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();
                    if(mLayoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mLayoutManager;
                        // With no items, both shadows are hidden because nothing can be scrolled.
                        if(linearLayoutManager.getItemCount() == 0) {
                            gridShadowBarTopBar.setVisibility(View.GONE);
                            gridShadowBarBottom.setVisibility(View.GONE);
                        }
                        else {
                            // With 10 rows, a last fully visible position of 9 equals 10 - 1, so
                            // the bottom shadow is hidden. A value of 7 shows it.
                            if(linearLayoutManager.findLastCompletelyVisibleItemPosition() ==  mRecyclerView.getAdapter().getItemCount() - 1) {
                                gridShadowBarBottom.setVisibility(View.GONE);
                            }
                            else {
                                gridShadowBarBottom.setVisibility(View.VISIBLE);
                            }

                            // The top shadow shows only once row 0 is no longer fully visible.
                            if(linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                                gridShadowBarTopBar.setVisibility(View.GONE);
                            }
                            else {
                                gridShadowBarTopBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });

            // The first load uses the plain colleagues query for today's short date string, with
            // no sort or filter. Later reloads go through notifyDataSetChanged, which adds both.
            mDataSource.clear();
            mDataSource.addAll(PlanningOp.getRowIdListColleagues(DateOp.toShortString(new Date()), GetSuppressCalendarWeekViewRuntimeSetting()));

            TextView tvNoDataMessage = fragmentView.findViewById(R.id.tvNoDataMessage);
            // The message text is always set, but it is only made visible here when the first load
            // is empty. Later reloads toggle it in notifyDataSetChanged.
            tvNoDataMessage.setText(AppPreferences.getTranslation(R.string.App_PlanningColleaguesListFragment_NoDataWarning));
            if(mDataSource.size() == 0) {
                gridShadowBarTopBar.setVisibility(View.GONE);
                gridShadowBarBottom.setVisibility(View.GONE);
                fragmentView.findViewById(R.id.tvNoDataMessage).setVisibility(View.VISIBLE);
            }

            // The receiver is created here with this fragment as its observer. onResume registers
            // it without a null check, so it relies on this step having run.
            mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

            return fragmentView;
        }

        @Override
        public void onResume() {
            super.onResume();

            mSyncDataReceiver.registerReceiver(getActivity());
        }

        @Override
        public void onPause() {
            super.onPause();

            // Guarded because onDestroyView sets the receiver to null.
            if(mSyncDataReceiver != null)
                mSyncDataReceiver.unregisterReceiver(getActivity());
        }

        @Override
        public void onDestroyView() {
            // The receiver is unregistered again before being dropped, so a view destroyed without
            // a matching pause does not leave it registered.
            if(mSyncDataReceiver != null)
                mSyncDataReceiver.unregisterReceiver(getActivity());
            mSyncDataReceiver = null;
            super.onDestroyView();
        }

        @Override
        public void onSyncDataReceived(String entityName) {
            // Only "Planning" sync events, matched case-insensitively, trigger a reload. Every
            // other entity name is ignored.
            if("Planning".equalsIgnoreCase(entityName))
                notifyDataSetChanged();
        }

    /* endregion */

    /* region Methods */

        private void notifyDataSetChanged() {
            // Rebuilds the row list using the current header sort and search filters. The sort
            // field is "Table.Column", for example "WorkOrder.Identification" gives table
            // "WorkOrder" and column "Identification". A field with no dot leaves both strings
            // empty.
            String sortField = mGridHeaderController.getSortOn();
            String sortTable = "";
            String sortColumn = "";
            // Direction 0 maps to a case-insensitive descending sort; any other value maps to
            // ascending.
            String sortDirection = mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC";

            String[] sortFieldParts = sortField.split("\\.");
            if(sortFieldParts.length > 1) {
                sortTable = sortFieldParts[0];
                sortColumn = sortFieldParts[1];
            }

            mDataSource.clear();
            // Same date and runtime setting as the first load, plus the sort parts, the direction
            // clause and the filter map.
            mDataSource.addAll(PlanningOp.getRowIdListColleaguesWithSort(DateOp.toShortString(new Date()), GetSuppressCalendarWeekViewRuntimeSetting(), sortTable, sortColumn, sortDirection, mGridSearchController.getFilterList()));

            // Calls getView() directly, so this may only run while the fragment's view exists. The
            // sync, sort and search callbacks all reach it.
            if(mDataSource.size() == 0)
                getView().findViewById(R.id.tvNoDataMessage).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.tvNoDataMessage).setVisibility(View.GONE);

            // The adapter reads mDataSource directly, so this is the only step needed after
            // refilling it.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Reads the MASuppressCalendarWeekView runtime setting as yes/no, defaulting to false.
         * Both queries pass it on as a flag.
         */
        private boolean GetSuppressCalendarWeekViewRuntimeSetting() {
            return RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false);
        }

    /* endregion */

    /* region ViewHolder */

        private static class PlanningColleaguesRowHolder extends RecyclerView.ViewHolder {
            /**
             * Holds direct references to the bound views of one row. A field stays null when no
             * view carries its tag, for example when that column is hidden, and onBindViewHolder
             * checks every field for null before use.
             */
            public ImageView ivUserPicture = null;
            public TextView tvUserName = null;
            public TextView tvPlannedStartDay = null;
            public TextView tvPlannedStartDate = null;
            public TextView tvPlannedStart = null;
            public TextView tvPlannedEnd = null;
            public TextView tvWorkOrderIdentification = null;
            public TextView tvWorkOrderDescription = null;
            public TextView tvLocationName = null;
            public TextView tvLocationAddress = null;
            public TextView tvLocationAddress2 = null;
            public TextView tvLocationCity = null;
            public TextView tvLocationZipCode = null;
            public TextView tvCustomerName = null;
            public TextView tvCustomerAddress = null;
            public TextView tvCustomerAddress2 = null;
            public TextView tvCustomerZipcode = null;
            public TextView tvCustomerCity = null;
            public TextView tvCustomerRegion = null;
            public TextView tvCustomerIdentification = null;

            public PlanningColleaguesRowHolder(View itemView) {
                super(itemView);
                // findViewWithTag returns the first matching view in tree order, and cell children
                // are tagged with the bare column name.
                this.ivUserPicture = (ImageView) itemView.findViewWithTag("Picture");
                this.tvUserName = (TextView) itemView.findViewWithTag("Name");
                this.tvPlannedStartDay = (TextView) itemView.findViewWithTag("PlannedStartDay");
                this.tvPlannedStartDate = (TextView) itemView.findViewWithTag("PlannedStartDate");
                this.tvPlannedStart = (TextView) itemView.findViewWithTag("PlannedStart");
                this.tvPlannedEnd = (TextView) itemView.findViewWithTag("PlannedEnd");
                // "Identification" is also used by Customer.Identification, so this resolves to
                // whichever of the two cells comes first in the column order.
                this.tvWorkOrderIdentification = (TextView) itemView.findViewWithTag("Identification");
                this.tvWorkOrderDescription = (TextView) itemView.findViewWithTag("WorkDescription");
                this.tvLocationName = (TextView) itemView.findViewWithTag("LocationName");
                this.tvLocationAddress = (TextView) itemView.findViewWithTag("LocationAddress");
                this.tvLocationAddress2 = (TextView) itemView.findViewWithTag("LocationAddress2");
                this.tvLocationCity = (TextView) itemView.findViewWithTag("LocationCity");
                this.tvLocationZipCode = (TextView) itemView.findViewWithTag("LocationZipCode");
                // Customer cells are searched inside their "Customer.X" cell. Bare names such as
                // "Name", "Address" and "Identification" also appear in User and WorkOrder
                // columns, so a search over the whole row could return the wrong view.
                LinearLayout customerName = (LinearLayout) itemView.findViewWithTag("Customer.Name");
                if(customerName != null)
                    this.tvCustomerName = (TextView) customerName.findViewWithTag("Name");
                LinearLayout customerAddress = (LinearLayout) itemView.findViewWithTag("Customer.Address");
                if(customerAddress != null)
                    this.tvCustomerAddress = (TextView) customerAddress.findViewWithTag("Address");
                LinearLayout customerAddress2 = (LinearLayout) itemView.findViewWithTag("Customer.Address2");
                if(customerAddress2 != null)
                    this.tvCustomerAddress2 = (TextView) customerAddress2.findViewWithTag("Address2");
                LinearLayout customerZipcode = (LinearLayout) itemView.findViewWithTag("Customer.Zipcode");
                if(customerZipcode != null)
                    this.tvCustomerZipcode = (TextView) customerZipcode.findViewWithTag("Zipcode");
                LinearLayout customerCity = (LinearLayout) itemView.findViewWithTag("Customer.City");
                if(customerCity != null)
                    this.tvCustomerCity = (TextView) customerCity.findViewWithTag("City");
                LinearLayout customerRegion = (LinearLayout) itemView.findViewWithTag("Customer.Region");
                if(customerRegion != null)
                    this.tvCustomerRegion = (TextView) customerRegion.findViewWithTag("Region");
                LinearLayout customerIdentification = (LinearLayout) itemView.findViewWithTag("Customer.Identification");
                if(customerIdentification != null)
                    this.tvCustomerIdentification = (TextView) customerIdentification.findViewWithTag("Identification");
            }
        }

    /* endregion */

    /* region Adapter */

        private static class PlanningColleaguesAdapter extends RecyclerView.Adapter<PlanningColleaguesRowHolder> {
            /**
             * Starts out holding null, so get() returns null and no click handlers are attached
             * until setUserActionListener is called.
             */
            private WeakReference<IOnUserAction> mWeakUserActionListener = new WeakReference<>(null);
            /**
             * The fragment's own list, read on every bind; the adapter never changes it.
             */
            private List<RowIdOp.RowData> mDataSource = null;
            private HashMap<String, String> mFilterList = null;
            private ArrayList<GridColumn> mGridColumns = null;
            /**
             * Row colours are resolved once at construction: plain, alternate, and the highlight
             * used for cells with an active filter.
             */
            private int mColorRow;
            private int mColorRowAlt;
            private int mColorRowFilter;

            public PlanningColleaguesAdapter(List<RowIdOp.RowData> dataSource, ArrayList<GridColumn> gridColumns, HashMap<String, String> filterList) {
                mDataSource = dataSource;
                mGridColumns = gridColumns;
                mFilterList = filterList;
                // Ids come from getItemId, which returns each row's database row id.
                setHasStableIds(true);
                mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
                mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
                mColorRowFilter = AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
            }

            public void setUserActionListener(IOnUserAction listener) {
                mWeakUserActionListener = new WeakReference<IOnUserAction>(listener);
            }

            @Override
            @NonNull
            public PlanningColleaguesRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                LinearLayout recyclerViewItem = (LinearLayout)inflater.inflate(R.layout.app_grid_row, parent, false);
                // Placeholder tag. onBindViewHolder replaces it with the real row id, which the
                // click handler reads back as a long.
                recyclerViewItem.setTag(Long.valueOf(0L));

                // One cell is added per visible column, in the list's order. Each cell's width
                // comes from the column and its height from the row-height dimension.
                for(GridColumn column : mGridColumns) {
                    if (column.isVisible()) {
                        LinearLayout recyclerViewItemCell = (LinearLayout)inflater.inflate(R.layout.app_grid_row_item, parent, false);
                        recyclerViewItemCell.setLayoutParams(new LinearLayout.LayoutParams(column.getWidth(), (int) (parent.getResources().getDimension(R.dimen.app_grid_row_height))));
                        // The "Table.Column" cell tag is what the holder uses to find customer
                        // cells and what the filter highlighting uses to find a column's cell.
                        recyclerViewItemCell.setTag(column.getTableName() + "." + column.getColumnName());
                        switch (column.getColumnType()) {
                            case TextView:
                            case TextViewNumeric:
                            case SmallTextView: {
                                TextView textView = new TextView(parent.getContext());
                                textView.setSingleLine();
                                textView.setEllipsize(TextUtils.TruncateAt.END);
                                // The inner view is tagged with the bare column name, which the
                                // holder's lookups rely on.
                                textView.setTag(column.getColumnName());
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                                textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                                textView.setGravity(Gravity.CENTER_VERTICAL);
                                recyclerViewItemCell.addView(textView);
                                break;
                            }
                            // Date columns get the same single-line text view as text columns;
                            // formatting happens when binding.
                            case DateTime:
                            case SmallDateTime: {
                                TextView textView = new TextView(parent.getContext());
                                textView.setSingleLine();
                                textView.setEllipsize(TextUtils.TruncateAt.END);
                                textView.setTag(column.getColumnName());
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                                textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                                textView.setGravity(Gravity.CENTER_VERTICAL);
                                recyclerViewItemCell.addView(textView);
                                break;
                            }
                            // A centred delete icon, sized by the minWidth and minHeight of the
                            // AppTheme_ImageView style when both are positive. It has no tag, so
                            // the holder never finds it.
                            case Delete: {
                                RelativeLayout itemCellContainer = new RelativeLayout(parent.getContext());
                                itemCellContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                TypedArray typedArray = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView, new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
                                int minWidth = typedArray.getLayoutDimension(0, 0);
                                int minHeight = typedArray.getLayoutDimension(1, 0);
                                ImageView imageView = new ImageView(parent.getContext());
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                if(minWidth > 0 && minHeight > 0) {
                                    imageView.setMinimumHeight(minHeight);
                                    imageView.setMinimumWidth(minWidth);
                                }
                                imageView.setLayoutParams(params);
                                imageView.setImageResource(R.drawable.app_ic_delete);
                                itemCellContainer.addView(imageView);
                                recyclerViewItemCell.addView(itemCellContainer);
                                break;
                            }
                            // Picture cell. The bitmap scales to fit within the cell bounds.
                            case ImageView: {
                                ImageView imageView = new ImageView(parent.getContext());
                                imageView.setTag(column.getColumnName());
                                imageView.setAdjustViewBounds(true);
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                recyclerViewItemCell.addView(imageView);
                                break;
                            }
                        }
                        recyclerViewItem.addView(recyclerViewItemCell);
                    }
                }

                return new PlanningColleaguesRowHolder(recyclerViewItem);
            }

            @Override
            public void onBindViewHolder(@NonNull final PlanningColleaguesRowHolder holder, final int position) {
                // This id is used both as the planning id and as the work order id in the lookups
                // further down.
                final long rowId = mDataSource.get(position).getRowId();

                // The click handler reads this tag when the click happens, so a recycled holder
                // always reports the row it currently shows.
                holder.itemView.setTag(Long.valueOf(rowId));

                // Even positions get the plain colour and odd positions the alternate one;
                // position 3 gives 3 % 2 = 1, so the alternate colour.
                holder.itemView.setBackgroundColor(((position % 2) == 0) ? mColorRow : mColorRowAlt);
                // Only odd rows apply filter highlighting. Each filter key must have at least two
                // dot-separated parts, or indexing [1] throws. The first two parts name the
                // "Table.Column" cell.
                if((position % 2) != 0 && mFilterList != null) {
                    for (Map.Entry<String, String> currentFilter : mFilterList.entrySet()) {
                        String filterKey = currentFilter.getKey();
                        String filterValue = currentFilter.getValue();
                        String[] filterKeyParts = filterKey.split("\\.");
                        LinearLayout parentLayout = holder.itemView.findViewWithTag(filterKeyParts[0] + "." + filterKeyParts[1]);
                        if(parentLayout != null) {
                            // Padding is saved first because setBackgroundResource can replace the
                            // view's padding with the drawable's own padding. Restoring it keeps
                            // the cell's layout unchanged.
                            int previousPaddingTop = parentLayout.getPaddingTop();
                            int previousPaddingBottom = parentLayout.getPaddingBottom();
                            int previousPaddingLeft = parentLayout.getPaddingLeft();
                            int previousPaddingRight = parentLayout.getPaddingRight();
                            // A non-empty filter value paints the cell with the filter colour. An
                            // empty one puts back the normal cell drawable, undoing any highlight
                            // left from an earlier bind of this recycled view.
                            if(!filterValue.isEmpty()) {
                                parentLayout.setBackgroundColor(mColorRowFilter);
                            }
                            else {
                                parentLayout.setBackgroundResource(R.drawable.app_grid_table_cell);
                                parentLayout.setPadding(previousPaddingLeft, previousPaddingTop, previousPaddingRight, previousPaddingBottom);
                            }
                        }
                    }
                }
                else if((position % 2) == 0) {
                    // Even rows reset every cell to the normal drawable, with padding kept, which
                    // also clears highlights left from a previous bind.
                    for(int childCounter = 0; childCounter < ((ViewGroup)holder.itemView).getChildCount(); childCounter++) {
                        View childView = ((ViewGroup)holder.itemView).getChildAt(childCounter);
                        int previousPaddingTop = childView.getPaddingTop();
                        int previousPaddingBottom = childView.getPaddingBottom();
                        int previousPaddingLeft = childView.getPaddingLeft();
                        int previousPaddingRight = childView.getPaddingRight();
                        childView.setBackgroundResource(R.drawable.app_grid_table_cell);
                        childView.setPadding(previousPaddingLeft, previousPaddingTop, previousPaddingRight, previousPaddingBottom);
                    }
                }

                // The listener is attached only if one is present at bind time. It is read again
                // at click time, because the weak reference may have been cleared in between.
                if(mWeakUserActionListener.get() != null) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long rowId = (long) v.getTag();
                            IOnUserAction userActionListener = mWeakUserActionListener.get();
                            if (userActionListener != null) {
                                Bundle args = new Bundle();
                                args.putLong(IOnUserAction.UserActionType.RowSelect.toString(), rowId);
                                // The origin sent is the LocationListFragment class name, not this
                                // fragment's.
                                args.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), LocationListFragment.class.getSimpleName());
                                userActionListener.onUserActionExecuted(IOnUserAction.UserActionType.RowSelect, args);
                            }
                        }
                    });
                }

                // The planning row supplies the user id and the times; the work order row supplies
                // its identification, description and location fields.
                PlanningOp.RowData planningData = PlanningOp.getRow(rowId);
                WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow(rowId);
                UserOp.RowData userData = UserOp.getRow(planningData.getUserId());

                if (holder.ivUserPicture != null)
                    holder.ivUserPicture.setImageBitmap(userData.getPicture());
                if (holder.tvUserName != null)
                    holder.tvUserName.setText(StringUtils.strip(userData.getName(), " '"));
                // The day name and date are both derived from the planned start value and
                // formatted with the app's culture setting.
                if (holder.tvPlannedStartDay != null)
                    holder.tvPlannedStartDay.setText(StringUtils.strip(DateOp.uiDayOfTheWeekShort(DateOp.getDateValue(planningData.getPlannedStarted()), AppPreferences.AppCultureInfo()), " '"));
                if (holder.tvPlannedStartDate != null)
                    holder.tvPlannedStartDate.setText(StringUtils.strip(DateOp.uiDateString(DateOp.getDateValue(planningData.getPlannedStarted()), AppPreferences.AppCultureInfo()), " '"));
                if (holder.tvPlannedStart != null)
                    holder.tvPlannedStart.setText(StringUtils.strip(DateOp.uiFormatTimeString(planningData.getPlannedStarted()), " '"));
                if (holder.tvPlannedEnd != null)
                    holder.tvPlannedEnd.setText(StringUtils.strip(DateOp.uiFormatTimeString(planningData.getPlannedEnd()), " '"));
                if (holder.tvWorkOrderIdentification != null)
                    holder.tvWorkOrderIdentification.setText(StringUtils.strip(workOrderData.getIdentification(), " '"));
                if (holder.tvWorkOrderDescription != null)
                    holder.tvWorkOrderDescription.setText(StringUtils.strip(workOrderData.getWorkDescription(), " '"));
                if (holder.tvLocationName != null) {
                    // The view is hidden when the value is empty or exactly two single quotes, so
                    // "''" hides it and "'Depot'" shows "Depot".
                    if (!workOrderData.getLocationName().isEmpty() && !workOrderData.getLocationName().equals("''")) {
                        holder.tvLocationName.setVisibility(View.VISIBLE);
                        holder.tvLocationName.setText(StringUtils.strip(workOrderData.getLocationName(), " '"));
                    } else
                        holder.tvLocationName.setVisibility(View.GONE);
                }
                if (holder.tvLocationAddress != null)
                    holder.tvLocationAddress.setText(StringUtils.strip(workOrderData.getLocationAddress(), " '"));
                if (holder.tvLocationAddress2 != null) {
                    if (!workOrderData.getLocationAddress2().isEmpty() && !workOrderData.getLocationAddress2().equals("''")) {
                        holder.tvLocationAddress2.setVisibility(View.VISIBLE);
                        holder.tvLocationAddress2.setText(StringUtils.strip(workOrderData.getLocationAddress2(), " '"));
                    } else
                        holder.tvLocationAddress2.setVisibility(View.GONE);
                }
                if (holder.tvLocationCity != null)
                    holder.tvLocationCity.setText(StringUtils.strip(workOrderData.getLocationCity(), " '"));
                if (holder.tvLocationZipCode != null) {
                    if (!workOrderData.getLocationZipCode().isEmpty() && !workOrderData.getLocationZipCode().equals("''")) {
                        holder.tvLocationZipCode.setVisibility(View.VISIBLE);
                        holder.tvLocationZipCode.setText(StringUtils.strip(workOrderData.getLocationZipCode(), " '"));
                    } else
                        holder.tvLocationZipCode.setVisibility(View.GONE);
                }
                // The customer is reached through the work order's location. A customer id of 0 or
                // less counts as no customer.
                long customerId = LocationOp.getRow(workOrderData.getLocationId()).getCustomerId();
                if (customerId > 0) {
                    CustomerOp.RowData customerData = CustomerOp.getRow(customerId);
                    if (holder.tvCustomerName != null)
                        holder.tvCustomerName.setText(StringUtils.strip(customerData.getName(), " '"));
                    if (holder.tvCustomerAddress != null)
                        holder.tvCustomerAddress.setText(StringUtils.strip(customerData.getAddress(), " '"));
                    if (holder.tvCustomerAddress2 != null)
                        holder.tvCustomerAddress2.setText(StringUtils.strip(customerData.getAddress2(), " '"));
                    if (holder.tvCustomerCity != null)
                        holder.tvCustomerCity.setText(StringUtils.strip(customerData.getCity(), " '"));
                    if (holder.tvCustomerZipcode != null)
                        holder.tvCustomerZipcode.setText(StringUtils.strip(customerData.getZipcode(), " '"));
                    if (holder.tvCustomerRegion != null)
                        holder.tvCustomerRegion.setText(StringUtils.strip(customerData.getRegion(), " '"));
                    if (holder.tvCustomerIdentification != null)
                        holder.tvCustomerIdentification.setText(StringUtils.strip(customerData.getIdentification(), " '"));
                } else {
                    // Text is cleared rather than left alone so that a recycled holder does not
                    // keep the previous row's customer.
                    if (holder.tvCustomerName != null)
                        holder.tvCustomerName.setText("");
                    if (holder.tvCustomerAddress != null)
                        holder.tvCustomerAddress.setText("");
                    if (holder.tvCustomerAddress2 != null)
                        holder.tvCustomerAddress2.setText("");
                    if (holder.tvCustomerCity != null)
                        holder.tvCustomerCity.setText("");
                    if (holder.tvCustomerZipcode != null)
                        holder.tvCustomerZipcode.setText("");
                    if (holder.tvCustomerRegion != null)
                        holder.tvCustomerRegion.setText("");
                    if (holder.tvCustomerIdentification != null)
                        holder.tvCustomerIdentification.setText("");
                }
            }

            /**
             * Replaces the map used for highlighting on later binds; rows already drawn only
             * change once they are rebound.
             */
            public void setFilterList(HashMap<String, String> filterList) { mFilterList = filterList; }

            @Override
            public int getItemCount() {
                return mDataSource.size();
            }

            @Override
            public long getItemId(int position) {
                // Returns the row id that setHasStableIds relies on, the same value stored in each
                // row's tag.
                return mDataSource.get(position).getRowId();
            }
        }

    /* endregion */

    /* region GridHeader */

        private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {

            @Override
            public void onColumnSort() {
                // A new sort re-runs the query with the header's current field and direction.
                notifyDataSetChanged();
            }

            @Override
            public View getView() { return PlanningColleaguesListFragment.this.getView(); }
        };

    /* endregion */

    /* region GridSearch */

        private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {

            @Override
            public void onSearch() {
                // A search re-runs the query with the search controller's current filter map.
                notifyDataSetChanged();
            }

            @Override
            public View getView() { return PlanningColleaguesListFragment.this.getView(); }
        };

    /* endregion */

    /* region IOnUserAction */

        @Override
        public void onUserActionExecuted(UserActionType actionType, Bundle args) {
            // Handles the row click sent by the adapter. The row id is treated as a planning id
            // and shown in a large dialog hosting PlanningDetailsFragment.
            if(args == null)
                return;
            if (actionType == UserActionType.RowSelect) {
                final long planningId = args.getLong(UserActionType.RowSelect.toString());
                // Bundle.getLong returns 0 when the key is missing, so a missing id and a zero id
                // are both ignored.
                if (planningId == 0)
                    return;

                // The dialog's standard body, menu and positive button are hidden, leaving a
                // title, an icon, a cancel button and the custom body that holds the details
                // fragment.
                DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, new DialogFragmentListener() {
                    @Override
                    public void onDialogViewCreated(DialogFragment dialogView) {
                        DialogAlertFragment dialogAlertFragment = (DialogAlertFragment) dialogView;

                        dialogAlertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_Title));
                        dialogAlertFragment.getDialogIcon().setImageResource(R.drawable.app_ic_menu_work_order_info);
                        dialogAlertFragment.getDialogIcon().setVisibility(View.VISIBLE);
                        dialogAlertFragment.getDialogBody().setVisibility(View.GONE);
                        dialogAlertFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_ButtonCancel));
                        dialogAlertFragment.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                        dialogAlertFragment.getDialogMenuButton().setVisibility(View.GONE);
                        dialogAlertFragment.getDialogPositiveButton().setVisibility(View.GONE);

                        // The details fragment is added through the dialog's child manager, so it
                        // belongs to the dialog and goes away with it. This can only run once the
                        // dialog's view exists.
                        FragmentTransaction transaction = dialogAlertFragment.getChildFragmentManager().beginTransaction();
                        PlanningDetailsFragment planningDetailsFragment = PlanningDetailsFragment.newInstance(planningId, true);
                        transaction.replace(dialogAlertFragment.getCustomDialogBody().getId(), planningDetailsFragment, PlanningDetailsFragment.class.getName());
                        transaction.commit();
                    }

                    @Override
                    public boolean onDismissDialogFragment(DialogFragment dialogView, Bundle args) {
                        // Returns true for every dismissal, whatever the arguments.
                        return true;
                    }
                });
                // The dialog is shown through this fragment's child manager, so it is tied to this
                // fragment's lifecycle.
                dialogAlertFragment.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
            }
        }

    /* endregion */
}
