/*
 * Shows the progress of the initial data sync as a list of sync-table rows and moves on once the
 * sync is finished. While resumed, it registers sync and connectivity broadcast receivers, and
 * InitialSyncHandler starts SyncDataTask and reschedules itself every 15 seconds; onPause and
 * onDestroyView unregister the receivers and cancel the pending message. Each sync broadcast
 * received while visible loads new SyncOp rows into a list that the adapter reads directly, then
 * refreshes the adapter. Completion is detected either on resume through
 * SyncDataTask.isInitialSyncCompleted or by a "MAHelp" broadcast, and it asks the attached
 * IFragmentController to hide the tab progress and navigate. Losing connectivity shows a toast,
 * and regaining it starts a sync at once.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.DeviceConnectivityBroadcastReceiver;
import com.dalnolia.app.broadcasts.IDeviceConnectivityObserver;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.SyncOp;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.tasks.SyncDataTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InitialSyncFragment extends Fragment implements ISyncDataTaskObserver, IDeviceConnectivityObserver
{
    /**
     * The same list object is handed to the adapter and changed in place, so notifyDataSetChanged
     * shows the new rows without giving the adapter a new list.
     */
    private final List<SyncOp.RowData> mAdapterDataSource = new ArrayList<>(); // adapter data source
    private InitialSyncAdapter mAdapter = null;

    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    private DeviceConnectivityBroadcastReceiver mConnectivityReceiver = null;

    /**
     * Its pending message is cancelled in both onPause and onDestroyView, so the sync loop runs
     * only while the fragment is resumed.
     */
    private final InitialSyncHandler mSyncHandler = new InitialSyncHandler(this);
    private WeakReference<IFragmentController> mFragmentController = new WeakReference<>(null);

    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener()
    {
        public String getYoutubeTitle()
        {
            return AppPreferences.getTranslation(R.string.App_MainBarInitialSyncSettings_HelpLabel);
        }
        public String[] getYoutubeLinks()
        {
            return new String[] { AppPreferences.getTranslation(R.string.App_MainBarInitialSyncSettings_Youtube) };
        }
    };

    /**
     * Self-rescheduling loop: each message runs a sync and posts the next one 15 seconds later.
     */
    static class InitialSyncHandler extends Handler
    {
        private static final int CHECK_INTERVAL = 15 * 1000; // 15 seconds.
        public static final int WHAT_RESUME_SYNC = 1;

        private WeakReference<InitialSyncFragment> mWeakSyncFragment;

        public InitialSyncHandler(InitialSyncFragment fragment)
        {
            mWeakSyncFragment = new WeakReference<InitialSyncFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            // Clearing pending messages first keeps at most one queued. For example, an immediate
            // message from a reconnect, arriving while a delayed one is pending, replaces it and
            // restarts the 15-second count instead of starting a second loop.
            removeMessages(WHAT_RESUME_SYNC);
            InitialSyncFragment syncfrag = mWeakSyncFragment.get();
            // Once the fragment has been collected, nothing is rescheduled and the loop ends.
            if (null != syncfrag)
            {
                SyncDataTask.executeTask();
                sendEmptyMessageDelayed(WHAT_RESUME_SYNC, CHECK_INTERVAL);
            }
        }
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        // The controller is set only when the host implements IFragmentController; otherwise the
        // progress and navigation requests are silently skipped.
        if(context instanceof IFragmentController)
        {
            mFragmentController = new WeakReference<IFragmentController>((IFragmentController)context);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.app_initialsync_list, container, false);

        // Replaces the action bar frame with a MainBarFragment titled for initial sync, whose help
        // listener supplies the help label and a single video link.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.actionBarFrame, MainBarFragment.newInstance(AppPreferences.getTranslation(R.string.App_Startup_InitialSync_Title), null, false, false, mHelpDialogListener));
        ft.commit();

        TextView initialSyncHelpText = (TextView)fragmentView.findViewById(R.id.initialSyncHelp);
        if( null != initialSyncHelpText)
        {
            initialSyncHelpText.setText(AppPreferences.getTranslation(R.string.App_Startup_InitialSync_HelpText));
        }
        // New receivers are made for each view; onDestroyView nulls them, so a recreated view gets
        // fresh ones, which onResume registers.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);
        mConnectivityReceiver = new DeviceConnectivityBroadcastReceiver(this);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // create adapter
        mAdapterDataSource.clear();
        // The field outlives the view, so clearing before loading stops rows from a previous view
        // being kept or doubled.
        loadDataSource();
        // Get a handle to the RecyclerView.
        RecyclerView recyclerView = (RecyclerView)getView().findViewById(R.id.initialSyncList);
        // Create an adapter and supply the data to be displayed.
        mAdapter = new InitialSyncAdapter(mAdapterDataSource);

        // Connect the adapter with the RecyclerView.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Receivers are registered before the first sync message is sent, so broadcasts from that
        // sync can reach this fragment.
        mSyncDataReceiver.registerReceiver(getActivity());
        mConnectivityReceiver.registerReceiver(getActivity());
        // trigger an initial sync request when fragment loads.
        mSyncHandler.sendEmptyMessage(InitialSyncHandler.WHAT_RESUME_SYNC);

        // Activate the progress bar.
        final IFragmentController fragmentController = mFragmentController.get();
        if(null != fragmentController)
        {
            fragmentController.onFragmentRequest(this, IFragmentController.RequestType.TabProgressShow, null);
        }

        // Rebinds all rows; table counters are re-read from the database on every bind.
        mAdapter.notifyDataSetChanged();
        // If the sync is already done, the fragment goes straight to hide-and-navigate, although
        // the first sync message has already been queued.
        if (SyncDataTask.isInitialSyncCompleted())
        {
            onInitialSyncComplete();
        }

    }
    @Override
    public void onPause()
    {
        super.onPause();
        if (mSyncDataReceiver != null)
        {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        if (mConnectivityReceiver != null)
        {
            mConnectivityReceiver.unregisterReceiver(getActivity());
        }
        // Stops the sync loop while the fragment is not in the foreground.
        mSyncHandler.removeMessages(InitialSyncHandler.WHAT_RESUME_SYNC);
    }

    @Override
    public void onDestroyView()
    {
        if (mSyncDataReceiver != null)
        {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }

        // Nulled so a recreated view creates and registers new receivers.
        mSyncDataReceiver = null;
        if (mConnectivityReceiver != null)
        {
            mConnectivityReceiver.unregisterReceiver(getActivity());
        }
        mConnectivityReceiver = null;

        mSyncHandler.removeMessages(InitialSyncHandler.WHAT_RESUME_SYNC);
        super.onDestroyView();
    }

    // get data from sync table, newest entries first
    private void loadDataSource()
    {
        // SQLite DATETIME comparison keeps only rows whose mutation date is after 1900-01-01; a
        // null or unparsable date gives NULL and the row is left out.
        String sqlWhere = String.format("DATETIME(%s) > DATETIME(\'1900-01-01T00:00:00.000\')", SyncOp.Columns.MutationDate.toString());
        List<SyncOp.RowData> tableSyncList = SyncOp.getSyncRowList(sqlWhere, null);
        int countSync = tableSyncList.size();
        if (countSync == 0)
        {
            return;
        }

        for (int i = 0; i < tableSyncList.size(); i++)
        {
            SyncOp.RowData rowData = tableSyncList.get(i);
            // contains relies on RowData equality, so rows already listed are skipped and repeated
            // loads add only new rows.
            if (!mAdapterDataSource.contains(rowData))
            {
                // Inserting at index 0 reverses query order. For example, query rows A, B, C
                // become C, B, A, and a later new row D goes in front as D, C, B, A.
                mAdapterDataSource.add(0, rowData);
            }
        }
    }

    private void onInitialSyncComplete()
    {
        // Hide the progress bar and move on.
        final IFragmentController fragmentController = mFragmentController.get();
        if(null != fragmentController)
        {
            fragmentController.onFragmentRequest(this, IFragmentController.RequestType.TabProgressHide, null);
            fragmentController.onFragmentRequest(this, IFragmentController.RequestType.Navigation, null);
        }
    }

    /**
     * Called by the connectivity receiver, which is registered only between onResume and onPause.
     */
    public void onDeviceConnectivityChanged(boolean isConnected)
    {
        if (isConnected)
        {
            // Starts a sync at once; the handler drops any pending delayed message, so the
            // 15-second interval restarts from now.
            mSyncHandler.sendEmptyMessage(InitialSyncHandler.WHAT_RESUME_SYNC);
        }
        else
        {
            // No Internet connection, notify user.
            Context context = getActivity();
            // getActivity may be null if the fragment is detached when this arrives.
            Toast toast = Toast.makeText(context, AppPreferences.getTranslation(R.string.App_Startup_InitialSync_InternetRequired), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onSyncDataReceived(final String syncData)
    {
        // A payload equal to "MAHelp", ignoring case, counts as completion; this check runs even
        // when the fragment is not visible.
        if ("MAHelp".equalsIgnoreCase(syncData))
        {
            onInitialSyncComplete();
        }
        // The list is reloaded only while visible, and only once the adapter exists after
        // onActivityCreated.
        if (isVisible())
        {
            if (null != mAdapter)
            {
                loadDataSource();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * RecyclerView ViewHolder.
     */
    private static class InitialSyncRowHolder extends RecyclerView.ViewHolder
    {
        public ImageView tableSyncDoneImg;
        public ProgressBar tableSyncProgress;
        public TextView textTableName;
        public TextView textTableCounter;

        public InitialSyncRowHolder(final View itemView)
        {
            super(itemView);
            tableSyncDoneImg = (ImageView) itemView.findViewById(R.id.tableSyncDoneImg);
            tableSyncProgress = (ProgressBar) itemView.findViewById(R.id.tableSyncProgress);
            textTableName = (TextView) itemView.findViewById(R.id.tableName);
            textTableCounter = (TextView) itemView.findViewById(R.id.tableCounter);
        }
    }

    /**
     * Reads the fragment's list directly, so item count and positions follow the list's current
     * contents.
     */
    private static class InitialSyncAdapter extends RecyclerView.Adapter<InitialSyncRowHolder>
    {
        private List<SyncOp.RowData> mDataSource;
        private int mColorRow;
        private int mColorRowAlt;

        public InitialSyncAdapter(List<SyncOp.RowData> mDataSource)
        {
            this.mDataSource = mDataSource;
            // Stable IDs come from getItemId, which returns each row's id.
            this.setHasStableIds(true);
            mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
        }

        @NonNull
        @Override
        public InitialSyncRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View initialSyncRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_initialsync_row, parent, false);
            // Placeholder tag until onBindViewHolder sets the row id.
            initialSyncRow.setTag(0L);
            return new InitialSyncRowHolder(initialSyncRow);
        }

        @Override
        public void onBindViewHolder(@NonNull InitialSyncRowHolder holder, int position)
        {
            SyncOp.RowData theObject = mDataSource.get(position);
            holder.itemView.setTag(theObject.getRowId());
            // Even positions use the alternate color: row 0 alt, row 1 normal, row 2 alt.
            int rowColor = (position % 2 == 0) ? mColorRowAlt : mColorRow;
            holder.itemView.setBackgroundColor(rowColor);
            holder.textTableName.setText(AppPreferences.getTranslation(theObject.getTableName()));
            // The count is read from the table at bind time, so it rises as synced rows arrive.
            int tableCount = SQLiteDatabaseAdapter.countTableRows(theObject.getTableName());
            holder.textTableCounter.setText(String.format(" %d ", tableCount));
            // The first row, the one most recently inserted, shows a progress spinner; every other
            // row shows the done image.
            if (position == 0)
            {
                holder.tableSyncDoneImg.setVisibility(View.GONE);
                holder.tableSyncProgress.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.tableSyncDoneImg.setVisibility(View.VISIBLE);
                holder.tableSyncProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            return mDataSource.size();
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids serve as the stable IDs, so each row in the list needs a distinct one.
            return mDataSource.get(position).getRowId();
        }
    }

}
