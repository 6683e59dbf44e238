/*
 * Shows the attachments linked to one planning row's work order and its location as a sortable,
 * searchable grid, and opens a tapped attachment in an outside viewer app. onCreateView loads the
 * grid column settings, wires the header, search, check-box and radio-group controls, and fills
 * the list mDataSource, which the inner adapter reads directly. Each filter, sort, search or
 * parent notification ends in notifyDataSetChanged, which reloads the work order and rebuilds that
 * list from AttachmentsOp using the current flags. Sync broadcasts rebuild the same query but
 * replace the list only when its rows differ. The broadcast receiver is created in onCreateView,
 * registered in onResume and unregistered in onPause and onDestroyView, so onCreateView must run
 * before onResume.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.Compare;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.AttachmentsOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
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
import com.dalnolia.app.gui.helper.GridSpinnerValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sits between a parent and its children: it receives notifyChild calls from the parent, passes
 * notifyParent calls up through mParentController, and observes sync broadcasts through
 * ISyncDataTaskObserver.
 */
public class WorkOrderAttachmentFragment extends Fragment implements IOnWorkOrderAction, ISyncDataTaskObserver {

    /**
     * Bundle key for the planning row id. Every read casts the stored value to Long, so the
     * fragment has to be built through newInstance, which replaces the constructor's string
     * placeholder with a long.
     */
    private static final String ARG_PLANNING_ID = "planningId";
    /**
     * Bundle key for the hide-header flag. When true, onCreateView hides the title container and
     * onViewCreated skips the cap on the parent's height.
     */
    private static final String ARG_HIDE_HEADER = "hideHeader";

    /**
     * Held as a field so refreshShadowBars can ask it for its layout manager and adapter when the
     * list is scrolled or reloaded.
     */
    private RecyclerView mRecyclerView;
    private AttachmentAdapter mAdapter;
    /**
     * This one list instance is shared with AttachmentAdapter by reference. It is cleared and
     * refilled in place and never reassigned, so the adapter always sees the latest rows.
     */
    private final List<RowIdOp.RowData> mDataSource = new ArrayList<>();

    /**
     * Read only in onCreateView, so hideSettingsIcon has to be called before the view is created
     * for the icon to be hidden.
     */
    private boolean mHasSettingsIcon = true;
    /**
     * Together with mHasLocation, decides which keys go into the query map. The check-box
     * listeners keep at least one of the two true.
     */
    private boolean mHasWorkOrder = true;
    private boolean mHasLocation = true;
    /**
     * History-only and own-only switches, set by the radio group and handed to
     * AttachmentsOp.getRowIdListWithSort with every reload.
     */
    private boolean mHasOnlyHistory = false;
    private boolean mHasOnlyOwn = false;
    /**
     * Created in onCreateView and set to null in onDestroyView; onPause checks for null before
     * unregistering.
     */
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    /**
     * Prefix for data-owner translation keys. An owner value X is looked up as this prefix
     * followed by X, and X itself is shown when no translation exists.
     */
    private static final String ATTACHMENT_DATA_OWNER_TRANSLATION_TAG = "App_AttachmentFragment_";

    //region Grid Settings Config
    private GridSearchController mGridSearchController;
    /**
     * Supplies the sort column ("Table.Column") and the sort direction for every reload.
     */
    private GridHeaderController mGridHeaderController;
    /**
     * Columns after loading and ordering. The adapter builds cells only for the visible ones, and
     * getSpinnerValues searches them for the DataOwner column.
     */
    private ArrayList<GridColumn> mGridColumns;

    /**
     * Passed to GridSettings.loadGridSettings together with the default columns below.
     */
    private static final int GRID_COLUMNS_VERSION = 1;
    /**
     * Default column definitions, each written as table.column.type.visibility joined with dots.
     * FileName is hidden by default, so rows get no view for it and the view holder's tvFileName
     * stays null unless the grid settings show it.
     */
    private static final String[] GRID_COLUMNS = new String[]{
            "Attachments" + "." + "Picture" + "." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
            "Attachments" + "." + "Description" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "Attachments" + "." + "MutationDate" + "." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Show,
            "Attachments" + "." + "DataOwner" + "." + GridColumn.ColumnType.DropDown + "." + GridColumn.Visibility.Show,
            "Attachments" + "." + "FileName" + "." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Hide,
    };
    //endregion

    private CompoundButton.OnCheckedChangeListener mAttachmentLocationListener = new CompoundButton.OnCheckedChangeListener() {
        // Unchecking the location box is allowed only while the work-order box is still on.
        // Otherwise the box is checked again, which calls this listener again with b true. Each
        // call reloads the list.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The box is found by id in the fragment's root view rather than taken from
            // compoundButton. Both point to the same box, because this listener is attached only
            // to cbAttachmentLocation.
            View header = WorkOrderAttachmentFragment.this.getView();
            assert header != null;
            CheckBox checkBox = header.findViewById(R.id.cbAttachmentLocation);
            assert checkBox != null;
            if (b) {
                mHasLocation = true;
            } else {
                // Example: with both boxes on, unchecking location sets mHasLocation to false. If
                // work order is then unchecked, the other listener sees mHasLocation false and
                // checks its box again, so the query is never left with no keys.
                if (mHasWorkOrder) {
                    mHasLocation = false;
                } else {
                    checkBox.setChecked(true);
                }
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Mirror of the location listener. Unchecking the work-order box is refused while location is
     * already off.
     */
    private CompoundButton.OnCheckedChangeListener mAttachmentWorkOrderListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            View header = WorkOrderAttachmentFragment.this.getView();
            assert header != null;
            CheckBox checkBox = header.findViewById(R.id.cbAttachmentWorkOrder);
            assert checkBox != null;
            if (b) {
                mHasWorkOrder = true;
            } else {
                // Only this branch clears mHasWorkOrder. In the else branch, setChecked(true) runs
                // this listener again, and that call sets the flag back to true.
                if (mHasLocation) {
                    mHasWorkOrder = false;
                } else {
                    checkBox.setChecked(true);
                }
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Each choice resets both scope flags to true and sets the history/own pair, then reloads.
     * Only Own also shows the data-owner filter row and visibly checks both boxes.
     */
    private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // The ids are compared with constants in a switch. Ids not listed here, such as -1
            // when the group is cleared, fall through to default and change nothing.
            switch (i) {
                case R.id.rbAttachmentAll:
                    mHasOnlyHistory = false;
                    mHasOnlyOwn = false;
                    mHasLocation = true;
                    mHasWorkOrder = true;

                    (getView().<LinearLayout>findViewById(R.id.llDataOwnerFilter)).setVisibility(View.GONE);
                    notifyDataSetChanged();
                    break;
                // Own mode: both boxes are checked so they match the flags. Any box that changes
                // state runs its own listener, which reloads once more before the final reload
                // below.
                case R.id.rbAttachmentOwn:
                    View view = WorkOrderAttachmentFragment.this.getView();
                    assert view != null;
                    CheckBox mWorkOrderCheckBox = view.findViewById(R.id.cbAttachmentWorkOrder);
                    assert mWorkOrderCheckBox != null;
                    CheckBox mLocationCheckBox = view.findViewById(R.id.cbAttachmentLocation);
                    assert mLocationCheckBox != null;
                    mHasOnlyHistory = false;
                    mHasOnlyOwn = true;
                    mHasLocation = true;
                    mHasWorkOrder = true;
                    mLocationCheckBox.setChecked(true);
                    mWorkOrderCheckBox.setChecked(true);

                    (getView().<LinearLayout>findViewById(R.id.llDataOwnerFilter)).setVisibility(View.VISIBLE);

                    notifyDataSetChanged();
                    break;
                case R.id.rbAttachmentHistory:
                    mHasOnlyHistory = true;
                    mHasOnlyOwn = false;
                    mHasLocation = true;
                    mHasWorkOrder = true;
                    (getView().<LinearLayout>findViewById(R.id.llDataOwnerFilter)).setVisibility(View.GONE);
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Has an effect only when called before onCreateView, for example right after newInstance.
     */
    public void hideSettingsIcon(){
        this.mHasSettingsIcon = false;
    }

    /**
     * Recomputes the top and bottom shadow bars on every scroll step, so they follow what is fully
     * visible.
     */
    private RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            refreshShadowBars(WorkOrderAttachmentFragment.this.getView());
        }
    };

    /**
     * Opens the help dialog. Its listener also supplies the grid-settings page shown inside it.
     */
    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogHelpFragment.newInstance(mHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /**
     * When a header column is tapped, the reload reads the new sort column and direction from
     * mGridHeaderController.
     */
    private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {
        @Override
        public void onColumnSort() {
            notifyDataSetChanged();
        }

        @Override
        public View getView() {
            return WorkOrderAttachmentFragment.this.getView();
        }
    };

    /**
     * Each search change reloads the list. notifyDataSetChanged also pushes the controller's
     * current filter map to the adapter so the cell highlights match.
     */
    private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {
        @Override
        public void onSearch() {
            notifyDataSetChanged();
        }

        @Override
        public View getView() {
            return WorkOrderAttachmentFragment.this.getView();
        }

        // Builds dropdown choices only for the Attachments.DataOwner column: each distinct owner
        // from the database becomes one item with a translated label and the raw value. Returns
        // null when there are no owner values. Returns an empty map when no DataOwner column is
        // configured.
        @Override
        public HashMap<GridColumn,ArrayList<GridSpinnerValue>> getSpinnerValues()
        {
            ArrayList<String> dbValues = AttachmentsOp.getDistinctDataOwner();
            if(dbValues != null && dbValues.size() > 0)
            {
                ArrayList<GridSpinnerValue> gridSpinnerItems;
                GridSpinnerValue gridSpinnerValue;

                HashMap<GridColumn,ArrayList<GridSpinnerValue>> resultValues = new HashMap<>();

                // Stops at the first matching column, so the map holds at most one entry.
                for (GridColumn column: mGridColumns) {
                    if (column.getTableName().equals("Attachments") && column.getColumnName().equals("DataOwner")) {
                        gridSpinnerItems = new ArrayList<>();

                        for (String value: dbValues) {

                            // The label falls back to the raw value when no translation exists for
                            // the prefixed key.
                            gridSpinnerValue = new GridSpinnerValue(AppPreferences.getTranslation(ATTACHMENT_DATA_OWNER_TRANSLATION_TAG + value, value), value);
                            gridSpinnerItems.add(gridSpinnerValue);
                        }

                        resultValues.put(column, gridSpinnerItems);
                        break;
                    }
                }

                return resultValues;
            }
            else
            {
                return null;
            }
        }
    };


    /**
     * Supplies the help dialog's translated title and video link, and the grid-settings page.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_AttachmentSettings_HelpLabel);

        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_AttachmentSettings_Youtube)};
        }

        // Returns a new settings fragment for the grid stored under the attachments sidebar name,
        // the same name onCreateView uses to load the columns.
        @Override
        public Fragment getGridSettingsController() {

            return GridSettingsControllerFragment.newInstance(
                    AppPreferences.getTranslation(R.string.App_AttachmentSettings_SettingsLabel),
                    AppPreferences.getTranslation(R.string.App_AttachmentSettings_GridSettings),
                    WorkOrderAttachmentFragment.this.getResources().getString(R.string.App_WorkOrderSideBar_Attachments),
                    null,
                    new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
                        @Override
                        public void onGridSettingsUpdated() {
                            // The Origin entry names this grid so the parent knows which grid's
                            // structure changed. The call assumes the weak parent reference still
                            // points to a live object.
                            Bundle bundle = new Bundle();
                            bundle.putString(WoBundleKeys.Origin.toString(), WorkOrderAttachmentFragment.this.getResources().getString(R.string.App_WorkOrderSideBar_Attachments));
                            mParentController.get().notifyParent(WoActionType.NotifyGridStructureChanged, bundle);
                        }
                    });
        }
    };
    /**
     * Weak reference, so this fragment does not keep its parent alive. It starts empty and is
     * filled by newInstance, or by onAttach when the host activity implements IOnWorkOrderAction.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<IOnWorkOrderAction>(null);

    /**
     * If the host context implements the interface, it replaces the parent given to newInstance.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    /**
     * Creates the arguments Bundle here so that newInstance can fetch it and add to it. The string
     * placeholder under the planning key is meant to be replaced.
     */
    public WorkOrderAttachmentFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
        args.putBoolean(ARG_HIDE_HEADER, false);
        this.setArguments(args);
    }

    /**
     * Factory to use: it stores the planning id as a long, which every later (Long) cast needs,
     * along with the header flag and the parent reference.
     */
    public static WorkOrderAttachmentFragment newInstance(long planningId, boolean hideHeader, IOnWorkOrderAction parent) {
        WorkOrderAttachmentFragment f = new WorkOrderAttachmentFragment();
        // Set directly on the new instance. onAttach may replace it later with the host context.
        f.mParentController = new WeakReference<>(parent);
        Bundle args = f.getArguments();
        assert args != null;
        args.putLong(ARG_PLANNING_ID, planningId);
        args.putBoolean(ARG_HIDE_HEADER, hideHeader);
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the screen: grid columns first, because the header, search bar and adapter all need
     * them; then translated labels and listeners; then the first data load and the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_fragment_block_attachment, container, false);

        assert rootView != null;

        // Loads the saved column layout for this grid name. The defaults and version number are
        // used when nothing is saved.
        mGridColumns = GridSettings.loadGridSettings(getResources().getString(R.string.App_WorkOrderSideBar_Attachments), GRID_COLUMNS, GRID_COLUMNS_VERSION);
        // Puts the columns in their configured order before the header and the adapter's cells are
        // built from them.
        mGridColumns = GridSettings.orderGridColumns(mGridColumns);
        mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
        mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

        (((TextView) rootView.findViewById(R.id.title))).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleAttachment));
        ((RadioButton) rootView.findViewById(R.id.rbAttachmentAll)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentRadioButtonAll));
        ((RadioButton) rootView.findViewById(R.id.rbAttachmentHistory)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentRadioButtonHistory));
        ((RadioButton) rootView.findViewById(R.id.rbAttachmentOwn)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentRadioButtonOwn));
        // getArguments is expected to be non-null because the constructor always sets a Bundle.
        if (getArguments().getBoolean(ARG_HIDE_HEADER)) {
            rootView.findViewById(R.id.titleContainer).setVisibility(View.GONE);
        }
        CheckBox cbAttachmentWorkOrder = rootView.findViewById(R.id.cbAttachmentWorkOrder);
        assert cbAttachmentWorkOrder != null;
        cbAttachmentWorkOrder.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentCheckboxWorkOrder));
        cbAttachmentWorkOrder.setOnCheckedChangeListener(mAttachmentWorkOrderListener);

        CheckBox cbAttachmentLocation = rootView.findViewById(R.id.cbAttachmentLocation);
        assert cbAttachmentLocation != null;
        cbAttachmentLocation.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentCheckboxLocation));
        cbAttachmentLocation.setOnCheckedChangeListener(mAttachmentLocationListener);

        RadioGroup rgAttachmentDescriptionFilter = (RadioGroup) rootView.findViewById(R.id.rgAttachmentDescriptionFilter);
        assert rgAttachmentDescriptionFilter != null;
        rgAttachmentDescriptionFilter.setOnCheckedChangeListener(mRadioGroupListener);

        ((LinearLayout) rootView.findViewById(R.id.gridHeaderBar)).addView(mGridHeaderController.createGridHeader(inflater, container));
        ((LinearLayout) rootView.findViewById(R.id.gridSearchBar)).addView(mGridSearchController.createGridSearchBar(inflater, container));

        View shadow_top = rootView.findViewById(R.id.gridShadowBarTop);
        View shadow_bottom = rootView.findViewById(R.id.gridShadowBarBottom);
        //Initialize RecyclerView
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.attachmentList);

        // The adapter gets the same list instance and the search controller's current filter map.
        mAdapter =
                new AttachmentAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());
        mAdapter.setAttachmentActionListener();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);
        // The first load uses only the work-order and location keys, with no sort, filter or
        // history/own flags. Every later reload goes through getRowIdListWithSort.
        mDataSource.clear();
        // Example: with both flags on, the map is {"WorkOrder": work order row id, "Location": its
        // location id}. With only location on, it holds just the "Location" entry.
        HashMap<String, Long> keyValues = new HashMap<>();
        // Looks up the work order from the planning id. The calls below assume this returns a row.
        WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
        if (mHasWorkOrder) {
            keyValues.put("WorkOrder", workOrder.getRowId());
        }
        if (mHasLocation) {
            keyValues.put("Location", workOrder.getLocationId());
        }
        mDataSource.addAll(AttachmentsOp.getRowIdList(keyValues));

        // With no rows, both shadow bars start hidden. After that, refreshShadowBars keeps them up
        // to date.
        if (this.mDataSource.size() == 0) {
            shadow_top.setVisibility(View.GONE);
            shadow_bottom.setVisibility(View.GONE);
        }

        ImageView imgSetting = (ImageView) rootView.findViewById(R.id.settings_icon);
        assert imgSetting != null;

        // The icon is either clickable or removed from the layout, depending on hideSettingsIcon.
        if (this.mHasSettingsIcon) {
            imgSetting.setOnClickListener(mSettingsClickListener);
        } else {
            imgSetting.setVisibility(View.GONE);
        }

        // Created here but registered only in onResume.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        return rootView;
    }

    /**
     * After the view exists, a long list gets a fixed-height parent container so it scrolls inside
     * it instead of growing the page.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Limit from resources. Lists longer than this, with the header shown, cause the parent's
        // height to be capped.
        int row_count = getResources().getInteger(R.integer.app_work_order_fragment_block_grid_max_rows_without_recycle);
        if (mDataSource.size() > (row_count) && !getArguments().getBoolean(ARG_HIDE_HEADER)) {
            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.app_work_order_fragment_block_container_max_height_percentage, typedValue, true);

            // The dimen resource is read as a float fraction. Example: screen height 1920 px and
            // fraction 0.5 give a maximum of 960 px.
            int maxHeight = (int) (getActivity().getResources().getDisplayMetrics().heightPixels * typedValue.getFloat());

            // Changes the layout params of the parent container, not of this view, so the view
            // must already have a ViewGroup parent.
            ViewGroup.LayoutParams params = ((ViewGroup) view.getParent()).getLayoutParams();
            params.height = maxHeight;
            ((ViewGroup) view.getParent()).setLayoutParams(params);
        }
    }

    /**
     * Starts listening for sync broadcasts while the fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register
        mSyncDataReceiver.registerReceiver(getActivity());
    }


    /**
     * Stops listening when the fragment leaves the foreground. The null check covers the case
     * where onDestroyView has already cleared the receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());
    }

    /**
     * Unregisters again and drops the receiver. onCreateView creates a new one if the view is
     * built again.
     */
    @Override
    public void onDestroyView() {
        // Unregister
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());

        // With the field null, onPause after this point skips unregistering.
        mSyncDataReceiver = null;
        super.onDestroyView();
    }
    /**
     * Reloads with the same sort, filter and flags as notifyDataSetChanged. It swaps the list only
     * when rows differ, which avoids redraws when nothing changed. Unlike notifyDataSetChanged, it
     * does not refresh the adapter's filter map or the shadow bars.
     */
    @Override
    public void onSyncDataReceived(final String dataName) {
        // Only react on changed attachments data
        if ("Attachments".equalsIgnoreCase(dataName)) {
            // Example: the sort "Attachments.MutationDate" splits into table "Attachments" and
            // column "MutationDate". A value without a dot gives empty strings for both.
            String[] sortColumn = mGridHeaderController.getSortOn().split("\\.");
            String sortingTable = sortColumn.length > 1 ? sortColumn[0] : "";
            String sortingColumn = sortColumn.length > 1 ? sortColumn[1] : "";

            WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
            HashMap<String, Long> keyValues = new HashMap<>();
            if (mHasWorkOrder) {
                keyValues.put("WorkOrder", workOrder.getRowId());
            }
            if (mHasLocation) {
                keyValues.put("Location", workOrder.getLocationId());
            }
            // Like notifyDataSetChanged, this overload is given the history/own flags.
            List<RowIdOp.RowData> data =
                    AttachmentsOp.getRowIdListWithSort(keyValues, sortingTable, sortingColumn, mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC", mGridSearchController.getFilterList(), mHasOnlyHistory, mHasOnlyOwn);

            // Compares row ids with the current list, so a sync that did not change the attachment
            // set leaves the grid as it is.
            if (!Compare.isRowIdListEqual(mDataSource, data)) {
                mDataSource.clear();
                mDataSource.addAll(data);
                mAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Passes the action to the parent. This assumes the weak reference still holds it.
     */
    @Override
    public void notifyParent(WoActionType type, Bundle bundle) {
        mParentController.get().notifyParent(type, bundle);
    }

    /**
     * Both data-changed and data-deleted trigger a full reload. Every other action type is
     * ignored.
     */
    @Override
    public void notifyChild(WoActionType type, Bundle bundle) {
        switch (type) {
            case NotifyDataChanged:
                notifyDataSetChanged();
                break;
            case NotifyDataDeleted:
                notifyDataSetChanged();
                break;
            default:
                break;

        }
    }

    /**
     * Central reload. It parses the sort column, reloads the work order, rebuilds the shared list
     * with the scope, sort, filter and flags, hands the current filter map to the adapter before
     * redrawing, and then updates the shadow bars.
     */
    private void notifyDataSetChanged() {

        String[] sortColumn = mGridHeaderController.getSortOn().split("\\.");
        String sortingTable = sortColumn.length > 1 ? sortColumn[0] : "";
        String sortingColumn = sortColumn.length > 1 ? sortColumn[1] : "";

        // The work order is reloaded on every call, so a changed location id is picked up.
        WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
        mDataSource.clear();
        HashMap<String, Long> keyValues = new HashMap<>();
        if (mHasWorkOrder) {
            keyValues.put("WorkOrder", workOrder.getRowId());
        }
        if (mHasLocation) {
            keyValues.put("Location", workOrder.getLocationId());
        }
        // Sort direction 0 gives a case-insensitive descending order, and any other value gives
        // case-insensitive ascending.
        mDataSource.addAll(AttachmentsOp.getRowIdListWithSort(keyValues, sortingTable, sortingColumn, mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC", mGridSearchController.getFilterList(), mHasOnlyHistory, mHasOnlyOwn));
        // Must come before the adapter's notifyDataSetChanged so that bound rows highlight the
        // columns filtered right now.
        mAdapter.setFilterList(mGridSearchController.getFilterList());
        mAdapter.notifyDataSetChanged();
        // Needs the fragment's view to exist; refreshShadowBars looks up the bars in it.
        refreshShadowBars(getView());
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. Example:
     * folder /c/Attachments and file /c/Attachments/../x resolve to /c/Attachments/ and /c/x,
     * giving false. An IOException while resolving also gives false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The added separator keeps a sibling folder such as /c/Attachments2/a from matching
            // the prefix /c/Attachments.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the top shadow only while the first row is not fully visible, and the bottom shadow
     * only while the last row is not. Both are hidden for an empty list.
     */
    private void refreshShadowBars(final View rootView) {
        View shadow_top = rootView.findViewById(R.id.gridShadowBarTop);
        View shadow_bottom = rootView.findViewById(R.id.gridShadowBarBottom);
        RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();
        if (mLayoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager castedLayoutManager = (LinearLayoutManager) mLayoutManager;
            // With no items, both bars are hidden, whatever the scroll position.
            if (castedLayoutManager.getItemCount() == 0) {
                shadow_top.setVisibility(View.GONE);
                shadow_bottom.setVisibility(View.GONE);
            } else {
                // Example: with 10 rows, the bottom bar is hidden once position 9 is fully
                // visible. When no row is fully visible, the position is -1, so the bar shows.
                if (castedLayoutManager.findLastCompletelyVisibleItemPosition() == mRecyclerView.getAdapter().getItemCount() - 1) {
                    shadow_bottom.setVisibility(View.GONE);
                } else {
                    shadow_bottom.setVisibility(View.VISIBLE);
                }
                // The top bar is hidden only when row 0 is fully visible.
                if (castedLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    shadow_top.setVisibility(View.GONE);
                } else {
                    shadow_top.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adapter over the shared row-id list. Each row is built from the visible grid columns, and
     * its data is loaded from the database by row id when the row is bound.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentRowViewHolder> {

        private List<RowIdOp.RowData> mDataSource;

        private ArrayList<GridColumn> mGridColumns;
        private HashMap<String, String> mFilterList;
        private int mColorRow;
        private int mColorRowAlt;
        private int mColorRowFilter;

        /**
         * Stable ids come from getItemId, which returns each row's database id.
         */
        public AttachmentAdapter(List<RowIdOp.RowData> dataSource, ArrayList<GridColumn> gridColumns, HashMap<String, String> filterList) {
            mDataSource = dataSource;
            mGridColumns = gridColumns;
            mFilterList = filterList;
            // Must be set before the adapter is attached to the RecyclerView, which onCreateView
            // does after this constructor.
            setHasStableIds(true);
            mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
            mColorRowFilter = AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
        }

        /**
         * All rows share one structure, so viewType is ignored. Each cell container is tagged
         * "Table.Column" for filter highlighting, and its inner view is tagged with the column
         * name for the view holder's lookups.
         */
        @NonNull
        @Override
        public AttachmentRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // get row layout
            LinearLayout rowContainer = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_row, parent, false);
            // Placeholder id 0 until binding. The click handler ignores ids of 0 or less.
            rowContainer.setTag(Long.valueOf(0));

            LinearLayout rowItem;
            for (GridColumn column : mGridColumns) {
                // Hidden columns get no cell at all, so the matching view holder field is null.
                if (column.isVisible()) {
                    // Define item container
                    rowItem = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_row_item, parent, false);
                    // Width comes from the column's settings and height from a fixed row-height
                    // dimen.
                    rowItem.setLayoutParams(new LinearLayout.LayoutParams(column.getWidth(), (int) parent.getResources().getDimension(R.dimen.app_grid_row_height)));
                    rowItem.setTag(column.getTableName() + "." + column.getColumnName());
                    // Define content view
                    TextView textView;
                    // DropDown, numeric and text columns share one text setup, and DateTime uses
                    // an identical one. Column types not listed here get an empty cell container.
                    switch (column.getColumnType()) {
                        case DropDown:
                        case TextViewNumeric:
                        case TextView:
                            textView = new TextView(parent.getContext());
                            textView.setSingleLine();
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTag(column.getColumnName());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            rowItem.addView(textView);
                            break;
                        case ImageView:
                            ImageView imageView = new ImageView(parent.getContext());
                            imageView.setTag(column.getColumnName());
                            imageView.setAdjustViewBounds(true);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            rowItem.addView(imageView);
                            break;
                        case DateTime:
                            textView = new TextView(parent.getContext());
                            textView.setSingleLine();
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTag(column.getColumnName());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            rowItem.addView(textView);
                            break;
                    }

                    rowContainer.addView(rowItem);
                }
            }

            return new AttachmentRowViewHolder(rowContainer);
        }

        /**
         * Tags the row with its id, sets alternating colors, updates cell backgrounds, installs
         * the click handler, then fills in text and the icon from the database row.
         */
        @Override
        public void onBindViewHolder(@NonNull final AttachmentRowViewHolder holder, int position) {
            // The id is stored on the view so the click handler reads it when clicked, not when
            // bound.
            long rowId = mDataSource.get(position).getRowId();
            holder.itemView.setTag(Long.valueOf(rowId));
            // Example: positions 0, 2 and 4 get the row color, and positions 1, 3 and 5 get the
            // alternate color.
            holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);

            // On even rows every cell gets the plain cell drawable. Padding is saved first and set
            // again afterwards, because setting a background drawable can replace the view's
            // padding with the drawable's.
            if (position % 2 == 0) {
                for (int i = 0; i < ((ViewGroup) holder.itemView).getChildCount(); i++) {
                    View view = ((ViewGroup) holder.itemView).getChildAt(i);
                    int top = view.getPaddingTop();
                    int bottom = view.getPaddingBottom();
                    int right = view.getPaddingRight();
                    int left = view.getPaddingLeft();
                    view.setBackgroundResource(R.drawable.app_grid_table_cell);
                    view.setPadding(left, top, right, bottom);
                }
            } else {
                //For every filtered column, the backGroundColor of that cell is set different with padding
                if (mFilterList != null) {
                    // Odd rows visit each filter entry and restyle the cell whose tag matches the
                    // filter key.
                    for (Map.Entry<String, String> entry : mFilterList.entrySet()) {
                        String columnKey = entry.getKey();
                        String columnValue = entry.getValue();
                        // Filter keys are expected in "Table.Column" form, with at least one dot.
                        // Only the first two parts are used to build the tag.
                        String[] columnKeyArray = columnKey.split("\\.");
                        LinearLayout mView = (LinearLayout) holder.itemView.findViewWithTag(columnKeyArray[0] + "." + columnKeyArray[1]);

                        if (mView != null) {
                            int top = mView.getPaddingTop();
                            int bottom = mView.getPaddingBottom();
                            int right = mView.getPaddingRight();
                            int left = mView.getPaddingLeft();
                            // A non-empty filter value colors the cell as filtered. An empty one
                            // sets the plain cell drawable again and restores the padding.
                            if (!columnValue.isEmpty()) {
                                mView.setBackgroundColor(mColorRowFilter);
                            } else {
                                mView.setBackgroundResource(R.drawable.app_grid_table_cell);
                                mView.setPadding(left, top, right, bottom);
                            }
                        }

                    }
                }
            }

            // Opens the attachment: checks the paths, copies the stored file to the attachments
            // folder under its file name, and offers that copy to viewer apps through a chooser.
            // If the file is missing or nothing opens it, an error dialog is shown instead.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag set in onBindViewHolder. It stays 0 when the row was never bound.
                    long attachId = (Long) view.getTag();
                    if(attachId <= 0){
                        return;
                    }
                    boolean fileIsReadable = false;
                    // Reloads the attachment row from the database to get its stored data name and
                    // its file name.
                    AttachmentsOp.RowData rowData = AttachmentsOp.getRow(attachId);

                    boolean showFileReaderError = false;
                    // stored attachment file
                    File attachedFile = new File(ConfigFileUtils.getConfigFolder() + "/" + "Attachments" + "/" + rowData.getData());

                    // determine attachments folder and copy file to attachments folder
                    File attachmentsFolder = new File(ConfigFileUtils.getConfigFolder() + "/" + "Attachments");
                    // The copy that gets shared has the row's file name, so the viewer sees that
                    // name and its extension. The stored file, found by its data name, is left as
                    // it is.
                    File copiedFile = new File(ConfigFileUtils.getConfigFolder() + "/" + "Attachments", rowData.getFileName());
                    // If either path resolves outside the attachments folder, the click is ignored
                    // without any message.
                    if (!isInsideFolder(attachmentsFolder, attachedFile) || !isInsideFolder(attachmentsFolder, copiedFile)) {
                        return;
                    }
                    // Removing the old copy first means that a missing stored file leaves no copy
                    // behind, so control reaches the not-found branch below.
                    if (copiedFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        copiedFile.delete();
                    }
                    // Copies only when the stored file exists. A failed copy is logged, and the
                    // exists check below then decides what follows.
                    if (attachedFile.exists()) {

                        FileChannel src = null;
                        FileChannel dst = null;
                        try {
                            // The whole file is copied in a single channel transfer, from offset 0
                            // for the source's full size.
                            src = new FileInputStream(attachedFile).getChannel();
                            dst = new FileOutputStream(copiedFile).getChannel();
                            src.transferTo(0, src.size(), dst);
                        } catch (IOException e) {
                            LogHelper.LogError("Attachments copy to original name failed.", e);
                        } finally {
                            // Each channel is closed in its own try, so a failure closing one
                            // still closes the other.
                            try {
                                if (src != null && src.isOpen()) {
                                    src.close();
                                }
                            } catch (Exception e) {
                                // do nothing
                            }

                            try {
                                if (dst != null && dst.isOpen()) {
                                    dst.close();
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                    }

                    // The copy is shared through a FileProvider content URI with read permission
                    // granted to the app that receives the intent.
                    if (copiedFile.exists()) {
                        Uri path = FileProvider.getUriForFile(AppContext.getContext(), "com.dalnolia.provider", copiedFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW, path);
                        // Without this flag the viewer app could not read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Intent intentChooser = Intent.createChooser(intent, AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentOpenFile));
                        // Asks which activities can view the plain intent (not the chooser). With
                        // none, the copy is deleted and the no-reader dialog is shown.
                        List<ResolveInfo> resInfoList = AppContext.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        // Are there any apps that can handle the document?
                        if (resInfoList != null && resInfoList.size() > 0) {

                            // This tries to open the document, if something goes wrong, it gives an error

                            try {
                                // Needed because the chooser is started from the application
                                // context rather than an activity.
                                intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.getContext().startActivity(intentChooser);
                                fileIsReadable = true;
                            } catch (ActivityNotFoundException ignore) {
                                // do nothing
                            }

                        } else {
                            // The same path as copiedFile, rebuilt here so the unused copy can be
                            // removed.
                            File file = new File(ConfigFileUtils.getConfigFolder() + "/" + "Attachments" + "/" + rowData.getFileName());
                            if (file.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                file.delete();
                            }
                        }
                        // Stays false when no app handled the file or when starting the chooser
                        // threw ActivityNotFoundException.
                        if (!fileIsReadable) {
                            // File is not readable, show dialog
                            showFileReaderError = true;
                        }
                    } else {
                        // no file found, show dialog
                        AttachmentsOp.setDeletionDate(attachId);
                        // Missing file: the attachment row is first given a deletion date, then a
                        // close-only dialog reports the file error. This branch never sets
                        // showFileReaderError, so only one dialog appears.
                        DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small,
                                new DialogFragmentListener() {
                                    @Override
                                    public void onDialogViewCreated(DialogFragment dialogFragment) {
                                        // Inspect the dialog view
                                        ((DialogAlertFragment) dialogFragment).getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentErrorFileReaderTitle));
                                        ((DialogAlertFragment) dialogFragment).getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentFileError));
                                        ((DialogAlertFragment) dialogFragment).getCustomDialogLayout().setVisibility(View.GONE);
                                        ((DialogAlertFragment) dialogFragment).getDialogPositiveButton().setVisibility(View.GONE);
                                        ((DialogAlertFragment) dialogFragment).getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentErrorFileReaderClose));
                                    }

                                    @Override
                                    public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle outState) {
                                        return true;
                                    }
                                }).show(WorkOrderAttachmentFragment.this.getFragmentManager(), DialogAlertFragment.class.getName());
                    }

                    // Close-only dialog for the case where the copy exists but no app could open
                    // it.
                    if (showFileReaderError) {
                        // show dialog
                        DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small,
                                new DialogFragmentListener() {
                                    @Override
                                    public void onDialogViewCreated(DialogFragment dialogFragment) {
                                        // Inspect the dialog view
                                        ((DialogAlertFragment) dialogFragment).getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentErrorFileReaderTitle));
                                        ((DialogAlertFragment) dialogFragment).getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentNoFileReader));
                                        ((DialogAlertFragment) dialogFragment).getCustomDialogLayout().setVisibility(View.GONE);
                                        ((DialogAlertFragment) dialogFragment).getDialogPositiveButton().setVisibility(View.GONE);
                                        ((DialogAlertFragment) dialogFragment).getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentErrorFileReaderClose));
                                    }

                                    @Override
                                    public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle outState) {
                                        return true;
                                    }
                                }).show(WorkOrderAttachmentFragment.this.getFragmentManager(), DialogAlertFragment.class.getName());
                    }
                }
            });

            // Loads the full attachment row for each bind, using the id from the shared list.
            AttachmentsOp.RowData rowData = AttachmentsOp.getRow(rowId);

            if (holder.tvDescription != null) {
                holder.tvDescription.setText(rowData.getDescription());
            }
            if (holder.tvMutationDate != null) {
                holder.tvMutationDate.setText(DateOp.formatToUILocaleDateTime(rowData.getMutationDate(), AppPreferences.AppCultureInfo()));
            }
            if (holder.tvDataOwner != null) {
                // Shows the translated data-owner label, or the raw owner when no translation
                // exists.
                String dataowner = ATTACHMENT_DATA_OWNER_TRANSLATION_TAG + rowData.getDataOwner();
                holder.tvDataOwner.setText(AppPreferences.getTranslation(dataowner, rowData.getDataOwner()));
            }
            if (holder.tvFileName != null) {
                holder.tvFileName.setText(rowData.getFileName());
            }


            //Set default attachment iconPic
            if (holder.ivPicture != null) {
            // A description containing either of the two history markers gets the PDF icon,
            // whatever the file's extension.
            if (rowData.getDescription().contains("Work Orderer History:") ||
                    rowData.getDescription().contains("Werkbon Historie:")) {
                holder.ivPicture.setImageResource(R.drawable.attachments_pdf);
            } else if (rowData.getDescription().contains("Questionnaire History:") ||
                        rowData.getDescription().contains("Vragenlijst Historie:")) {
                holder.ivPicture.setImageResource(R.drawable.attachments_pdf);
            } else {
                FileType fileType;
                try {
                    // The extension is the text after the last dot. Example: "report.Docx" gives
                    // "Docx", which becomes DOCX. A name with no dot gives the whole name, which
                    // usually matches no constant.
                    String extension = rowData.getFileName().substring(rowData.getFileName().lastIndexOf(".") + 1);
                    // valueOf throws for names that match no constant, and that throw is caught
                    // below as UNKNOWN. Locale.ROOT keeps upper-casing the same under every device
                    // locale.
                    fileType = FileType.valueOf(extension.toUpperCase(Locale.ROOT));
                } catch (Exception e) {
                    fileType = FileType.UNKNOWN;
                }
                switch (fileType) {
                    case DOC:
                        holder.ivPicture.setImageResource(R.drawable.attachments_word);
                        break;
                    case DOCX:
                        holder.ivPicture.setImageResource(R.drawable.attachments_word);
                        break;
                    case TXT:
                        holder.ivPicture.setImageResource(R.drawable.attachments_text);
                        break;
                    case XLS:
                        holder.ivPicture.setImageResource(R.drawable.attachments_excel);
                        break;
                    case XLSX:
                        holder.ivPicture.setImageResource(R.drawable.attachments_excel);
                        break;
                    case PDF:
                        holder.ivPicture.setImageResource(R.drawable.attachments_pdf);
                        break;
                    case JPG:
                        holder.ivPicture.setImageResource(R.drawable.attachments_image);
                        break;
                    case PNG:
                        holder.ivPicture.setImageResource(R.drawable.attachments_image);
                        break;
                    case JPEG:
                        holder.ivPicture.setImageResource(R.drawable.attachments_image);
                        break;
                    case ZIP:
                        holder.ivPicture.setImageResource(R.drawable.attachments_zip);
                        break;
                    default:
                        holder.ivPicture.setImageResource(R.drawable.attachments);
                        break;
                }
            }
          }

        }

        /**
         * Called from the fragment's notifyDataSetChanged before redrawing, so the next binds
         * highlight against this map.
         */
        public void setFilterList(HashMap<String, String> updatedFilterList) {
            mFilterList = updatedFilterList;
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }

        /**
         * Returns database row ids, which stay the same when the list is sorted or reloaded, as
         * the stable-id setting requires.
         */
        @Override
        public long getItemId(int position) {
            return mDataSource.get(position).getRowId();
        }


        public void setAttachmentActionListener() {

        }

        /**
         * Caches the views for each cell by their column-name tag. A field is null when its column
         * is hidden, so the binding code checks each one before use.
         */
        private class AttachmentRowViewHolder extends RecyclerView.ViewHolder {

            public ImageView ivPicture;
            public TextView tvDescription;
            public TextView tvMutationDate;
            public TextView tvDataOwner;
            public TextView tvFileName;


            /**
             * findViewWithTag searches the whole row, so each lookup finds the view created for
             * that column in onCreateViewHolder.
             */
            public AttachmentRowViewHolder(View itemView) {
                super(itemView);
                ivPicture = (ImageView) itemView.findViewWithTag("Picture");
                tvDescription = (TextView) itemView.findViewWithTag("Description");
                tvMutationDate = (TextView) itemView.findViewWithTag("MutationDate");
                tvDataOwner = (TextView) itemView.findViewWithTag("DataOwner");
                tvFileName = (TextView) itemView.findViewWithTag("FileName");

            }
        }

    }

    /**
     * Icon categories. The constant names are matched against the upper-cased file extension by
     * valueOf. The dotted text is returned only by toString.
     */
    public enum FileType {

        DOC(".doc"),
        DOCX(".docx"),
        XLS(".xls"),
        XLSX(".xlsx"),
        TXT(".txt"),
        JPG(".jpg"),
        PDF(".pdf"),
        PNG(".png"),
        ZIP(".zip"),
        JPEG(".jpeg"),
        UNKNOWN("unknown");

        /**
         * Dotted extension text, or "unknown" for UNKNOWN.
         */
        private final String text;

        FileType(final String text) {
            this.text = text;
        }

        /**
         * Returns the dotted text instead of the constant name, so toString and valueOf do not
         * take the same form.
         */
        @Override
        public String toString() {
            return text;

        }

    }

}
