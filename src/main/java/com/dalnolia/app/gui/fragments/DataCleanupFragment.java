/*
 * Shows a list of data-cleanup rows and keeps it current while a background cleanup runs, then
 * navigates back when it ends. onCreateView fills a list from DataCleanupOp.getCleanupList() and
 * hands that same list to the adapter. onResume registers a DataCleanupTaskReceiver and starts
 * DataCleanupTask. The receiver calls onDataCleanupProgress, which either refreshes an existing
 * row or appends a new one. onDataCleanupFinished asks the fragment controller to go back. The
 * receiver exists only between onCreateView and onDestroyView, so onResume and onPause depend on
 * the view having been created.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.DataCleanupTaskReceiver;
import com.dalnolia.app.broadcasts.IDataCleanupTaskObserver;
import com.dalnolia.app.dao.DataCleanupOp;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.tasks.DataCleanupTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DataCleanupFragment extends Fragment implements IDataCleanupTaskObserver {

    /**
     * The adapter holds this same list instance, so the fragment changes rows here and must notify
     * the adapter after each change for them to appear.
     */
    final private List<DataCleanupOp.RowData> mAdapterDataSource = new ArrayList<>();
    private DataCleanupAdapter mAdapter = null;
    private DataCleanupTaskReceiver mDataCleanupReceiver = null;

    /**
     * Empty at first, so get() returns null until onAttach finds a controller; being weak, it does
     * not keep the parent alive.
     */
    private WeakReference<IFragmentController> mFragmentController = new WeakReference<>(null);

    public static DataCleanupFragment newInstance() {
        return new DataCleanupFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment that implements the controller takes precedence over the host context;
        // if neither does, the reference keeps its earlier value.
        if(getParentFragment() instanceof IFragmentController) {
            mFragmentController = new WeakReference<>((IFragmentController) getParentFragment());
        } else if (context instanceof IFragmentController) {
            mFragmentController = new WeakReference<>((IFragmentController) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_fragment_data_cleanup, container, false);

        final TextView helpTextView = (TextView) rootView.findViewById(R.id.dataCleanupHelp);
        if(helpTextView != null) {
            helpTextView.setText(AppPreferences.getTranslation(R.string.App_DataCleanupFragment_HelpText));
        }

        // The field list outlives the view, so onCreateView can run again on the same instance;
        // clearing first keeps rows from being listed twice.
        mAdapterDataSource.clear();
        mAdapterDataSource.addAll(DataCleanupOp.getCleanupList());

        final RecyclerView dataCleanupRecyclerView = (RecyclerView) rootView.findViewById(R.id.dataCleanupList);
        mAdapter = new DataCleanupAdapter(mAdapterDataSource);
        dataCleanupRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        dataCleanupRecyclerView.setItemAnimator(new DefaultItemAnimator());
        dataCleanupRecyclerView.setAdapter(mAdapter);

        // Created here and set to null in onDestroyView, so onResume and onPause only work while a
        // view exists.
        mDataCleanupReceiver = new DataCleanupTaskReceiver(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the task starts, so early progress broadcasts reach
        // this fragment; the task is started again on every resume.
        mDataCleanupReceiver.registerReceiver(getContext());
        DataCleanupTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onDestroyView unregisters again after this, so unregisterReceiver runs twice when the
        // view is torn down.
        mDataCleanupReceiver.unregisterReceiver(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDataCleanupReceiver.unregisterReceiver(getContext());
        mDataCleanupReceiver = null;
    }

    @Override
    public void onDataCleanupProgress(long taskRowId, long count) {
        // Unknown ids and empty rows are ignored. indexOf relies on RowData equality. For example,
        // with rows [A, B], progress for B gives i = 1, and only item 1 is rebound, re-reading its
        // count. Progress for a new row C appends it at index 2, and the whole list is rebound.
        final DataCleanupOp.RowData row = DataCleanupOp.getRow(taskRowId);
        if(row != null && !row.getIsEmpty()) {
            int i = mAdapterDataSource.indexOf(row);
            if(i > -1) {
                // Update modified row.
                mAdapter.notifyItemChanged(i);
            } else {
                // Add modified row.
                mAdapterDataSource.add(row);
                // Notify adapter about ADDED row.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDataCleanupFinished() {
        // If the controller has been collected or was never found, the finish event is dropped.
        final IFragmentController fc = mFragmentController.get();
        if (fc != null) {
            fc.onFragmentRequest(this, IFragmentController.RequestType.NavigationBack, null);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private static class DataCleanupRowHolder extends RecyclerView.ViewHolder {
        public ImageView tableCleanupDoneImg;
        public ProgressBar tableCleanupProgress;
        public TextView textTableName;
        public TextView textTableCounter;

        public DataCleanupRowHolder(View rowViewLayout) {
            super(rowViewLayout);
            tableCleanupDoneImg = (ImageView) rowViewLayout.findViewById(R.id.tableCleanupDoneImg);
            tableCleanupProgress = (ProgressBar) rowViewLayout.findViewById(R.id.tableCleanupProgress);
            textTableName = (TextView) rowViewLayout.findViewById(R.id.tableName);
            textTableCounter = (TextView) rowViewLayout.findViewById(R.id.tableCounter);
        }
    }

    /**
     * Reads the fragment's shared list directly and draws each row from data fetched at bind time.
     */
    private static class DataCleanupAdapter extends RecyclerView.Adapter<DataCleanupRowHolder> {
        private List<DataCleanupOp.RowData> mDataSource;
        private int mColorRow;
        private int mColorRowAlt;


        public DataCleanupAdapter(List<DataCleanupOp.RowData> mDataSource) {
            this.mDataSource = mDataSource;
            // With stable ids taken from getItemId (the row id), RecyclerView can match existing
            // rows after notifyDataSetChanged.
            setHasStableIds(true);
            // Both row colours are read once, through the application context, when the adapter is
            // built.
            mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
        }

        @NonNull
        @Override
        public DataCleanupRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_fragment_data_cleanup_row, parent, false);
            // The tag is 0 until the row is bound, and then it holds the row id.
            v.setTag(0L);
            return new DataCleanupRowHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull DataCleanupRowHolder holder, int position) {
            // - get element from the DataSource
            // - replace the contents of the view with that element
            DataCleanupOp.RowData item = mDataSource.get(position);
            holder.itemView.setTag(item.getRowId());
            // Even positions (0, 2, 4…) get the alternate colour, and odd positions get the normal
            // one.
            holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRowAlt : mColorRow);
            holder.textTableName.setText(AppPreferences.getTranslation(item.getTableName()));
            // The count is queried when the row is bound, so notifyItemChanged is what refreshes
            // the shown number.
            long count = DataCleanupOp.getCountCleanupRows(item.getRowId());
            holder.textTableCounter.setText(String.format(" %d ", count));

            // Only the first row shows a spinner, and every other row shows the done image.
            // Rebinding position 0 keeps its spinner.
            if(position == 0) {
                // use first position as "in progress" indicator.
                holder.tableCleanupDoneImg.setVisibility(View.GONE);
                holder.tableCleanupProgress.setVisibility(View.VISIBLE);
            } else {
                holder.tableCleanupDoneImg.setVisibility(View.VISIBLE);
                holder.tableCleanupProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }

        @Override
        public long getItemId(int position) {
            return mDataSource.get(position).getRowId();
        }
    }



}
