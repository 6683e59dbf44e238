/*
 * Shows a table's grid columns as a list the user can reorder by dragging, with a checkbox per row
 * for visibility and left/right handles that narrow or widen the column. The saved arguments carry
 * the table name and an optional external-storage name. onCreateView loads the standard columns
 * into mDataSource, and also the external-storage columns when that name is non-empty. The
 * adapter's row handlers and the drag callback all change that one list and its GridColumn
 * objects, which saveGridSettings later writes back through GridSettings. saveGridSettings needs
 * onCreateView to have filled the list first; before that it saves an empty standard column list.
 */
package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.ExtSchema;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GridSettingsFragment extends Fragment {

    private static final String ARG_TABLE_NAME = "tableName";
    private static final String ARG_EXT_STORAGE_NAME = "extStorage";
    private GridSettingsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * The shared column list: row handlers change its GridColumn objects in place, drags reorder
     * it, and its order becomes the saved sort order.
     */
    private ArrayList<GridColumn> mDataSource = new ArrayList<>();

    /**
     * Both keys start as empty strings, so newInstance can write into this same Bundle and
     * onCreateView can call isEmpty on the storage name without a null check.
     */
    public GridSettingsFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_TABLE_NAME, "");
        args.putString(ARG_EXT_STORAGE_NAME, "");
        this.setArguments(args);
    }

    /**
     * Gives every column its current list position as sort order, then splits the columns by table
     * name and saves each group.
     */
    public void saveGridSettings() {

        ArrayList<GridColumn> nonExtColumns = new ArrayList<>();
        ArrayList<GridColumn> extColumns = new ArrayList<>();

        for (int i = 0; i < mDataSource.size(); ++i) {
            GridColumn col = mDataSource.get(i);
            // The sort order is the index in the whole combined list, not within a group: for [A
            // standard, B ext, C standard], A gets 0, B 1 and C 2, so the standard group saves
            // orders 0 and 2 and the ext group saves 1.
            col.setSortOrder(i);
            if (col.getTableName().contains("ExtStorage"))
                extColumns.add(col);
            else
                nonExtColumns.add(col);
        }
        // if table name contains 'ExtStorage' then it is the Ext storage columns
        GridSettings.saveGridSettings(((String) getArguments().get(ARG_TABLE_NAME)).replace(" ", ""), nonExtColumns);
        // Both saves strip spaces from the table name ("Work Orders" becomes "WorkOrders"); the
        // external group is saved only when it has at least one column.
        if (extColumns.size() > 0)
            GridSettings.saveExtSchemaGridSettings((((String) getArguments().get(ARG_TABLE_NAME)).replace(" ", "")), extColumns);
    }

    /**
     * Writes into the Bundle the constructor created; a null extStorage is stored as an empty
     * string, which onCreateView reads as no external columns.
     */
    public static GridSettingsFragment newInstance(String tableName, ExtStorageTable extStorage) {
        GridSettingsFragment fragment = new GridSettingsFragment();
        Bundle args = fragment.getArguments();
        args.putString(ARG_TABLE_NAME, tableName);
        args.putString(ARG_EXT_STORAGE_NAME, extStorage == null ? "" : extStorage.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Neither value is null, because the constructor and newInstance always store strings
        // under both keys.
        final String tableName = (String) getArguments().get(ARG_TABLE_NAME);
        final String extStorageName = (String) getArguments().get(ARG_EXT_STORAGE_NAME);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_grid_settings, container, false);

        mRecyclerView = view.findViewById(R.id.gridSettingsList);

        // The adapter gets the same list object, so the columns added to mDataSource below are
        // what it shows.
        mAdapter = new GridSettingsAdapter(mDataSource);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // get the available columns in this table
        mDataSource.clear();
        // The list is cleared first because onCreateView can run again on the same instance when
        // its view is recreated, and appending again would list every column twice. Spaces are
        // stripped for this lookup, but the external lookup below gets the table name as it is.
        mDataSource.addAll(GridSettings.loadGridSettings(tableName.replace(" ", ""), null, 0));

        // grid settings for ext storage
        if (!extStorageName.isEmpty()) {
            ExtStorageTable extStorage = ExtStorageTable.fromString(extStorageName);
            mDataSource.addAll(GridSettings.loadExtStorageGridSettings(tableName, ExtSchema.GetMASchema(extStorage), 0));
            // With external columns present, the combined list goes through
            // GridSettings.orderGridColumns and the field is replaced by the list it returns.
            mDataSource = GridSettings.orderGridColumns(mDataSource);
        }

        // Rows drag up and down. Left and right are passed as swipe flags, but getSwipeDirs
        // returns 0, so swiping is off and onSwiped never runs.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // ItemTouchHelper calls onMove each time the dragged row passes a neighbour, so
                // swapping those two positions and reporting the move keeps the list and the
                // screen in step. Returning true accepts the move.
                Collections.swap(mDataSource, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                mAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return 0;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);

        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        return view;
    }

    private static class GridSettingsRowHolder extends RecyclerView.ViewHolder {
        public CheckBox cbVisibility;
        public LinearLayout headerBox;
        public TextView tvColumnName;
        public LinearLayout dragHandleLeft;
        public LinearLayout dragHandleRight;

        public GridSettingsRowHolder(View v) {
            super(v);

            cbVisibility = (CheckBox) v.findViewById(R.id.cbVisibility);
            headerBox = (LinearLayout) v.findViewById(R.id.headerBox);
            tvColumnName = (TextView) v.findViewById(R.id.tvColumnName);
            dragHandleLeft = (LinearLayout) v.findViewById(R.id.dragHandleLeft);
            dragHandleRight = (LinearLayout) v.findViewById(R.id.dragHandleRight);
        }
    }

    /**
     * Binds each GridColumn to a row holding a visibility checkbox, a name box sized to the
     * column's width, and left/right handles that shrink or grow that width.
     */
    private static class GridSettingsAdapter extends RecyclerView.Adapter<GridSettingsRowHolder> {

        private List<GridColumn> mDataSource;

        public GridSettingsAdapter(List<GridColumn> gridSource) {
            this.mDataSource = gridSource;
            setHasStableIds(false);
        }

        @NonNull
        @Override
        public GridSettingsRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout rowView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_settings_row, parent, false);
            rowView.setTag(0L);
            return (new GridSettingsRowHolder(rowView));
        }

        @Override
        public void onBindViewHolder(@NonNull final GridSettingsRowHolder holder, int position) {
            // The dimension values are read in pixels on each bind and truncated to int.
            final GridColumn mGridColumn = mDataSource.get(position);
            final int GRID_DRAG_HANDLE_WIDTH = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_settings_drag_handle_width);
            final int MIN_COLUMN_WIDTH = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_min_column_width);

            // cbVisibility
            holder.cbVisibility.setOnCheckedChangeListener(null);
            // The old listener is removed before setChecked because a recycled holder still
            // carries the listener of the column it showed before, and setting the state would
            // otherwise write into that other column.
            holder.cbVisibility.setChecked(mGridColumn.isVisible());
            holder.cbVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checkedState) {
                    mGridColumn.setVisible(checkedState);
                }
            });
            // The Delete column's checkbox is hidden with INVISIBLE, which keeps its space, so the
            // name box stays aligned with the other rows.
            if (mGridColumn.getColumnType().equals(GridColumn.ColumnType.Delete))
                holder.cbVisibility.setVisibility(View.INVISIBLE);
            else
                holder.cbVisibility.setVisibility(View.VISIBLE);

            // tvColumnName
            String originalName = mGridColumn.getUiColumnName();
            String translatedName;
            // Standard columns look up a translation under a key built from the table and column
            // names with spaces removed, falling back to the UI name. For example, table "Used
            // Items" and column "Item No" give "App_GridHeaderUsedItems_ItemNo". External columns
            // always show their UI name.
            if (!mGridColumn.getTableName().contains("ExtStorage")) {
                translatedName = AppPreferences.getTranslation("App_GridHeader" + mGridColumn.getTableName().replace(" ", "") + "_" + mGridColumn.getColumnName().replace(" ", ""), mGridColumn.getUiColumnName());
            } else {
                translatedName = originalName;
            }
            holder.tvColumnName.setText(translatedName);
            // The name box is as wide as the column, so the row previews the width. Its height
            // comes from the row-height dimension, and it sits to the right of the checkbox.
            RelativeLayout.LayoutParams relLP = new RelativeLayout.LayoutParams(mGridColumn.getWidth(), (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_row_height));
            relLP.addRule(RelativeLayout.RIGHT_OF, holder.cbVisibility.getId());
            holder.headerBox.setLayoutParams(relLP);

            // The left handle is hidden once the width is at or below the minimum, so the column
            // can't be narrowed further from this row.
            holder.dragHandleLeft.setVisibility(mGridColumn.getWidth() <= MIN_COLUMN_WIDTH ? View.INVISIBLE : View.VISIBLE);
            holder.dragHandleRight.setVisibility(View.VISIBLE);

            // add click-listeners on drag handles.
            holder.dragHandleLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each step down stops at the minimum.
                    int newWidth = Math.max(mGridColumn.getWidth() - GRID_DRAG_HANDLE_WIDTH, MIN_COLUMN_WIDTH);
                    mGridColumn.setWidth(newWidth);
                    // ensure right drag-handle is visible
                    holder.dragHandleRight.setVisibility(View.VISIBLE);
                    // inactivate the left drag-handle if min-width reached
                    int minWidth = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_min_column_width);
                    // The check runs after subtracting. With a 40 px step and an 80 px minimum,
                    // 120 → 80 hides the handle, and 100 stops at 80 and hides it too.
                    if (mGridColumn.getWidth() <= minWidth) {
                        holder.dragHandleLeft.setVisibility(View.INVISIBLE);
                    }
                    // A full rebind applies the new width and handle visibility to every row.
                    notifyDataSetChanged();
                }
            });
            holder.dragHandleRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // There is no upper bound: each click adds one step.
                    int newWidth = mGridColumn.getWidth() + GRID_DRAG_HANDLE_WIDTH;
                    mGridColumn.setWidth(newWidth);
                    // ensure left drag-handle is visible
                    holder.dragHandleLeft.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }
    }
}
