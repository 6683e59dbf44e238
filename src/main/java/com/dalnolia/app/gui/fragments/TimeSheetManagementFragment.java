/*
 * Lets a user edit one work order's time registration for one user as a vertical timeline of
 * travel, work, pause and travel-back blocks laid end to end beside an hour scale.
 * mLocalObjectList is the model: onCreateView loads it from TimeSheetOp when it is empty, chains
 * start and end times from the minutes, and draws every block at mScaleHeightPerMinute pixels per
 * minute. Dragging a separator resizes the neighbouring blocks, the add selector inserts blocks,
 * and the zoom and recenter buttons change the scale. Each of these edits the fields and then
 * calls setUserVisibleHint, whose detach and attach rebuilds the whole view from them. Saving
 * writes visible blocks back and deletes hidden blocks that were stored.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeSheetManagementFragment extends Fragment implements Serializable, IOnUserAction, IOnWorkOrderAction {
    /**
     * Argument keys. newInstance stores the work order and user ids under them as Long values, and
     * both the database load and the save read them back with Long casts, so the fragment has to
     * be created through newInstance.
     */
    private static final String ARG_WORK_ORDER_ID = "workOrderId";
    private static final String ARG_USER_ID = "userId";

    /**
     * Hosting dialog, set in onAttach only when the parent fragment is a DialogFragment. Save and
     * exit dismiss it through this reference and skip the dismissal while it is empty.
     */
    private WeakReference<DialogFragment> mDialogFragment = new WeakReference<DialogFragment>(null);

    /**
     * Pixels drawn per minute. Block heights, hour rows, the start spacer and every
     * pixel-to-minute conversion while dragging multiply or divide by it. The zoom buttons change
     * it in steps of mInitialScaleHeight times mZoomFactor.
     */
    private float mScaleHeightPerMinute;
    /**
     * Sum of all block minutes, rounded up to a multiple of five once the totals are shown. It is
     * used to fit the timeline to the screen and to find the time the view scrolls to.
     */
    private int mTotalMinutes;
    /**
     * Scale that fits the whole span into a share of the screen height. It is the base for each
     * zoom step and for the limits at which the zoom buttons hide.
     */
    private float mInitialScaleHeight;
    /**
     * Length in minutes given to a newly inserted block; onCreateView sets it to twice the
     * rounding interval.
     */
    private int mAddBlockMinutes;
    /**
     * While true, onCreateView rebuilds every block's start and end from the minutes. The code
     * here only ever sets it to true.
     */
    private Boolean mReCalculateTimes = true;
    /**
     * Direction of that chain: true walks forward from the first block's start, false walks
     * backward from the last block's end.
     */
    private Boolean mSpinnerOrientationStart = true;
    /**
     * Empty hours shown on the scale before the first block's hour and after the last block's
     * hour; they also make up part of the start spacer's height.
     */
    private int mAmountOfEmptyHours = 2;
    /**
     * Zoom step as a fraction of mInitialScaleHeight. It is read from a dimension resource on
     * every view build, so the value set in newInstance is replaced.
     */
    private float mZoomFactor;
    /**
     * True until the first build finishes, and again after recenter. Only then is the scale
     * recomputed from the screen size and are the drag limits cleared.
     */
    private boolean mInitialLoad = true;
    /**
     * Drag clamps in container pixels: the lowest top a separator may take (bottom of the block
     * below, less half a separator) and the highest (top of the block above, plus half a
     * separator). Zero means not yet measured, and ACTION_DOWN clears both.
     */
    private int mBelowBottom;
    private int mAboveTop;
    /**
     * Minutes that block lengths snap to when a drag ends. It is read from the general settings in
     * onCreateView and must be positive, since the rounding takes a remainder by it.
     */
    private int mRoundingInterval;

    /**
     * The editable model: one entry per block in timeline order, each with action, minutes, dates,
     * an optional stored row id, visibility and its current view. It outlives view rebuilds, which
     * is why onCreateView reloads from the database only while it is empty. Hidden entries stay in
     * the list with zero minutes so that saving can delete their stored rows.
     */
    private List<TimeSheetManagementObject> mLocalObjectList = new ArrayList<>();

    /**
     * Keeps the block column scrolled in step with the time bar. It is kept in a field so
     * onDestroyView can unregister it before a rebuild registers a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    /**
     * Gives the help dialog opened by the menu button a translated title and a list of one video
     * link.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_EditTimeSheetSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_EditTimeSheetSettings_Youtube)};
        }
    };

    /**
     * Parent that receives CloseDialog messages and the refresh request after a save. It is held
     * weakly, so every use checks for null and does nothing once it is gone.
     */
    WeakReference<IOnUserAction> mParentController = new WeakReference<IOnUserAction>(null);

    /**
     * Only the two ids go into the arguments; the other fields live in the instance. A fragment the
     * system recreates gets the same flags and empty hours from their declarations. mZoomFactor,
     * mRoundingInterval and mAddBlockMinutes are overwritten in onCreateView.
     */
    public static TimeSheetManagementFragment newInstance(IOnUserAction callback, long workOrderId, long userId) {

        TimeSheetManagementFragment fragment = new TimeSheetManagementFragment();
        fragment.mParentController = new WeakReference<IOnUserAction>(callback);

        fragment.mLocalObjectList = new ArrayList<>();
        fragment.mScaleHeightPerMinute = 6;
        fragment.mInitialScaleHeight = 6;
        fragment.mSpinnerOrientationStart = true;
        fragment.mAddBlockMinutes = 60;
        fragment.mRoundingInterval = 5;
        fragment.mReCalculateTimes = true;
        fragment.mTotalMinutes = 0;
        fragment.mAmountOfEmptyHours = 2;
        fragment.mZoomFactor = (float) 0.4;
        fragment.mInitialLoad = true;
        fragment.mBelowBottom = 0;
        fragment.mAboveTop = 0;

        // Reuses the bundle the constructor always sets. Putting Long values under the same keys
        // replaces its placeholder strings, which the Long casts elsewhere could not read.
        Bundle args = fragment.getArguments();
        args.putLong(ARG_WORK_ORDER_ID, workOrderId);
        args.putLong(ARG_USER_ID, userId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Gives every instance a non-null argument bundle so newInstance can fetch and fill it. The
     * values stored here are the key names themselves.
     */
    public TimeSheetManagementFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_WORK_ORDER_ID, ARG_WORK_ORDER_ID);
        args.putString(ARG_USER_ID, ARG_USER_ID);

        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a DialogFragment parent is recorded. With any other parent the reference stays
        // empty, and the save and exit paths skip their dismiss call.
        if (getParentFragment() instanceof DialogFragment) {
            mDialogFragment = new WeakReference<DialogFragment>((DialogFragment) getParentFragment());
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rv = inflater.inflate(R.layout.app_fragment_timesheet_management, container, false);

        TypedValue typedValue = new TypedValue();
        // The zoom factor is read as a raw float from a dimension resource on each build, so the
        // resource value always wins over the default set in newInstance.
        getResources().getValue(R.dimen.app_time_sheet_management_zoom_factor, typedValue, true);
        this.mZoomFactor = typedValue.getFloat();

        // Zoom and recenter show the spinner on the old view just before the rebuild; the freshly
        // inflated view starts with it hidden.
        rv.findViewById(R.id.progressBar).setVisibility(View.GONE);

        Button btnPositive = ((Button) rv.findViewById(R.id.btnPositive));
        btnPositive.setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragmentButton_Positive));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while the parent is gone. Otherwise the minutes of visible
                // blocks are summed per type, with travel back counted as travel, the same way
                // updateTotals does. The sums go to the confirmation fragment inside the save
                // dialog.
                final IOnUserAction cb = mParentController.get();
                if (cb != null) {
                    int totalTravel = 0;
                    int totalWork = 0;
                    int totalPause = 0;

                    for (TimeSheetManagementObject tso : mLocalObjectList) {
                        if (tso.isVisible()) {
                            switch (tso.getAction()) {
                                case Travel:
                                case TravelBack:
                                    totalTravel += tso.getMinutes();
                                    break;
                                case Work:
                                    totalWork += tso.getMinutes();
                                    break;
                                case Pause:
                                    totalPause += tso.getMinutes();
                                    break;
                            }
                        }
                    }

                    final int finalTotalTravel = totalTravel;
                    final int finalTotalWork = totalWork;
                    final int finalTotalPause = totalPause;

                    // Medium alert whose standard body is replaced by a confirmation fragment
                    // showing the totals. The database is written only when the alert is dismissed
                    // with the positive result.
                    DialogAlertFragment confirmationDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Medium, new DialogFragmentListener() {
                        @Override
                        public boolean onDismissDialogFragment(DialogFragment dialog, Bundle extras) {

                            // A dismissal without a result key, or with any result other than
                            // Positive, leaves the database and the list untouched; true is
                            // returned in every case.
                            if (extras != null
                                    && extras.containsKey(DialogAlertFragmentResult.getBundleKey())) {

                                DialogAlertFragmentResult key = DialogAlertFragmentResult.valueOf(extras.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                                if (key == DialogAlertFragmentResult.Positive) {
                                    // Visible blocks that have a stored id keep that row and only
                                    // get new user start and end times; their action is not
                                    // rewritten. New blocks become an empty row carrying start,
                                    // end and action. Hidden blocks are deleted only when they
                                    // were stored; unsaved hidden ones are dropped.
                                    for (TimeSheetManagementObject tso : mLocalObjectList) {
                                        if (tso.isVisible()) {

                                            TimeSheetOp.RowData rowData;

                                            if (tso.getTimeSheetId() != 0) {
                                                rowData = TimeSheetOp.getRow(tso.getTimeSheetId());
                                                rowData.setUserStart(tso.getStartDate().getTime());
                                                rowData.setUserEnd(tso.getEndDate().getTime());
                                            } else {
                                                rowData = TimeSheetOp.getEmptyRow();
                                                rowData.setUserStart(tso.getStartDate().getTime());
                                                rowData.setUserEnd(tso.getEndDate().getTime());
                                                rowData.setAction(tso.getAction());
                                            }

                                            // Each row is written under the work order and user
                                            // held in the arguments. The dates come straight from
                                            // the block objects, as last set by the chain in
                                            // onCreateView or by a drag release.
                                            TimeSheetOp.updateLocalTimeSheetInformation((Long) getArguments().get(ARG_WORK_ORDER_ID)
                                                    , (Long) getArguments().get(ARG_USER_ID)
                                                    , rowData);
                                        } else {
                                            if (tso.getTimeSheetId() != 0) {
                                                TimeSheetOp.deleteTimeSheet(tso.getTimeSheetId());
                                            }
                                        }
                                    }

                                    // After writing, the parent is told to close the overlay and
                                    // refresh its time sheet, with the positive button as the
                                    // callback type, and then the hosting dialog is dismissed.
                                    IOnUserAction cb = mParentController.get();
                                    if (cb != null) {

                                        Bundle args = new Bundle();
                                        args.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(),
                                                MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());

                                        args.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString()
                                                , IOnWorkOrderAction.WoActionType.RefreshTimeSheet.toString());

                                        args.putString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString()
                                                , MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString());

                                        cb.onUserActionExecuted(UserActionType.UserClick, args);

                                        DialogFragment df = mDialogFragment.get();
                                        if (df != null) {
                                            df.dismiss();
                                        }
                                    }
                                }
                            }
                            return true;
                        }

                        @Override
                        public void onDialogViewCreated(DialogFragment dialog) {
                            // Runs once the alert's view exists. It sets the texts, hides the
                            // plain body, clears the custom layout's background and puts
                            // TimeSheetManagementConfirmationFragment into the custom body through
                            // the alert's own child fragment manager.
                            DialogAlertFragment dialogFragment = (DialogAlertFragment) dialog;
                            dialogFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_SaveDialogTitle));
                            dialogFragment.getDialogBody().setVisibility(View.GONE);

                            dialogFragment.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                            dialogFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_SaveDialogButton_Positive));
                            dialogFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_SaveDialogButton_Negative));

                            FragmentTransaction transaction = dialogFragment.getChildFragmentManager().beginTransaction();
                            TimeSheetManagementConfirmationFragment fragment;

                            fragment = TimeSheetManagementConfirmationFragment.newInstance((Long) getArguments().get(ARG_USER_ID)
                                    , finalTotalTravel
                                    , finalTotalWork
                                    , finalTotalPause
                                    , cb);

                            transaction.replace(dialogFragment.getCustomDialogBody().getId(), fragment, TimeSheetManagementConfirmationFragment.class.getSimpleName());
                            transaction.commit();
                        }
                    });
                    confirmationDialog.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
                }
            }
        });

        Button btnNegative = ((Button) rv.findViewById(R.id.btnNegative));
        btnNegative.setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragmentButton_Negative));
        // Cancel does not close at once; it first shows the exit confirmation built in
        // callCloseDialog.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCloseDialog();
            }
        });

        rv.findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelpFragment.newInstance(mHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
            }
        });

        // The rounding interval from the settings sets the snap on drag release, the default
        // length of inserted blocks and the number shown in the title, where it replaces the
        // placeholder XXX. Example: an interval of 15 gives new blocks of 30 minutes.
        mRoundingInterval = GeneralSettingsOp.getRow().getTimeRegistrationRounding();
        mAddBlockMinutes = mRoundingInterval * 2;

        TextView title = ((TextView) rv.findViewById(R.id.tvTitle));
        title.setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_Interval_Message).replace("XXX", String.valueOf(mRoundingInterval)));

        final CardView cvAddBlockSelector = (CardView) rv.findViewById(R.id.cvAddBlockSelector);

        ((TextView) cvAddBlockSelector.findViewById(R.id.tvAddBlockTravelText)).setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_Add_Dropdown_Travel));
        ((TextView) cvAddBlockSelector.findViewById(R.id.tvAddBlockWorkText)).setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_Add_Dropdown_Work));
        ((TextView) cvAddBlockSelector.findViewById(R.id.tvAddBlockPauseText)).setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_Add_Dropdown_Pause));
        ((TextView) cvAddBlockSelector.findViewById(R.id.tvAddBlockTravelBackText)).setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_Add_Dropdown_TravelBack));

        // The four add options differ only in the action. Each inserts a block of mAddBlockMinutes
        // right after the index a separator's add button left in the selector's tag. The new block
        // has no dates yet; the rebuild started by setUserVisibleHint fills them in through the
        // chain.
        cvAddBlockSelector.findViewById(R.id.cvAddBlockTravelOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSheetManagementObject tso = new TimeSheetManagementObject();
                tso.setMinutes(mAddBlockMinutes);
                tso.setAction(TimeSheetOp.TimeSheetAction.Travel);
                tso.setVisibility(true);

                // Tag k inserts at k + 1: tag −1 puts the block first, and tag 2 with three blocks
                // makes it the fourth.
                mLocalObjectList.add(((int) cvAddBlockSelector.getTag()) + 1, tso);
                // Forces the forward chain, which keeps the first block's start and pushes every
                // later block back by the inserted minutes.
                mSpinnerOrientationStart = true;
                setUserVisibleHint(true);
            }
        });

        cvAddBlockSelector.findViewById(R.id.cvAddBlockWorkOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSheetManagementObject tso = new TimeSheetManagementObject();
                tso.setMinutes(mAddBlockMinutes);
                tso.setAction(TimeSheetOp.TimeSheetAction.Work);
                tso.setVisibility(true);

                mLocalObjectList.add(((int) cvAddBlockSelector.getTag()) + 1, tso);
                mSpinnerOrientationStart = true;
                setUserVisibleHint(true);
            }
        });

        cvAddBlockSelector.findViewById(R.id.cvAddBlockPauseOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSheetManagementObject tso = new TimeSheetManagementObject();
                tso.setMinutes(mAddBlockMinutes);
                tso.setAction(TimeSheetOp.TimeSheetAction.Pause);
                tso.setVisibility(true);

                mLocalObjectList.add(((int) cvAddBlockSelector.getTag()) + 1, tso);
                mSpinnerOrientationStart = true;
                setUserVisibleHint(true);
            }
        });

        cvAddBlockSelector.findViewById(R.id.cvAddBlockTravelBackOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSheetManagementObject tso = new TimeSheetManagementObject();
                tso.setMinutes(mAddBlockMinutes);
                tso.setAction(TimeSheetOp.TimeSheetAction.TravelBack);
                tso.setVisibility(true);

                mLocalObjectList.add(((int) cvAddBlockSelector.getTag()) + 1, tso);
                mSpinnerOrientationStart = true;
                setUserVisibleHint(true);
            }
        });

        final View blocker = rv.findViewById(R.id.blockerCardView);

        // Tapping the blocker behind the open selector closes both without inserting anything.
        blocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cvAddBlockSelector.setVisibility(View.GONE);
                blocker.setVisibility(View.GONE);
            }
        });

        // Tapping the second blocker hides it and asks the parent to close, passing the view's own
        // tag as the Close value.
        rv.findViewById(R.id.secondBlocker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                IOnUserAction cb = mParentController.get();

                if (cb != null) {
                    Bundle args = new Bundle();
                    args.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(),
                            MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                    args.putString(MainOverlayFragment.OverlayBundleKeys.Close.toString()
                            , (String) v.getTag());

                    cb.onUserActionExecuted(UserActionType.UserClick, args);
                }
            }
        });

        // Only an empty list is filled from the database, so rebuilds keep unsaved edits. Stored
        // rows become blocks in the order returned. Only the first block keeps its stored start;
        // the chain below places the others end to end, so any gap between stored rows is closed.
        if (mLocalObjectList.isEmpty()) {
            long workOrderId = (long) getArguments().get(ARG_WORK_ORDER_ID);
            Long userId = (Long) (getArguments().get(ARG_USER_ID));
            List<RowIdOp.RowData> rowDataList = TimeSheetOp.getRowIdList(workOrderId, userId, "");

            if (!rowDataList.isEmpty()) {
                for (RowIdOp.RowData id : rowDataList) {
                    TimeSheetOp.RowData rowData = TimeSheetOp.getRow(id.getRowId());

                    TimeSheetManagementObject tso = new TimeSheetManagementObject();
                    tso.setAction(rowData.getAction());
                    tso.setTimeSheetId(rowData.getRowId());
                    tso.setVisibility(true);

                    if (mLocalObjectList.size() == 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(rowData.getUserStart());
                        tso.setStartDate(cal);
                    }

                    // Minutes are truncated: a row from 08:00:00 to 09:30:59 spans 5459 seconds,
                    // which gives 90 minutes.
                    tso.setMinutes((int) ((rowData.getUserEnd().getTime() - rowData.getUserStart().getTime()) / 1000 / 60));

                    mLocalObjectList.add(tso);
                }
            } else {
                // With no stored rows the timeline starts with one work block of zero minutes and
                // no stored id, beginning at the current time rounded up to a five-minute mark.
                TimeSheetManagementObject tso = new TimeSheetManagementObject();
                tso.setAction(TimeSheetOp.TimeSheetAction.Work);
                tso.setTimeSheetId(0L);
                tso.setVisibility(true);
                tso.setMinutes(0);

                Calendar cal = Calendar.getInstance();
                // Example: minute 47 gives 50 and minute 45 stays 45; minute 58 gives 60, which
                // the lenient Calendar rolls over to minute 00 of the next hour.
                cal.set(Calendar.MINUTE, ((cal.get(Calendar.MINUTE) + 4) / 5) * 5);

                tso.setStartDate(cal);

                mLocalObjectList.add(tso);
            }
        }

        /**
         * Zet alle onzichtbare objecten minuten op nul.
         * */
        mTotalMinutes = 0;
        // One pass sums all minutes and, while re-calculation is on, rebuilds the dates. Hidden
        // blocks are forced to zero minutes first, so they take no time and no height.
        for (int i = 0; i < mLocalObjectList.size(); i++) {
            if (!mLocalObjectList.get(i).isVisible() && mLocalObjectList.get(i).getMinutes() != 0) {
                mLocalObjectList.get(i).setMinutes(0);
            }

            int minutes = mLocalObjectList.get(i).getMinutes();

            mTotalMinutes += minutes;

            if (mReCalculateTimes) {
                if (mSpinnerOrientationStart) {
                    // A block inserted at the front has no start yet. It gets the old first
                    // block's start minus its own minutes, so the existing first start stays put.
                    // Example: a 30-minute block added before a block starting at 08:00 starts at
                    // 07:30.
                    if (mLocalObjectList.get(0).getStartDate() == null && mLocalObjectList.size() > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(mLocalObjectList.get(1).getStartDate().getTime());
                        cal.add(Calendar.MINUTE, -mLocalObjectList.get(0).getMinutes());
                        mLocalObjectList.get(0).setStartDate(cal);
                    }
                    // Forward chain: end = start + minutes, and that end becomes the next block's
                    // start. Example: a start of 08:00 with blocks of 45 and 30 minutes gives
                    // 08:00–08:45 and 08:45–09:15.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mLocalObjectList.get(i).getStartDate().getTime());
                    cal.add(Calendar.MINUTE, minutes);

                    mLocalObjectList.get(i).setEndDate(cal);

                    if (i + 1 <= mLocalObjectList.size() - 1) {
                        mLocalObjectList.get(i + 1).setStartDate(cal);
                    }
                } else {
                    // Backward chain: counting from the last block, start = end − minutes, and
                    // that start becomes the end of the block before it, so the last block's end
                    // stays fixed.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mLocalObjectList.get(mLocalObjectList.size() - 1 - i).getEndDate().getTime());
                    cal.add(Calendar.MINUTE, -minutes);

                    mLocalObjectList.get(mLocalObjectList.size() - 1 - i).setStartDate(cal);

                    if (mLocalObjectList.size() - 1 - i > 0) {
                        mLocalObjectList.get(mLocalObjectList.size() - 2 - i).setEndDate(cal);
                    }
                }
            }
        }

        // The totals show the exact minutes, before the rounding below.
        updateTotals(rv);

        // Round up to a multiple of five: 62 becomes 65 and 60 stays 60.
        mTotalMinutes = ((mTotalMinutes + 4) / 5) * 5;

        if (mInitialLoad) {
            /**
             * Deel de hoogte van het scherm door het totale aantal minuten, maal de factor.
             * */
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            TypedValue typedValueInitialHeight = new TypedValue();
            getResources().getValue(R.dimen.app_time_sheet_management_initial_height_percentage, typedValueInitialHeight, true);
            float initialHeightPercentage = typedValueInitialHeight.getFloat();

            // The span is fitted to the share of the screen height given by a resource. Example: a
            // 1920-pixel screen at 0.5 with 240 minutes gives 960 / 240 = 4 pixels per minute.
            // With no minutes the fixed scale 6 avoids a division by zero.
            if (mTotalMinutes > 0) {
                mInitialScaleHeight = (float) (int) (metrics.heightPixels * initialHeightPercentage) / (float) mTotalMinutes;
                mScaleHeightPerMinute = mInitialScaleHeight;
            } else {
                mScaleHeightPerMinute = 6;
                mInitialScaleHeight = 6;
            }

            // A fresh fit starts the drag limits unmeasured.
            mBelowBottom = 0;
            mAboveTop = 0;
        }

        /**
         * Overzicht zoom in
         */
        View ivIncreaseScale = rv.findViewById(R.id.increaseScale);
        // Zoom-in hides once the scale reaches twice the initial one. Example: initial 4 with
        // factor 0.4 steps by 1.6, giving 4, 5.6, 7.2 and 8.8; at 8.8 the button hides.
        if (mScaleHeightPerMinute >= mInitialScaleHeight * 2) {
            ivIncreaseScale.setVisibility(View.INVISIBLE);
        } else {
            ivIncreaseScale.setVisibility(View.VISIBLE);
        }

        ivIncreaseScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only changes the field and rebuilds; the visibility test above then runs
                // again on the new view.
                mScaleHeightPerMinute = mScaleHeightPerMinute + mInitialScaleHeight * mZoomFactor;
                rv.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                setUserVisibleHint(true);
            }
        });

        /**
         * Overzicht zoom uit
         */
        View ivDecreaseScale = rv.findViewById(R.id.decreaseScale);
        // Zoom-out hides at a quarter of the initial scale or below. Example: from 4 with a step
        // of 1.6 it goes to 2.4 and then 0.8, which is under 1, so the button hides.
        if (mScaleHeightPerMinute <= mInitialScaleHeight / 4) {
            ivDecreaseScale.setVisibility(View.INVISIBLE);
        } else {
            ivDecreaseScale.setVisibility(View.VISIBLE);
        }

        ivDecreaseScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScaleHeightPerMinute = mScaleHeightPerMinute - mInitialScaleHeight * mZoomFactor;
                rv.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                setUserVisibleHint(true);
            }
        });

        /**
         * Paneel her centreren
         */
        View ivRecenter = rv.findViewById(R.id.recenter);
        ivRecenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recenter sets mInitialLoad so the rebuild fits the scale to the screen again and
                // clears the drag limits; the posted runnable then centres the scroll as on any
                // build.
                mInitialLoad = true;
                rv.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                rv.findViewById(R.id.increaseScale).setVisibility(View.VISIBLE);
                rv.findViewById(R.id.decreaseScale).setVisibility(View.VISIBLE);
                setUserVisibleHint(true);
            }
        });

        final RelativeLayout timeBarContainer = ((RelativeLayout) rv.findViewById(R.id.timeBarContainer));
        final RelativeLayout mainBarContainer = ((RelativeLayout) rv.findViewById(R.id.mainBarContainer));
        final LinearLayout mainBackgroundContainer = ((LinearLayout) rv.findViewById(R.id.mainBarBackgroundContainer));

        // The scale runs on whole hours from the first block's start hour minus the empty hours to
        // the last block's end hour plus them. Example: blocks from 08:20 to 12:10 with 2 empty
        // hours give rows 06 through 14, nine rows.
        Calendar start = mLocalObjectList.get(0).getStartDate();
        Calendar startTimeBar = Calendar.getInstance();
        startTimeBar.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), 0);
        startTimeBar.add(Calendar.HOUR, -mAmountOfEmptyHours);

        Calendar end = mLocalObjectList.get(mLocalObjectList.size() - 1).getEndDate();
        Calendar endTimeBar = Calendar.getInstance();
        endTimeBar.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), end.get(Calendar.HOUR_OF_DAY), 0);
        endTimeBar.add(Calendar.HOUR, mAmountOfEmptyHours);

        // Hour rows get ids 1111, 1112 and so on; each row is placed below the row whose id is one
        // lower. One pass covers one hour, advancing half an hour before the background block and
        // half an hour at the end.
        int hourIdCounter = 1111;
        int hourIdAddition = 1;

        while (startTimeBar.getTimeInMillis() <= endTimeBar.getTimeInMillis()) {

            String aantalUur = DateOp.ui24HTimeString(startTimeBar.getTime());
            // Row height is one hour at the current scale, truncated to whole pixels: 240 at 4
            // pixels per minute.
            float heightHour = mScaleHeightPerMinute * 60;

            View timeBarObject = inflater.inflate(R.layout.app_fragment_timesheet_management_time_block, container, false);

            View previousHourLayout = timeBarContainer.findViewById(hourIdCounter - hourIdAddition);

            // Tagged with its hour of day; the scroll runnable finds the row for the middle of the
            // span by this tag.
            timeBarObject.setTag(startTimeBar.get(Calendar.HOUR_OF_DAY));
            timeBarObject.setId(hourIdCounter);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.app_time_sheet_management_time_bar_width), (int) heightHour);

            if (previousHourLayout != null) {
                layoutParams.addRule(RelativeLayout.BELOW, previousHourLayout.getId());
            }

            timeBarObject.setLayoutParams(layoutParams);
            ((TextView) timeBarObject.findViewById(R.id.tvHour)).setText(aantalUur);

            // From 15 pixels per minute the quarter marks become labels. They read a quarter
            // before and after the row's hour (08:45 and 09:15 for row 09), so each row spans the
            // half hour either side of its hour.
            if (mScaleHeightPerMinute >= 15) {
                Calendar calQuarterTop = Calendar.getInstance();
                calQuarterTop.setTime(startTimeBar.getTime());
                calQuarterTop.add(Calendar.HOUR, -1);
                calQuarterTop.add(Calendar.MINUTE, 45);

                String kwartierBovenTekst = DateOp.ui24HTimeString(calQuarterTop.getTime());
                TextView tvTopQuarterText = ((TextView) timeBarObject.findViewById(R.id.tvTopQuarterText));
                tvTopQuarterText.setVisibility(View.VISIBLE);
                tvTopQuarterText.setText(kwartierBovenTekst);
                timeBarObject.findViewById(R.id.vTopQuarterMark).setVisibility(View.GONE);

                calQuarterTop.add(Calendar.MINUTE, 30);

                String kwartierOnderTekst = DateOp.ui24HTimeString(calQuarterTop.getTime());
                TextView tvBottomQuarterText = ((TextView) timeBarObject.findViewById(R.id.tvBottomQuarterText));
                tvBottomQuarterText.setVisibility(View.VISIBLE);
                tvBottomQuarterText.setText(kwartierOnderTekst);
                timeBarObject.findViewById(R.id.vBottomQuarterMark).setVisibility(View.GONE);
            }

            timeBarContainer.addView(timeBarObject);


            /**
             * Verplaats naar half uur plekje door de minuten erbij te tellen
             */
            startTimeBar.add(Calendar.MINUTE, 30);

            /**
             * Maak achtergrond blok aan
             */
            View timeBarScrollObject = inflater.inflate(R.layout.app_fragment_timesheet_management_scroll_block, container, false);
            // Background block one hour tall for the same row; its tag is the hour read half an
            // hour into the pass, which is still the row's hour because each pass starts on the
            // full hour.
            timeBarScrollObject.setTag(startTimeBar.get(Calendar.HOUR_OF_DAY));
            RelativeLayout.LayoutParams timeBarWidth = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) heightHour);
            timeBarScrollObject.setLayoutParams(timeBarWidth);
            mainBackgroundContainer.addView(timeBarScrollObject);


            // From 10 pixels per minute half-hour labels go on the boundaries between rows. The
            // first row gets none; the second also labels its top boundary, and every row after
            // the first labels its bottom boundary while another half hour still fits before the
            // end.
            if (mScaleHeightPerMinute >= 10) {
                /**
                 * Verwijder halfuur lijn boven help lijn
                 */
                timeBarObject.findViewById(R.id.vBottomHalfHourMark).setVisibility(View.GONE);

                if (previousHourLayout != null) {
                    if (hourIdCounter == 1112) {
                        TextView tvHourTextTop = new TextView(getActivity());

                        Calendar calTop = Calendar.getInstance();
                        calTop.setTime(startTimeBar.getTime());
                        calTop.add(Calendar.HOUR_OF_DAY, -1);

                        String uurTekstTop = DateOp.ui24HTimeString(calTop.getTime());
                        tvHourTextTop.setText(uurTekstTop);

                        tvHourTextTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));
                        RelativeLayout.LayoutParams tvLparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvLparams.addRule(RelativeLayout.ABOVE, hourIdCounter);
                        tvLparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        tvHourTextTop.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);


                        // A negative bottom margin of half the measured height centres the label
                        // on the boundary line instead of resting above it.
                        tvLparams.setMargins(0, 0, 0, -(tvHourTextTop.getMeasuredHeight() / 2));
                        tvHourTextTop.setLayoutParams(tvLparams);
                        timeBarContainer.addView(tvHourTextTop);


                    }

                    Calendar newCal = Calendar.getInstance();
                    newCal.setTime(startTimeBar.getTime());
                    newCal.add(Calendar.MINUTE, 30);

                    // Example: in row 09 the time has reached 09:30 here, so the label reads 09:30
                    // and is added only if 10:00 does not pass the end of the scale.
                    if (newCal.getTimeInMillis() <= endTimeBar.getTimeInMillis()) {
                        TextView tvHourTextBottom = new TextView(getActivity());
                        String uurTekst = DateOp.ui24HTimeString(startTimeBar.getTime());
                        tvHourTextBottom.setText(uurTekst);

                        tvHourTextBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));

                        RelativeLayout.LayoutParams tvLparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        tvLparams.addRule(RelativeLayout.BELOW, hourIdCounter);
                        tvLparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        tvHourTextBottom.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        tvLparams.setMargins(0, -(tvHourTextBottom.getMeasuredHeight() / 2), 0, 0);
                        tvHourTextBottom.setLayoutParams(tvLparams);
                        timeBarContainer.addView(tvHourTextBottom);
                    }
                }
            }

            /**
             * Verplaats naar halfuur plekje door de minuten erbij te tellen
             */
            startTimeBar.add(Calendar.MINUTE, 30);

            /**
             * Verplaats naar volgende id
             */
            hourIdCounter++;
        }

        final ScrollView timeBar = ((ScrollView) rv.findViewById(R.id.timeBar));
        final ScrollView mainBar = ((ScrollView) rv.findViewById(R.id.mainBar));

        // Touches on the block column are consumed here, so it cannot be scrolled by hand; its
        // position follows the time bar through the listener below.
        mainBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        // Fires for scroll changes in the tree and copies the time bar's scroll offset to the
        // block column, so rows and blocks stay aligned.
        mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = timeBar.getScrollY();
                mainBar.setScrollY(scrollY);
            }
        };
        timeBar.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

        // Posted so it runs after layout, when row tops are known. It scrolls the midpoint of the
        // span to the middle of the view; the row for an hour starts half an hour before it, hence
        // top + 30 minutes + the minute part. Example: start 08:00, 240 minutes, scale 4: midpoint
        // 10:00, y = top of row 10 + 120, less half the view height.
        timeBar.post(new Runnable() {
            @Override
            public void run() {
                Calendar middleCal = Calendar.getInstance();
                middleCal.setTime(mLocalObjectList.get(0).getStartDate().getTime());
                middleCal.add(Calendar.MINUTE, mTotalMinutes / 2);

                int top = timeBar.findViewWithTag(middleCal.get(Calendar.HOUR_OF_DAY)).getTop();
                float halfHourAdditionHeight = mScaleHeightPerMinute * 30;
                float minutesAdditionHeight = mScaleHeightPerMinute * middleCal.get(Calendar.MINUTE);
                int halfScrollViewHeight = (timeBar.getBottom() - timeBar.getTop()) / 2;

                int y = (int) ((int) (top + halfHourAdditionHeight) + minutesAdditionHeight);

                y = y - halfScrollViewHeight;

                timeBar.scrollTo(0, y);
            }
        });


        final int heightSeparator = (int) getResources().getDimension(R.dimen.app_time_sheet_management_separator_bar_height);

        for (int i = 0; i < mLocalObjectList.size(); i++) {

            TimeSheetManagementObject tso = mLocalObjectList.get(i);
            // Every block gets a fresh view on each build, hidden ones included, which get zero
            // height from their zero minutes. The view is stored on the object so the drag code
            // can resize it.
            tso.setView(inflater.inflate(R.layout.app_fragment_timesheet_management_block, container, false));

            ((TextView) tso.getView().findViewById(R.id.tvMinutes)).setText(String.valueOf(tso.getMinutes()));

            switch (tso.getAction()) {

                case Travel:
                    tso.getView().setBackgroundResource(R.color.appColorTravel);
                    ((ImageView) tso.getView().findViewById(R.id.ivImage)).setImageResource(R.drawable.app_ic_travel);
                    break;
                case TravelBack:
                    tso.getView().setBackgroundResource(R.color.appColorTravelBack);
                    ((ImageView) tso.getView().findViewById(R.id.ivImage)).setImageResource(R.drawable.app_ic_travelback);
                    break;
                case Work:
                    tso.getView().setBackgroundResource(R.color.appColorWork);
                    ((ImageView) tso.getView().findViewById(R.id.ivImage)).setImageResource(R.drawable.app_ic_work_on_workorder);
                    break;
                case Pause:
                    tso.getView().setBackgroundResource(R.color.appColorPause);
                    ((ImageView) tso.getView().findViewById(R.id.ivImage)).setImageResource(R.drawable.app_ic_pause);
                    break;
            }

            // Example: 45 minutes at 4 pixels per minute is 180 pixels.
            float heightMinutes = mScaleHeightPerMinute * (float) tso.getMinutes();
            RelativeLayout.LayoutParams tvLparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) heightMinutes);

            if (i == 0) {

                // Invisible spacer that pushes the first block down to its start time on the
                // scale. Its top margin covers the empty hours, the half hour above the first
                // row's hour and the start minute. Example: scale 4, start 08:20, 2 empty hours: 4
                // × 150 = 600 plus 4 × 20 = 80 gives 680, which is 08:20 counted from the top of
                // row 06 at 05:30.
                View startViewSeparator = new View(getActivity());
                startViewSeparator.setVisibility(View.INVISIBLE);
                startViewSeparator.setId(5555);

                int minutesUntilStartOfWorkingDayToCenterOfOverview = mAmountOfEmptyHours * 60;

                float heightStartView = mScaleHeightPerMinute * (float) minutesUntilStartOfWorkingDayToCenterOfOverview + mScaleHeightPerMinute * 30;
                float amountOfMinutesTravel = mScaleHeightPerMinute * mLocalObjectList.get(0).getStartDate().get(Calendar.MINUTE);

                heightStartView = (int) heightStartView + amountOfMinutesTravel;
                RelativeLayout.LayoutParams tvSeperatorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvSeperatorLayoutParams.setMargins((int) getResources().getDimension(R.dimen.app_time_sheet_management_margin_left)
                        , (int) heightStartView
                        , (int) getResources().getDimension(R.dimen.app_time_sheet_management_time_bar_width)
                        , -(heightSeparator / 2));

                startViewSeparator.setLayoutParams(tvSeperatorLayoutParams);

                mainBarContainer.addView(startViewSeparator);
            }

            // Blocks stack by id: block i has id 123 + i and sits below block i − 1, and the first
            // sits below the spacer with id 5555. Separators find their place through the same
            // ids.
            if (i > 0) {
                tvLparams.addRule(RelativeLayout.BELOW, mLocalObjectList.get(i - 1).getView().getId());
            } else {
                tvLparams.addRule(RelativeLayout.BELOW, 5555);
            }

            // A top margin of half a separator and a bottom margin of minus half let the
            // separators overlap the block edges; the left and right margins keep the column
            // beside the time bar.
            tvLparams.setMargins((int) getResources().getDimension(R.dimen.app_time_sheet_management_margin_left)
                    , heightSeparator / 2
                    , (int) getResources().getDimension(R.dimen.app_time_sheet_management_time_bar_width)
                    , -heightSeparator / 2);

            tso.getView().setLayoutParams(tvLparams);
            tso.getView().setId(123 + i);

            mainBarContainer.addView(tso.getView());
        }

        // Separators are made for index −1, above the first block, and for each visible block i,
        // below it. Each is tagged with i, which the add and drag code use as a list position.
        for (int i = -1; i < mLocalObjectList.size(); i++) {

            if ((i < 0 || mLocalObjectList.get(i).isVisible()) && i <= mLocalObjectList.size()) {

                final LayoutInflater finalInflater = inflater;
                final ViewGroup finalContainer = container;
                final LinearLayout separator = ((LinearLayout) finalInflater.inflate(R.layout.app_fragment_timesheet_management_separator, finalContainer, false));

                separator.setTag(i);

                RelativeLayout.LayoutParams tvSeparatorLayoutParams = new RelativeLayout.LayoutParams(separator.getLayoutParams().width, separator.getLayoutParams().height);


                if (i == -1) {
                    // The top separator is placed below the spacer; every other separator below
                    // the view with id i + 123.
                    tvSeparatorLayoutParams.addRule(RelativeLayout.BELOW, 5555);

                    tvSeparatorLayoutParams.setMargins(0, 0, 0, -heightSeparator);
                } else {
                    tvSeparatorLayoutParams.addRule(RelativeLayout.BELOW, i + 123);
                }

                View childview = separator.findViewById(R.id.ivSeparatorAdd);
                childview.setTag(i);
                // Pressing the add button opens the selector and hands it this separator's index,
                // which the add handlers use as the insertion point.
                childview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View vChild, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            CardView cvSelector = ((CardView) getView().findViewById(R.id.cvAddBlockSelector));
                            cvSelector.setTag(vChild.getTag());

                            cvSelector.setVisibility(View.VISIBLE);
                            // The selector goes to the separator's y less the time bar's scroll,
                            // which the block column shares, so it appears beside the pressed
                            // separator on screen.
                            cvSelector.setY(separator.getY() - timeBar.getScrollY());

                            blocker.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });

                separator.setLayoutParams(tvSeparatorLayoutParams);
                separator.requestDisallowInterceptTouchEvent(true);
                // Drag handler. A move resizes the nearest visible blocks above and below live, in
                // pixels; the release snaps both to the rounding interval and lines the views up
                // again. A block pushed to zero height is hidden together with one separator and
                // stays in the list with zero minutes.
                separator.setOnTouchListener(new View.OnTouchListener() {

                    final int separatorHeight = (int) getResources().getDimension(R.dimen.app_time_sheet_management_separator_bar_height);
                    // List indices of the blocks found on the last move or release, kept per
                    // separator in this listener.
                    int aboveListIndex;
                    int belowListIndex;

                    @Override
                    public boolean onTouch(View vSeparator, MotionEvent event) {

                        // Stops the scroll view from taking over the gesture while a separator is
                        // being dragged.
                        mainBar.requestDisallowInterceptTouchEvent(true);

                        Boolean blocAbove;
                        Boolean blocBelowItem;
                        TimeSheetManagementObject previousTso;
                        TimeSheetManagementObject nextTso;
                        int aboveMinutes;
                        int belowMinutes;
                        int listIndexById;

                        switch (event.getAction() & MotionEvent.ACTION_MASK) {

                            case MotionEvent.ACTION_DOWN:
                                // Each drag measures its limits from its own neighbouring blocks.
                                mAboveTop = 0;
                                mBelowBottom = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:

                                // A hidden separator ignores moves.
                                if (vSeparator.getVisibility() != View.GONE) {

                                    blocAbove = false;
                                    blocBelowItem = false;
                                    listIndexById = (int) vSeparator.getTag();
                                    // The last visible index and the number of visible blocks
                                    // decide whether this separator has any block below it.
                                    int last = 0;
                                    int shown = 0;

                                    for (int i = 0; i < mLocalObjectList.size(); i++) {
                                        if (mLocalObjectList.get(i).isVisible()) {
                                            shown++;
                                            last = i;
                                        }
                                    }


                                    // Tag −1 is the top edge with nothing above it; the separator
                                    // under the last block, or under the last visible one, has
                                    // nothing below it.
                                    if (listIndexById == -1) {
                                        blocAbove = true;
                                    } else if (listIndexById == mLocalObjectList.size() - 1
                                            || listIndexById == last
                                            || (shown == 1 && listIndexById == last + 1)) {
                                        blocBelowItem = true;
                                    }

                                    // Nearest visible block at or above the tag, scanning upward;
                                    // the scan stops at index 0 even if that block is hidden.
                                    if (!blocAbove) {
                                        aboveListIndex = listIndexById;
                                        previousTso = mLocalObjectList.get(aboveListIndex);

                                        int counter = 1;

                                        while (!previousTso.isVisible()) {

                                            aboveListIndex = listIndexById - counter;

                                            if (aboveListIndex < 0) {
                                                break;
                                            }

                                            previousTso = mLocalObjectList.get(aboveListIndex);
                                            counter++;
                                        }
                                    } else {
                                        previousTso = null;
                                    }

                                    // Nearest visible block below, scanning downward from tag + 1
                                    // and stopping at the end of the list.
                                    if (!blocBelowItem) {

                                        belowListIndex = listIndexById + 1;
                                        TimeSheetManagementObject tsoS = mLocalObjectList.get(belowListIndex);

                                        int counter = 2;

                                        while (!tsoS.isVisible()) {

                                            belowListIndex = listIndexById + counter;

                                            if (belowListIndex >= mLocalObjectList.size()) {
                                                break;
                                            }

                                            tsoS = mLocalObjectList.get(belowListIndex);
                                            counter++;
                                        }

                                        nextTso = tsoS;
                                    } else {
                                        nextTso = null;
                                    }

                                    // The event's y is relative to the separator, so the new top
                                    // is its current centre plus the finger offset; each move is
                                    // measured from where the separator is now.
                                    int yMouse = (int) event.getY();
                                    int yView = vSeparator.getTop();
                                    int yViewHeight = vSeparator.getBottom() - vSeparator.getTop();
                                    int yCenterTopViewToSeparator = yView + (yViewHeight / 2);

                                    if ((previousTso != null && previousTso.isVisible()) || (nextTso != null && nextTso.isVisible())) {

                                        int y = yCenterTopViewToSeparator + yMouse;

                                        // Clamp between the top of the block above and the bottom
                                        // of the block below, each inset by half a separator.
                                        // Those outer edges do not change during the drag, so the
                                        // separator cannot pass a neighbour.
                                        if (previousTso != null) {

                                            if (mAboveTop == 0) {
                                                mAboveTop = previousTso.getView().getTop() + (separatorHeight / 2);
                                            }

                                            if (y < mAboveTop) {
                                                y = mAboveTop;
                                            }

                                            mAboveTop = previousTso.getView().getTop() + (separatorHeight / 2);
                                        }

                                        if (nextTso != null) {
                                            if (mBelowBottom == 0) {
                                                mBelowBottom = nextTso.getView().getBottom() - (separatorHeight / 2);
                                            }
                                            if (y > mBelowBottom) {
                                                y = mBelowBottom;
                                            }

                                            mBelowBottom = nextTso.getView().getBottom() - (separatorHeight / 2);
                                        }

                                        // setTop moves the views at once without a layout pass;
                                        // the layout params are updated below so the new heights
                                        // survive the next layout.
                                        vSeparator.setTop(y);

                                        // For the top edge the spacer's margin follows, so the
                                        // first block keeps its new position after relayout.
                                        if (blocAbove) {
                                            View startViewSeparator = mainBarContainer.findViewById(5555);

                                            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) startViewSeparator.getLayoutParams());
                                            params.setMargins(0, y, 0, 0);
                                            startViewSeparator.setLayoutParams(params);

                                            startViewSeparator.setTop(y);
                                        }

                                        if (!blocAbove) {
                                            previousTso.getView().setBottom(vSeparator.getTop() + (separatorHeight / 2));
                                        }

                                        if (!blocBelowItem) {
                                            nextTso.getView().setTop(vSeparator.getTop() + (separatorHeight / 2));
                                        }

                                        // Shared between the block above and, further on, the block below
                                        int blockMinutes;

                                        // The new height of the block above is converted back to
                                        // minutes at the current scale and rounded to the nearest
                                        // minute. Example: 130 pixels at 4 per minute is 32.5,
                                        // which rounds to 33.
                                        if (!blocAbove) {

                                            int heightAboveView = (previousTso.getView().getBottom() - previousTso.getView().getTop());

                                            RelativeLayout.LayoutParams tvLparams = (RelativeLayout.LayoutParams) previousTso.getView().getLayoutParams();
                                            tvLparams.height = heightAboveView;

                                            previousTso.getView().setLayoutParams(tvLparams);

                                            if (mScaleHeightPerMinute > 0) {
                                                blockMinutes = Math.round(heightAboveView / mScaleHeightPerMinute);
                                            } else {
                                                blockMinutes = Math.round((heightAboveView * mScaleHeightPerMinute));
                                            }

                                            mLocalObjectList.get(aboveListIndex).setMinutes(blockMinutes);
                                        } else {
                                            blockMinutes = 0;
                                        }

                                        // A neighbour squeezed to zero height is hidden. For the
                                        // block below, the separator under it goes when this is
                                        // the top edge, otherwise this separator goes, so one
                                        // separator remains between the surviving blocks.
                                        if (!blocBelowItem && nextTso.getView().getBottom() <= nextTso.getView().getTop()) {

                                            nextTso.getView().setVisibility(View.GONE);
                                            nextTso.setVisibility(false);

                                            if (blocAbove) {
                                                mainBarContainer.findViewWithTag(belowListIndex).setVisibility(View.GONE);
                                            } else {
                                                vSeparator.setVisibility(View.GONE);
                                            }

                                            updateTotals(getView());
                                        } else if (!blocAbove && previousTso.getView().getBottom() <= previousTso.getView().getTop()) {
                                            previousTso.getView().setVisibility(View.GONE);
                                            previousTso.setVisibility(false);

                                            if (blocBelowItem) {
                                                for (int i3 = aboveListIndex - 1; i3 >= -1; i3--) {
                                                    if (mainBarContainer.findViewWithTag(i3) != null) {
                                                        mainBarContainer.findViewWithTag(i3).setVisibility(View.GONE);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                vSeparator.setVisibility(View.GONE);
                                            }

                                            updateTotals(getView());
                                        } else {
                                            // Otherwise only the time label follows the drag: the
                                            // block above's start plus its new minutes, or for the
                                            // top edge the block below's end less its minutes.
                                            if (!blocAbove) {

                                                Calendar cal = Calendar.getInstance();
                                                cal.setTime(mLocalObjectList.get(aboveListIndex).getStartDate().getTime());
                                                cal.add(Calendar.MINUTE, blockMinutes);

                                                TextView tvMinutes = ((TextView) vSeparator.findViewById(R.id.tvSeparatorTime));
                                                tvMinutes.setText(DateOp.ui24HTimeString(cal.getTime()));
                                            }

                                            if (!blocBelowItem) {

                                                int belowHeightBlock = (nextTso.getView().getBottom() - nextTso.getView().getTop());

                                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextTso.getView().getLayoutParams();
                                                params.height = belowHeightBlock;
                                                nextTso.getView().setLayoutParams(params);

                                                if (mScaleHeightPerMinute > 0) {
                                                    blockMinutes = Math.round(belowHeightBlock / mScaleHeightPerMinute);
                                                } else {
                                                    blockMinutes = Math.round(belowHeightBlock * mScaleHeightPerMinute);
                                                }

                                                mLocalObjectList.get(belowListIndex).setMinutes(blockMinutes);
                                            }

                                            if (blocAbove) {
                                                Calendar cal = Calendar.getInstance();
                                                cal.setTime(mLocalObjectList.get(belowListIndex).getEndDate().getTime());
                                                cal.add(Calendar.MINUTE, -blockMinutes);

                                                TextView tvMinutes = ((TextView) vSeparator.findViewById(R.id.tvSeparatorTime));
                                                tvMinutes.setText(DateOp.ui24HTimeString(cal.getTime()));
                                            }

                                            // Keeps hidden blocks at zero minutes so totals and
                                            // saving ignore their old length.
                                            for (TimeSheetManagementObject tso : mLocalObjectList) {
                                                if (!tso.isVisible()) {
                                                    if (tso.getMinutes() != 0) {
                                                        tso.setMinutes(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // The release lets the scroll view intercept again before anything
                                // else, so an early return below still restores scrolling.
                                mainBar.requestDisallowInterceptTouchEvent(false);

                                if (vSeparator.getVisibility() != View.GONE) {

                                    blocAbove = false;
                                    blocBelowItem = false;
                                    int last = 0;
                                    int shown = 0;
                                    for (int i = 0; i < mLocalObjectList.size(); i++) {
                                        if (mLocalObjectList.get(i).isVisible()) {
                                            shown++;
                                            last = i;
                                        }
                                    }

                                    listIndexById = (int) vSeparator.getTag();

                                    if (listIndexById == -1) {
                                        blocAbove = true;
                                    } else if (listIndexById == mLocalObjectList.size() - 1
                                            || listIndexById == last
                                            || (shown == 1 && listIndexById == last + 1)) {
                                        blocBelowItem = true;
                                    }

                                    if (!blocAbove) {
                                        aboveListIndex = listIndexById;
                                        previousTso = mLocalObjectList.get(aboveListIndex);

                                        int counter = 1;

                                        while (!previousTso.isVisible()) {

                                            aboveListIndex = listIndexById - counter;

                                            if (aboveListIndex < 0) {
                                                break;
                                            }

                                            previousTso = mLocalObjectList.get(aboveListIndex);
                                            counter++;
                                        }

                                        // With no visible block above there is nothing to snap,
                                        // and the gesture ends here.
                                        if (previousTso == null || !previousTso.isVisible()) {
                                            return true;
                                        }

                                        // Round the block to the configured interval
                                        int minutes = previousTso.getMinutes();
                                        int rest = minutes % mRoundingInterval;

                                        // Half the interval or less rounds down: with interval 5,
                                        // 32 gives 30 and 33 gives 35; with 15, 22 gives 15 and 23
                                        // gives 30.
                                        if (rest > mRoundingInterval / 2) {
                                            aboveMinutes = minutes + (mRoundingInterval - rest);
                                        } else {
                                            aboveMinutes = minutes - rest;
                                        }

                                        previousTso.setMinutes(aboveMinutes);

                                        // The block above keeps its start and takes a new end from
                                        // the rounded minutes.
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(previousTso.getStartDate().getTime());
                                        cal.add(Calendar.MINUTE, previousTso.getMinutes());
                                        previousTso.setEndDate(cal);
                                        updateTotals(getView());

                                        TextView tvMinutes = (TextView) previousTso.getView().findViewById(R.id.tvMinutes);
                                        tvMinutes.setText(String.valueOf(aboveMinutes));
                                    } else {
                                        previousTso = null;
                                        aboveMinutes = 0;
                                    }

                                    if (!blocBelowItem) {
                                        belowListIndex = listIndexById + 1;
                                        TimeSheetManagementObject tsoShown = mLocalObjectList.get(belowListIndex);

                                        int counter = 2;

                                        while (!tsoShown.isVisible()) {

                                            belowListIndex = listIndexById + counter;

                                            if (belowListIndex >= mLocalObjectList.size()) {
                                                break;
                                            }

                                            tsoShown = mLocalObjectList.get(belowListIndex);
                                            counter++;
                                        }

                                        nextTso = tsoShown;
                                        if (nextTso == null || !nextTso.isVisible()) {
                                            return true;
                                        }

                                        // The block below is rounded the same way but keeps its
                                        // end and gets a new start of end minus the rounded
                                        // minutes.
                                        int minutes = nextTso.getMinutes();
                                        int rest = minutes % mRoundingInterval;

                                        if (rest > mRoundingInterval / 2) {
                                            belowMinutes = minutes + (mRoundingInterval - rest);
                                        } else {
                                            belowMinutes = minutes - rest;
                                        }

                                        nextTso.setMinutes(belowMinutes);

                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(nextTso.getEndDate().getTime());
                                        cal.add(Calendar.MINUTE, -nextTso.getMinutes());
                                        nextTso.setStartDate(cal);
                                        updateTotals(getView());

                                        TextView tvMinutesB = (TextView) nextTso.getView().findViewById(R.id.tvMinutes);
                                        tvMinutesB.setText(String.valueOf(belowMinutes));
                                    } else {
                                        belowMinutes = 0;
                                        nextTso = null;
                                    }

                                    // The separator is placed from the rounded minutes, not from
                                    // the finger: the top of the block above plus its height, or
                                    // for the top edge the bottom of the block below less its
                                    // height, then raised by half a separator.
                                    if ((previousTso != null && previousTso.isVisible()) || (nextTso != null && nextTso.isVisible())) {
                                        int y;
                                        if (!blocAbove) {
                                            y = previousTso.getView().getTop() + (int) (previousTso.getMinutes() * mScaleHeightPerMinute);
                                        } else {
                                            y = nextTso.getView().getBottom() - (int) (nextTso.getMinutes() * mScaleHeightPerMinute);
                                        }
                                        y = y - separatorHeight / 2;
                                        vSeparator.setTop(y);

                                        if (blocAbove) {
                                            View startViewSeparator = mainBarContainer.findViewById(5555);
                                            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) startViewSeparator.getLayoutParams());
                                            params.setMargins(0, y, 0, 0);
                                            startViewSeparator.setLayoutParams(params);
                                            startViewSeparator.setTop(y);
                                        }

                                        if (!blocAbove) {
                                            previousTso.getView().setBottom(vSeparator.getTop() + (separatorHeight / 2));
                                            int heightAboveView = (previousTso.getView().getBottom() - previousTso.getView().getTop());
                                            RelativeLayout.LayoutParams tvLparams = (RelativeLayout.LayoutParams) previousTso.getView().getLayoutParams();
                                            tvLparams.height = heightAboveView;
                                            previousTso.getView().setLayoutParams(tvLparams);

                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(mLocalObjectList.get(aboveListIndex).getStartDate().getTime());
                                            cal.add(Calendar.MINUTE, aboveMinutes);

                                            TextView tvMinutes = ((TextView) vSeparator.findViewById(R.id.tvSeparatorTime));
                                            tvMinutes.setText(DateOp.ui24HTimeString(cal.getTime()));

                                            // Rounding can bring a block to zero minutes, so the
                                            // hiding rules of the move apply again; at the bottom
                                            // edge with no index left above, this separator itself
                                            // is hidden.
                                            if (previousTso.getView().getBottom() <= previousTso.getView().getTop()) {
                                                previousTso.getView().setVisibility(View.GONE);
                                                previousTso.setVisibility(false);

                                                if (blocBelowItem) {
                                                    if (aboveListIndex - 1 >= 0) {
                                                        for (int i3 = aboveListIndex - 1; i3 >= 0; i3--) {
                                                            if (mainBarContainer.findViewWithTag(i3) != null) {
                                                                mainBarContainer.findViewWithTag(i3).setVisibility(View.GONE);
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        vSeparator.setVisibility(View.GONE);
                                                    }
                                                } else {
                                                    vSeparator.setVisibility(View.GONE);
                                                }
                                            }
                                        }

                                        if (!blocBelowItem) {
                                            nextTso.getView().setTop(vSeparator.getTop() + (separatorHeight / 2));

                                            int heightBlockBelow = (nextTso.getView().getBottom() - nextTso.getView().getTop());

                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextTso.getView().getLayoutParams();
                                            params.height = heightBlockBelow;
                                            nextTso.getView().setLayoutParams(params);

                                            // The top separator shows the block below's end less
                                            // its rounded minutes, which is that block's new
                                            // start.
                                            if (blocAbove) {

                                                if (vSeparator.getVisibility() == View.VISIBLE) {
                                                    Calendar cal = Calendar.getInstance();
                                                    cal.setTime(mLocalObjectList.get(belowListIndex).getEndDate().getTime());
                                                    cal.add(Calendar.MINUTE, -belowMinutes);

                                                    TextView tvMinutesB = ((TextView) vSeparator.findViewById(R.id.tvSeparatorTime));
                                                    tvMinutesB.setText(DateOp.ui24HTimeString(cal.getTime()));
                                                }
                                            } else if (blocBelowItem && vSeparator.getVisibility() == View.VISIBLE) {

                                                Calendar cal = Calendar.getInstance();
                                                cal.setTime(mLocalObjectList.get(belowListIndex).getStartDate().getTime());
                                                cal.add(Calendar.MINUTE, belowMinutes);

                                                TextView tvMinutesB = ((TextView) vSeparator.findViewById(R.id.tvSeparatorTime));
                                                tvMinutesB.setText(DateOp.ui24HTimeString(cal.getTime()));
                                            }

                                            if (nextTso.getView().getBottom() <= nextTso.getView().getTop()) {
                                                nextTso.getView().setVisibility(View.GONE);
                                                nextTso.setVisibility(false);

                                                if (blocAbove) {
                                                    mainBarContainer.findViewWithTag(belowListIndex).setVisibility(View.GONE);
                                                } else {
                                                    vSeparator.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        return true;
                    }
                });

                // Initially each separator shows the end of the block above it, and the top one
                // shows the start of the first block.
                TextView tvSeparatorTime = ((TextView) separator.findViewById(R.id.tvSeparatorTime));

                if (i >= 0) {

                    TimeSheetManagementObject tso = mLocalObjectList.get(i);
                    tvSeparatorTime.setText(DateOp.ui24HTimeString(tso.getEndDate().getTime()));
                } else if (i == -1) {

                    TimeSheetManagementObject tso = mLocalObjectList.get(0);
                    tvSeparatorTime.setText(DateOp.ui24HTimeString(tso.getStartDate().getTime()));
                }

                mainBarContainer.addView(separator);
            }
        }

        // Later builds keep the current scale and drag limits until recenter sets this again.
        mInitialLoad = false;

        return rv;
    }

    @Override
    public void onDestroyView() {
        View rv = getView();
        // Each rebuild registers a new scroll listener, so the old one is removed here while its
        // observer is still alive; a dead observer is skipped and the field is cleared either way.
        if (rv != null && mScrollChangedListener != null) {
            ViewTreeObserver observer = rv.findViewById(R.id.timeBar).getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(mScrollChangedListener);
            }
            mScrollChangedListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Used as the refresh call: detaching and attaching in one transaction destroys the view
        // and runs onCreateView again with the fields as they stand. The argument only reaches the
        // superclass, so any call, true or false, rebuilds whenever a fragment manager is present.
        super.setUserVisibleHint(isVisibleToUser);
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    @Override
    public void onUserActionExecuted(UserActionType userAction, Bundle extras) {

        // Only CloseDialog clicks are handled. They hide the second blocker, and a positive answer
        // to the exit or save prompt is passed on to the parent as a plain CloseDialog.
        if (userAction == UserActionType.UserClick) {
            if (extras != null) {

                String closeAction = extras.getString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString());

                if (closeAction != null && closeAction.equals(MainOverlayFragment.OverlayActionTypes.CloseDialog.toString())) {
                    getView().findViewById(R.id.secondBlocker).setVisibility(View.GONE);
                    String key = extras.getString(MainOverlayFragment.OverlayBundleKeys.Callback.toString());
                    if (key != null) {
                        // The callback is compared with the decimal text of a string resource id,
                        // not with translated text.
                        if (key.equals(String.valueOf(R.string.App_TimeSheetManagementFragment_ExitDialogMessage))) {
                            if (extras.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString())
                                    .equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())) {
                                IOnUserAction cb = mParentController.get();
                                if (cb != null) {

                                    Bundle args = new Bundle();
                                    args.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(),
                                            MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());

                                    cb.onUserActionExecuted(UserActionType.UserClick, args);
                                }
                            }
                        } else if (key.equals(String.valueOf(R.string.App_TimeSheetManagementFragment_SaveDialogTitle))) {
                            if (extras.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString())
                                    .equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())) {
                                IOnUserAction cb = mParentController.get();
                                if (cb != null) {

                                    Bundle args = new Bundle();
                                    args.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(),
                                            MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());

                                    cb.onUserActionExecuted(UserActionType.UserClick, args);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifyChild(WoActionType action, Bundle args) {
        // The second blocker is hidden for any action; only CloseTimeSheetManagementDialog also
        // asks the parent to close.
        getView().findViewById(R.id.secondBlocker).setVisibility(View.GONE);
        if (action == WoActionType.CloseTimeSheetManagementDialog) {
            IOnUserAction cb = mParentController.get();
            if (cb != null) {
                Bundle arg = new Bundle();
                arg.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(),
                        MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                cb.onUserActionExecuted(UserActionType.UserClick, arg);
            }
        }
    }

    @Override
    public void notifyParent(WoActionType action, Bundle args) {
    }

    private void callCloseDialog() {
        // Small exit confirmation with no custom layout. A positive answer dismisses the hosting
        // dialog without writing anything, so unsaved edits in the list are lost; any other answer
        // keeps editing.
        DialogAlertFragment exitDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
            @Override
            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle extras) {

                if (extras != null
                        && extras.containsKey(DialogAlertFragmentResult.getBundleKey())) {

                    DialogAlertFragmentResult key = DialogAlertFragmentResult.valueOf(extras.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                    if (key == DialogAlertFragmentResult.Positive) {
                        DialogFragment df = mDialogFragment.get();
                        if (df != null) {
                            df.dismiss();
                        }
                    }
                }
                return true;
            }

            @Override
            public void onDialogViewCreated(DialogFragment dialog) {
                DialogAlertFragment dialogFragment = (DialogAlertFragment) dialog;
                dialogFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_ExitDialogTitle));
                dialogFragment.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_ExitDialogMessage));

                dialogFragment.getCustomDialogLayout().setVisibility(View.GONE);
                dialogFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_ExitDialogButton_Positive));
                dialogFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_TimeSheetManagementFragment_ExitDialogButton_Negative));

            }
        });

        exitDialog.show(this.getChildFragmentManager(), DialogAlertFragment.class.getName());
    }

    /**
     * Sums the minutes of visible blocks per type, with travel back counted as travel, and writes
     * each sum and the grand total into the totals bar. It is called on each build and whenever a
     * drag hides a block or snaps minutes.
     */
    private void updateTotals(View rv) {

        int totalTravel = 0;
        int totalWork = 0;
        int totalPause = 0;

        for (TimeSheetManagementObject tso : mLocalObjectList) {
            if (tso.isVisible()) {
                switch (tso.getAction()) {
                    case Travel:
                    case TravelBack:
                        totalTravel += tso.getMinutes();
                        break;
                    case Work:
                        totalWork += tso.getMinutes();
                        break;
                    case Pause:
                        totalPause += tso.getMinutes();
                        break;
                }
            }
        }

        TextView tvTotalTravel = ((TextView) rv.findViewById(R.id.tvTotalTimeTravel));
        long travelHours = totalTravel / 60;
        long travelMinutes = totalTravel % 60;
        // Example: 135 minutes gives {02:15}; %02d pads to two digits but never cuts, so 6000
        // minutes gives {100:00}.
        String outputTravel = "{" + String.format("%02d", travelHours) + ":" + String.format("%02d", travelMinutes) + "}";
        tvTotalTravel.setText(outputTravel);

        TextView tvTotalWork = ((TextView) rv.findViewById(R.id.tvTotalTimeWork));
        long workHours = totalWork / 60;
        long workMinutes = totalWork % 60;
        String outputWork = "{" + String.format("%02d", workHours) + ":" + String.format("%02d", workMinutes) + "}";
        tvTotalWork.setText(outputWork);

        TextView tvTotalPause = ((TextView) rv.findViewById(R.id.tvTotalTimePause));
        long pauseHours = totalPause / 60;
        long pauseMinutes = totalPause % 60;
        String outputpause = "{" + String.format("%02d", pauseHours) + ":" + String.format("%02d", pauseMinutes) + "}";
        tvTotalPause.setText(outputpause);

        TextView tvTotal = ((TextView) rv.findViewById(R.id.tvTotalTime));
        // The grand total is the sum of the three categories, so an action outside the four
        // handled types counts nowhere.
        int total = totalTravel + totalWork + totalPause;
        long totalHours = total / 60;
        long totalMinutes = total % 60;
        String output = "{" + String.format("%02d", totalHours) + ":" + String.format("%02d", totalMinutes) + "}";
        tvTotal.setText(output);
    }
}
