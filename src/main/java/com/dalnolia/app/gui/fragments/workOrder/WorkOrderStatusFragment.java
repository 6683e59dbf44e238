/*
 * Shows the manual statuses configured for one work order as a radio list and saves the one the
 * user picks. The options come from ManualStatus configuration rows kept in mDataSource. Each
 * radio button's id and tag both equal mTagOffset plus the status value, so a checked id maps
 * straight back to a status. A pick is written to the local work order and queued as an outgoing
 * update message. While resumed, sync broadcasts rebuild the list or ask the parent controller to
 * hide or show this block.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.Compare;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkOrderStatusFragment extends Fragment implements ISyncDataTaskObserver
{
    /**
     * Bundle keys for the planning id, which is read back as a Long, and for the flag that hides
     * the title bar.
     */
    private static final String ARG_PLANNING_ID = "planningId";
    private static final String ARG_HIDE_HEADER = "hideHeader";

    /**
     * True once the parent has been told to hide this block. It is set only when a parent
     * controller was present, so a later sync can try again.
     */
    private boolean hidden = false;
    // Added to the status value to form the radio button ids and tags.
    private int mTagOffset = 1000000;
    private final List<RowIdOp.RowData> mDataSource = new ArrayList<>();
    private View mShadowBarTop = null;
    private View mShadowBarBottom = null;
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    /**
     * Turns the checked button's tag back into a status, e.g. tag 1000003 gives "3" and the
     * no-status button gives "0". The value is also kept in mTempManualStatus so the WorkOrder
     * sync caused by this change does not rebuild the list.
     */
    private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View v = getView();
            // Finding the button by checkedId works because each button's id was set to the same
            // value as its tag.
            RadioButton btn = (RadioButton) v.findViewById(checkedId);
            if (btn != null) {
                WorkOrderOp.RowData woRow = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
                int tag = (int) btn.getTag();
                mTempManualStatus = String.valueOf(tag-mTagOffset);
                updateManualStatus(woRow, String.valueOf(tag-mTagOffset));
            }
        }
    };
    /**
     * The top shadow is shown unless the view is at the top. The bottom shadow is shown unless the
     * view is fully scrolled. For example, with content 900 high and a viewport 600 high, the
     * bottom shadow hides at scrollY 300.
     */
    private NestedScrollView.OnScrollChangeListener mOnScrollChangeListener =
            new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            mShadowBarTop.setVisibility(View.VISIBLE);
            mShadowBarBottom.setVisibility(View.VISIBLE);
            if (scrollY == 0){
                mShadowBarTop.setVisibility(View.INVISIBLE);
            }
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                mShadowBarBottom.setVisibility(View.INVISIBLE);
            }
        }
    };

    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelpFragment.newInstance(mHelpDialogListener)
                    .show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string
                    .App_StatusSettings_HelpLabel);
        }
        @Override
         public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string
                    .App_StatusSettings_Youtube)};
        }
    };

    /**
     * Held weakly so the fragment does not keep its controller alive. It is set by newInstance and
     * replaced in onAttach when the host context implements the interface.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);

    /**
     * Status last picked in this fragment. Empty means none is pending.
     */
    private String mTempManualStatus = "";
    /**
     * Mutation date of the work order when the view was built, compared against later WorkOrder
     * syncs.
     */
    private String mWorkOrderMutationDate;

    /**
     * The planning id entry holds a placeholder string here. newInstance overwrites it with the
     * real id as a long.
     */
    public WorkOrderStatusFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
        setArguments(args);
        mWorkOrderMutationDate = "";
    }

    /**
     * Builds the fragment for one planning id. The controller passed here can later be replaced in
     * onAttach.
     */
    public static WorkOrderStatusFragment newInstance(long planningId, boolean hideHeader,
                                                      IOnWorkOrderAction parentController) {
        WorkOrderStatusFragment fragment = new WorkOrderStatusFragment();
        fragment.mParentController = new WeakReference<>(parentController);
        Bundle args = fragment.getArguments();
        args.putLong(ARG_PLANNING_ID, planningId);
        args.putBoolean(ARG_HIDE_HEADER, hideHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<>((IOnWorkOrderAction) ctx);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The options are loaded before any buttons are built, because updateStatusList reads
        // mDataSource.
        List<RowIdOp.RowData> stateRow = ConfigurationInfoOp.getRowIdList(ConfigurationInfoOp.Type.ManualStatus
                .toString());
        mDataSource.clear();
        mDataSource.addAll(stateRow);

        // With no statuses configured, the parent is asked to hide the block (Boolean false). If
        // no parent is present, hidden stays false.
        if (mDataSource.size() <= 0) {
            String key = getResources().getString(R.string.App_WorkOrderSideBar_Status);
            final IOnWorkOrderAction parent = mParentController.get();
            if (parent != null) {
                Bundle params = new Bundle();
                params.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), key);
                params.putBoolean(IOnWorkOrderAction.WoBundleKeys.Boolean.toString(), false);
                parent.notifyParent(IOnWorkOrderAction.WoActionType.HideBlock, params);
                hidden = true;
            }
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_block_status, container, false);

        ((TextView)view.findViewById(R.id.title))
                .setText(AppPreferences
                        .getTranslation(R.string.App_WorkOrderFragment_BlockTitleStatus));
        if (getArguments().getBoolean(ARG_HIDE_HEADER)) {
            view.findViewById(R.id.titleContainer).setVisibility(View.GONE);
        }
        updateStatusList(view);
        final ImageView settings = (ImageView) view.findViewById(R.id.settings_icon);
        // Help is only offered when a parent controller exists. Otherwise the settings icon is
        // removed from the layout.
        if (mParentController.get() == null) {
            settings.setVisibility(View.GONE);
        } else {
            settings.setOnClickListener(mSettingsClickListener);
        }

        // Both shadows start hidden. The check posted in onResume and the scroll listener decide
        // when they appear.
        mShadowBarTop = view.findViewById(R.id.gridShadowBarTop);
        mShadowBarTop.setVisibility(View.INVISIBLE);
        mShadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);
        mShadowBarBottom.setVisibility(View.INVISIBLE);
        NestedScrollView nestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollContainer);
        if (nestedScrollView != null) {
            nestedScrollView.setOnScrollChangeListener(mOnScrollChangeListener);
        }
        // Records the mutation date so onSyncDataReceived can tell whether the work order changed
        // after this view was built.
        WorkOrderOp.RowData woRow = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
        mWorkOrderMutationDate = woRow.getMutationDate();

        RadioGroup rgStatusOptions = (RadioGroup)view.findViewById(R.id.rgStatusOption);
        rgStatusOptions.setOnCheckedChangeListener(mRadioGroupListener);

        // Created with the view and registered in onResume, so broadcasts arrive only while the
        // fragment is resumed.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mSyncDataReceiver.registerReceiver(getActivity());

        try {
            final NestedScrollView scrollView =
                (NestedScrollView) getView().findViewById(R.id.nestedScrollContainer);
            // Posted so the heights are read after layout. The bottom shadow appears when the
            // content is taller than the padded viewport. For example, a 600 view with 10 padding
            // on top and bottom leaves 580, so 800 of content shows it.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    View child = scrollView.getChildAt(0);
                    if (child.getHeight() > (scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom())) {
                        mShadowBarBottom.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        catch (Exception ignored) { }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume.
        if (mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters again in case onPause did not, then drops the receiver. onCreateView creates
        // a new one.
        if (mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        mSyncDataReceiver = null;
        super.onDestroyView();
    }

    /**
     * On a ConfigurationInfo sync, the statuses are read again. The block is hidden when the list
     * becomes empty and shown when it refills, and the buttons are rebuilt only if the list
     * changed. On a WorkOrder sync, the list is rebuilt only when the work order changed and its
     * status differs from the one just picked here.
     */
    @Override
    public void onSyncDataReceived(String classInfo){
        if ("ConfigurationInfo".equalsIgnoreCase(classInfo)) {
            String key = "";
            List<RowIdOp.RowData> stateRow = ConfigurationInfoOp
                    .getRowIdList(ConfigurationInfoOp.Type.ManualStatus.toString());
            if (stateRow.size()> 0) {
                if (hidden) {
                    key = getResources().getString(R.string.App_WorkOrderSideBar_Status);
                    final IOnWorkOrderAction parent = mParentController.get();
                    if (parent != null) {
                        Bundle params = new Bundle();
                        params.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), key);
                        params.putBoolean(IOnWorkOrderAction.WoBundleKeys.Boolean.toString(), true);
                        parent.notifyParent(IOnWorkOrderAction.WoActionType.HideBlock, params);
                        hidden = false;
                    }
                }
            } else {
                // Sends the hide request only on the change from shown to hidden, so repeated
                // empty syncs do not notify the parent again.
                if (stateRow.size() <= 0 && !hidden){
                key = getResources().getString(R.string.App_WorkOrderSideBar_Status);
                final IOnWorkOrderAction parent = mParentController.get();
                if (parent != null) {
                    Bundle params = new Bundle();
                    params.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), key);
                    params.putBoolean(IOnWorkOrderAction.WoBundleKeys.Boolean.toString(), false);
                    parent.notifyParent(IOnWorkOrderAction.WoActionType.HideBlock, params);
                    hidden = true;
                }
                }
            }

            // Skips the rebuild when the rows match, which leaves the current buttons and
            // selection untouched.
            if (!Compare.isRowIdListEqual(mDataSource, stateRow)) {
                mDataSource.clear();
                mDataSource.addAll(stateRow);
                updateStatusList(getView());
            }
        } else if ("WorkOrder".equalsIgnoreCase(classInfo)) {
            WorkOrderOp.RowData woRow = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
            if (!mWorkOrderMutationDate.equals(woRow.getMutationDate())) {
                // A matching status means the change came from this fragment's own pick, so the
                // buttons already show it.
                if (!woRow.getManualStatus().equals(mTempManualStatus)) {
                    mTempManualStatus = "";
                    updateStatusList(getView());
                }
            }
        }
    }



    /*-----------------------------------------------------------------*/
    /*---------- Private functions.					     -------------*/
    /*-----------------------------------------------------------------*/


    // Private methods.
    private void updateStatusList(View fragmentView) {
        // Remove the contents of the radio group; the buttons
        // are recreated below.
        RadioGroup rgStatusOptions = (RadioGroup)fragmentView.findViewById(R.id.rgStatusOption);
        // Detached while rebuilding, so removing buttons and the setChecked calls in
        // setCheckedOption do not run updateManualStatus and queue a message.
        rgStatusOptions.setOnCheckedChangeListener(null);
        rgStatusOptions.removeAllViews();

        // Create the buttons, starting with the
        // "no status" option.
        RadioButton button = new RadioButton(getContext());
        // The no-status option takes the bare offset, which corresponds to status 0.
        button.setTag(mTagOffset);
        button.setId(mTagOffset);
        button.setText(AppPreferences.getTranslation(R.string
                .App_WorkOrderStatusFragment_RadioButtonNoStatus));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.app_font_size));
        rgStatusOptions.addView(button);

        ConfigurationInfoOp.RowData curRow;
        // Configuration rows that cannot be found or are marked empty get no button. The sort
        // order acts as the status value, e.g. sort order "2" gives tag and id 1000002.
        for (RowIdOp.RowData row : mDataSource) {
            curRow =  ConfigurationInfoOp.getRow(row.getRowId());
            if (curRow != null && !curRow.getIsEmpty()) {
                button = new RadioButton(getContext());
                button.setTag(mTagOffset + Integer.valueOf(curRow.getSortOrder()));
                button.setId(mTagOffset + Integer.valueOf(curRow.getSortOrder()));
                button.setText(curRow.getValue());
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.app_font_size));
                rgStatusOptions.addView(button);
             }
        }
        // The stored status is checked before the listener is put back, so restoring the selection
        // does not count as a user pick.
        setCheckedOption(fragmentView);
        rgStatusOptions.setOnCheckedChangeListener(mRadioGroupListener);
    }

    /**
     * Checks the button whose tag equals the offset plus the work order's stored status. If no
     * button matches, one is added from the configuration row found by that value and type, so a
     * status missing from the list still shows as selected. A non-numeric status makes
     * Integer.valueOf throw NumberFormatException.
     */
    private void setCheckedOption (View view) {
        RadioGroup rgStatusOptions = (RadioGroup)view.findViewById(R.id.rgStatusOption);
        WorkOrderOp.RowData woRow = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));
        String checkedItem = woRow.getManualStatus();

        boolean checked = false;
        for(int i = 0; i < rgStatusOptions.getChildCount(); i++){
            View candidate = rgStatusOptions.getChildAt(i);
            if(candidate instanceof RadioButton){
                if ( (int)candidate.getTag() == mTagOffset + Integer.valueOf(checkedItem)) {
                    ((RadioButton)candidate).setChecked(true);
                    checked = true;
                    break;
                }
            }
        }
        if (!checked) {
            ConfigurationInfoOp.RowData curRow =
                    ConfigurationInfoOp.getRow(checkedItem,
                    ConfigurationInfoOp.Type.ManualStatus);
            RadioButton button = new RadioButton(getContext());
            button.setTag(mTagOffset + Integer.valueOf(checkedItem));
            button.setId(mTagOffset + Integer.valueOf(checkedItem));
            button.setText(curRow.getValue());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.app_font_size));
            button.setChecked(true);
            rgStatusOptions.addView(button);
        }
    }

    /**
     * Saves the status to the local work order first, then builds the table update message for it.
     * That message is wrapped in an update message stamped with the current time as an XML date,
     * stored in the MASend queue, and the send task is started.
     */
    private void updateManualStatus(WorkOrderOp.RowData workOrderRow, String newStatus) {

        List<String> updateMessages = new ArrayList<>();

        WorkOrderOp.updateLocalWorkOrderManualStatus(workOrderRow.getRowId(), newStatus);
        String message = WorkOrderOp.composeWorkOrderTableUpdateMessageManualStatus(workOrderRow.getRowId(),
                newStatus);
        updateMessages.add(message);

        Date now = new Date();
        MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(now), updateMessages, null), now);
        MASendAsyncTask.startMASendAsyncTask(false);

    }
}
