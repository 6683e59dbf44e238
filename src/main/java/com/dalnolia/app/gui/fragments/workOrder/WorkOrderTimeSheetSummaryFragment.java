/*
 * Shows one work order's timesheet rows grouped per user in a RecyclerView, fills in missing user
 * start and end times from the recorded Simon times and the configured rounding, and totals travel
 * and work minutes. refreshTimeSheetSummaryDataSource builds the shared list mTimeSheetDataSource
 * from TimeSheetOp queries, putting a header entry (negative or zero row id) before each user's
 * rows. TimeSheetSummaryAdapter binds that list and reads each row again from TimeSheetOp. Binding
 * carries state from one row to the next, and fragment fields collect the totals until the last
 * position is bound and writes them to the footer. Refreshes come from onCreateView, TimeSheet
 * sync broadcasts, the RefreshTimeSheet child notification and copying or deleting a user's rows;
 * all but the first are followed by notifyDataSetChanged.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.GridHeaderController;
import com.dalnolia.app.gui.fragments.GridHeaderController.GridHeaderListener;
import com.dalnolia.app.gui.fragments.GridSettingsControllerFragment;
import com.dalnolia.app.gui.fragments.TimeSheetManagementFragment;
import com.dalnolia.app.gui.fragments.UserListFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the timesheet child of a work order screen, as the host for user list and timesheet
 * management dialogs, and as a sync observer; of the interface callbacks that receive events, only
 * notifyChild and onSyncDataReceived do anything here.
 */
public class WorkOrderTimeSheetSummaryFragment extends Fragment implements IOnWorkOrderAction, IOnUserAction, ISyncDataTaskObserver {

    /**
     * Key for the planning row id in the arguments bundle. Every read casts the stored Object to
     * long, so the entry must hold a Long by the time any read runs.
     */
    private static final String ARG_PLANNING_ID = "planningId";

    /**
     * Passed with GRID_COLUMNS to GridSettings.loadGridSettings alongside the default column
     * specs.
     */
    private static final int GRID_COLUMNS_VERSION = 1;
    /**
     * Default column specs, each written as Table.Column.Type.Visibility. The column names also
     * serve as view tags: onCreateViewHolder tags each cell's inner view with its column name, and
     * TimeSheetSummaryRowHolder finds the views by the same literal strings, so a renamed column
     * must be renamed there too. The three Simon columns start hidden.
     */
    private static final String[] GRID_COLUMNS = new String[]{
            "TimeSheet.ActionPicture." + GridColumn.ColumnType.ImageView + "." + GridColumn.Visibility.Show,
            "TimeSheet.UserInterval." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
            "TimeSheet.UserStart." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Show,
            "TimeSheet.UserEnd." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Show,
            "TimeSheet.SimonStart." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Hide,
            "TimeSheet.SimonEnd." + GridColumn.ColumnType.DateTime + "." + GridColumn.Visibility.Hide,
            "TimeSheet.SimonInterval." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Hide,
            "TimeSheet.Action." + GridColumn.ColumnType.TextView + "." + GridColumn.Visibility.Show,
    };

    /**
     * Ordering passed to TimeSheetOp.getRowIdList. Ordering by UserId keeps each user's rows next
     * to each other, which both sortRowIdList and the header insertion in
     * refreshTimeSheetSummaryDataSource depend on.
     */
    private static final String TIMESHEET_ORDERBY = "UserId, DATETIME(UserStart)";

    /**
     * One list instance shared by reference with the adapter. A header entry carries the negated
     * id of its user's first timesheet row, the lone header shown when there are no rows carries
     * 0, and real rows carry positive ids. The list is only cleared and refilled, never
     * reassigned, so the adapter always sees the current contents.
     */
    private List<RowIdOp.RowData> mTimeSheetDataSource = new ArrayList<>();
    /**
     * User ids in the order their groups appear, rebuilt by each refresh. Its indexes drive the
     * alternating group colours, and it is handed to UserListFragment in the add-colleague dialog.
     */
    private ArrayList<Long> mCurrentTimeSheetUserIds = new ArrayList<>();
    private RecyclerView mRvTimeSheetSummaryList;

    /**
     * Created in onCreateView around mTimeSheetDataSource; refresh paths call notifyDataSetChanged
     * on it.
     */
    private TimeSheetSummaryAdapter mTimeSheetSummaryAdapter;
    /**
     * Column settings shared by the header controller and the adapter, so header cells and row
     * cells follow the same order, widths and visibility.
     */
    private ArrayList<GridColumn> mTimeSheetSummaryGridColumns;
    private GridHeaderController mGridHeaderController;
    /**
     * Created in onCreateView, registered in onResume, unregistered in onPause and onDestroyView,
     * then set to null in onDestroyView.
     */
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    /**
     * Travel minutes (Travel and TravelBack rows) summed while rows bind; each refresh resets it
     * to 0.
     */
    private int mTotalTravelMinutes;
    /**
     * Work minutes summed while Work rows bind; each refresh resets it to 0.
     */
    private int mTotalWorkMinutes;
    /**
     * Row ids already added to the totals, so a row rebound after scrolling is not counted twice;
     * cleared together with the totals.
     */
    private HashSet<Long> mTotaledRowIds = new HashSet<>();

    /**
     * Copies the logged-in user's timesheet rows for this work order to a colleague picked in a
     * full-screen user list dialog.
     */
    private OnClickListener mAddColleagueClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without timesheet rows there is nothing to copy to a colleague
            if (mTimeSheetDataSource.size() <= 1) {
                // Give alert dialog to user (notify user there are no times to copy)
                DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                    /** Create dialog custom view objects */
                    @Override
                    public void onDialogViewCreated(DialogFragment dialogFragment) {
                        DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;
                        dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetNoTimesTitle));
                        dlgFrag.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetNoTimesMessage));
                        // Only the message and the negative button are shown, and the dismiss
                        // handler just returns true.
                        dlgFrag.getCustomDialogLayout().setVisibility(View.GONE);
                        dlgFrag.getDialogPositiveButton().setVisibility(View.GONE);
                        dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetNoTimesButtonNegative));
                    }

                    @Override
                    public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle args) {
                        return true;
                    }
                }).show(getChildFragmentManager(), DialogAlertFragment.class.getName());
            }
            else {
                // The fragment in the main overlay container is later cast to IOnUserAction and
                // given to UserListFragment as its listener. It must implement that interface or
                // the cast throws ClassCastException.
                Fragment parentFragment =  getFragmentManager().findFragmentById(R.id.app_main_overlay_container);

                // Give alert with get users list (where list self add as fragment)
                DialogAlertFragment.newInstance(DialogAlertFragmentSize.FullScreen, new DialogFragmentListener() {
                    @Override
                    public void onDialogViewCreated(DialogFragment dialogFragment) {
                        // Create dialog custom view objects
                        final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;
                        // The dialog's own body is hidden and its custom body instead hosts the
                        // user list fragment added below.
                        dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_User_List_Title));
                        dlgFrag.getDialogBody().setVisibility(View.GONE);
                        dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                        dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_User_List_Confirm));
                        dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_User_List_Cancel));

                        // The dialog's menu button opens help for the user list, using the
                        // dialog's child fragment manager rather than this fragment's.
                        dlgFrag.getDialogMenuButton().setVisibility(View.VISIBLE);
                        dlgFrag.getDialogMenuButton().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogHelpFragment.newInstance(mUserListHelpDialogListener).show(dlgFrag.getChildFragmentManager(), DialogHelpFragment.class.getName());
                            }
                        });

                        // The user list goes into the dialog's custom body through the dialog's
                        // child fragment manager, which is the manager the dismiss handler
                        // searches.
                        FragmentManager childFragmentManager = dlgFrag.getChildFragmentManager();
                        FragmentTransaction transaction = childFragmentManager.beginTransaction();
                        // mCurrentTimeSheetUserIds passes the ids of the users who already have
                        // rows shown in this summary.
                        UserListFragment userListFragment = UserListFragment.newInstance((IOnUserAction) parentFragment, mCurrentTimeSheetUserIds);
                        // Tagged with the class name so the dismiss handler can find the same
                        // instance again by that tag.
                        transaction.replace(dlgFrag.getCustomDialogBody().getId(), userListFragment, UserListFragment.class.getName());
                        transaction.commit();
                    }

                    @Override
                    public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle args) {
                        // Dismiss the dialog
                        if (args != null && args.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                            // A missing result string falls back to Unknown, which matches no
                            // branch below, so nothing is copied.
                            DialogAlertFragmentResult result = DialogAlertFragmentResult.valueOf(args.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                            // Handle users result from Users list fragment
                            if (result == DialogAlertFragmentResult.Positive) {
                                DialogAlertFragment dialogAlertFragment = (DialogAlertFragment) dialogFragment;
                                // Looked up by the tag set when the dialog view was created.
                                UserListFragment userListFragment = (UserListFragment) dialogAlertFragment.getChildFragmentManager().findFragmentByTag(UserListFragment.class.getName());
                                long userId = userListFragment.getSelectedUserId();

                                // Get the workorder row
                                WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
                                // Passes the logged-in user id along with the work order id, and
                                // the result is then moved through sortRowIdList like the other
                                // queries.
                                List<RowIdOp.RowData> rowIdDatas = TimeSheetOp.getRowIdList(
                                        workOrderData.getRowId(),
                                        AppPreferences.getLoggedInUserId(),
                                        TIMESHEET_ORDERBY
                                );
                                List<RowIdOp.RowData> rowIdListSorted = sortRowIdList(rowIdDatas);
                                // Each template row is read again by id; rows that are missing or
                                // have a non-positive id are skipped.
                                for (RowIdOp.RowData rowIdData : rowIdListSorted) {
                                    TimeSheetOp.RowData timeSheetTemplateRowData = TimeSheetOp.getRow(rowIdData.getRowId());
                                    if (timeSheetTemplateRowData != null && timeSheetTemplateRowData.getRowId() > 0) {
                                        // A fresh empty row receives only the action and the four
                                        // time values. The work order id comes from the template
                                        // row and the picked user id is passed separately to
                                        // updateLocalTimeSheetInformation.
                                        TimeSheetOp.RowData timeSheetData = TimeSheetOp.getEmptyRow();
                                        timeSheetData.setAction(timeSheetTemplateRowData.getAction());
                                        timeSheetData.setUserStart(timeSheetTemplateRowData.getUserStart());
                                        timeSheetData.setUserEnd(timeSheetTemplateRowData.getUserEnd());
                                        timeSheetData.setSimonStart(timeSheetTemplateRowData.getSimonStart());
                                        timeSheetData.setSimonEnd(timeSheetTemplateRowData.getSimonEnd());

                                        TimeSheetOp.updateLocalTimeSheetInformation(
                                                timeSheetTemplateRowData.getWorkOrderId(),
                                                userId,
                                                timeSheetData
                                        );
                                    }
                                }

                                // Refresh the time sheet summary fragment
                                refreshTimeSheetSummaryDataSource();
                                // The refresh refills the shared list in place, so
                                // notifyDataSetChanged is enough for the adapter to rebind
                                // everything.
                                mTimeSheetSummaryAdapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                }).show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
            }
        }
    };

    /**
     * The settings icon opens the help dialog, whose grid settings controller edits this grid's
     * column layout.
     */
    private OnClickListener mSettingsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelpFragment.newInstance(mTimeSheetSummaryHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /**
     * Help content for the summary grid: a title, one link and the grid settings controller.
     */
    private HelpDialogFragmentListener mTimeSheetSummaryHelpDialogListener = new HelpDialogFragmentListener() {

        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_WorkOrderTimeSheetSummarySettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{
                    AppPreferences.getTranslation(R.string.App_WorkOrderTimeSheetSummarySettings_Youtube)
            };
        }

        @Override
        public Fragment getGridSettingsController() {
            // The controller uses the same App_WorkOrderSideBar_TimeSheet_Summary resource string
            // that onCreateView uses to load the grid settings, so both work on the same saved
            // layout.
            return GridSettingsControllerFragment.newInstance(
                    AppPreferences.getTranslation(R.string.App_WorkOrderTimeSheetSummarySettings_SettingsLabel),
                    AppPreferences.getTranslation(R.string.App_WorkOrderTimeSheetSummarySettings_GridSettings),
                    getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary),
                    null,
                    new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
                        @Override
                        public void onGridSettingsUpdated() {
                            // After a settings change the parent is told the grid structure
                            // changed, with this grid's key as Origin. get() is called directly on
                            // the weak reference, so the parent set by newInstance or onAttach
                            // must still be reachable then.
                            Bundle notifyArgs = new Bundle();
                            notifyArgs.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary));
                            mParentController.get().notifyParent(IOnWorkOrderAction.WoActionType.NotifyGridStructureChanged, notifyArgs);
                        }
                    }
            );
        }
    };

    /**
     * Help content for the add-colleague user list; it supplies only a title and links.
     */
    private HelpDialogFragmentListener mUserListHelpDialogListener = new HelpDialogFragmentListener() {

        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_UserListSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{
                    AppPreferences.getTranslation(R.string.App_UserListSettings_Youtube)
            };
        }

    };

    /**
     * Header listener without sort handling; onCreateView marks every column as not sortable.
     */
    private GridHeaderListener mGridHeaderListener = new GridHeaderListener() {

        @Override
        public void onColumnSort() {

        }

        @Override
        public View getView() { return null; }
    };

    /**
     * Weak so the fragment does not keep its parent reachable. It starts empty, is set by
     * newInstance, and is replaced in onAttach when the host context implements
     * IOnWorkOrderAction.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public WorkOrderTimeSheetSummaryFragment() {
        // Creating the bundle here lets newInstance fetch it and extend it; newInstance then
        // stores the planning id under this same key as a long.
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
        setArguments(args);
    }

    /**
     * Factory method to generate a new instance of the fragment for a planning.
     *
     * @param rowId the planning id to show the timesheet summary for
     * @return A new instance of fragment WorkOrderTimeSheetSummaryFragment.
     */
    public static WorkOrderTimeSheetSummaryFragment newInstance(long rowId, IOnWorkOrderAction parent) {
        WorkOrderTimeSheetSummaryFragment f = new WorkOrderTimeSheetSummaryFragment();

        // Set before the fragment is attached; onAttach may later replace it with the activity.
        f.mParentController = new WeakReference<>(parent);

        final Bundle args = f.getArguments();
        // Replaces the constructor's value for ARG_PLANNING_ID with the row id, which later reads
        // cast back to long.
        args.putLong(ARG_PLANNING_ID, rowId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an activity that implements the interface replaces the parent given to newInstance.
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_fragment_block_timesheet_summary, container, false);

        // Saved settings for this grid are loaded against the default specs and version, then put
        // in display order.
        mTimeSheetSummaryGridColumns = GridSettings.loadGridSettings(
                getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary),
                GRID_COLUMNS,
                GRID_COLUMNS_VERSION
        );
        mTimeSheetSummaryGridColumns = GridSettings.orderGridColumns(mTimeSheetSummaryGridColumns);
        // All sorting is turned off because mGridHeaderListener ignores sort requests.
        for (GridColumn column : mTimeSheetSummaryGridColumns) {
            column.setSortable(false);
        }
        mGridHeaderController = GridHeaderController.newInstance(mTimeSheetSummaryGridColumns, mGridHeaderListener);

        TextView txtTitle = (TextView) rootView.findViewById(R.id.title);
        txtTitle.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetTitle));
        TextView txtTotalTravel = (TextView) rootView.findViewById(R.id.tvTotalTravel);
        txtTotalTravel.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetTotalTravel));
        TextView txtTotalWork = (TextView) rootView.findViewById(R.id.tvTotalWork);
        txtTotalWork.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetTotalWork));
        TextView txtAddColleague = (TextView) rootView.findViewById(R.id.tvAddColleague);
        txtAddColleague.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetAddColleague));
        TextView txtUserRoundings = (TextView) rootView.findViewById(R.id.tvTimeSheetRounding);
        txtUserRoundings.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetRounding) + ": ");
        // The rounding shown here is read once when the view is created; onBindViewHolder reads it
        // again for every row it binds.
        int timeSheetSummaryRounding = GeneralSettingsOp.getRow().getTimeRegistrationRounding();
        TextView txtUserRoundingsValue = (TextView) rootView.findViewById(R.id.tvTimeSheetRoundingValue);
        txtUserRoundingsValue.setText(Integer.toString(timeSheetSummaryRounding));

        LinearLayout llGridHeaderBar = (LinearLayout) rootView.findViewById(R.id.timeSheetSummaryGridHeaderBar);
        // The header bar is built from the same column list the adapter uses for its cells.
        llGridHeaderBar.addView(mGridHeaderController.createGridHeader(inflater, container));

        // The adapter holds mTimeSheetDataSource, which is still empty at this point; the refresh
        // below fills that same list in place.
        mTimeSheetSummaryAdapter = new TimeSheetSummaryAdapter(mTimeSheetDataSource, mTimeSheetSummaryGridColumns);
        mTimeSheetSummaryAdapter.setTimeSheetSummaryActionListener();
        mRvTimeSheetSummaryList = (RecyclerView) rootView.findViewById(R.id.rvTimeSheetSummaryList);
        mRvTimeSheetSummaryList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvTimeSheetSummaryList.setAdapter(mTimeSheetSummaryAdapter);

        refreshTimeSheetSummaryDataSource();

        ImageView imgSettings = (ImageView) rootView.findViewById(R.id.settings_icon);
        imgSettings.setOnClickListener(mSettingsClickListener);

        LinearLayout llAddColleague = (LinearLayout) rootView.findViewById(R.id.llAddColleague);
        llAddColleague.setOnClickListener(mAddColleagueClickListener);

        // The receiver is only created here, and onResume registers it without a null check, so
        // onResume relies on onCreateView having run first.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);
        return rootView;
    }

    //region lifecycle methods
    @Override
    public void onResume() {
        super.onResume();
        // Sync broadcasts are handled only between onResume and onPause.
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a receiver that onDestroyView has already cleared.
        if(mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered here as well, then dropped; the next onCreateView creates a new receiver.
        if(mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        mSyncDataReceiver = null;
        super. onDestroyView();
    }
    //endregion

    //region ISyncDataTaskObserver implementation
    @Override
    public void onSyncDataReceived(String tableName) {
        // Only syncs of the TimeSheet table matter, and the name match ignores case.
        if("TimeSheet".equalsIgnoreCase(tableName)) {

            // Get current (relevant) fields
            WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
            // Builds the current id list with the same query and sort that
            // refreshTimeSheetSummaryDataSource uses.
            List<RowIdOp.RowData> rowIdList = sortRowIdList(TimeSheetOp.getRowIdList(
                    workOrderData.getRowId(),
                    TIMESHEET_ORDERBY
            ));

            // Check if there are updates to the available items
            if(!Compare.isRowIdListEqual(this.mTimeSheetDataSource, rowIdList)) {
                // Assign list to section list
                refreshTimeSheetSummaryDataSource();
                mTimeSheetSummaryAdapter.notifyDataSetChanged();
            }
        }
    }
    //endregion

    // Sort the timesheet row id list, and move logged in user timesheet rows to top
    public List<RowIdOp.RowData> sortRowIdList(List<RowIdOp.RowData> rowIdList) {
        // Empty input is returned as the same list.
        if (rowIdList.size() == 0) {
            return rowIdList;
        }

        // If the first row already belongs to the logged-in user, the list is returned unchanged.
        TimeSheetOp.RowData timeSheetData = TimeSheetOp.getRow(rowIdList.get(0).getRowId());
        if (timeSheetData.getUserId() == AppPreferences.getLoggedInUserId()) {
            return rowIdList;
        }

        // Example with logged-in user 7 and input [A(3), B(3), C(7), D(9)]: A and B are skipped, C
        // is moved to the found list and removed, then D stops the loop because found is
        // non-empty, giving [C, A, B, D]. Stopping at the first non-matching row after a match
        // only collects all of the user's rows when they are contiguous, as TIMESHEET_ORDERBY
        // makes them.
        List<RowIdOp.RowData> rowIdListFound = new ArrayList<>();
        Iterator<RowIdOp.RowData> rowIdIterator = rowIdList.iterator();
        while(rowIdIterator.hasNext()) {
            RowIdOp.RowData rowIdData = rowIdIterator.next();
            timeSheetData = TimeSheetOp.getRow(rowIdData.getRowId());
            if (timeSheetData.getUserId() == AppPreferences.getLoggedInUserId()) {
                rowIdListFound.add(rowIdData);
                // Removing through the iterator avoids ConcurrentModificationException during the
                // scan. The caller's list itself is changed and then returned.
                rowIdIterator.remove();
            }
            else if (rowIdListFound.size() > 0) {
                break;
            }
        }

        // Found rows go back to the front in their original order.
        rowIdList.addAll(0, rowIdListFound);

        return rowIdList;
    }

    //region IOnWorkOrderAction Methods
    @Override
    public void notifyParent(WoActionType actionType, Bundle args) {

    }

    @Override
    public void notifyChild(WoActionType actionType, Bundle args) {
        // Only RefreshTimeSheet is handled; other action types are ignored.
        if (actionType == WoActionType.RefreshTimeSheet) {
            refreshTimeSheetSummaryDataSource();
            mTimeSheetSummaryAdapter.notifyDataSetChanged();
        }
    }
    //endregion

    //region IOnUserAction Implementation
    @Override
    public void onUserActionExecuted(UserActionType actionType, Bundle args) {

    }
    //endregion

    private void refreshTimeSheetSummaryDataSource() {
        // Rebuilds mTimeSheetDataSource as one header entry per run of a user's rows, each
        // followed by those rows. Example: rows 10 and 11 of user 3 and row 12 of user 7, with
        // user 7 logged in. The sort gives [12, 10, 11], and the result is [-12, 12, -10, 10, 11]
        // with user ids [7, 3].
        WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
        List<RowIdOp.RowData> timeSheetRowIds = sortRowIdList(TimeSheetOp.getRowIdList(
                workOrderData.getRowId(),
                TIMESHEET_ORDERBY
        ));

        List<RowIdOp.RowData> rowIdLists = new ArrayList<>();

        // User ids are rebuilt together with the headers so their indexes match the group order.
        mCurrentTimeSheetUserIds.clear();
        if (timeSheetRowIds.size() > 0) {
            // Starting at 0 means the first row with a positive user id always opens a group.
            long singleUserId = 0;
            for (int rowIndex = 0; rowIndex < timeSheetRowIds.size(); rowIndex++) {
                RowIdOp.RowData rowIdData = timeSheetRowIds.get(rowIndex);
                // Entries with a missing or non-positive row id, and rows without a positive user
                // id, are left out of the list.
                if (rowIdData != null && rowIdData.getRowId() > 0) {
                    TimeSheetOp.RowData timeSheetData = TimeSheetOp.getRow(rowIdData.getRowId());
                    if (timeSheetData != null && timeSheetData.getUserId() > 0) {
                        // A new header is opened whenever the user differs from the previous kept
                        // row.
                        if (singleUserId != timeSheetData.getUserId()) {
                            // Add group header row for this user (negative row id)
                            rowIdLists.add(RowIdOp.getNewRowData(-timeSheetData.getRowId()));

                            singleUserId = timeSheetData.getUserId();
                            mCurrentTimeSheetUserIds.add(singleUserId);
                        }

                        // Add actual timesheet row
                        rowIdLists.add(rowIdData);
                    }
                }
            }
        }
        else {
            // Add empty group row for the logged in user
            rowIdLists.add(RowIdOp.getNewRowData(0));
        }

        // Filled in place because the adapter holds this same list instance.
        this.mTimeSheetDataSource.clear();
        this.mTimeSheetDataSource.addAll(rowIdLists);

        // Totals restart at 0 because onBindViewHolder adds each row's minutes again as it binds.
        // Clearing mTotaledRowIds lets every row be counted once more.
        mTotalTravelMinutes = 0;
        mTotalWorkMinutes = 0;
        mTotaledRowIds.clear();
    }

    /**
     * Binds header and timesheet entries into one shared row layout and shows one half or the
     * other. mFirstRowOfUserTimeSheet and mTmpPreviousRowUserEnd carry state from one bind to the
     * next and are reset at every header, so a row's derived start depends on which row was bound
     * just before it.
     */
    private class TimeSheetSummaryAdapter extends RecyclerView.Adapter<TimeSheetSummaryRowHolder> {

        private List<RowIdOp.RowData> mTimeSheetSummaryDataSource;
        private ArrayList<GridColumn> mGridColumns;
        /**
         * Background of the last bound entry, taken from getUserColor.
         */
        private int mCurrentColorRow;
        private int mColorRow;
        private int mColorRowAlt;

        /**
         * True until the first row after a header derives its start; only that row gets the
         * 5-minute rounding.
         */
        private boolean mFirstRowOfUserTimeSheet = true;
        /**
         * End time of the last bound row, whether derived or stored; null right after a header.
         */
        private Date mTmpPreviousRowUserEnd;

        public TimeSheetSummaryAdapter(List<RowIdOp.RowData> dataSource, ArrayList<GridColumn> gridColumns) {
            //assign the data source to this adapter
            this.mTimeSheetSummaryDataSource = dataSource;
            // Stable ids come from getItemId, which returns the row id. Headers use negated ids
            // and the empty header uses 0, so they never share an id with a positive row.
            this.mGridColumns = gridColumns;

            // Assume that each item has a unique ID (based on the row id)
            setHasStableIds(true);

            // The two background colours that alternate between user groups.
            mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
            mCurrentColorRow = mColorRow;
        }

        private int getUserColor(long userId) {
            // Colour from the user's group index: odd indexes get mColorRow and even ones
            // mColorRowAlt. A user missing from mCurrentTimeSheetUserIds gives -1, and -1 % 2 is
            // -1 in Java, so that user also gets mColorRowAlt. This is the case for the empty
            // header, because the list is empty then.
            int groupIndex = mCurrentTimeSheetUserIds.indexOf(userId);
            return groupIndex % 2 == 1 ? mColorRow : mColorRowAlt;
        }

        @NonNull
        @Override
        public TimeSheetSummaryRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder gets cells only for visible columns, in column order. Holder fields for
            // hidden columns stay null, which is why binding checks each one for null.
            LinearLayout rowLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_grid_timesheet_summary_row, parent, false);

            LinearLayout llSummaryRow = (LinearLayout) rowLayout.findViewById(R.id.llTimeSheet_Summary_Row);
            // Tag 0 on the row container; binding tags the item view with the row id instead.
            llSummaryRow.setTag(0L);

            //set the view's size, margins, paddings and layout parameters
            for (GridColumn gridColumn : mGridColumns) {
                // Only create columns when visible
                if (gridColumn.isVisible()) {
                    LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.app_grid_row_item, parent, false);
                    // Cell width comes from the column settings and height from
                    // app_grid_row_height.
                    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(gridColumn.getWidth(), (int) parent.getResources().getDimension(R.dimen.app_grid_row_height));
                    linearLayout.setLayoutParams(layoutParams);
                    // The cell container is tagged Table.Column; its inner view below is tagged
                    // with just the column name, which is what the holder looks up.
                    linearLayout.setTag(gridColumn.getTableName() + "." + gridColumn.getColumnName());

                    switch(gridColumn.getColumnType()) {
                        case ImageView: {
                            ImageView imageView = new ImageView(parent.getContext());
                            imageView.setTag(gridColumn.getColumnName());
                            imageView.setAdjustViewBounds(true);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            linearLayout.addView(imageView);
                            break;
                        }
                        // Numeric text columns are built exactly like plain text columns.
                        case TextViewNumeric:
                        case TextView: {
                            TextView textView = new TextView(parent.getContext());
                            textView.setSingleLine();
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTag(gridColumn.getColumnName());

                            // Set style
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            textView.setGravity(Gravity.CENTER_VERTICAL);

                            linearLayout.addView(textView);
                            break;
                        }
                        // DateTime cells are plain text views; binding writes the formatted dates
                        // into them.
                        case DateTime: {
                            TextView textView = new TextView(parent.getContext());
                            textView.setSingleLine();
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTag(gridColumn.getColumnName());

                            // Set style
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
                            textView.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
                            textView.setGravity(Gravity.CENTER_VERTICAL);

                            linearLayout.addView(textView);
                            break;
                        }
                        // Other column types get an empty cell container.
                        default:
                            break;
                    }
                    ((LinearLayout) rowLayout.findViewById(R.id.llTimeSheet_Summary_Row)).addView(linearLayout);
                }
            }

            //create a ViewHolder to hold on to these row references
            TimeSheetSummaryRowHolder rowHolder = new TimeSheetSummaryRowHolder(rowLayout);
            return rowHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull TimeSheetSummaryRowHolder holder, int position) {
            // Positive ids are timesheet rows; 0 and negative ids are user group headers.
            long rowId = this.mTimeSheetSummaryDataSource.get(position).getRowId();

            // Single timesheet item
            if (rowId > 0) {
                // Holders are reused for both kinds of entry, so each branch sets the visibility
                // of both halves.
                holder.llTimeSheetSummaryRow.setVisibility(View.VISIBLE);
                holder.llTimeSheetSummaryGroup.setVisibility(View.GONE);
                holder.llTimeSheetSummaryGroupSpacer.setVisibility(View.GONE);

                holder.itemView.setTag(rowId);

                // Get full row values to be set
                TimeSheetOp.RowData timeSheetData = TimeSheetOp.getRow(rowId);
                // Each row takes its user's group colour, the same colour as its header.
                mCurrentColorRow = getUserColor(timeSheetData.getUserId());
                holder.itemView.setBackgroundColor(mCurrentColorRow);

                // Set the action type icon and text
                int actionImageResId = 0;
                String actionText = "";
                switch(timeSheetData.getAction())
                {
                    case Travel:
                        actionImageResId = R.drawable.app_ic_travel;
                        actionText = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetTravel);
                        break;
                    case TravelBack:
                        actionImageResId = R.drawable.app_ic_travelback;
                        actionText = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetTravelBack);
                        break;
                    case Work:
                        actionImageResId = R.drawable.app_ic_work_on_workorder;
                        actionText = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetWork);
                        break;
                    case Pause:
                        actionImageResId = R.drawable.app_ic_pause;
                        actionText = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetPause);
                        break;
                }

                // Rounding in minutes from general settings, read again for each bound row.
                int roundings = GeneralSettingsOp.getRow().getTimeRegistrationRounding();

                // Get user start based on previous user end, first row of a user rounded to 5 minutes
                Date tmpUserStart;
                // A missing user start is derived from the later of the previous row's end and the
                // row's Simon start.
                if (DateOp.isEmpty(timeSheetData.getUserStart())) {
                    // Start at previous row's user end or Simon start, whichever is later
                    Calendar tmpCalUserStart = Calendar.getInstance();
                    Date previousUserEnd = mTmpPreviousRowUserEnd;

                    // When there is no previous end, which is right after a header, the Simon
                    // start is used.
                    if (previousUserEnd != null && previousUserEnd.compareTo(timeSheetData.getSimonStart()) > 0) {
                        tmpCalUserStart.setTime(previousUserEnd);
                    } else {
                        tmpCalUserStart.setTime(timeSheetData.getSimonStart());
                    }

                    // Only the first row after a header is rounded to the nearest 5 minutes.
                    // Minute 12 has remainder 2 and moves back to 10; minute 13 has remainder 3
                    // and moves forward 2 to 15. Seconds and milliseconds are zeroed.
                    if (mFirstRowOfUserTimeSheet) {
                        int minute = tmpCalUserStart.get(Calendar.MINUTE);
                        int minuteRemainder = minute % 5;
                        int roundingMinute = minuteRemainder > 2 ? 5 - minuteRemainder : -minuteRemainder;
                        tmpCalUserStart.add(Calendar.MINUTE, roundingMinute);
                        tmpCalUserStart.set(Calendar.SECOND, 0);
                        tmpCalUserStart.set(Calendar.MILLISECOND, 0);
                        mFirstRowOfUserTimeSheet = false;
                    }

                    tmpUserStart = tmpCalUserStart.getTime();
                } else {
                    tmpUserStart = timeSheetData.getUserStart();
                }

                // Get user end based on roundings and "increase-decrease" until the same amount of minutes (with simon start-simon end)
                Date tmpUserEnd;
                // A missing user end starts at the later of the user start and the Simon end. It
                // is pushed forward to a rounding step, then extended until it covers at least the
                // Simon duration.
                if (DateOp.isEmpty(timeSheetData.getUserEnd())) {

                    // Start at Simon end or user start, whichever is later
                    Calendar tmpCalUserEnd = Calendar.getInstance();
                    Date dateSimonEnd = new Date(timeSheetData.getSimonEnd().getTime());
                    Date dateTmpUserStart = new Date(tmpUserStart.getTime());

                    // If the user start is already at or past the Simon end, the end starts from
                    // the user start, giving a span of zero before rounding.
                    if (dateTmpUserStart.compareTo(dateSimonEnd) >= 0) {
                        // User start at or after Simon end
                        tmpCalUserEnd.setTime(dateTmpUserStart);
                    } else {
                        tmpCalUserEnd.setTime(dateSimonEnd);
                    }

                    // Round User End based on rounding time length
                    long Minutes = tmpCalUserEnd.getTime().getTime() - tmpUserStart.getTime();
                    long tmpMinutes = TimeUnit.MILLISECONDS.toMinutes(Minutes);
                    int remainder = roundings - ((int) (tmpMinutes % roundings));

                    tmpCalUserEnd.add(Calendar.MINUTE, remainder);
                    tmpCalUserEnd.set(Calendar.SECOND, 0);
                    tmpCalUserEnd.set(Calendar.MILLISECOND, 0);

                    // Match based on Simon Start and Simon End (choice to take longest time)
                    Date dateSimonStart = new Date(timeSheetData.getSimonStart().getTime());
                    // Continuing the example with Simon start 9:50: Simon covers 47 minutes and
                    // the user span 45, so one step of 15 is added, moving the end to 11:00 with
                    // 60 minutes.
                    long minutesSimon = TimeUnit.MILLISECONDS.toMinutes(dateSimonEnd.getTime() - dateSimonStart.getTime());
                    long minutesUser = TimeUnit.MILLISECONDS.toMinutes(tmpCalUserEnd.getTime().getTime() - tmpUserStart.getTime());

                    // Increase User end until the same amount of work minutes (rounded)
                    while (minutesSimon > minutesUser) {
                        tmpCalUserEnd.add(Calendar.MINUTE, roundings);
                        minutesUser = TimeUnit.MILLISECONDS.toMinutes(tmpCalUserEnd.getTime().getTime() - tmpUserStart.getTime());
                    }

                    tmpUserEnd = tmpCalUserEnd.getTime();
                } else {
                    tmpUserEnd = timeSheetData.getUserEnd();
                }

                // Kept so the next row's derived start can follow on from this end.
                mTmpPreviousRowUserEnd = new Date(tmpUserEnd.getTime());

                // Update data in the temp object
                timeSheetData.setUserStart(tmpUserStart);
                timeSheetData.setUserEnd(tmpUserEnd);
                // The derived times are written back through updateLocalTimeSheetInformation with
                // the row's own work order and user.
                TimeSheetOp.updateLocalTimeSheetInformation(timeSheetData.getWorkOrderId(), timeSheetData.getUserId(), timeSheetData);

                // Calculate the user intervals based on the USER values (travel, travel back, work)
                long userIntervalTime = tmpUserEnd.getTime() - tmpUserStart.getTime();
                // Interval text is {hours:minutes}, with each part padded to two digits: 95
                // minutes shows as {01:35}.
                long tmpUserIntervalMillisMinutes = TimeUnit.MILLISECONDS.toMinutes(userIntervalTime) ;
                long tmpUserIntervalMillisMinutesMod60 = tmpUserIntervalMillisMinutes % 60;
                long tmpUserIntervalMillisHours = tmpUserIntervalMillisMinutes / 60;
                String tmpUserIntervalString = "{" + String.format("%02d", tmpUserIntervalMillisHours) + ":" + String.format("%02d", tmpUserIntervalMillisMinutesMod60) + "}";

                // Calculate the total minutes of activity "travel" and "work", counting each row once
                if (mTotaledRowIds.add(rowId)) switch (timeSheetData.getAction()) {
                    case Travel:
                        mTotalTravelMinutes += tmpUserIntervalMillisMinutes;
                        break;
                    case TravelBack:
                        mTotalTravelMinutes += tmpUserIntervalMillisMinutes;
                        break;
                    case Work:
                        mTotalWorkMinutes += tmpUserIntervalMillisMinutes;
                        break;
                }

                // Calculate the interval based on the SIMON values
                long simonIntervalMillisecondsTime = timeSheetData.getSimonEnd().getTime() - timeSheetData.getSimonStart().getTime();
                long simonIntervalMillisecondsTimeMinutes = TimeUnit.MILLISECONDS.toMinutes(simonIntervalMillisecondsTime);
                long simonIntervalMillisecondsTimeMinutesMod60 = simonIntervalMillisecondsTimeMinutes % 60;
                long simonIntervalMillisecondsTimeHours = simonIntervalMillisecondsTimeMinutes / 60;
                String simonIntervalString = "{" + String.format("%02d", simonIntervalMillisecondsTimeHours) + ":" + String.format("%02d", simonIntervalMillisecondsTimeMinutesMod60) + "}";

                // Assign the values to the templates
                if (holder.ivActionPicture != null) {
                    holder.ivActionPicture.setImageResource(actionImageResId);
                }

                if (holder.tvTimeSheetUserInterval != null) {
                    holder.tvTimeSheetUserInterval.setText(tmpUserIntervalString);
                }

                if (holder.tvTimeSheetUserStart != null) {
                    // Dates are formatted through DateOp with the app's culture setting.
                    holder.tvTimeSheetUserStart.setText(DateOp.formatToUILocaleDateTime(tmpUserStart, AppPreferences.AppCultureInfo()));
                }

                if (holder.tvTimeSheetUserEnd != null) {
                    holder.tvTimeSheetUserEnd.setText(DateOp.formatToUILocaleDateTime(tmpUserEnd, AppPreferences.AppCultureInfo()));
                }

                if (holder.tvTimeSheetSimonStart != null) {
                    holder.tvTimeSheetSimonStart.setText(DateOp.formatToUILocaleDateTime(timeSheetData.getSimonStart(), AppPreferences.AppCultureInfo()));
                }

                if (holder.tvTimeSheetSimonEnd != null) {
                    holder.tvTimeSheetSimonEnd.setText(DateOp.formatToUILocaleDateTime(timeSheetData.getSimonEnd(), AppPreferences.AppCultureInfo()));
                }

                if (holder.tvTimeSheetSimonInterval != null) {
                    holder.tvTimeSheetSimonInterval.setText(simonIntervalString);
                }

                if (holder.tvTimeSheetAction != null) {
                    holder.tvTimeSheetAction.setText(actionText);
                }

            }
            // Group header row for a user
            else {
                holder.llTimeSheetSummaryRow.setVisibility(View.GONE);
                holder.llTimeSheetSummaryGroup.setVisibility(View.VISIBLE);
                // Takes the colour from the user's group position. Each user's header and rows share one
                // colour, and neighbouring users alternate between the two.
                mCurrentColorRow = getUserColor(rowId != 0 ? TimeSheetOp.getRow(-rowId).getUserId() : AppPreferences.getLoggedInUserId());
                holder.itemView.setBackgroundColor(mCurrentColorRow);

                // A header starts a new user run: the next row has no previous end and gets the
                // 5-minute start rounding.
                mTmpPreviousRowUserEnd = null;
                mFirstRowOfUserTimeSheet = true;

                TimeSheetOp.RowData timeSheetGroupRowData = null;
                UserOp.RowData userData;
                // Timesheet focus item for user, get users rowid
                if (rowId != 0) {
                    timeSheetGroupRowData = TimeSheetOp.getRow(-rowId);
                    userData = UserOp.getRow(timeSheetGroupRowData.getUserId());
                } else {
                    // Empty timesheet yet, get the logged in user
                    userData = UserOp.getRow(AppPreferences.getLoggedInUserId());
                }

                // The spacer is hidden for the logged-in user's header, which sortRowIdList places
                // first, and shown for every other user.
                if (userData.getRowId() == AppPreferences.getLoggedInUserId()) {
                    holder.llTimeSheetSummaryGroupSpacer.setVisibility(View.GONE);
                } else {
                    holder.llTimeSheetSummaryGroupSpacer.setVisibility(View.VISIBLE);
                }

                ((TextView) holder.llTimeSheetSummaryGroup.findViewById(R.id.tvTimeSheetUserName)).setText(userData.getName());
                ((ImageView) holder.llTimeSheetSummaryGroup.findViewById(R.id.ivTimeSheetUserPicture)).setImageBitmap(userData.getPicture());
                ((TextView) holder.llTimeSheetSummaryGroup.findViewById(R.id.tvEditTimeSheet)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetEdit));

                // The user row whose id the edit dialog receives.
                UserOp.RowData finalUserData = userData;
                ((LinearLayout) holder.llTimeSheetSummaryGroup.findViewById(R.id.llEditTimeSheet)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Edit opens a full-screen dialog with its header, body and footer hidden,
                        // hosting TimeSheetManagementFragment for this work order and the header's
                        // user. The overlay container fragment is cast to IOnUserAction and used
                        // as that fragment's listener.
                        Fragment parentFragment =  getFragmentManager().findFragmentById(R.id.app_main_overlay_container);

                        // Open the timesheet management for this user
                        DialogAlertFragment.newInstance(DialogAlertFragmentSize.FullScreen, new DialogFragmentListener() {
                            /** Create dialog custom view objects */
                            @Override
                            public void onDialogViewCreated(DialogFragment dialogFragment) {
                                DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

                                dlgFrag.getDialogHeader().setVisibility(View.GONE);
                                dlgFrag.getDialogBody().setVisibility(View.GONE);
                                dlgFrag.getDialogFooter().setVisibility(View.GONE);

                                dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                                WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
                                FragmentManager childFragmentManager = dlgFrag.getChildFragmentManager();
                                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                                TimeSheetManagementFragment fragment = TimeSheetManagementFragment.newInstance((IOnUserAction) parentFragment, workOrderData.getRowId(), finalUserData.getRowId());
                                transaction.replace(dlgFrag.getCustomDialogBody().getId(), fragment, TimeSheetManagementFragment.class.getSimpleName());
                                transaction.commit();
                            }

                            @Override
                            public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle args) {
                                // Closing the edit dialog triggers no refresh here.
                                return true;
                            }
                        }).show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
                    }
                });

                // The logged-in user's header has no delete action. Its click listener is cleared
                // too, because a holder that showed another user's header may be reused here.
                if (userData.getRowId() == AppPreferences.getLoggedInUserId()) {
                    holder.llTimeSheetSummaryGroup.findViewById(R.id.ivDeleteTimeSheet).setVisibility(View.GONE);
                    holder.llTimeSheetSummaryGroup.findViewById(R.id.llDeleteTimeSheet).setOnClickListener(null);
                } else {
                    holder.llTimeSheetSummaryGroup.findViewById(R.id.ivDeleteTimeSheet).setVisibility(View.VISIBLE);
                    // The user id and the group row's work order id are captured for the delete
                    // click handler.
                    final long userId = userData.getRowId();
                    final long workOrderId = timeSheetGroupRowData.getWorkOrderId();

                    ((TextView) holder.llTimeSheetSummaryGroup.findViewById(R.id.tvDeleteTimeSheet)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetDelete));
                    ((LinearLayout) holder.llTimeSheetSummaryGroup.findViewById(R.id.llDeleteTimeSheet)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserOp.RowData userData = UserOp.getRow(userId);
                            // An unknown user gives an empty name in the confirmation text.
                            final String userName = userData != null && userData.getRowId() > 0 ? userData.getName() : "";

                            DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                                /** Create dialog custom view objects */
                                @Override
                                public void onDialogViewCreated(DialogFragment dialogFragment) {
                                    DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;
                                    dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetDeleteDialogTitle));
                                    dlgFrag.getDialogMessage().setText(String.format(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetDeleteConfirmation), userName));
                                    dlgFrag.getCustomDialogLayout().setVisibility(View.GONE);
                                    dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetDeleteConfirm));
                                    dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SummaryTimeSheetDeleteCancel));
                                }

                                @Override
                                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle args) {
                                    // Dismiss the dialog
                                    if (args != null && args.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                                        // A missing result falls back to Unknown, so only an
                                        // explicit Positive deletes anything.
                                        DialogAlertFragmentResult result = DialogAlertFragmentResult.valueOf(args.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                                        // Delete the user's timesheets on confirmation
                                        if (result == DialogAlertFragmentResult.Positive) {
                                            // Deletes all of this user's rows for the work order
                                            // and removes the id from the user list; the refresh
                                            // below then rebuilds the list and the ids from the
                                            // stored rows.
                                            TimeSheetOp.deleteTimesheets(workOrderId, userId);
                                            for(int tmpIndex = 0; tmpIndex < mCurrentTimeSheetUserIds.size(); tmpIndex++) {
                                                // get returns a Long and userId is a primitive long,
                                                // so == compares values after unboxing.
                                                if (mCurrentTimeSheetUserIds.get(tmpIndex) == userId) {
                                                    mCurrentTimeSheetUserIds.remove(tmpIndex);
                                                }
                                            }

                                            // Refresh the timesheet summary fragment
                                            refreshTimeSheetSummaryDataSource();
                                            // Rebinding after the refresh also recomputes the
                                            // totals from zero.
                                            mTimeSheetSummaryAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    return true;
                                }
                            }).show(getChildFragmentManager(), DialogAlertFragment.class.getName());

                        }
                    });
                }
            }

            // Set total travel and work information
            if (position == mTimeSheetSummaryDataSource.size() - 1) {
                // Totals are written when the last position binds, into views in the fragment's
                // own layout. They show decimal hours followed by hours:minutes, so 95 minutes
                // gives 1.58 (01:35). String.format uses the default locale, so the decimal
                // separator can differ.
                double totalTravelMinutes = (double) mTotalTravelMinutes;
                int totalTravelHours = mTotalTravelMinutes / 60;
                int remainderTotalTravelMinutes = mTotalTravelMinutes % 60;
                String totalTravelString = String.format("%.2f", totalTravelMinutes / 60) + " (" + String.format("%02d", totalTravelHours) + ":" + String.format("%02d", remainderTotalTravelMinutes) + ")" ;
                ((TextView) getView().findViewById(R.id.tvTotalTravelValue)).setText(totalTravelString);

                // Same formatting for the work total.
                double totalWorkMinutes = (double) mTotalWorkMinutes;
                int totalWorkHours = mTotalWorkMinutes / 60;
                int remainderWorkTotalMinutes = mTotalWorkMinutes % 60;
                String totalWorkMinutesString = String.format("%.2f", totalWorkMinutes / 60) + " (" + String.format("%02d", totalWorkHours) + ":" + String.format("%02d", remainderWorkTotalMinutes) + ")" ;
                ((TextView) getView().findViewById(R.id.tvTotalWorkValue)).setText(totalWorkMinutesString);
            }

        }

        //get the size of the dataSource
        @Override
        public int getItemCount() {
            // Counts header entries as well as timesheet rows.
            return mTimeSheetSummaryDataSource.size();
        }

        @Override
        public long getItemId(int position) {
            // The row id is the stable item id, using the header encoding described at
            // mTimeSheetDataSource.
            return mTimeSheetSummaryDataSource.get(position).getRowId();
        }

        public void setTimeSheetSummaryActionListener() {
        }
    }

    /**
     * Holds the views of one row layout; both the timesheet half and the group half exist in every
     * holder, and binding shows one of them.
     */
    private static class TimeSheetSummaryRowHolder extends RecyclerView.ViewHolder {

        public LinearLayout llTimeSheetSummaryRow;
        public ImageView ivActionPicture;
        public TextView tvTimeSheetUserInterval;
        public TextView tvTimeSheetUserStart;
        public TextView tvTimeSheetUserEnd;
        public TextView tvTimeSheetSimonStart;
        public TextView tvTimeSheetSimonEnd;
        public TextView tvTimeSheetSimonInterval;
        public TextView tvTimeSheetAction;

        public LinearLayout llTimeSheetSummaryGroup;
        public View llTimeSheetSummaryGroupSpacer;

        public TimeSheetSummaryRowHolder(View rowView) {
            super(rowView);
            // Cells are found by the column-name tags set in onCreateViewHolder; a column without
            // a created cell yields null.
            ivActionPicture = (ImageView) rowView.findViewWithTag("ActionPicture");
            tvTimeSheetUserInterval = (TextView) rowView.findViewWithTag("UserInterval");
            tvTimeSheetUserStart = (TextView) rowView.findViewWithTag("UserStart");
            tvTimeSheetUserEnd = (TextView) rowView.findViewWithTag("UserEnd");
            tvTimeSheetSimonStart = (TextView) rowView.findViewWithTag("SimonStart");
            tvTimeSheetSimonEnd = (TextView) rowView.findViewWithTag("SimonEnd");
            tvTimeSheetSimonInterval = (TextView) rowView.findViewWithTag("SimonInterval");
            tvTimeSheetAction = (TextView) rowView.findViewWithTag("Action");

            // These three views are fixed parts of app_grid_timesheet_summary_row, found by id,
            // and every bind sets their visibility.
            llTimeSheetSummaryRow = (LinearLayout) rowView.findViewById(R.id.llTimeSheet_Summary_Row);

            llTimeSheetSummaryGroup = (LinearLayout) rowView.findViewById(R.id.llTimeSheet_Summary_Group);
            llTimeSheetSummaryGroupSpacer = rowView.findViewById(R.id.llTimeSheet_Summary_Group_Spacer);
        }
    }
}
