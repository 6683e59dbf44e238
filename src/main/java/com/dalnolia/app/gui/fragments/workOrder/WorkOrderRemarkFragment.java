/*
 * Shows a work order's remarks as a configurable grid: a RecyclerView of plain strings with search
 * filtering, column sorting, add, edit, delete and per-remark send. The fragment owns two lists,
 * mDataSource (rows shown) and mFilteredOut (rows hidden by the search bar). notifyDataSetChanged
 * moves strings between the two lists, sorts them and refreshes RemarkAdapter, which reads
 * mDataSource directly. Dialogs built with DialogAlertFragment feed user actions back into
 * mDataSource, and sending composes an "AddedRemark" message per remark, queues it through
 * MaSendOp and starts MASendAsyncTask. When the grid structure changes, notifyChild parks the
 * remarks in shared preferences under SHARED_PREF_KEY and onCreateView reads them back.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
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
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.DialogEditTextFragment;
import com.dalnolia.app.gui.fragments.GridHeaderController;
import com.dalnolia.app.gui.fragments.GridSearchController;
import com.dalnolia.app.gui.fragments.GridSettingsControllerFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements IOnWorkOrderAction so the parent can push actions down through notifyChild while the
 * fragment forwards its own through notifyParent.
 */
public class WorkOrderRemarkFragment extends Fragment implements IOnWorkOrderAction {

    /**
     * Argument key for the planning id; newInstance stores it as a long, which notifyChild and the
     * status-icon send read back with a Long cast.
     */
    private final static String ARG_PLANNING_ID = "planningId";
    /**
     * Receiver of notifyParent calls. It starts empty, is set by newInstance and is replaced in
     * onAttach when the hosting context implements IOnWorkOrderAction. Being a weak reference, it
     * does not keep the parent reachable on its own.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);

    /**
     * Version number passed along with GRID_COLUMNS when loading the saved grid settings.
     */
    private static final int GRID_COLUMNS_VERSION = 2;
    /**
     * Default column layout: each entry joins table name, column name, column type and visibility
     * with dots. The cell tags looked up in onBindViewHolder, such as "Remark.Icon" and
     * "Delete.Delete", match the first two parts.
     */
    private static final String[] GRID_COLUMNS = new String[] {
            "Remark.Icon." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
            "Status.Status." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
            "Remark.Remark." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Delete.Delete." + GridColumn.ColumnType.Delete+ "." + GridColumn.Visibility.Show
    };

    /**
     * Both controllers are built from mGridColumns, and their listeners call notifyDataSetChanged,
     * which reads the filter map and the sort direction back from them.
     */
    private GridSearchController mGridSearchController;
    private GridHeaderController mGridHeaderController;

    /**
     * Loaded and ordered in onCreateView; the same list is shared with both controllers and the
     * adapter.
     */
    private ArrayList<GridColumn> mGridColumns;

    /**
     * Key under which notifyChild stores the remarks as a string set, and which onCreateView reads
     * and then removes.
     */
    public static final String SHARED_PREF_KEY = "storeRemarks";

    /**
     * Pre-creates the arguments bundle so newInstance can add to it.
     */
    public WorkOrderRemarkFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, "planningId");
        setArguments(args);
    }

    /**
     * Factory that keeps the parent as a weak reference and writes the planning id as a long into
     * the bundle the constructor created.
     */
    public static WorkOrderRemarkFragment newInstance(long planningId, IOnWorkOrderAction parent) {
        WorkOrderRemarkFragment fragment = new WorkOrderRemarkFragment();
        fragment.mParentController = new WeakReference<>(parent);
        Bundle args = fragment.getArguments();
        args.putLong(ARG_PLANNING_ID, planningId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A hosting activity that implements IOnWorkOrderAction takes over as parent, replacing any
     * parent given to newInstance.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnWorkOrderAction) {
            this.mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    /**
     * Builds the header, search bar and list. The data source is filled before the adapter is
     * created, so the first layout already shows restored remarks and hides the shadow bars when
     * there are none.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_fragment_block_remark, container, false);

        // Settings are keyed by the remark sidebar's resource string; the help dialog passes the
        // same string as the subject to GridSettingsControllerFragment.
        mGridColumns = GridSettings.loadGridSettings(getResources().getString(R.string.App_WorkOrderSideBar_Remark), GRID_COLUMNS, GRID_COLUMNS_VERSION);
        mGridColumns = GridSettings.orderGridColumns(mGridColumns);

        // Remarks parked by notifyChild during a grid-structure change come back here. Because
        // they were stored as a set, their order is not kept and duplicates collapse: a list of
        // "a", "a", "b" returns as two entries. The key is then removed with commit, so a later
        // view creation does not add the same remarks a second time.
        if (AppPreferences.sharedPreferences().contains(SHARED_PREF_KEY)) {
            mDataSource.addAll(AppPreferences.sharedPreferences().getStringSet(SHARED_PREF_KEY, Collections.<String>emptySet()));
            AppPreferences.sharedPreferences().edit().remove(SHARED_PREF_KEY).commit();
        }

        // The header controller owns the sort direction and the search controller owns the filter
        // map; notifyDataSetChanged queries both.
        mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
        mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

        ((TextView) rootView.findViewById(R.id.title)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleRemark));

        LinearLayout blockHeader = (LinearLayout) rootView.findViewById(R.id.gridHeaderBar);
        blockHeader.addView(mGridHeaderController.createGridHeader(inflater, container));

        LinearLayout searchBar = (LinearLayout) rootView.findViewById(R.id.gridSearchBar);
        searchBar.addView(mGridSearchController.createGridSearchBar(inflater, container));

        View shadowBarTop = rootView.findViewById(R.id.gridShadowBarTop);
        View shadowBarBottom = rootView.findViewById(R.id.gridShadowBarBottom);

        // The adapter receives mDataSource itself rather than a copy, so every later add, remove
        // or set on the fragment's list is what the adapter shows after notifyDataSetChanged.
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.remarkList);
        mAdapter = new RemarkAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());
        mAdapter.setRemarkActionListener();

        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
        // Each scroll re-evaluates which shadow bars to show.
        mRecyclerView.addOnScrollListener((mRecyclerViewScrollListener));

        // With no rows, neither shadow bar is shown; otherwise both keep their layout state until
        // the first scroll.
        if (mDataSource.size() == 0){
            shadowBarTop.setVisibility(View.GONE);
            shadowBarBottom.setVisibility(View.GONE);
        }

        TextView addText = (TextView) rootView.findViewById(R.id.addText);
        addText.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockAddButtonUsedItem));
        // The whole add bar, not only its label, opens the add-remark dialog.
        rootView.findViewById(R.id.addBar).setOnClickListener(mOnAddRemarkListener);

        ImageView settingsView = rootView.findViewById(R.id.settings_icon);
        // The settings icon opens the help dialog, which also hosts the grid settings page.
        settingsView.setOnClickListener(mSettingsClickListener);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Once the row count exceeds this integer resource, the block's parent container is capped
        // at a fraction of the screen height so the list scrolls inside it. For example, a 1920
        // pixel tall display and a factor of 0.5 give 960 pixels. Below the limit the container
        // keeps its layout height.
        int maxRows = getResources().getInteger(R.integer.app_work_order_fragment_block_grid_max_rows_without_recycle);
        if (mDataSource.size() > maxRows) {

            TypedValue outValue = new TypedValue();
            // The dimen is read into a TypedValue and taken with getFloat as a plain factor, not
            // as a pixel size.
            getResources().getValue(R.dimen.app_work_order_fragment_block_container_max_height_percentage, outValue, true);
            int maxHeight = (int)(getActivity().getResources().getDisplayMetrics().heightPixels * outValue.getFloat());

            // The capped height is applied to the parent ViewGroup, not to the fragment's own root
            // view.
            ViewGroup.LayoutParams params = ((ViewGroup)view.getParent()).getLayoutParams();
            params.height = maxHeight;
            ((ViewGroup)view.getParent()).setLayoutParams(params);
        }
    }

    /**
     * Shows the bottom shadow while the last item is not fully visible, and the top shadow while
     * the first item is not fully visible. For 10 items with positions 0 to 4 fully visible, the
     * top bar is hidden and the bottom bar is shown. Nothing changes unless the layout manager is
     * a LinearLayoutManager.
     */
    private void refreshShadowBars(View rootView){

        View shadowBarTop = rootView.findViewById(R.id.gridShadowBarTop);
        View shadowBarBottom = rootView.findViewById(R.id.gridShadowBarBottom);

        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager){
            LinearLayoutManager layoutManager = (LinearLayoutManager)manager;

            if (layoutManager.getItemCount() == 0){
                shadowBarTop.setVisibility(View.GONE);
                shadowBarBottom.setVisibility(View.GONE);
            }
            else{
                // When no item is fully visible this returns NO_POSITION (-1), which never equals
                // the last index of a non-empty list, so the bottom bar shows.
                int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                int latestPos = mRecyclerView.getAdapter().getItemCount()-1;
                if (lastItem == latestPos){
                    shadowBarBottom.setVisibility(View.GONE);
                }
                else {
                    shadowBarBottom.setVisibility(View.VISIBLE);
                }

                int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstItem == 0){
                    shadowBarTop.setVisibility(View.GONE);
                }
                else {
                    shadowBarTop.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Forwards to whichever parent mParentController currently holds.
     */
    @Override
    public void notifyParent(WoActionType action, Bundle params) {
        mParentController.get().notifyParent(action, params);
    }

    /**
     * Handles two parent actions and ignores all others. SaveRemarks first merges rows hidden by
     * the search bar back in, then queues one "AddedRemark" message per remark for the planning
     * row and starts the send task after each. A failure on one remark is printed and the loop
     * moves on. NotifyGridStructureChanged merges the hidden rows back and parks all remarks in
     * shared preferences so that onCreateView can restore them.
     */
    @Override
    public void notifyChild(WoActionType action, Bundle params) {
        if (action == WoActionType.SaveRemarks || action == WoActionType.NotifyGridStructureChanged) {
            if (action == WoActionType.SaveRemarks) {

                //restore items from searchbar
                if (mFilteredOut.size() > 0) {
                    // Without this merge, remarks hidden by an active search would not be sent.
                    mDataSource.addAll(mFilteredOut);
                    mFilteredOut.clear();
                }

                // The planning id is the long written by newInstance.
                WorkOrderOp.RowData woData = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
                for (String dataSource : mDataSource) {
                    try {

                        // Each message gets its own timestamp, used both inside the XML, as
                        // DateOp's string, and as the queued row's time.
                        Date now = new Date();
                        // The remark is HTML-encoded before it goes into the XML message, so
                        // characters such as < or & are escaped inside it.
                        MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(
                                DateOp.toXmlString(now),
                                "AddedRemark",
                                woData.getRowId(),
                                0,
                                woData.getPlanningId(),
                                TextUtils.htmlEncode(dataSource)),
                                now);
                        MASendAsyncTask.startMASendAsyncTask(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (action == WoActionType.NotifyGridStructureChanged) {

                //restore items from searchbar
                if (mFilteredOut.size() > 0) {
                    // mFilteredOut is not cleared in this branch; the set built below holds each
                    // distinct remark only once.
                    mDataSource.addAll(mFilteredOut);
                }

                // Stored as a set, so the restore in onCreateView gets no order and no duplicates
                // back.
                AppPreferences.updateSharedPreferences(SHARED_PREF_KEY, new HashSet<>(mDataSource));
            }
        }
    }

    private RemarkAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Rows shown, in display order; this exact list is also the adapter's data source.
     */
    private final List<String> mDataSource = new ArrayList<>();
    /**
     * Rows hidden by the current search terms. notifyDataSetChanged moves them back when a term no
     * longer excludes them, and SaveRemarks merges them in before sending.
     */
    private final List<String> mFilteredOut = new ArrayList<>();

    /**
     * Scroll callback that passes the fragment's root view, so refreshShadowBars can find both
     * bars.
     */
    private RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            refreshShadowBars(getView());
        }
    };

    /**
     * Central refresh, called after every search, sort, add, edit, delete and send. It first
     * rebalances mDataSource and mFilteredOut for the search terms, then sorts the shown list by
     * the header's direction, hands the current filter map to the adapter and redraws all rows.
     * Matching uses case-sensitive String.contains on the whole remark.
     */
    private void notifyDataSetChanged(){

        // Filter entries are processed in the map's iteration order: a non-empty term filters, and
        // an empty term restores everything hidden.
        if (mGridSearchController.getFilterList() != null && mGridSearchController.getFilterList().size() > 0) {

            for (Map.Entry<String, String> stringStringEntry : mGridSearchController.getFilterList().entrySet()) {

                String searchTerm = stringStringEntry.getValue();

                if (searchTerm.length() > 0) {

                    // First pass: move every shown remark that lacks the term into mFilteredOut.
                    // With the term "oil", the list "oil leak", "Oil", "filter" keeps only "oil
                    // leak"; "Oil" goes because matching is case-sensitive.
                    Iterator<String> dataListForFilter = mDataSource.iterator();

                    while (dataListForFilter.hasNext()) {

                        String elem = dataListForFilter.next();

                        if (!elem.contains(searchTerm)) {
                            mFilteredOut.add(elem);
                            dataListForFilter.remove();
                        }
                    }

                    // restore missing remarks when editing searchfield
                    Iterator<String> dataListToRestore = mFilteredOut.iterator();

                    // Second pass: bring back hidden remarks that now contain the term, as happens
                    // when a term is edited. Shortening "oil le" to "oil" returns a hidden "oil
                    // filter". Restored rows are appended, and the sort below puts them in place
                    // only when a sort direction is set.
                    while (dataListToRestore.hasNext()){
                        String elem = dataListToRestore.next();

                        if (elem.contains(searchTerm)){
                            mDataSource.add(elem);
                            dataListToRestore.remove();
                        }
                    }
                }
                else {
                    //everything is deleted from the searchbar, restore all the data
                    if (mFilteredOut.size() > 0) {
                        // All hidden remarks are appended to the end of the shown list.
                        mDataSource.addAll(mFilteredOut);
                    }

                    // clear the filtered-out list
                    mFilteredOut.clear();
                }
            }
        }
        else {
            //no filter set, restore all data from the filtered out
            if (mFilteredOut.size() > 0) {
                // Reached when the filter map is null or empty; the previously hidden rows are
                // appended before sorting.
                mDataSource.addAll(mFilteredOut);
            }

            // empty the filtered list
            mFilteredOut.clear();
        }

        // perform sorting if necessary after searching
        if (mGridHeaderController.getSortDirection() == 0) {
            // Direction 0 sorts descending and 2 sorts ascending, both ignoring case; any other
            // value leaves the current order, appended rows included. For "b", "A", "c", direction
            // 0 gives "c", "b", "A" and direction 2 gives "A", "b", "c".
            Collections.sort(mDataSource, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareToIgnoreCase(o1); // reverted compare
                }
            });
        }
        else if (mGridHeaderController.getSortDirection() == 2) {
            Collections.sort(mDataSource, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2); // ASC order
                }
            });
        }

        // The adapter keeps its own reference to the filter map for colouring filtered cells, so
        // that reference is refreshed before redrawing.
        mAdapter.setFilterList(mGridSearchController.getFilterList());
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Holds the views found by the column-name tags set in onCreateViewHolder. A field stays null
     * when no view carries its tag, for example when its column is hidden, which is why binding
     * checks each one for null.
     */
    private static class RemarkRowHolder  extends RecyclerView.ViewHolder {

        public ImageView ivIcon;
        public ImageView ivStatus;
        public TextView tvRemark;
        public ImageView ivDelete;

        public RemarkRowHolder(View container) {
            super(container);

            ivIcon = container.findViewWithTag("Icon");
            ivStatus = container.findViewWithTag("Status");
            tvRemark = container.findViewWithTag("Remark");
            ivDelete = container.findViewWithTag("Delete");
        }
    }

    /**
     * Adapter over the fragment's list of strings. Each row is built from the visible grid
     * columns. Binding sets colours, the remark text and the click handlers for edit, delete and
     * send, and each handler captures the row's position at bind time.
     */
    private class RemarkAdapter extends RecyclerView.Adapter<RemarkRowHolder> {

        private List<String> mDataSource;
        private ArrayList<GridColumn> mGridColumns;
        private HashMap<String, String> mFilterList;

        private int mColorRow;
        private int mColorRowAlt;
        private int mColorRowFilter;

        public RemarkAdapter(List<String> dataSource, ArrayList<GridColumn> gridColumns, HashMap<String, String> filterList){
            this.mDataSource = dataSource;
            this.mGridColumns = gridColumns;
            this.mFilterList = filterList;

            // Stable ids are the positions themselves; see getItemId.
            this.setHasStableIds(true);

            // Even rows use mColorRow, odd rows use mColorRowAlt, and mColorRowFilter marks a cell
            // whose column has a search term.
            this.mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            this.mColorRowAlt =  AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
            this.mColorRowFilter =  AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
        }

        /**
         * Builds one row with a cell per visible column, each sized to the column's width and the
         * shared row height, and tagged "Table.Column" so binding can find it. Inside each cell,
         * the view tagged with the column name is an ImageView, a single-line TextView or a
         * centred delete icon, depending on the column type.
         */
        @NonNull
        @Override
        public RemarkRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LinearLayout rowContainer = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_grid_row, parent, false);
            // Placeholder tag, replaced by the row position in onBindViewHolder.
            rowContainer.setTag(0L);

            for (GridColumn column: mGridColumns){
                if (column.isVisible()){
                    LinearLayout rowItemLayout = (LinearLayout)LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.app_grid_row_item, parent, false);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            column.getWidth(),
                            (int)parent.getResources().getDimension(R.dimen.app_grid_row_height));
                    rowItemLayout.setLayoutParams(params);

                    rowItemLayout.setTag(column.getTableName() + "." + column.getColumnName());

                    switch (column.getColumnType()) {

                        case ImageView:
                            ImageView imageView = new ImageView(parent.getContext());
                            imageView.setTag(column.getColumnName());
                            imageView.setAdjustViewBounds(true);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            rowItemLayout.addView(imageView);
                            break;


                        // Numeric and plain text columns share the same single-line,
                        // end-ellipsized TextView.
                        case TextViewNumeric:
                        case TextView:
                            TextView textView = new TextView(parent.getContext());
                            textView.setSingleLine();
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTag(column.getColumnName());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            rowItemLayout.addView(textView);
                            break;

                        // DateTime cells are built the same way as text cells.
                        case DateTime:
                            TextView dateTextView = new TextView(parent.getContext());
                            dateTextView.setSingleLine();
                            dateTextView.setEllipsize(TextUtils.TruncateAt.END);
                            dateTextView.setTag(column.getColumnName());
                            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            dateTextView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            dateTextView.setGravity(Gravity.CENTER_VERTICAL);
                            rowItemLayout.addView(dateTextView);
                            break;

                        // The delete icon sits in a RelativeLayout that fills the cell so it can
                        // be centred. The cell itself, tagged "Delete.Delete", is what
                        // onBindViewHolder makes clickable.
                        case Delete:

                            RelativeLayout buttonContainer = new RelativeLayout(parent.getContext());
                            RelativeLayout.LayoutParams relParams =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            buttonContainer.setLayoutParams(relParams);

                            // The minimum touch size comes from minWidth and minHeight of the
                            // image view style, with 0 as the fallback when unset. It is applied
                            // only when both values are positive.
                            TypedArray imageViewTypedArray = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView,
                                    new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
                            int minWidth = imageViewTypedArray.getLayoutDimension(0, 0);
                            int minHeight = imageViewTypedArray.getLayoutDimension(1, 0);
                            // The TypedArray is recycled once both values are read.
                            imageViewTypedArray.recycle();

                            ImageView btnDelete = new ImageView(parent.getContext());
                            RelativeLayout.LayoutParams relParams2 =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            relParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
                            if (minWidth > 0 && minHeight > 0) {
                                btnDelete.setMinimumHeight(minHeight);
                                btnDelete.setMinimumWidth(minWidth);
                            }

                            btnDelete.setLayoutParams(relParams2);
                            btnDelete.setImageResource(R.drawable.app_ic_delete);
                            // Tints the icon with a colour state list, so its colour follows the
                            // view's state.
                            ImageViewCompat.setImageTintList(btnDelete, getResources().getColorStateList(R.color.app_icon_click_color));

                            buttonContainer.addView(btnDelete);
                            rowItemLayout.addView(buttonContainer);
                            break;
                    }

                    rowContainer.addView(rowItemLayout);
                }
            }

            return new RemarkRowHolder(rowContainer);
        }

        /**
         * Colours the row, attaches the listeners and sets the text. The position is copied into
         * rowId and captured by every listener, so each dialog reads and changes the entry at that
         * index of mDataSource.
         */
        @Override
        public void onBindViewHolder(@NonNull RemarkRowHolder holder, final int position) {

            final String remark = mDataSource.get(position);

            final long rowId = position;
            holder.itemView.setTag(rowId);
            // Alternating row colours: positions 0, 2, 4 get mColorRow, and 1, 3, 5 get
            // mColorRowAlt.
            holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);

            // On odd rows, each filter entry selects the cell whose "Table.Column" tag matches the
            // first two dot-separated parts of its key. That cell is coloured mColorRowFilter when
            // the term is non-empty, or gets the grid-cell drawable back when the term is empty.
            // Cells without a filter entry are left as they are. On even rows, every cell gets the
            // grid-cell drawable.
            if (position %2 != 0){
                if (mFilterList != null) {

                    for (Map.Entry<String, String> filterDataEntry : mFilterList.entrySet()){
                        String tableNameColumn = filterDataEntry.getKey();
                        String searchTerm = filterDataEntry.getValue();
                        String [] tableNameColumnParts = tableNameColumn.split("\\.");

                        LinearLayout filterLayout = holder.itemView.findViewWithTag(tableNameColumnParts[0] + "." + tableNameColumnParts[1]);

                        if (filterLayout != null){
                            // Padding is saved first because setting a background drawable can
                            // replace a view's padding with the drawable's own.
                            int top = filterLayout.getPaddingTop();
                            int bottom = filterLayout.getPaddingBottom();
                            int left = filterLayout.getPaddingLeft();
                            int right = filterLayout.getPaddingRight();

                            if (searchTerm.isEmpty()){
                                filterLayout.setBackgroundResource(R.drawable.app_grid_table_cell);
                                filterLayout.setPadding(left, top, right, bottom);
                            }
                            else{
                                filterLayout.setBackgroundColor(mColorRowFilter);
                            }
                        }
                    }
                }
            }
            else{
                // The same save and restore of padding is done for each cell of an even row.
                for (int i = 0; i < ((LinearLayout)holder.itemView).getChildCount(); i++){
                    View childLayout = ((LinearLayout)holder.itemView).getChildAt(i);

                    int top = childLayout.getPaddingTop();
                    int bottom = childLayout.getPaddingBottom();
                    int left = childLayout.getPaddingLeft();
                    int right = childLayout.getPaddingRight();

                    childLayout.setBackgroundResource(R.drawable.app_grid_table_cell);
                    childLayout.setPadding(left, top, right, bottom);
                }
            }

            // The delete handler goes on the whole delete cell, found by its "Table.Column" tag.
            // When that column is hidden, no view is found and the row has no delete action.
            View deleteBtn = holder.itemView.findViewWithTag("Delete.Delete");
            if (null != deleteBtn) {
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                            @Override
                            public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle params) {
                                // Only a Positive result deletes; a missing or unknown result, or
                                // a cancel, leaves the list unchanged.
                                if (null != params && params.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                                    DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(params.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                                    if (dialogResult == DialogAlertFragmentResult.Positive) {
                                        // The cast to int makes this List.remove(int), which
                                        // removes by index rather than by object.
                                        mDataSource.remove((int)rowId);
                                        notifyDataSetChanged();
                                    }
                                }
                                return true;
                            }

                            @Override
                            public void onDialogViewCreated(DialogFragment dialogFragment) {
                                // The message is the translated prompt, a line break and then the
                                // remark in bold italic. The span is placed with indexOf, at the
                                // first place the remark text occurs in the combined message.
                                String remark = mDataSource.get((int)rowId);

                                SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
                                titleBuilder.append(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_DeleteRemarkMessage));
                                titleBuilder.append("\n");
                                titleBuilder.append(remark);

                                String title = titleBuilder.toString();
                                int start = title.indexOf(remark);
                                int end = start + remark.length();
                                titleBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                DialogAlertFragment dialog = (DialogAlertFragment)dialogFragment;
                                dialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_DeleteRemarkTitle));
                                dialog.getDialogMessage().setText(titleBuilder);
                                // The custom body is hidden because this confirmation needs only
                                // the message.
                                dialog.getCustomDialogLayout().setVisibility(View.GONE);
                                dialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_DeleteRemarkButtonConfirm));
                                dialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_DeleteRemarkButtonCancel));
                            }
                        }).show(getActivity().getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());
                    }
                });
            }

            // Tapping elsewhere on the row opens the edit dialog. The pencil added below has no
            // listener of its own and only marks the row as editable.
            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                                @Override
                                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle params) {
                                    if (null != params && params.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                                        DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(params.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                                        if (dialogResult == DialogAlertFragmentResult.Positive) {

                                            // The edited text comes from the etValue field inside
                                            // the DialogEditTextFragment found by its class-name
                                            // tag, the tag it was added under in
                                            // onDialogViewCreated.
                                            DialogEditTextFragment editFragment = (DialogEditTextFragment) ((DialogAlertFragment)dialogFragment).getChildFragmentManager().findFragmentByTag(DialogEditTextFragment.class.getName());
                                            EditText editText = editFragment.getDlgTextValue().findViewById(R.id.etValue);
                                            String editTextValue = editText.getText().toString();

                                            // Replaces the entry in place; unlike adding, this
                                            // accepts and stores an empty text.
                                            mDataSource.set((int)rowId, editTextValue);
                                            notifyDataSetChanged();
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public void onDialogViewCreated(DialogFragment dialogFragment) {

                                    DialogAlertFragment dialog = (DialogAlertFragment)dialogFragment;
                                    dialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_RemarkDialogTitle));
                                    dialog.getDialogBody().setVisibility(View.GONE);
                                    dialog.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                                    dialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_RemarkButtonSave));
                                    dialog.getDialogIcon().setImageResource(R.drawable.app_ic_menu_remark);
                                    dialog.getDialogIcon().setVisibility(View.VISIBLE);
                                    dialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_RemarkButtonCancel));

                                    // The current remark pre-fills the editor.
                                    String remark = mDataSource.get((int)rowId);

                                    FragmentTransaction ft = dialog.getChildFragmentManager().beginTransaction();
                                    // Same editor configuration as the add dialog, only
                                    // pre-filled.
                                    DialogEditTextFragment dlgTextFragment = DialogEditTextFragment.newInstance(DialogEditTextFragment.EditTextType.Text.toString(), DialogEditTextFragment.EditTextGravity.Top.toString(), null, remark, 3);
                                    // Added to the dialog's custom body through the dialog's child
                                    // fragment manager, where it is looked up again on dismissal.
                                    ft.replace(dialog.getCustomDialogBody().getId(), dlgTextFragment, DialogEditTextFragment.class.getName());
                                    ft.commit();
                                }
                            }).show(getActivity().getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());
                        }
                    }
            );

            // The status icon sends this single remark. After confirmation it queues an
            // "AddedRemark" message, and only if the insert reports success does it remove the
            // remark from the list and start the send task. An empty remark opens no dialog.
            if (holder.ivStatus != null) {
                holder.ivStatus.setImageResource(R.drawable.app_ic_remark_ready);
                holder.ivStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!remark.equals("")) {
                            DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                                @Override
                                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle params) {

                                    DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(params.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                                    if (dialogResult == DialogAlertFragmentResult.Positive) {
                                        try {
                                            WorkOrderOp.RowData woData = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
                                            // Nothing is queued unless the work order row exists
                                            // and both its row id and its planning id are
                                            // positive.
                                            if (woData != null && woData.getRowId() > 0 && woData.getPlanningId() > 0) {
                                                Date now = new Date();
                                                boolean result = MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(
                                                        DateOp.toXmlString(now),
                                                        "AddedRemark",
                                                        woData.getRowId(),
                                                        0,
                                                        woData.getPlanningId(),
                                                        TextUtils.htmlEncode(remark)),
                                                        now);
                                                // When the insert fails, the remark stays in the
                                                // list and can be sent again.
                                                if (result) {
                                                    mDataSource.remove((int)rowId);
                                                    MASendAsyncTask.startMASendAsyncTask(false);

                                                    notifyDataSetChanged();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                public void onDialogViewCreated(DialogFragment dialogFragment) {
                                    DialogAlertFragment dialog = (DialogAlertFragment) dialogFragment;
                                    dialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Remark_SendConfirmationTitle));
                                    dialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Remark_SendConfirmationMessage));
                                    dialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Remark_SendConfirmationButton_Confirm));
                                    dialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_Remark_SendConfirmationButton_Cancel));
                                }
                            }).show(getChildFragmentManager(), DialogAlertFragment.class.getName());
                        }
                    }
                });
            }

            // Adds a pencil icon to the icon cell the first time this row view is bound; the
            // "Remark.Icon.Edit" tag check stops a recycled view from receiving a second one.
            LinearLayout iconContainer = holder.itemView.findViewWithTag("Remark.Icon");
            if (iconContainer != null && iconContainer.findViewWithTag("Remark.Icon.Edit") == null) {

                RelativeLayout buttonContainer = new RelativeLayout(AppContext.getContext());
                buttonContainer.setTag("Remark.Icon.Edit");
                RelativeLayout.LayoutParams relParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                buttonContainer.setLayoutParams(relParams);

                // Same minimum-size lookup as for the delete icon.
                TypedArray imageViewTypedArray = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView,
                        new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
                int minWidth = imageViewTypedArray.getLayoutDimension(0, 0);
                int minHeight = imageViewTypedArray.getLayoutDimension(1, 0);
                imageViewTypedArray.recycle();

                ImageView imageEdit = new ImageView(AppContext.getContext());
                RelativeLayout.LayoutParams relParams2 =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The pencil sits at the right edge of the icon cell, vertically centred.
                relParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                relParams2.addRule(RelativeLayout.CENTER_VERTICAL);
                if (minWidth > 0 && minHeight > 0) {
                    imageEdit.setMinimumHeight(minHeight);
                    imageEdit.setMinimumWidth(minWidth);
                }
                imageEdit.setLayoutParams(relParams2);
                imageEdit.setImageResource(R.drawable.app_ic_edit_pencil);
                buttonContainer.addView(imageEdit);
                iconContainer.addView(buttonContainer);
            }

            if (holder.tvRemark != null) {
                // The remark string itself is the only text shown in the row.
                holder.tvRemark.setText(remark);
            }
        }

        /**
         * Called by notifyDataSetChanged so that binding sees the search controller's current
         * filter map.
         */
        public void setFilterList(HashMap<String, String> list){
            this.mFilterList = list;
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }

        /**
         * Ids equal positions, so an item's id changes when rows before it are added or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setRemarkActionListener() {
        }
    }

    /**
     * Opens the help dialog with mHelpDialogListener, which supplies its texts and the grid
     * settings page.
     */
    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelpFragment.newInstance(mHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /// GridHeaderListener
    private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {
        @Override
        public void onColumnSort() {
            // A column sort triggers the same refresh as a search, which re-applies the filters
            // and then sorts.
            notifyDataSetChanged();
        }

        // Controllers reach the fragment's view through this method; it is null before
        // onCreateView returns and after the view is destroyed.
        @Override
        public View getView() {
            return WorkOrderRemarkFragment.this.getView();
        }
    };

    /// GridSearchListener
    private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {
        @Override
        public void onSearch() {
            // Every change to the search bar re-runs the full filter and sort.
            notifyDataSetChanged();
        }

        @Override
        public View getView() {
            return WorkOrderRemarkFragment.this.getView();
        }
    };

    /// HelpDialogListener
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_RemarkSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            // A single translated entry is offered.
            return new String[]{AppPreferences.getTranslation(R.string.App_RemarkSettings_Youtube)};
        }

        // Builds the grid settings page for this block, using the same subject string as
        // onCreateView. After the settings change, it notifies the parent with
        // NotifyGridStructureChanged and the remark sidebar name as Origin.
        @Override
        public Fragment getGridSettingsController() {
            String subject = getResources().getString(R.string.App_WorkOrderSideBar_Remark);
            String resultTitle = AppPreferences.getTranslation(R.string.App_RemarkSettings_SettingsLabel);
            String gridTitle = AppPreferences.getTranslation(R.string.App_RemarkSettings_GridSettings);
            return GridSettingsControllerFragment.newInstance(resultTitle, gridTitle, subject, null, new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
                @Override
                public void onGridSettingsUpdated() {
                    Bundle params = new Bundle();
                    params.putString(WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_Remark));
                    mParentController.get().notifyParent(WoActionType.NotifyGridStructureChanged, params);
                }
            });
        }
    };

    // =============================
    // Add Remark
    // =============================
    private View.OnClickListener mOnAddRemarkListener = new View.OnClickListener() {
        // Opens an empty editor dialog. On Positive the text is appended to mDataSource unless it
        // is empty, then notifyDataSetChanged filters and sorts the list, so a new remark that
        // does not match the current search goes straight to mFilteredOut.
        @Override
        public void onClick(View v) {
            DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                @Override
                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle params) {
                    if (null != params && params.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                        DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(params.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                        if (dialogResult == DialogAlertFragmentResult.Positive) {

                            // The editor is found by the class-name tag it was added under in
                            // onDialogViewCreated below.
                            DialogEditTextFragment editFragment = (DialogEditTextFragment) ((DialogAlertFragment)dialogFragment).getChildFragmentManager().findFragmentByTag(DialogEditTextFragment.class.getName());
                            EditText editText = editFragment.getDlgTextValue().findViewById(R.id.etValue);
                            String editTextValue = editText.getText().toString();

                            // Only a fully empty entry is dropped; whitespace-only text is kept
                            // because no trim is done.
                            if (!editTextValue.equals("")) {
                                mDataSource.add(editTextValue);
                                notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment dialogFragment) {
                    DialogAlertFragment dialog = (DialogAlertFragment)dialogFragment;

                    dialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_RemarkDialogTitle));
                    dialog.getDialogBody().setVisibility(View.GONE);
                    dialog.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                    dialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_RemarkButtonSave));

                    dialog.getDialogIcon().setImageResource(R.drawable.app_ic_menu_remark);
                    dialog.getDialogIcon().setVisibility(View.VISIBLE);
                    dialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_RemarkButtonCancel));

                    // The editor is added through a child transaction of the dialog, replacing
                    // whatever occupies the custom body.
                    FragmentTransaction ft = dialog.getChildFragmentManager().beginTransaction();
                    // Empty initial text; the other arguments match those of the edit dialog.
                    DialogEditTextFragment dlgTextFragment = DialogEditTextFragment.newInstance(DialogEditTextFragment.EditTextType.Text.toString(), DialogEditTextFragment.EditTextGravity.Top.toString(), null, "", 3);
                    ft.replace(dialog.getCustomDialogBody().getId(), dlgTextFragment, DialogEditTextFragment.class.getName());
                    ft.commit();
                }
            }).show(getActivity().getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());
        }
    };
}
