/*
 * Shows a scrollable list of configuration rows loaded by ConfigurationInfoOp for the
 * "WorkOrderDescription" key, and passes the user's row choice up to whichever parent fragment,
 * context or activity implements IOnUserAction. The fragment and its adapter share one mDataSource
 * list instance. onCreateView refills that list in place, so the adapter sees the new rows without
 * being given a new list. The adapter tracks and highlights the selected position and reports
 * clicks back to this fragment. The fragment drops empty or zero-id selections before forwarding
 * the rest. A scroll listener shows or hides top and bottom shadow bars depending on whether the
 * first and last rows are fully visible.
 */
package com.dalnolia.app.gui.fragments.planning;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfigurationInfoListFragment extends Fragment implements IOnUserAction
{
    /**
     * Starts out holding null, so get() can be called before onAttach runs or when no host
     * implements IOnUserAction.
     */
    private WeakReference<IOnUserAction> mOnUserActionController;
    private RecyclerView mRecyclerView;
    private ConfigInfoAdapter mAdapter;
    /**
     * The adapter keeps this same instance, so it is cleared and refilled rather than replaced.
     */
    private List<RowIdOp.RowData> mDataSource;

    public static ConfigurationInfoListFragment newInstance() { return new ConfigurationInfoListFragment(); }

    public ConfigurationInfoListFragment()
    {
        mOnUserActionController = new WeakReference<IOnUserAction>(null);
        mRecyclerView = null;
        mAdapter = null;
        mDataSource = new ArrayList<RowIdOp.RowData>();
    }

    /**
     * Picks the receiver of forwarded selections in priority order: parent fragment first, then
     * the attaching context, then the activity. If none implements IOnUserAction, the previous
     * reference is kept, which is initially empty.
     */
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        if (getParentFragment() instanceof IOnUserAction)
        {
            mOnUserActionController = new WeakReference<IOnUserAction>((IOnUserAction)getParentFragment());
        }
        else if (ctx instanceof IOnUserAction)
        {
            mOnUserActionController = new WeakReference<IOnUserAction>((IOnUserAction)ctx);
        }
        else if (getActivity() instanceof IOnUserAction)
        {
            mOnUserActionController = new WeakReference<IOnUserAction>((IOnUserAction)getActivity());
        }
    }

    /**
     * Gets the highlighted row's id through the adapter's getItemId, which reads the row data. It
     * returns 0 before the view exists or when nothing is selected, the same id
     * onUserActionExecuted treats as no selection.
     */
    public long getSelectedRowId()
    {
        if (mAdapter != null)
        {
            int iSelectedItem = mAdapter.getSelectedPosition();

            if (iSelectedItem != RecyclerView.NO_POSITION)
            {
                return mAdapter.getItemId(iSelectedItem);
            }
        }

        return 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.app_fragment_configuration_info_list, container, false);
        final View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
        final View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.gridList);

        mAdapter = new ConfigInfoAdapter(mDataSource);
        mAdapter.setUserActionListener(this);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(mAdapter);
        // The bottom bar is hidden only when the last row is fully visible, and the top bar only
        // when row 0 is. For example, with 10 rows and rows 3 to 7 fully visible, both bars show.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();

                if (layoutManager instanceof LinearLayoutManager)
                {
                    final LinearLayoutManager llLayoutManager = (LinearLayoutManager)layoutManager;

                    if (llLayoutManager.getItemCount() == 0)
                    {
                        shadowBarTop.setVisibility(View.GONE);
                        shadowBarBottom.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (llLayoutManager.findLastCompletelyVisibleItemPosition() == mRecyclerView.getAdapter().getItemCount() - 1)
                        {
                            shadowBarBottom.setVisibility(View.GONE);
                        }
                        else
                        {
                            shadowBarBottom.setVisibility(View.VISIBLE);
                        }

                        if (llLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                        {
                            shadowBarTop.setVisibility(View.GONE);
                        }
                        else
                        {
                            shadowBarTop.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // Clearing first keeps rows from being duplicated when the view is created again for the
        // same fragment.
        mDataSource.clear();
        mDataSource.addAll(loadDataSource());

        // Hides both bars up front for an empty list, matching what the scroll listener does when
        // it counts no items.
        if (mDataSource.size() == 0)
        {
            shadowBarTop.setVisibility(View.GONE);
            shadowBarBottom.setVisibility(View.GONE);
        }

        return view;
    }

    public List<RowIdOp.RowData> loadDataSource() { return ConfigurationInfoOp.getRowIdList("WorkOrderDescription"); }

    /**
     * Bundle.getLong returns 0 for a missing key, so a 0 here means no usable row. Only RowSelect
     * actions with a bundle and a nonzero id reach the host, and the host gets the same action and
     * bundle, provided it has not been collected.
     */
    public void onUserActionExecuted(UserActionType eAction, Bundle bndlAdditionalData)
    {
        if (bndlAdditionalData == null)
        {
            return;
        }
        if (eAction != UserActionType.RowSelect)
        {
            return;
        }

        long lSelectedRowId = bndlAdditionalData.getLong(UserActionType.RowSelect.toString());

        if (lSelectedRowId == 0)
        {
            return;
        }

        IOnUserAction parent = mOnUserActionController.get();

        if (parent != null)
        {
            parent.onUserActionExecuted(eAction, bndlAdditionalData);
        }
    }

    /**
     * tvDescription is looked up by the "Description" tag set in onCreateViewHolder. It is null if
     * no child carries that tag, a case onBindViewHolder checks.
     */
    private static class ConfigInfoRowHolder extends RecyclerView.ViewHolder
    {
        public TextView tvDescription;

        public ConfigInfoRowHolder(View view)
        {
            super(view);

            this.tvDescription = (TextView)view.findViewWithTag("Description");
        }
    }

    private static class ConfigInfoAdapter extends RecyclerView.Adapter<ConfigInfoRowHolder>
    {
        private List<RowIdOp.RowData> mDataSource;
        private WeakReference<IOnUserAction> mWeakUserActionListener;
        private int mColorRow;
        private int mColorRowAlt;
        private int mColorRowSelected;
        /**
         * Adapter position of the highlighted row, or NO_POSITION when nothing has been clicked
         * yet.
         */
        private int mSelectedPosition;

        public ConfigInfoAdapter(List<RowIdOp.RowData> dataSourceList)
        {
            mSelectedPosition = RecyclerView.NO_POSITION;
            mDataSource = dataSourceList;

            this.mWeakUserActionListener = new WeakReference<IOnUserAction>(null);

            // Stable ids come from getItemId, that is, from each row's row id.
            setHasStableIds(true);

            this.mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
            this.mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
            this.mColorRowSelected = AppContext.getContext().getResources().getColor(R.color.appColorListHighlightedRow);
        }

        public void setUserActionListener(IOnUserAction listener) { this.mWeakUserActionListener = new WeakReference<IOnUserAction>(listener); }
        public int getSelectedPosition() { return mSelectedPosition; }
        @NonNull
        @Override
        public ConfigInfoRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int iViewType)
        {
            // Each row is built in code: a container from app_grid_row wrapping an inner row of
            // fixed height, at least as wide as the layout manager, holding one end-ellipsized
            // text view. The container's tag starts at 0 until onBindViewHolder stores the real
            // row id.
            LinearLayout cltRowContainer = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_row, parent, false);
            cltRowContainer.setTag((long)0);

            LinearLayout cltRow = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_row_item, parent, false);
            cltRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)parent.getResources().getDimension(R.dimen.app_grid_row_height)));
            // Requires parent to be the RecyclerView itself, since it is cast to reach the layout
            // manager.
            cltRow.setMinimumWidth(((RecyclerView)parent).getLayoutManager().getWidth());

            TextView tvDescription = new TextView(parent.getContext());
            tvDescription.setSingleLine();
            tvDescription.setTag("Description");
            tvDescription.setEllipsize(TextUtils.TruncateAt.END);
            tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
            tvDescription.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
            tvDescription.setGravity(Gravity.CENTER_VERTICAL);
            cltRow.addView(tvDescription);
            cltRowContainer.addView(cltRow);

            ConfigInfoRowHolder holder = new ConfigInfoRowHolder(cltRowContainer);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ConfigInfoRowHolder holder, final int iRow)
        {
            final long lRowId = mDataSource.get(iRow).getRowId();

            // The click handler reads this tag back as the row id it reports.
            holder.itemView.setTag(lRowId);
            // Even positions use mColorRow and odd ones mColorRowAlt; the selected row overrides
            // both. For example, row 3 gets the alternate colour unless it is selected.
            holder.itemView.setBackgroundColor((iRow % 2) == 0 ? mColorRow : mColorRowAlt);

            if (iRow == mSelectedPosition)
            {
                holder.itemView.setBackgroundColor(mColorRowSelected);
            }

            // The click handler is attached only if a listener is still referenced when the row is
            // bound.
            if (mWeakUserActionListener.get() != null)
            {
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Rebinds the previously highlighted row, then the new one, so only one
                        // row keeps the selection colour. For example, a click moving the
                        // selection from 2 to 5 refreshes both positions.
                        notifyItemChanged(mSelectedPosition);
                        // getAdapterPosition gives the row's current position, which can differ
                        // from the iRow captured at bind time once items have moved.
                        mSelectedPosition = holder.getAdapterPosition();
                        notifyItemChanged(mSelectedPosition);

                        IOnUserAction listener = mWeakUserActionListener.get();

                        if (listener != null)
                        {
                            Bundle bndlData = new Bundle();
                            // The key is the RowSelect name, the same key onUserActionExecuted
                            // reads the id back with.
                            bndlData.putLong(UserActionType.RowSelect.toString(), (Long)v.getTag());
                            listener.onUserActionExecuted(UserActionType.RowSelect, bndlData);
                        }
                    }
                });
            }

            // The displayed value is looked up by row id on every bind, not cached in mDataSource.
            ConfigurationInfoOp.RowData row = ConfigurationInfoOp.getRow(lRowId);

            if (holder.tvDescription != null)
            {
                // Strips spaces and single quotes from both ends. For example, " 'Repair pump' "
                // is shown as Repair pump.
                holder.tvDescription.setText(StringUtils.strip(row.getValue(), " '"));
            }
        }

        @Override
        public int getItemCount()
        {
            return mDataSource.size();
        }

        @Override
        public long getItemId(int iRow)
        {
            // Returns the same value bind stores as the row's tag, which keeps ids and click data
            // consistent.
            return mDataSource.get(iRow).getRowId();
        }
    }
}
