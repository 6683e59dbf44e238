/*
 * Drives the bar on a work order screen where the user switches between travel, work and pause
 * time. A tap on an inactive option opens a confirmation dialog, and a positive answer runs one of
 * the start methods. Each start method updates the visible panel, the icons and a pulse animation,
 * then calls setWorkOrderStatus to store the status and queue outgoing messages. It then closes
 * the open time-sheet row and opens a new one at the same instant. The start option passed to
 * newInstance is applied once, on the first created view, and Navigation also launches a
 * navigation intent for the work order address.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.IntentHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WorkOrderTimesBarFragment extends Fragment {

    private static final String ARG_START_OPTION = "startOption";
    private static final String ARG_PLANNING_ID = "planningId";
    private static final String ARG_WORK_ORDER_ID = "workOrderId";
    /**
     * Set to true in onViewCreated inside the arguments bundle, which outlives the view, so a
     * recreated view does not add time-sheet rows or start navigation a second time.
     */
    private static final String ARG_START_OPTION_APPLIED = "startOptionApplied";
    /**
     * Set to true by startWorkTime and never cleared here; startPauseTime reads it so the travel
     * icon stays disabled once work has begun.
     */
    private Boolean mWorkStarted = false;

    /**
     * Null until a start method runs; openConfirmationDialog receives it as the current option,
     * and null there leaves the {0} text empty.
     */
    private TimeSheetOp.TimeSheetAction mActiveOption;
    /**
     * Panels of which exactly one is made VISIBLE by each start method; the click listeners use
     * that visibility to ignore a tap on the option that is already running.
     */
    private LinearLayout mLinearLayoutTravelTime;
    private LinearLayout mLinearLayoutWorkTime;
    private LinearLayout mLinearLayoutPauseTime;
    private ImageView mImageViewStartTravel;
    private ImageView mImageViewStartWork;
    private ImageView mImageViewStartPause;

    /**
     * Tappable containers that carry the click listeners; startWorkTime disables the travel one,
     * and nothing in this class enables it again.
     */
    private LinearLayout mLinearLayoutBarTravelTime;
    private LinearLayout mLinearLayoutBarWorkTime;
    private LinearLayout mLinearLayoutBarPauseTime;

    /**
     * SystemClock.elapsedRealtime() of the last accepted tap, used by openConfirmationDialog for a
     * 1000 ms debounce shared by all three options.
     */
    private long mLastClickTime = 0;

    /**
     * Held weakly so this fragment does not keep the controller alive; newInstance sets it, and
     * onAttach replaces it when the hosting context implements IOnWorkOrderAction.
     */
    WeakReference<IOnWorkOrderAction> mParentController;

    /**
     * Switch to pause, unless it is already active.
     */
    private View.OnClickListener mStartPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pause is ignored while its panel is visible, so only a real change of option reaches
            // the dialog.
            if (mLinearLayoutPauseTime.getVisibility() != View.VISIBLE){
                openConfirmationDialog(mActiveOption, TimeSheetOp.TimeSheetAction.Pause);
            }
        }
    };

    /**
     * Switch to work, unless it is already active.
     */
    private View.OnClickListener mStartWorkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLinearLayoutWorkTime.getVisibility() != View.VISIBLE){
                openConfirmationDialog(mActiveOption, TimeSheetOp.TimeSheetAction.Work);
            }

        }
    };

    /**
     * Switch to travel, unless it is already active.
     */
    private View.OnClickListener mStartTravelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLinearLayoutTravelTime.getVisibility() != View.VISIBLE){
                openConfirmationDialog(mActiveOption, TimeSheetOp.TimeSheetAction.Travel);
            }
        }
    };

    /**
     * Help button.
     */
    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Open help dialog.
            DialogHelpFragment.newInstance(mHelpDialogListener)
                    .show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /**
     * Fields for the Help button.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_TimesBarSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{
                    AppPreferences.getTranslation(R.string.App_TimesBarSettings_Youtube)
            };
        }
    };

    /**
     * 24-hour clock time shown as the start of the current option, e.g. 14:05:09.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Fills default arguments so getArguments() is never null. The empty start option is not a
     * valid WoStartOptions name, so onViewCreated needs newInstance, or restored arguments, to
     * have replaced it.
     */
    public WorkOrderTimesBarFragment() {
        // Required empty public constructor

        Bundle args = new Bundle();
        args.putString(ARG_START_OPTION, "");
        args.putLong(ARG_PLANNING_ID, 0);
        args.putLong(ARG_WORK_ORDER_ID, 0);
        setArguments(args);

        mParentController = new WeakReference<IOnWorkOrderAction>(null);
    }

    /**
     * Writes into the bundle the constructor created. The start option is stored as
     * startOption.toString() and read back with valueOf, which matches as long as the enum keeps
     * its default toString.
     */
    public static WorkOrderTimesBarFragment newInstance(long planningId, long workOrderId, IOnWorkOrderAction.WoStartOptions startOption, IOnWorkOrderAction parentController) {
        WorkOrderTimesBarFragment fragment = new WorkOrderTimesBarFragment();
        Bundle args = fragment.getArguments();
        args.putString(ARG_START_OPTION, startOption.toString());
        args.putLong(ARG_PLANNING_ID, planningId);
        args.putLong(ARG_WORK_ORDER_ID, workOrderId);
        fragment.setArguments(args);
        fragment.mParentController = new WeakReference<IOnWorkOrderAction>(parentController);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Prefers the hosting context as controller when it implements the interface, overriding
        // the reference given to newInstance.
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<IOnWorkOrderAction>((IOnWorkOrderAction) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_work_order_times_bar, container, false);

        // The three panels and three icons are switched by the start methods; the ids must exist
        // in app_fragment_work_order_times_bar.
        mLinearLayoutTravelTime = (LinearLayout) view.findViewById(R.id.barStartTravelTime);
        mLinearLayoutWorkTime = (LinearLayout) view.findViewById(R.id.barStartWorkTime);
        mLinearLayoutPauseTime = (LinearLayout) view.findViewById(R.id.barStartPauseTime);
        mImageViewStartTravel = (ImageView) view.findViewById(R.id.imageStartTravel);
        mImageViewStartWork = (ImageView) view.findViewById(R.id.imageStartWork);
        mImageViewStartPause = (ImageView) view.findViewById(R.id.imageStartPause);

        mLinearLayoutBarTravelTime = (LinearLayout) view.findViewById(R.id.barStartTravel);
        mLinearLayoutBarTravelTime.setOnClickListener(mStartTravelClickListener);
        mLinearLayoutBarWorkTime = (LinearLayout) view.findViewById(R.id.barStartWork);
        mLinearLayoutBarWorkTime.setOnClickListener(mStartWorkClickListener);
        mLinearLayoutBarPauseTime = (LinearLayout) view.findViewById(R.id.barStartPause);
        mLinearLayoutBarPauseTime.setOnClickListener(mStartPauseClickListener);

        // Settings button click.
        LinearLayout llSettings = (LinearLayout)view.findViewById(R.id.settingsContainer);
        llSettings.setOnClickListener(mSettingsClickListener);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Parsed before the applied check, so an invalid stored name throws on every view
        // creation, not only the first.
        IOnWorkOrderAction.WoStartOptions startOption = IOnWorkOrderAction.WoStartOptions.valueOf((String) getArguments().get(ARG_START_OPTION));

        // The start option is applied only for the first view of this fragment.
        if (getArguments().getBoolean(ARG_START_OPTION_APPLIED, false)) {
            return;
        }
        getArguments().putBoolean(ARG_START_OPTION_APPLIED, true);

        // Travel and Navigation both start travel time. Any other option leaves no active option,
        // so mActiveOption stays null until the user picks one.
        if (startOption.equals(IOnWorkOrderAction.WoStartOptions.Travel) || startOption.equals(IOnWorkOrderAction.WoStartOptions.Navigation)) {
            startTravelTime();
        } else if (startOption.equals(IOnWorkOrderAction.WoStartOptions.WorkOnWorkOrder)) {
            startWorkTime();
        }

        final long planningId = getArguments().getLong(ARG_PLANNING_ID);

        // Start navigation.
        if (startOption == IOnWorkOrderAction.WoStartOptions.Navigation) {
            // Posted on the UI handler with a 500 ms delay, so the travel status and time-sheet
            // rows above are written before the navigation app takes the foreground.
            AppContext.getUIHandler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Get adress details from work order information.
                    WorkOrderOp.RowData woRow = WorkOrderOp.getRow(planningId);
                    StringBuilder sb = new StringBuilder();
                    // Spaces and single quotes are stripped from both ends of each part. Parts are
                    // joined with a space between the two street lines and ", " before the city,
                    // e.g. "Main St 1", "Apt 2", "Springfield" gives "Main St 1 Apt 2,
                    // Springfield"; with only a city it gives "Springfield".
                    String streetName = StringUtils.strip(woRow.getLocationAddress(), " '");
                    if (streetName.length() > 0) {
                        sb.append(streetName);
                    }

                    String streetName2 = StringUtils.strip(woRow.getLocationAddress2(), " '");
                    if (streetName2.length() > 0) {
                        sb.append(sb.length() > 0 ? " " : "").append(streetName2);
                    }

                    String city = StringUtils.strip(woRow.getLocationCity(), " '");
                    if (city.length() > 0) {
                        sb.append((sb.length() > 0 ? ", " : "")).append(city);
                    }

                    // Compose navigation intent for the address.
                    final Intent intentMaps = IntentHelper.getNavigationIntent(sb.toString());

                    AppContext.getContext().startActivity(intentMaps);
                }
            }, 500);
        }
    }

    /**
     * UI: Start travel option.
     */
    private void startTravelTime() {
        // Order of steps: UI state, then the work order status and backend messages, then the
        // local time sheet.
        mLinearLayoutTravelTime.setVisibility(View.VISIBLE);
        mLinearLayoutWorkTime.setVisibility(View.GONE);
        mLinearLayoutPauseTime.setVisibility(View.GONE);

        mActiveOption = TimeSheetOp.TimeSheetAction.Travel;

        Date now = new Date();
        // Needs getView() to be non-null; it is called from onViewCreated or from the dialog
        // callback while the view exists.
        TextView tvTravelStart = (TextView)getView().findViewById(R.id.tvTravelStart);
        tvTravelStart.setText(mDateFormat.format(now));

        mImageViewStartWork.setImageResource(R.drawable.app_ic_work_on_workorder);
        mImageViewStartPause.setImageResource(R.drawable.app_ic_pause);
        mImageViewStartTravel.setImageResource(R.drawable.app_ic_travel_green);

        startAnimation(mImageViewStartTravel);

        // Update status work order - Send work order update information to backend.
        final long workOrderId = (long)getArguments().get(ARG_WORK_ORDER_ID);
        PlanningOp.StatusWorkOrder statusWorkOrder = PlanningOp.StatusWorkOrder.StartTravel;
        setWorkOrderStatus(statusWorkOrder, statusWorkOrder.toString(), "", (long) getArguments().get(ARG_PLANNING_ID), workOrderId);

        // Set end date in old option and start new option.
        Date switchTime = new Date();

        // Closes the previous option only when its row is still open, meaning its end equals
        // DateOp.EMPTY_DATE. The new row starts at the same switchTime, so consecutive rows meet
        // with no gap or overlap.
        TimeSheetOp.RowData rowData = TimeSheetOp.getMostRecentRow(workOrderId, AppPreferences.getLoggedInUserId());
        if (rowData != null && rowData.getSimonEnd().equals(DateOp.EMPTY_DATE)){
            rowData.setSimonEnd(switchTime);
            TimeSheetOp.updateLocalTimeSheetInformation(workOrderId, AppPreferences.getLoggedInUserId(), rowData);
        }

        // The new row gets no end here; the next switch closes it, provided its end still equals
        // DateOp.EMPTY_DATE.
        rowData = TimeSheetOp.getEmptyRow();
        rowData.setAction(TimeSheetOp.TimeSheetAction.Travel);
        rowData.setSimonStart(switchTime);
        TimeSheetOp.updateLocalTimeSheetInformation(workOrderId, AppPreferences.getLoggedInUserId(), rowData);

    }

    /**
     * UI: Start Work option.
     */
    private void startWorkTime() {
        // Same sequence as startTravelTime, but it also disables the travel bar. Once work starts,
        // travel cannot be chosen again from this bar.
        mLinearLayoutTravelTime.setVisibility(View.GONE);
        mLinearLayoutWorkTime.setVisibility(View.VISIBLE);
        mLinearLayoutPauseTime.setVisibility(View.GONE);
        // Recorded before any time-sheet writes, so the next dialog names Work as the option being
        // left.
        mActiveOption = TimeSheetOp.TimeSheetAction.Work;

        Date now = new Date();
        TextView tvWorkStart = (TextView)getView().findViewById(R.id.tvWorkStart);
        tvWorkStart.setText(mDateFormat.format(now));

        mImageViewStartPause.setImageResource(R.drawable.app_ic_pause);
        mImageViewStartTravel.setImageResource(R.drawable.app_ic_travel_disabled);
        // A disabled view does not fire its click listener, so mStartTravelClickListener no longer
        // runs.
        mLinearLayoutBarTravelTime.setEnabled(false);

        mImageViewStartWork.setImageResource(R.drawable.app_ic_work_on_workorder_green);
        startAnimation(mImageViewStartWork);
        // Remembered so a later pause still shows travel as disabled.
        mWorkStarted = true;

        // Update status work order - Send work order update information to backend.
        final long workOrderId = (long)getArguments().get(ARG_WORK_ORDER_ID);
        PlanningOp.StatusWorkOrder statusWorkOrder = PlanningOp.StatusWorkOrder.WorkOnWorkOrder;
        setWorkOrderStatus(statusWorkOrder, statusWorkOrder.toString(), "", (long) getArguments().get(ARG_PLANNING_ID), workOrderId);


        // Set end date in old option and start new option.
        Date switchTime = new Date();
        // Closes the open travel or pause row at switchTime before the work row begins.
        TimeSheetOp.RowData rowData = TimeSheetOp.getMostRecentRow(workOrderId, AppPreferences.getLoggedInUserId());
        if (rowData != null && rowData.getSimonEnd().equals(DateOp.EMPTY_DATE)){
            rowData.setSimonEnd(switchTime);
            TimeSheetOp.updateLocalTimeSheetInformation(workOrderId, AppPreferences.getLoggedInUserId(), rowData);
        }

        rowData = TimeSheetOp.getEmptyRow();
        rowData.setAction(TimeSheetOp.TimeSheetAction.Work);
        rowData.setSimonStart(switchTime);
        TimeSheetOp.updateLocalTimeSheetInformation(workOrderId, AppPreferences.getLoggedInUserId(), rowData);
    }

    /**
     * UI: Start Pause option.
     */
    private void startPauseTime() {
        mLinearLayoutTravelTime.setVisibility(View.GONE);
        mLinearLayoutWorkTime.setVisibility(View.GONE);
        mLinearLayoutPauseTime.setVisibility(View.VISIBLE);
        mActiveOption = TimeSheetOp.TimeSheetAction.Pause;

        Date now = new Date();
        TextView tvPauseStart = (TextView)getView().findViewById(R.id.tvPauseStart);
        tvPauseStart.setText(mDateFormat.format(now));

        // Travel looks available during a pause only if work was never started. This matches the
        // travel bar, which stays disabled after startWorkTime.
        if(mWorkStarted) {
            mImageViewStartTravel.setImageResource(R.drawable.app_ic_travel_disabled);
        } else {
            mImageViewStartTravel.setImageResource(R.drawable.app_ic_travel);
        }
        mImageViewStartWork.setImageResource(R.drawable.app_ic_work_on_workorder);
        mImageViewStartPause.setImageResource(R.drawable.app_ic_pause_green);
        startAnimation(mImageViewStartPause);

        // Update status work order - Send work order update information to backend.
        final long workOrderId = (long)getArguments().get(ARG_WORK_ORDER_ID);
        PlanningOp.StatusWorkOrder statusWorkOrder = PlanningOp.StatusWorkOrder.Pause;
        // Pause is neither StartTravel nor WorkOnWorkOrder, so setWorkOrderStatus skips the
        // planned-times update and only changes the status.
        setWorkOrderStatus(statusWorkOrder, statusWorkOrder.toString(), "", (long) getArguments().get(ARG_PLANNING_ID), workOrderId);

        // Set end date in old option and start new option.
        Date switchTime = new Date();
        // Same closing rule as the other start methods: only an open row gets its end set.
        TimeSheetOp.RowData rowData = TimeSheetOp.getMostRecentRow(workOrderId, AppPreferences.getLoggedInUserId());
        if (rowData != null && rowData.getSimonEnd().equals(DateOp.EMPTY_DATE)){
            rowData.setSimonEnd(switchTime);
            TimeSheetOp.updateLocalTimeSheetInformation(workOrderId, AppPreferences.getLoggedInUserId(), rowData);
        }

        rowData = TimeSheetOp.getEmptyRow();
        rowData.setAction(TimeSheetOp.TimeSheetAction.Pause);
        rowData.setSimonStart(switchTime);
        TimeSheetOp.updateLocalTimeSheetInformation(workOrderId, AppPreferences.getLoggedInUserId(), rowData);
    }

    /**
     * UI: Pulse animation on the selected icon.
     */
    private void startAnimation(ImageView currentImageView) {
        // Scales to 1.2 on both axes from the current scale. With 5 repeats in REVERSE there are 6
        // passes of 310 ms: grow, shrink, grow, shrink, grow, shrink. That takes 1860 ms and ends
        // back at the starting scale.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(currentImageView, pvhX, pvhY);

        anim.setDuration(310);
        anim.setRepeatCount(5);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setInterpolator(new FastOutSlowInInterpolator());
        anim.start();
    }

    /**
     * Shows a confirmation naming the current and the requested option; only a positive answer
     * runs the start method for willActiveOption.
     */
    private void openConfirmationDialog(final TimeSheetOp.TimeSheetAction activeOption, final TimeSheetOp.TimeSheetAction willActiveOption){
        // Avoid rapid click.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        String tempActiveOption = "";
        String tempWillActiveOption = "";

        // Compose string.
        if (activeOption != null) switch (activeOption){
            case Travel:
                tempActiveOption = AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_TravelAction);
                break;
            case Work:
                tempActiveOption = AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_WorkAction);
                break;
            case Pause:
                tempActiveOption = AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_PauseAction);
                break;
        }

        switch (willActiveOption){
            case Travel:
                tempWillActiveOption = AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_TravelAction);
                break;
            case Work:
                tempWillActiveOption = AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_WorkAction);
                break;
            case Pause:
                tempWillActiveOption = AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_PauseAction);
                break;
        }

        // Final copies are needed because the anonymous listener below captures them.
        final String activeOptionText = tempActiveOption;
        final String willActiveOptionText = tempWillActiveOption;

        // Open confirmation dialog.
        DialogAlertFragment dialogAlert =  DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small,  new DialogFragmentListener() {
            @Override
            public void onDialogViewCreated(DialogFragment fragment) {
                DialogAlertFragment dialogAlertFragment = ((DialogAlertFragment)fragment);
                dialogAlertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_ChangeActionDialogTitle));

                // {0} is replaced by the text of the option being left and {1} by the requested
                // one. For example, with Travel active and Pause tapped, {0} gets the travel
                // action text and {1} gets the pause action text.
                String content = AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_ChangeActionDialogContent)
                        .replace("{0}", activeOptionText)
                        .replace("{1}", willActiveOptionText);

                dialogAlertFragment.getDialogMessage().setText(content);
                // The custom area is hidden because the dialog shows only title, message and the
                // two buttons.
                dialogAlertFragment.getCustomDialogLayout().setVisibility(View.GONE);
                dialogAlertFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_ChangeActionButtonPositive));
                dialogAlertFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderTimesBarFragment_ChangeActionButtonNegative));
            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment fragment, Bundle bundle) {
                // Check bundle result.
                if (bundle != null && bundle.containsKey(DialogAlertFragmentResult.getBundleKey())){
                    // A missing result string falls back to Unknown. Only Positive switches the
                    // option, so a negative answer or a dismissal without a result changes
                    // nothing.
                    if (DialogAlertFragmentResult.valueOf(bundle.getString(DialogAlertFragmentResult.getBundleKey(),DialogAlertFragmentResult.Unknown.name())) == DialogAlertFragmentResult.Positive){
                        // Change action. - Close timer and open new timer.
                        switch (willActiveOption){
                            case Travel:
                                startTravelTime();
                                break;
                            case Work:
                                startWorkTime();
                                break;
                            case Pause:
                                startPauseTime();
                                break;
                        }
                    }
                }


                return true;
            }
        });

        dialogAlert.show(getChildFragmentManager(), DialogAlertFragment.class.getName());

    }

    /**
     * Stores the new status locally and queues the matching messages for the backend. Exceptions
     * are caught and printed, so the callers still go on to update the local time sheet.
     */
    private final void setWorkOrderStatus(PlanningOp.StatusWorkOrder newStatus, String statusDescription, String statusRemark,  long planningId, long workOrderId) {
        try {
            // First action on the planning: move the planned times to now.
            if (newStatus == PlanningOp.StatusWorkOrder.WorkOnWorkOrder || newStatus == PlanningOp.StatusWorkOrder.StartTravel) {
                // Runs only when MemoOp reports this planning as having its first action;
                // otherwise the planned times stay as they are.
                if (MemoOp.getPlanningIsFirstAction("Planning", Long.toString(planningId))) {
                    List<String> xmlMessages = new ArrayList<>();

                    Calendar cal_new_start = Calendar.getInstance();
                    Calendar cal_new_end = Calendar.getInstance();
                    PlanningOp.RowData rowData = PlanningOp.getRow(planningId);

                    // The new planned window starts now and lasts the planned minutes, e.g. 90
                    // planned minutes from 10:00 gives 10:00 to 11:30.
                    cal_new_end.add(Calendar.MINUTE ,rowData.calculatePlannedMinutes());
                    // The local planning row is updated before the message is composed, so both
                    // carry the same start and end.
                    PlanningOp.updateLocalPlanningTimes(planningId, cal_new_start.getTime(), cal_new_end.getTime());
                    String xmlDataPlannedDates = PlanningOp.composePlanningTableUpdateMessage(planningId, cal_new_start.getTime(), cal_new_end.getTime());
                    xmlMessages.add(xmlDataPlannedDates);

                    // Send changes.
                    Date sendDate = new Date();
                    String messageDate = DateOp.toXmlString(sendDate);
                    // The planned dates are queued first and the acceptance message second, both
                    // with the same message date. After both are queued, the send task starts.
                    MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(messageDate, xmlMessages, null), sendDate);

                    List<String> xmlMessages2 = new ArrayList<>();
                    String xmlDataAcceptedPermission = PlanningOp.composeSingleTableUpdateMessagePlanningAccepted(planningId, AppPreferences.getLoggedInUserId(), sendDate);
                    xmlMessages2.add(xmlDataAcceptedPermission);

                    MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(messageDate, xmlMessages2, null), sendDate);
                    MASendAsyncTask.startMASendAsyncTask(false);
                }
            }

            // Update local status.
            String currentWorkOrderStatus = PlanningOp.getWorkOrderStatus(planningId);
            // Skipped when no status is stored, or when the stored status text already contains
            // the new status name. Repeating the same option therefore queues no second status
            // message.
            if (currentWorkOrderStatus != null && !(currentWorkOrderStatus.contains(newStatus.name()))) {
                PlanningOp.updateWorkOrderStatus(planningId, newStatus);

                // Send status information.
                Date now = new Date();
                // The status description passed in by the callers is the status name itself, and
                // the remark is empty.
                MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(now), statusDescription, workOrderId, 0, planningId, statusRemark), now);
                // Starts sending right away so the backend gets the queued status without waiting
                // for another trigger.
                MASendAsyncTask.startMASendAsyncTask(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
