/*
 * Shows the used items of one work order as a configurable grid and lets the user add, edit and
 * delete them through dialogs. onCreateView picks one of two column sets, depending on whether
 * item prices are shown, and appends the item ext-storage columns. It then binds a RecyclerView
 * whose adapter shares the fragment's row-id list, so each reload clears and refills that same
 * list and notifies the adapter. Sorting, searching, sync broadcasts and saves from the dialogs
 * all lead to such a reload, and changes are reported upward to a parent controller held by weak
 * reference. Create it through newInstance so the planning id argument holds a long, because the
 * reloads cast that argument.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ImageViewCompat;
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
import com.dalnolia.app.common.Compare;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.ExtSchema;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.InsertUsedItemRow;
import com.dalnolia.app.dao.ItemOp;
import com.dalnolia.app.dao.ItemPriceOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.UsedItemOp;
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
import com.dalnolia.app.gui.fragments.ItemListFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkOrderUsedItemFragment extends Fragment implements IOnWorkOrderAction, ISyncDataTaskObserver {
    /**
     * Argument keys. After newInstance, ARG_PLANNING_ID holds the planning row id as a long, and
     * ARG_USEDITEM_SUMMARY chooses which block title onCreateView shows.
     */
    private static final String ARG_PLANNING_ID = "planningId";
    private static final String ARG_USEDITEM_SUMMARY = "usedItemSummary";
    /**
     * Default columns when item prices are shown. Each entry joins a table, a column, a column
     * type and a visibility with dots. The Delete entry repeats its name so that it has both a
     * table part and a column part, which gives the "Delete.Delete" cell tag that onBindViewHolder
     * looks for to attach the delete handler.
     */
    private static final String[] USED_ITEM_GRID_COLUMNS_WITH_ITEM_PRICE = {
            "UsedItem.Quantity" + "." + GridColumn.ColumnType.TextViewNumeric + "." + GridColumn.Visibility.Show,
            "Item.Picture" + "." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
            "Item.Description" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "UsedItem.Price" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "UsedItem.Remark" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Delete" + "." + "Delete" + "." + GridColumn.ColumnType.Delete + "." + GridColumn.Visibility.Show,
            "Item.ExtKey" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "UsedItem.Date" + "." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Show
    };
    /**
     * Same columns as the price variant but without UsedItem.Price. When this set is used, no
     * price cell is built, so the holder's tvPrice stays null and binding never looks up a current
     * price.
     */
    private static final String[] USED_ITEM_GRID_COLUMNS_WITHOUT_ITEM_PRICE = {
            "UsedItem.Quantity" + "." + GridColumn.ColumnType.TextViewNumeric + "." + GridColumn.Visibility.Show,
            "Item.Picture" + "." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
            "Item.Description" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "UsedItem.Remark" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Delete" + "." + "Delete" + "." + GridColumn.ColumnType.Delete + "." + GridColumn.Visibility.Show,
            "Item.ExtKey" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "UsedItem.Date" + "." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Show
    };
    /**
     * Versions passed to GridSettings.loadGridSettings together with the matching default column
     * array; each variant has its own pair.
     */
    private static final int USED_ITEM_GRID_COLUMNS_WITH_ITEM_PRICE_VERSION = 0;
    private static final int USED_ITEM_GRID_COLUMNS_WITHOUT_ITEM_PRICE_VERSION = 0;

    /**
     * Versions passed to GridSettings.loadExtStorageGridSettings when the item ext-storage columns
     * are appended in the matching branch of onCreateView.
     */
    private static final int USED_ITEM_GRID_EXTRA_COLUMNS_WITH_ITEM_PRICE_VERSION = 0;
    private static final int USED_ITEM_GRID_EXTRA_COLUMNS_WITHOUT_ITEM_PRICE_VERSION = 0;

    /**
     * Built once per onCreateView. The same list instance is handed to the header controller, the
     * search controller and the adapter, so all three read identical column objects and order.
     */
    private ArrayList<GridColumn> mGridColumns;
    /**
     * Captured in onCreateView. A RuntimeSetting sync compares it with a fresh hasItemPrice() and
     * recreates the view only when the two differ.
     */
    private boolean mCurrentGridHasItemPrice; // for checking, if the price column got show/hide

    //Grid Header and Grid Header Search
    private GridHeaderController mGridHeaderController;
    /**
     * Owns the current search filters. Its filter map feeds both the reload query and the
     * adapter's per-cell filter highlighting.
     */
    private GridSearchController mGridSearchController;

    /**
     * Set from the arguments in onCreateView and used by the add flow to find the work order. The
     * reload methods read the argument again instead of this field.
     */
    private long mPlanningId = 0;

    /**
     * This exact list object is passed to UsedItemAdapter and kept there. Reloads therefore clear
     * and refill it in place. Assigning a new list to this field would leave the adapter showing
     * the old one.
     */
    private List<RowIdOp.RowData> mDataSource = new ArrayList<>();
    /**
     * Grid-settings key chosen in onCreateView; it names the with-price or without-price variant.
     * It is also passed to the settings controller, so edits are saved under the variant currently
     * on screen.
     */
    private String mTableName = "";
    private RecyclerView mRecyclerView;
    private UsedItemAdapter mAdapter;

    /**
     * Created in onCreateView, registered in onResume, and unregistered in both onPause and
     * onDestroyView. It is nulled after the view is destroyed.
     */
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    /**
     * Each scroll re-evaluates which shadow bars to show, because the first and last fully visible
     * rows change while scrolling.
     */
    private RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            WorkOrderUsedItemFragment.this.refreshShadowBars(WorkOrderUsedItemFragment.this.getView());
        }
    };

    /**
     * The settings icon opens the help dialog. The grid settings editor is reached from there
     * through mHelpDialogListener.getGridSettingsController.
     */
    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelpFragment.newInstance(mHelpDialogListener)
                    .show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /**
     * Sort changes in the header trigger a full reload, because the query itself applies the sort
     * column and direction read from the header controller.
     */
    private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {
        @Override
        public void onColumnSort() {
            WorkOrderUsedItemFragment.this.notifyDataSetChanged();
        }

        @Override
        public View getView() {
            return WorkOrderUsedItemFragment.this.getView();
        }

    };

    /**
     * A search change reloads the list, since the filter map goes into the query and is also read
     * back by the adapter when it highlights filtered cells.
     */
    private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {
        @Override
        public void onSearch() {
            WorkOrderUsedItemFragment.this.notifyDataSetChanged();
        }

        @Override
        public View getView() {
            return WorkOrderUsedItemFragment.this.getView();
        }

    };

    /**
     * Supplies the translated help title, the help video list and the grid-settings editor to
     * DialogHelpFragment.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {


        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_UsedItemSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_UsedItemSettings_Youtube)};
        }

        @Override
        public Fragment getGridSettingsController() {
            // The editor works on mTableName plus the item ext-storage columns, so both the base
            // grid and the ext columns can be changed in one place.
            return GridSettingsControllerFragment.newInstance(
                    AppPreferences.getTranslation(R.string.App_UsedItemSettings_SettingsLabel),
                    AppPreferences.getTranslation(R.string.App_UsedItemSettings_GridSettings),
                    mTableName,
                    ExtStorageTable.ItemExtStorage.toString(),
                    new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
                        @Override
                        public void onGridSettingsUpdated() {
                            // This fragment does not rebuild its own grid here. It tells the
                            // parent, with origin UsedItems, that the grid structure changed, and
                            // leaves the reaction to the parent.
                            Bundle bundle = new Bundle();
                            bundle.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(),
                                    getResources().getString(R.string.App_WorkOrderSideBar_UsedItems));
                            mParentController.get().notifyParent(IOnWorkOrderAction.WoActionType.NotifyGridStructureChanged, bundle);
                        }
                    }
            );
        }
    };


    /**
     * Passed to ItemListFragment as its parent, so events the item list raises come back through
     * this fragment's notifyParent rather than going straight to mParentController.
     */
    private final IOnWorkOrderAction itemListParent = this;

    /**
     * Two-step add flow: pick an item in a full-screen list, then enter the quantity and details
     * in a second dialog. The pending row is carried between the two dialogs in newUsedItem.
     */
    private View.OnClickListener mOnAddUsedItemListener = new View.OnClickListener() {

        // Row being assembled. The work order id is set on click, the item id after the first
        // dialog, and the remaining fields are filled by WorkOrderUsedItemDetailsFragment before
        // insert.
        private InsertUsedItemRow newUsedItem = null;
        // Lets the quantity dialog close the item-list dialog after saving without keeping a
        // strong reference to it. It starts out empty, so the delayed dismiss does nothing if no
        // list dialog was opened.
        private WeakReference<DialogAlertFragment> weakSelectItem = new WeakReference<>(null);

        @Override
        public void onClick(View v) {
            // A fresh row is made on every click, so a cancelled earlier attempt leaves no state
            // behind. The work order is found through the planning row for mPlanningId.
            newUsedItem = new InsertUsedItemRow();
            newUsedItem.setWorkOrderId(PlanningOp.getRow(mPlanningId).getWorkOrderId());
            openSelectItem();
        }

        // Shows the item picker and records it both in mItemListDialog, which notifyParent uses to
        // reopen it, and in weakSelectItem, which is used for the later dismiss.
        private void openSelectItem() {
            DialogAlertFragment newFragment =
                    DialogAlertFragment.newInstance(
                            DialogAlertFragmentSize.FullScreen,
                            new DialogFragmentListener() {
                                @Override
                                public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {
                                    // A null bundle, a missing result key or any result other than
                                    // Positive returns true and ends the flow. Unknown is the
                                    // fallback when the key exists but holds no string.
                                    if (bundle == null) return true;
                                    else if (!bundle.containsKey(DialogAlertFragmentResult.getBundleKey()))
                                        return true;
                                    else if (DialogAlertFragmentResult.valueOf(
                                            bundle.getString(
                                                    DialogAlertFragmentResult.getBundleKey(),
                                                    DialogAlertFragmentResult.Unknown.name())) ==
                                            DialogAlertFragmentResult.Positive) {
                                        // Found by the class-name tag used when
                                        // onDialogViewCreated committed the list fragment.
                                        ItemListFragment itemListFragment = (ItemListFragment) ((DialogAlertFragment) dialog).getChildFragmentManager()
                                                .findFragmentByTag(ItemListFragment.class.getName());
                                        newUsedItem.setItemId(itemListFragment.getSelectedRowId());
                                        openSelectQuantity();
                                        // Unlike the other branches this returns false, and the
                                        // item dialog is later dismissed explicitly through
                                        // weakSelectItem once the quantity is saved.
                                        return false;
                                    }
                                    return true;
                                }

                                @Override
                                public void onDialogViewCreated(DialogFragment dialog) {
                                    DialogAlertFragment currentDialog = ((DialogAlertFragment) dialog);
                                    currentDialog.getDialogBody().setVisibility(View.GONE);
                                    currentDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_Title));
                                    currentDialog.getDialogIcon().setImageResource(R.drawable.app_ic_menu_used_item);
                                    currentDialog.getDialogIcon().setVisibility(View.VISIBLE);
                                    currentDialog.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                                    currentDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_SelectBtn));
                                    currentDialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_CancelBtn));


                                    FragmentTransaction fragmentTransaction = currentDialog.getChildFragmentManager().beginTransaction();
                                    // The first argument is passed as true; the dialog itself is
                                    // passed in so the list fragment has a handle to the dialog
                                    // hosting it.
                                    ItemListFragment newFragment = ItemListFragment.newInstance(true, itemListParent, mItemListDialog);

                                    fragmentTransaction.replace(
                                            currentDialog.getCustomDialogBody().getId(),
                                            newFragment,
                                            ItemListFragment.class.getName());
                                    fragmentTransaction.commit();
                                }
                            });
            mItemListDialog = newFragment;
            weakSelectItem = new WeakReference<>(newFragment);
            newFragment.show(getChildFragmentManager(), "SelectItem");
        }

        // Second dialog: a details fragment built from newUsedItem collects quantity and details.
        // Saving inserts the row and closes both dialogs.
        private void openSelectQuantity() {
            DialogAlertFragment newFragment =
                    DialogAlertFragment.newInstance(
                            DialogAlertFragmentSize.Large,
                            new DialogFragmentListener() {
                                @Override
                                public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {
                                    if (bundle == null) return true;
                                    else if (!bundle.containsKey(DialogAlertFragmentResult.getBundleKey()))
                                        return true;
                                    else if (DialogAlertFragmentResult.valueOf(
                                            bundle.getString(DialogAlertFragmentResult.getBundleKey(),
                                                    DialogAlertFragmentResult.Unknown.name())) ==
                                            DialogAlertFragmentResult.Positive) {
                                        WorkOrderUsedItemDetailsFragment usedItem = (WorkOrderUsedItemDetailsFragment) ((DialogAlertFragment) dialog)
                                                .getChildFragmentManager()
                                                .findFragmentByTag(WorkOrderUsedItemDetailsFragment.class.getName());

                                        // The list is reloaded only when the insert reports
                                        // success. The parent notification below is sent whichever
                                        // way the insert went.
                                        if (usedItem.usedItemInsert(newUsedItem))
                                            notifyDataSetChanged();


                                        // Origin is the used-item summary, so the parent can
                                        // refresh the summary block for this change.
                                        Bundle bundles = new Bundle();
                                        bundles.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Summary));
                                        mParentController.get().notifyParent(IOnWorkOrderAction.WoActionType.NotifyDataChanged, bundles);

                                        // Dismisses the item-list dialog after 50 ms, so it does
                                        // not happen inside the callback that is closing the
                                        // quantity dialog. If the weak reference was cleared,
                                        // nothing is dismissed.
                                        getView().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (weakSelectItem.get() != null) {
                                                    weakSelectItem.get().dismiss();
                                                }
                                            }
                                        }, 50);
                                    }
                                    return true;
                                }

                                @Override
                                public void onDialogViewCreated(DialogFragment dialog) {
                                    DialogAlertFragment currentDialog = ((DialogAlertFragment) dialog);
                                    currentDialog.getDialogBody().setVisibility(View.GONE);
                                    currentDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_Title));
                                    currentDialog.getDialogIcon().setImageResource(R.drawable.app_ic_menu_used_item);
                                    currentDialog.getDialogIcon().setVisibility(View.VISIBLE);
                                    currentDialog.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                                    currentDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_SelectBtn));
                                    currentDialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_ItemListFragment_CancelBtn));

                                    FragmentTransaction fragmentTransaction =
                                            currentDialog.getChildFragmentManager().beginTransaction();
                                    WorkOrderUsedItemDetailsFragment newFragment =
                                            WorkOrderUsedItemDetailsFragment.newInstance(newUsedItem);

                                    fragmentTransaction.replace(
                                            currentDialog.getCustomDialogBody().getId(),
                                            newFragment,
                                            WorkOrderUsedItemDetailsFragment.class.getName());
                                    fragmentTransaction.commit();
                                }
                            });
            newFragment.show(getChildFragmentManager(), "SelectQuantity");
        }
    };
    /**
     * Receives add, edit, delete and grid-change events. Set by newInstance and replaced in
     * onAttach when the context implements the interface. Every notify call here dereferences
     * get().
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);
    /**
     * Current item-picker dialog, kept so notifyParent can dismiss it and show it again when the
     * item list's grid structure changes.
     */
    DialogAlertFragment mItemListDialog;

    /**
     * Fills in default arguments so getArguments() is never null for newInstance. The planning id
     * default is a String, and newInstance overwrites it with a long.
     */
    public WorkOrderUsedItemFragment() {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
        bundle.putBoolean(ARG_USEDITEM_SUMMARY, false);
        this.setArguments(bundle);
    }

    /**
     * Reuses the bundle set up by the constructor and replaces both values. For example,
     * newInstance(42, parent, true) stores 42L and makes onCreateView show the summary title.
     */
    public static WorkOrderUsedItemFragment newInstance(long rowIdPlanning, IOnWorkOrderAction parentController, boolean usedItemSummary) {

        WorkOrderUsedItemFragment fragment = new WorkOrderUsedItemFragment();
        fragment.mParentController = new WeakReference<>(parentController);

        Bundle arguments = fragment.getArguments();
        arguments.putLong(ARG_PLANNING_ID, rowIdPlanning);
        arguments.putBoolean(ARG_USEDITEM_SUMMARY, usedItemSummary);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A hosting activity that implements the interface takes precedence over the controller
        // given to newInstance.
        if (context instanceof IOnWorkOrderAction) {
            this.mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_fragment_block_used_item, container, false);
        // Unboxes a Boolean; the constructor's default of false means the key is always present.
        final boolean usedItemSummary = (boolean) getArguments().get(ARG_USEDITEM_SUMMARY);

        // Get the grid settings to load
        mCurrentGridHasItemPrice = hasItemPrice();
        // Both branches build the columns the same way: load the base settings for the chosen key,
        // order them, then append the ext-storage columns. The ext columns therefore always come
        // after the base columns.
        if (mCurrentGridHasItemPrice) {
            mTableName = getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_With_Price);
            mGridColumns = GridSettings.loadGridSettings(mTableName,
                    USED_ITEM_GRID_COLUMNS_WITH_ITEM_PRICE, 
                    USED_ITEM_GRID_COLUMNS_WITH_ITEM_PRICE_VERSION);
            mGridColumns = GridSettings.orderGridColumns(mGridColumns);
            // The ext columns are stored under the plain UsedItems key in both branches, so their
            // settings are shared by the with-price and without-price grids.
            List<GridColumn> list = GridSettings.loadExtStorageGridSettings(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems),
                    ExtSchema.GetMASchema(ExtStorageTable.ItemExtStorage),
                    USED_ITEM_GRID_EXTRA_COLUMNS_WITH_ITEM_PRICE_VERSION);
            mGridColumns.addAll(list);
        } else {
            mTableName = getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Without_Price);
            mGridColumns = GridSettings.loadGridSettings(mTableName,
                    USED_ITEM_GRID_COLUMNS_WITHOUT_ITEM_PRICE, 
                    USED_ITEM_GRID_COLUMNS_WITHOUT_ITEM_PRICE_VERSION);
            mGridColumns = GridSettings.orderGridColumns(mGridColumns);
            List<GridColumn> list = GridSettings.loadExtStorageGridSettings(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems),
                    ExtSchema.GetMASchema(ExtStorageTable.ItemExtStorage),
                    USED_ITEM_GRID_EXTRA_COLUMNS_WITHOUT_ITEM_PRICE_VERSION);
            mGridColumns.addAll(list);
        }

        // Both controllers are built on the same mGridColumns instance, so header sorting and
        // search fields line up with the adapter's cells.
        mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
        mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

        TextView blockTitle = (TextView) view.findViewById(R.id.title);
        if (usedItemSummary)
            blockTitle.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleUsedItemSummary));
        else
            blockTitle.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleUsedItem));

        LinearLayout viewGridHeader = (LinearLayout) view.findViewById(R.id.gridHeaderBar);
        viewGridHeader.addView(mGridHeaderController.createGridHeader(inflater, container));
        LinearLayout viewGridSearch = (LinearLayout) view.findViewById(R.id.gridSearchBar);
        viewGridSearch.addView(mGridSearchController.createGridSearchBar(inflater, container));

        // Get the shadow bars
        View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
        View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.usedItemList);

        // Shares mDataSource, mGridColumns and the search controller's filter map by reference.
        // Later changes to any of them show up on the next bind.
        mAdapter = new UsedItemAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());
        mAdapter.setUsedItemActionListener();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        // Falls back to 0 when the argument is missing or is not a long.
        mPlanningId = getArguments().getLong(ARG_PLANNING_ID, 0);
        // The work order row is fetched with the planning id. Its row id then keys the used-item
        // query.
        WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRow(mPlanningId);
        mDataSource.clear();
        // The first load uses the unsorted, unfiltered query. Later reloads go through
        // getRowIdListWithSort with the header's sort and the search filters.
        mDataSource.addAll(UsedItemOp.getRowIdList(workOrderRow.getRowId()));

        // With no rows both shadow bars are hidden at once. Otherwise they keep their layout
        // visibility until the first scroll calls refreshShadowBars.
        if (mDataSource.size() == 0) {
            shadowBarTop.setVisibility(View.GONE);
            shadowBarBottom.setVisibility(View.GONE);
        }

        //Set up add-button of the Block
        TextView btnAdd = (TextView) view.findViewById(R.id.addText);
        btnAdd.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockAddButtonUsedItem));

        view.findViewById(R.id.addBar).setOnClickListener(mOnAddUsedItemListener);

        ImageView imgSettings = (ImageView) view.findViewById(R.id.settings_icon);
        imgSettings.setOnClickListener(mSettingsClickListener);

        // Registration is left to onResume, so broadcasts only arrive while the fragment is
        // resumed.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having created the receiver; onDestroyView nulls it, but a new
        // view recreates it before the next resume.
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Unregisters again in case onPause did not run first, then drops the receiver so onPause
        // skips it.
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());
        mSyncDataReceiver = null;
        super.onDestroyView();
    }

    /**
     * Hides the bottom bar when the last row is fully visible and the top bar when the first row
     * is. For example, with 10 rows, last fully visible position 9 hides the bottom bar, and first
     * fully visible position 3 shows the top bar. Only a LinearLayoutManager is handled; any other
     * manager leaves the bars as they are.
     */
    private void refreshShadowBars(View view) {
        LinearLayoutManager layoutManager = null;
        View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
        View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);

        RecyclerView.LayoutManager recycLayoutManager = mRecyclerView.getLayoutManager();
        if (recycLayoutManager instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) recycLayoutManager;
            if (layoutManager.getItemCount() == 0) {
                shadowBarTop.setVisibility(View.GONE);
                shadowBarBottom.setVisibility(View.GONE);
            } else {
                if (layoutManager.findLastCompletelyVisibleItemPosition() == mRecyclerView.getAdapter().getItemCount() - 1)
                    shadowBarBottom.setVisibility(View.GONE);
                else
                    shadowBarBottom.setVisibility(View.VISIBLE);

                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                    shadowBarTop.setVisibility(View.GONE);
                else
                    shadowBarTop.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one row per used-item id. The cells are created from the visible grid columns, and
     * the values are read from the database on each bind by row id.
     */
    private class UsedItemAdapter extends RecyclerView.Adapter<UsedItemRowHolder> {

        private List<RowIdOp.RowData> mDataSource;
        private ArrayList<GridColumn> mGridColumns;
        private int mColorRow, mColorRowAlt, mColorRowFilter;
        private HashMap<String, String> mFilterList;

        public UsedItemAdapter(List<RowIdOp.RowData> dataSource, ArrayList<GridColumn> gridColumns, HashMap<String, String> filterList) {
            mDataSource = dataSource;
            mGridColumns = gridColumns;
            mFilterList = filterList;
            // Ids come from getItemId, which returns the used-item row id, so the RecyclerView can
            // match rows across reloads.
            setHasStableIds(true);

            // Resolved once per adapter from the application context: the normal row color, the
            // alternate row color and the filtered-cell highlight.
            mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
            mColorRowFilter = AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
        }

        /**
         * Builds a row with one cell per visible column, in grid-column order. The width comes
         * from the column and the height from app_grid_row_height. Each cell is tagged
         * "Table.Column" and its inner view is tagged with the column name alone, which is what
         * UsedItemRowHolder and onBindViewHolder look up.
         */
        @NonNull
        @Override
        public UsedItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout rowView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_grid_row, parent, false);
            // Placeholder tag. onBindViewHolder replaces it with the real row id, which the click
            // handlers read back.
            rowView.setTag(0L);

            for (GridColumn column : mGridColumns) {
                // Hidden columns get no cell at all, so tag lookups for them return null and
                // binding skips them.
                if (column.isVisible()) {
                    LinearLayout layoutGridRowItem = (LinearLayout) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.app_grid_row_item, parent, false);

                    LinearLayout.LayoutParams layoutParamsDetail = new LinearLayout.LayoutParams(column.getWidth(), (int) parent.getResources().getDimension(R.dimen.app_grid_row_height));
                    layoutGridRowItem.setLayoutParams(layoutParamsDetail);

                    layoutGridRowItem.setTag(column.getTableName() + "." + column.getColumnName());

                    switch (column.getColumnType()) {
                        case ImageView:
                            ImageView newImageView = new ImageView(parent.getContext());
                            newImageView.setTag(column.getColumnName());
                            newImageView.setAdjustViewBounds(true);
                            newImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            layoutGridRowItem.addView(newImageView);
                            break;

                        case Delete:
                            RelativeLayout deleteContainer = new RelativeLayout(parent.getContext());

                            RelativeLayout.LayoutParams deleteContainerParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT);
                            deleteContainer.setLayoutParams(deleteContainerParams);

                            // Minimum width and height are read from the AppTheme_ImageView style,
                            // so the delete icon's touch area follows the theme.
                            int[] attrs = new int[]{
                                    android.R.attr.minWidth,
                                    android.R.attr.minHeight
                            };
                            TypedArray ta = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView, attrs);
                            int minWidth = ta.getLayoutDimension(0, 0);
                            int minHeight = ta.getLayoutDimension(1, 0);
                            ta.recycle();

                            ImageView imageDelete = new ImageView(parent.getContext());

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);

                            // getLayoutDimension returns the default 0 when an attribute is
                            // missing. The minimums are applied only when both are positive.
                            if (minWidth > 0 && minHeight > 0) {
                                imageDelete.setMinimumHeight(minHeight);
                                imageDelete.setMinimumWidth(minWidth);
                            }
                            imageDelete.setLayoutParams(params);
                            imageDelete.setImageResource(R.drawable.app_ic_delete);
                            ImageViewCompat.setImageTintList(imageDelete, getResources().getColorStateList(R.color.app_icon_click_color));
                            deleteContainer.addView(imageDelete);
                            layoutGridRowItem.addView(deleteContainer);
                            break;

                        // Numeric and plain text columns share one single-line, end-ellipsized
                        // TextView. ext-storage columns are filled through these TextViews as
                        // well.
                        case TextViewNumeric:
                        case TextView:
                            TextView newTextView = new TextView(parent.getContext());
                            newTextView.setSingleLine();
                            newTextView.setEllipsize(TextUtils.TruncateAt.END);
                            newTextView.setTag(column.getColumnName());
                            newTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            newTextView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            newTextView.setGravity(Gravity.CENTER_VERTICAL);
                            layoutGridRowItem.addView(newTextView);
                            break;

                        // Date cells are built like text cells but kept as their own case;
                        // onBindViewHolder fills them with the locale-formatted date.
                        case DateTime:
                            TextView newDateTimeView = new TextView(parent.getContext());
                            newDateTimeView.setSingleLine();
                            newDateTimeView.setEllipsize(TextUtils.TruncateAt.END);
                            newDateTimeView.setTag(column.getColumnName());
                            newDateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            newDateTimeView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            newDateTimeView.setGravity(Gravity.CENTER_VERTICAL);
                            layoutGridRowItem.addView(newDateTimeView);
                            break;
                    }
                    rowView.addView(layoutGridRowItem);
                }
            }
            return new UsedItemRowHolder(rowView);
        }

        /**
         * Rebinds a recycled row: background and cell styling, the delete handler, a fresh pencil
         * icon, the edit click handler, then values from the used-item, item, ext-storage and
         * price tables. Handlers are attached again on every bind, so they capture the current row
         * id.
         */
        @Override
        public void onBindViewHolder(@NonNull UsedItemRowHolder holder, int position) {
            LinearLayout layoutParent = null;
            final long rowId = mDataSource.get(position).getRowId();
            // The row tag is the source of the row id for both the delete handler (through the
            // cell's parent) and the edit handler.
            holder.itemView.setTag(rowId);

            //-------------------- Grid Line -----------------------------
            holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);
            // Even positions get mColorRow and odd positions get mColorRowAlt. Only odd rows with
            // a filter map get per-cell filter styling; even rows get the plain cell drawable on
            // every cell below.
            if (position % 2 != 0 && mFilterList != null) {
                String tableName, columnValue;
                for (Map.Entry<String, String> entry : mFilterList.entrySet()) {
                    tableName = entry.getKey();
                    columnValue = entry.getValue();
                    // Filter keys are split as "Table.Column", and the first two parts rebuild the
                    // cell tag. For example, key "Item.Description" finds the cell tagged
                    // "Item.Description".
                    String[] column = tableName.split("\\.");
                    layoutParent = (LinearLayout) holder.itemView.findViewWithTag(column[0] + "." + column[1]);
                    if (layoutParent == null)
                        continue;
                    int paddingTop = layoutParent.getPaddingTop();
                    int paddingBottom = layoutParent.getPaddingBottom();
                    int paddingLeft = layoutParent.getPaddingLeft();
                    int paddingRight = layoutParent.getPaddingRight();

                    // A cell whose filter value is not empty is highlighted with the filtered
                    // color. For example, Item.Description mapped to "bolt" turns that cell
                    // mColorRowFilter. An empty filter value restores the cell drawable.
                    if (!columnValue.isEmpty()) {
                        layoutParent.setBackgroundColor(mColorRowFilter);
                        continue;
                    }
                    // Padding is saved before and restored after setBackgroundResource, because
                    // setting a drawable background can replace the view's padding with the
                    // drawable's own.
                    layoutParent.setBackgroundResource(R.drawable.app_grid_table_cell);
                    layoutParent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            } else if (position % 2 == 0) {
                // Resets every cell of an even row to the cell drawable, keeping its padding, so a
                // recycled row keeps no highlight from a previous odd position.
                ViewGroup tableRow = (ViewGroup) holder.itemView;
                View cell;
                int paddingTop, paddingBottom, paddingRight, paddingLeft;
                for (int i = 0; i < tableRow.getChildCount(); i++) {
                    cell = tableRow.getChildAt(i);
                    paddingTop = cell.getPaddingTop();
                    paddingBottom = cell.getPaddingBottom();
                    paddingLeft = cell.getPaddingLeft();
                    paddingRight = cell.getPaddingRight();
                    cell.setBackgroundResource(R.drawable.app_grid_table_cell);
                    cell.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }


            //----------------------- Delete Icon ----------------------------
            View ll = holder.itemView.findViewWithTag("Delete" + "." + "Delete");
            // Only present when the Delete column is visible. The listener sits on the cell, whose
            // parent is the row carrying the row id tag.
            if (ll != null) {
                View imageDelete = ll;
                imageDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The id is read from the row at click time rather than captured, so it
                        // matches the row's most recent bind.
                        final long rowId = (long) ((LinearLayout) view.getParent()).getTag();
                        DialogAlertFragment newFragment =
                                DialogAlertFragment.newInstance(
                                        DialogAlertFragmentSize.Small,
                                        new DialogFragmentListener() {
                                            @Override
                                            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {
                                                if (bundle == null) return true;
                                                else if (!bundle.containsKey(DialogAlertFragmentResult.getBundleKey()))
                                                    return true;
                                                else if (DialogAlertFragmentResult.valueOf(
                                                        bundle.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name())) ==
                                                        DialogAlertFragmentResult.Positive) {
                                                    List<String> sendMessageList = new ArrayList<>();
                                                    // The update message is built before the local
                                                    // delete, while the row still exists, and stamped
                                                    // with the current time.
                                                    sendMessageList.add(UsedItemOp.composeUsedItemTableUpdateMessage(rowId, Calendar.getInstance().getTime()));
                                                    UsedItemOp.deleteUsedItemRowLocal(rowId);
                                                    if (sendMessageList.size() > 0) {
                                                        Date now = new Date();
                                                        // The message is queued as an MASend row carrying an
                                                        // XML timestamp, and then the send task is started
                                                        // to deliver it.
                                                        MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(now), sendMessageList, null), now);
                                                        MASendAsyncTask.startMASendAsyncTask(false);
                                                    }

                                                    // The fragment's reloading notifyDataSetChanged applies
                                                    // the current sort and search and rebinds the adapter.
                                                    WorkOrderUsedItemFragment.this.notifyDataSetChanged();

                                                    Bundle bundle2 = new Bundle();
                                                    bundle2.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Summary));
                                                    // Tells the parent, with the used-item summary as
                                                    // origin, that data changed, after the local reload
                                                    // above.
                                                    mParentController.get().notifyParent(IOnWorkOrderAction.WoActionType.NotifyDataChanged, bundle2);

                                                }
                                                return true;
                                            }

                                            @Override
                                            public void onDialogViewCreated(DialogFragment dialog) {
                                                DialogAlertFragment currentDialog = ((DialogAlertFragment) dialog);
                                                currentDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_DeleteDialogTitle_Used_Items));
                                                currentDialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_DeleteDialogMessage_UsedItem));
                                                currentDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_DeleteDialogButton_Yes));
                                                currentDialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_DeleteDialogButton_No));
                                            }
                                        });
                        newFragment.show(getChildFragmentManager(), DialogAlertFragment.class.getName());
                    }
                });
            }

            // ---------------- Pen Icon ---------------------------------
            LinearLayout imageViewEdit = (LinearLayout) holder.itemView.findViewWithTag("UsedItem" + "." + "Quantity");
            // Only present when the Quantity column is visible; the pencil icon sits right-aligned
            // inside that cell.
            if (imageViewEdit != null) {
                // Any pencil from an earlier bind is removed first, so a recycled row never shows
                // more than one icon.
                View oldPencil = imageViewEdit.findViewWithTag("EditPencil");
                if (oldPencil != null)
                    imageViewEdit.removeView(oldPencil);
                RelativeLayout imageContainer = new RelativeLayout(AppContext.getContext());
                imageContainer.setTag("EditPencil");

                RelativeLayout.LayoutParams imageContainerparam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                imageContainer.setLayoutParams(imageContainerparam);


                int[] attrs = new int[]{
                        android.R.attr.minWidth,
                        android.R.attr.minHeight
                };
                TypedArray ta = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView, attrs);
                int minWidth = ta.getLayoutDimension(0, 0);
                int minHeight = ta.getLayoutDimension(1, 0);
                ta.recycle();

                ImageView imageView = new ImageView(AppContext.getContext());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);

                if (minWidth > 0 && minHeight > 0) {
                    imageView.setMinimumHeight(minHeight);
                    imageView.setMinimumWidth(minWidth);
                }
                imageView.setLayoutParams(params);
                // Negative row ids are shown with a faded pencil at alpha 50 of 255. The click
                // handler treats those rows as not yet synced and refuses editing.
                if (rowId < 0)
                    imageView.setImageAlpha(50);
                else
                    imageView.setImageAlpha(255);

                imageView.setImageResource(R.drawable.app_ic_edit_pencil);
                imageContainer.addView(imageView);
                imageViewEdit.addView(imageContainer);
            }


            // --------------------------------------- Edit Item -------------------------------
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id comes from the row tag set at bind time. A negative id opens an
                    // information dialog with a single button and no edit form.
                    long usedItemRowId = (long) v.getTag();
                    if (usedItemRowId < 0) {
                        DialogAlertFragment newFragment =
                                DialogAlertFragment.newInstance(
                                        DialogAlertFragmentSize.Medium,
                                        new DialogFragmentListener() {
                                            @Override
                                            public void onDialogViewCreated(DialogFragment dialog) {
                                                DialogAlertFragment currentDialog = ((DialogAlertFragment) dialog);
                                                currentDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemNotSyncedDialogTitle));
                                                currentDialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemNotSyncedDialogMessage));
                                                currentDialog.getCustomDialogLayout().setVisibility(View.GONE);

                                                currentDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemNotSyncedDialogPositiveButton));
                                                currentDialog.getDialogNegativeButton().setVisibility(View.GONE);
                                            }

                                            @Override
                                            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {

                                                return true;
                                            }
                                        });
                        newFragment.show(getChildFragmentManager(), DialogAlertFragment.class.getName());

                    } else {

                        // Editable rows open the details fragment for this id. Saving runs
                        // usedItemUpdate, reloads the list on success and notifies the parent in
                        // either case.
                        DialogAlertFragment newFragment =
                                DialogAlertFragment.newInstance(
                                        DialogAlertFragmentSize.Large,
                                        new DialogFragmentListener() {
                                            @Override
                                            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {
                                                if (bundle == null) return true;
                                                else if (!bundle.containsKey(DialogAlertFragmentResult.getBundleKey()))
                                                    return true;
                                                else if (DialogAlertFragmentResult.valueOf(
                                                        bundle.getString(
                                                                DialogAlertFragmentResult.getBundleKey(),
                                                                DialogAlertFragmentResult.Unknown.name())) ==
                                                        DialogAlertFragmentResult.Positive) {
                                                    WorkOrderUsedItemDetailsFragment usedItem = (WorkOrderUsedItemDetailsFragment) ((DialogAlertFragment) dialog)
                                                            .getChildFragmentManager()
                                                            .findFragmentByTag(WorkOrderUsedItemDetailsFragment.class.getName());

                                                    if (usedItem.usedItemUpdate(usedItemRowId))
                                                        notifyDataSetChanged();


                                                    Bundle bundleParent = new Bundle();
                                                    bundleParent.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Summary));
                                                    mParentController.get().notifyParent(IOnWorkOrderAction.WoActionType.NotifyDataChanged, bundleParent);
                                                }
                                                return true;
                                            }

                                            @Override
                                            public void onDialogViewCreated(DialogFragment dialog) {
                                                DialogAlertFragment currentDialog = ((DialogAlertFragment) dialog);
                                                currentDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemDetailsDialogTitle));
                                                currentDialog.getDialogIcon().setImageResource(R.drawable.app_ic_menu_used_item);
                                                currentDialog.getDialogIcon().setVisibility(View.VISIBLE);
                                                currentDialog.getDialogBody().setVisibility(View.GONE);

                                                currentDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemDetailsDialogSaveButton));
                                                currentDialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemDetailsDialogCancelButton));
                                                currentDialog.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);


                                                FragmentTransaction fragmentTransaction =
                                                        currentDialog.getChildFragmentManager().beginTransaction();
                                                WorkOrderUsedItemDetailsFragment newFragment =
                                                        WorkOrderUsedItemDetailsFragment.newInstance(
                                                                usedItemRowId, getResources().getString(R.string.App_WorkOrderSideBar_UsedItems), null);

                                                fragmentTransaction.replace(
                                                        currentDialog.getCustomDialogBody().getId(),
                                                        newFragment,
                                                        WorkOrderUsedItemDetailsFragment.class.getName());

                                                fragmentTransaction.commit();
                                            }
                                        });
                        // This dialog is shown on getFragmentManager(), while the other dialogs
                        // here use getChildFragmentManager().
                        newFragment.show(getFragmentManager(), DialogAlertFragment.class.getSimpleName());
                    }
                }
            });


            //--------------------------------------------- Set up values for dynamic TableRow elements ----------------------------

            String columnName, tableName;
            UsedItemOp.RowData newRow = null;
            // Fetches the used-item row by id, then its item and the item's ext-storage record,
            // which supply every value below except the price.
            newRow = UsedItemOp.getRow(rowId);
            ItemOp.RowData newRowItem = ItemOp.getRow(newRow.getItemId());
            ExtStorage newRowExtStorage = newRowItem.getRowExtStorage();

            // With ext-storage data, all item ext-storage cells are first blanked so no values
            // linger from a recycled row, and then filled from the record.
            if (newRowExtStorage != null && newRowExtStorage.hasSimonMAData()) {
                //If the item has ExtStorage Data, then we assume it is a simon MA Item
                //We have to translate the name of the column
                List<ExtSchema> maSchema = ExtSchema.GetMASchema(ExtStorageTable.ItemExtStorage);

                for (GridColumn column : mGridColumns) {
                    if (column.getTableName().equals(ExtStorageTable.ItemExtStorage.toString())) {
                        layoutParent = (LinearLayout) holder.itemView.findViewWithTag(column.getTableName() + "." + column.getColumnName());
                        TextView cellText = layoutParent == null ? null : (TextView) layoutParent.findViewWithTag(column.getColumnName());
                        if (cellText != null)
                            cellText.setText("");
                    }
                }

                // Ext-storage data is keyed by UI label, and the schema maps it to a db column
                // name. With no match columnName stays empty, so the tag lookup finds no cell.
                // Empty values are skipped, leaving that cell blank.
                for (Map.Entry<String, String> entry : newRowExtStorage.getSimonUIMaData().entrySet()) {
                    String colLabel = entry.getKey();
                    String value = entry.getValue();
                    columnName = "";

                    for (ExtSchema col : maSchema) {
                        if (col.uiColLabel.equals(colLabel)) {
                            columnName = col.dbColName;
                            break;
                        }
                    }

                    // Checked after the label lookup. When the label matched no schema entry,
                    // columnName is empty, the tag becomes "Table." and no cell is found.
                    if (value.isEmpty()) {
                        continue;
                    }
                    // The cell tag uses the record's own storage table name plus the schema's db
                    // column name.
                    tableName = newRowExtStorage.rowStorageTable.name() + "." + columnName;
                    layoutParent = (LinearLayout) holder.itemView.findViewWithTag(tableName);
                    if (layoutParent == null) {
                        continue;
                    }
                    TextView textView = (TextView) layoutParent.findViewWithTag(columnName);
                    if (textView != null) {
                        textView.setText(value);
                    }
                }

            } else {
                //Clear values from extStorage
                for (GridColumn column : mGridColumns) {
                    // Items without ext-storage data get all their ext-storage cells blanked, so a
                    // recycled row does not show another item's values.
                    if (column.getTableName().equals(ExtStorageTable.ItemExtStorage.toString())) {
                        tableName = column.getTableName() + "." + column.getColumnName();
                        layoutParent = (LinearLayout) holder.itemView.findViewWithTag(tableName);
                        if (layoutParent == null) {
                            continue;
                        }
                        TextView textView = (TextView) layoutParent.findViewWithTag(column.getColumnName());
                        if (textView != null) {
                            textView.setText("");
                        }
                    }
                }
            }

            // The holder fields are null for hidden columns, so each value is set only when its
            // view exists.
            if (holder.ivItemPicture != null) {
                holder.ivItemPicture.setImageBitmap(newRowItem.getPicture());
            }
            if (holder.tvItemDescription != null) {
                holder.tvItemDescription.setText(newRowItem.getDescription());
            }
            if (holder.tvItemExtKey != null) {
                holder.tvItemExtKey.setText(newRowItem.getExtKey());
            }
            // When decimals are allowed (the default if the setting is absent), the two-digit
            // fraction is appended, padded below 10. For example, quantity 3 with decimals 5 shows
            // "3.05", and with decimals 25 shows "3.25".
            String quantity = String.valueOf(newRow.getQuantity());
            if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.UsedItemQuantityAllowDecimals, true))
                quantity = quantity + "." + (newRow.getQuantityDecimals() < 10 ? "0" + newRow.getQuantityDecimals() : Short.toString(newRow.getQuantityDecimals()));

            if (holder.tvDate != null) {
                holder.tvDate.setText(DateOp.formatToUILocaleDateTime(newRow.getDate(), AppPreferences.AppCultureInfo()));
            }
            if (holder.tvQuantity != null) {
                holder.tvQuantity.setText(quantity);
            }
            if (holder.tvRemark != null) {
                holder.tvRemark.setText(newRow.getRemark());
            }
            // A price is looked up only when the Price column exists. No price row, or a negative
            // row id, shows 0. String.format uses the default locale, so 12.5 shows as "12.50" or
            // "12,50".
            if (holder.tvPrice != null) {
                ItemPriceOp.RowData priceRow = ItemPriceOp.getCurrentPrice(newRow.getItemId());
                double price = 0;
                if (priceRow != null && priceRow.getRowId() >= 0)
                    price = priceRow.getPrice();
                holder.tvPrice.setText(String.format("%.2f", price));
            }
        }

        public void setUsedItemActionListener() {
        }

        /**
         * Replaces the map used for filter highlighting on later binds; rows already bound keep
         * their styling until rebound.
         */
        public void setFilterList(HashMap<String, String> filterlist) {
            mFilterList = filterlist;
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }

        /**
         * Returns the database row id, which makes the stable ids declared in the constructor hold
         * across reloads.
         */
        @Override
        public long getItemId(int position) {
            return mDataSource.get(position).getRowId();
        }

    }

    /**
     * Caches the value views of a row by the column-name tags given in onCreateViewHolder. Any
     * field whose column is hidden stays null.
     */
    private static class UsedItemRowHolder extends RecyclerView.ViewHolder {

        public ImageView ivItemPicture;
        public ImageView ivDelete;
        public TextView tvItemDescription, tvItemExtKey;
        public TextView tvQuantity, tvDate, tvRemark, tvPrice;

        public UsedItemRowHolder(View itemView) {
            super(itemView);
            ivItemPicture = (ImageView) itemView.findViewWithTag("Picture");
            ivDelete = (ImageView) itemView.findViewWithTag("Delete");
            tvItemDescription = (TextView) itemView.findViewWithTag("Description");
            tvItemExtKey = (TextView) itemView.findViewWithTag("ExtKey");
            tvDate = (TextView) itemView.findViewWithTag("Date");
            tvQuantity = (TextView) itemView.findViewWithTag("Quantity");
            tvRemark = (TextView) itemView.findViewWithTag("Remark");
            tvPrice = (TextView) itemView.findViewWithTag("Price");
        }
    }
    
    @Override
    public void onSyncDataReceived(String tableObserver) {
        // Sync broadcasts name the changed table. Used-item changes reload the list with the
        // current sort and filters; runtime-setting changes may rebuild the grid.
        if ("UsedItem".equalsIgnoreCase(tableObserver)) {
            // We have to update the list
            String sortColumn = this.mGridHeaderController.getSortOn();
            String tableName = "";
            String columnName = "";
            // The sort column is "Table.Column". With fewer than two parts, both names stay empty
            // and are passed on that way.
            String[] commaSeperatedNames = sortColumn.split("\\.");
            if (commaSeperatedNames.length > 1) {
                tableName = commaSeperatedNames[0];
                columnName = commaSeperatedNames[1];
            }

            // Get the new Data
            WorkOrderOp.RowData tableRow = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
            // Sort direction 0 means descending; any other value means ascending. Both compare
            // case-insensitively.
            List<RowIdOp.RowData> newUsedItemList = UsedItemOp.getRowIdListWithSort(
                    tableRow.getRowId(),
                    tableName,
                    columnName,
                    mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC",
                    mGridSearchController.getFilterList());

            // Replace the list only if the ids have changed; rebind in any case
            if (!Compare.isRowIdListEqual(mDataSource, newUsedItemList)) {
                mDataSource.clear();
                mDataSource.addAll(newUsedItemList);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else if ("RuntimeSetting".equalsIgnoreCase(tableObserver)) {
            // Only a change in the price-visibility setting matters here. Other runtime settings
            // leave the grid alone.
            if (mCurrentGridHasItemPrice != hasItemPrice()) {
                // Recreate the view so the grid is rebuilt with or without the price column
                if (getFragmentManager() != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .detach(this)
                            .attach(this)
                            .commit();
                }
            }
        }
    }
    
    /**
     * This fragment is the parent passed to ItemListFragment through itemListParent. From the item list,
     * only a grid-structure change is handled, by reopening the item dialog; its other events are
     * dropped. Events from any other origin are forwarded unchanged to mParentController. bundle
     * must not be null.
     */
    @Override
    public void notifyParent(WoActionType type, Bundle bundle) {
        String fromFragment = bundle.getString(IOnWorkOrderAction.WoBundleKeys.Origin.toString());
        if (fromFragment != null && fromFragment.equals(getResources().getString(R.string.App_ItemListFragment_TableName))){
            if (type == IOnWorkOrderAction.WoActionType.NotifyGridStructureChanged) {
                // Reopen the dialog to apply the changed grid structure
                mItemListDialog.dismiss();
                mItemListDialog.show(getChildFragmentManager(), "SelectItem");
            }
        } else {
            mParentController.get().notifyParent(type, bundle);
        }
    }

    /**
     * Only data-changed and data-deleted events reload the list; other types are ignored.
     */
    @Override
    public void notifyChild(WoActionType type, Bundle bundle) {
        if (type == IOnWorkOrderAction.WoActionType.NotifyDataChanged
                || type == IOnWorkOrderAction.WoActionType.NotifyDataDeleted)
            notifyDataSetChanged();
    }

    /**
     * Reloads the shared row-id list with the header's sort and the search filters, then rebinds
     * every row. Unlike the sync path, it replaces the list without comparing ids first.
     */
    private void notifyDataSetChanged() {
        String tableName = "";
        String columnName = "";

        String sortColumn = this.mGridHeaderController.getSortOn();
        // Same parsing as in onSyncDataReceived: sort on "UsedItem.Quantity" yields table UsedItem
        // and column Quantity, and a value without a dot leaves both empty.
        String[] commaSeperatedNames = sortColumn.split("\\.");
        if (commaSeperatedNames.length > 1) {
            tableName = commaSeperatedNames[0];
            columnName = commaSeperatedNames[1];
        }

        // Get the new Data
        WorkOrderOp.RowData tableRow = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
        mDataSource.clear();
        mDataSource.addAll(UsedItemOp.getRowIdListWithSort(
                tableRow.getRowId(),
                tableName,
                columnName,
                mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC",
                mGridSearchController.getFilterList()
        ));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * True only when the ItemPriceShow setting row exists with a positive row id and its value
     * equals "Yes" ignoring case. For example, "yes" gives true, while "No" or a missing row gives
     * false.
     */
    private boolean hasItemPrice() {
        boolean result = false;
        RuntimeSettingOp.RowData itemPriceShow = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.ItemPriceShow);
        if (itemPriceShow != null && itemPriceShow.getRowId() > 0 && itemPriceShow.getValue().equalsIgnoreCase("Yes"))
            result = true;

        return result;
    }
}
