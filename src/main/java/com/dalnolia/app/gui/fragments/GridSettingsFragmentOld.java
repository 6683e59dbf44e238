/*
 * Shows a table's grid columns in a dialog-style view: rows can be dragged into a new order, made
 * visible or hidden, and widened or narrowed. Confirm saves the result through GridSettings.
 * Confirm, Cancel and the close button each ask a parent controller to close the dialog. The
 * controller is held in a WeakReference that only newInstance sets, so an instance built any other
 * way still saves on Confirm but sends no close request. onCreateView fills mDataSource, and the
 * adapter, the drag callback and the Confirm handler all share that list, so what the rows change
 * is exactly what Confirm saves. The title is translated, and the icon is chosen from the table
 * name.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GridSettingsFragmentOld extends Fragment {

    private static final String ARG_TABLE_NAME = "tableName";
    private static final String ARG_EXT_STORAGE_NAME = "extStorage";
    private GridSettingsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * The shared column list: row handlers change its GridColumn objects, drags reorder it, and
     * Confirm numbers and saves it.
     */
    private ArrayList<GridColumn> mDataSource = new ArrayList<>();
    /**
     * Weak, so the fragment does not keep its controller alive. By default it is an empty
     * reference whose get() returns null, and every path that notifies the controller checks for
     * that.
     */
    WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);

    /**
     * Only the table name is seeded here; newInstance writes the storage key into this same
     * Bundle.
     */
    public GridSettingsFragmentOld() {
        Bundle args = new Bundle();
        args.putString(ARG_TABLE_NAME, "");
        this.setArguments(args);
    }

    /**
     * The controller goes into a field, not the arguments, so an instance the framework recreates
     * through the no-argument constructor gets the empty reference. A null extStorage is stored as
     * an empty string, meaning no external columns.
     */
    public static GridSettingsFragmentOld newInstance(String tableName, ExtStorageTable extStorage, IOnUserAction parentController) {
        GridSettingsFragmentOld fragment = new GridSettingsFragmentOld();
        fragment.mParentController = new WeakReference<IOnUserAction>(parentController);
        Bundle args = fragment.getArguments();
        args.putString(ARG_TABLE_NAME, tableName);
        args.putString(ARG_EXT_STORAGE_NAME, extStorage == null ? "" : extStorage.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final String tableName = (String) getArguments().get(ARG_TABLE_NAME);
        final String extStorageName = (String) getArguments().get(ARG_EXT_STORAGE_NAME);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_settings_grid, container, false);

        mRecyclerView = view.findViewById(R.id.gridSettingsList);

        // The adapter gets the same list object, so the columns added to mDataSource below are
        // what it shows.
        mAdapter = new GridSettingsAdapter(mDataSource);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // get the available columns in this table
        mDataSource.clear();
        // The list is cleared first because onCreateView can run again on the same instance, and
        // appending again would list every column twice. Spaces are stripped only for the standard
        // lookup.
        mDataSource.addAll(GridSettings.loadGridSettings(tableName.replace(" ", ""), null, 0));

        // grid settings for ext storage
        if (!extStorageName.isEmpty()) {
            ExtStorageTable extStorage = ExtStorageTable.fromString(extStorageName);
            mDataSource.addAll(GridSettings.loadExtStorageGridSettings(tableName, ExtSchema.GetMASchema(extStorage), 0));
            // With external columns present, the combined list goes through
            // GridSettings.orderGridColumns and the field is replaced by the list it returns.
            mDataSource = GridSettings.orderGridColumns(mDataSource);
        }

        // Rows drag up and down. getSwipeDirs returns 0, so the left and right swipe flags have no
        // effect and onSwiped never runs.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // onMove runs each time the dragged row passes a neighbour, so swapping those two
                // positions and reporting the move keeps the list and the screen in step.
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

        // title
        TextView titleTextView = view.findViewById(R.id.tvTitle);
        titleTextView.setText(AppPreferences.getTranslation(R.string.App_GridSettingsFragment_GridSettings));

        // title icon
        ImageView mIcon = view.findViewById(R.id.ivIcon);
        // The icon is chosen by comparing the table name with localized resource strings. A name
        // that matches none of them leaves the ImageView unchanged.
        if (tableName.equals(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems))) {
            mIcon.setImageResource(R.drawable.app_ic_menu_used_item);
        } else if (tableName.equals(getResources().getString(R.string.App_WorkOrderSideBar_Equipment))) {
            mIcon.setImageResource(R.drawable.app_ic_menu_equipment);
        } else if (tableName.equals(getResources().getString(R.string.App_WorkOrderListFragment_TableName)) ||
                tableName.equals(getResources().getString(R.string.App_LocationListFragment_TableName))) {
            mIcon.setImageResource(R.drawable.app_ic_menu_work_order);
        }

        // confirm button
        Button confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        confirmButton.setText(AppPreferences.getTranslation(R.string.App_GridSettingsFragmentButton_Confirm));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The columns are split into standard and external groups, with the group decided
                // by whether the column's table name contains "ExtStorage".
                ArrayList<GridColumn> nonExtColumns = new ArrayList<>();
                ArrayList<GridColumn> extColumns = new ArrayList<>();

                for (int i = 0; i < mDataSource.size(); ++i) {
                    GridColumn col = mDataSource.get(i);
                    // The sort order is the index in the whole combined list: for [A standard, B
                    // ext, C standard], A gets 0, B 1 and C 2, so the standard group saves 0 and 2
                    // and the ext group saves 1.
                    col.setSortOrder(i);
                    if (col.getTableName().contains("ExtStorage"))
                        extColumns.add(col);
                    else
                        nonExtColumns.add(col);
                }
                // if table name contains 'ExtStorage' then it is the Ext storage columns
                GridSettings.saveGridSettings(tableName.replace(" ", ""), nonExtColumns);
                // The standard group is saved even when empty; the external group is saved only
                // when it has at least one column.
                if (extColumns.size() > 0)
                    GridSettings.saveExtSchemaGridSettings((tableName.replace(" ", "")), extColumns);

                // notify controller that dialog can close
                IOnUserAction parentController = mParentController.get();
                // After saving, the controller gets a UserClick bundle with the table name as
                // origin, CloseDialog as the action and OpenGridSettingsDialog as the callback
                // value.
                if (parentController != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.Origin.toString(), tableName);
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), MainOverlayFragment.OverlayActionTypes.OpenGridSettingsDialog.toString());
                    parentController.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, bundle);
                }
            }
        });

        // cancel button
        Button cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setText(AppPreferences.getTranslation(R.string.App_GridSettingsFragmentButton_Cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCloseDialog();
            }
        });

        // close(x) button
        View cancelXButton = view.findViewById(R.id.btnClose);
        cancelXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCloseDialog();
            }
        });

        return view;
    }

    /**
     * Sends only the CloseDialog action, with no origin or callback, and saves nothing, so Cancel
     * and the close button do not write the row changes through GridSettings.
     */
    private void callCloseDialog() {
        IOnUserAction parentController = mParentController.get();
        if (parentController != null) {
            Bundle bundle = new Bundle();
            bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
            parentController.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, bundle);
        }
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
            final GridColumn mGridColumn = mDataSource.get(position);
            // The step is read in pixels on each bind and truncated to int.
            final int GRID_DRAG_HANDLE_WIDTH = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_settings_drag_handle_width);

            // cbVisibility
            holder.cbVisibility.setOnCheckedChangeListener(null);
            // The old listener is removed before setChecked because a recycled holder still
            // carries the previous column's listener, and setting the state would otherwise change
            // that column.
            holder.cbVisibility.setChecked(mGridColumn.isVisible());
            holder.cbVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checkedState) {
                    mGridColumn.setVisible(checkedState);
                }
            });
            // The Delete column's checkbox is hidden with INVISIBLE, which keeps its space, so its
            // row stays aligned.
            if (mGridColumn.getColumnType().equals(GridColumn.ColumnType.Delete))
                holder.cbVisibility.setVisibility(View.INVISIBLE);
            else
                holder.cbVisibility.setVisibility(View.VISIBLE);

            // tvColumnName
            String originalName = mGridColumn.getUiColumnName();
            String translatedName;
            // Standard columns look up a translation under a key built from the table and column
            // names with spaces removed, falling back to the UI name. For example, "Used Items"
            // and "Item No" give "App_GridHeaderUsedItems_ItemNo". External columns always show
            // their UI name.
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

            // Read once per bind and captured by the left handle's listener below; when the width
            // is at or below this value, the left handle is hidden.
            int minColumnWidth = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_min_column_width);
            holder.dragHandleLeft.setVisibility(mGridColumn.getWidth() <= minColumnWidth ? View.INVISIBLE : View.VISIBLE);
            holder.dragHandleRight.setVisibility(View.VISIBLE);

            // add click-listeners on drag handles.
            holder.dragHandleLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The step down stops at the minimum: 150 with a 40 px step and an 80 px
                    // minimum goes to 110, then to 80.
                    int newWidth = Math.max(mGridColumn.getWidth() - GRID_DRAG_HANDLE_WIDTH, minColumnWidth);
                    mGridColumn.setWidth(newWidth);
                    // ensure right drag-handle is visible
                    holder.dragHandleRight.setVisibility(View.VISIBLE);
                    // inactivate the left drag-handle if min-width reached
                    int minWidth = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_min_column_width);
                    // The width stops at the minimum, where the handle is hidden.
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
