/*
 * Hosts the screen for planning a work order: a date row, start and end time rows, a computed
 * total, and a child area that walks through picking a work order or location. Picker dialogs
 * write their results into the shared mPlanData through mDialogListener, which also refreshes the
 * labels. Child fragments report clicks and row selections through onUserActionExecuted. That
 * method swaps the child area from the list to a location list, then to an address form, then to
 * an overview, using the back stack. Requests that leave this screen go up through the static
 * mFragmentController captured in onAttach.
 */
package com.dalnolia.app.gui.fragments.planning;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DatePickerFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.dialogs.TimePickerFragment;
import com.dalnolia.app.gui.fragments.MainBarFragment;
import com.dalnolia.app.gui.fragments.MainOverlayFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Acts both as the receiver of user actions from its child fragments and as a controller that
 * relays their fragment requests to whichever host was found in onAttach.
 */
public class PlanWorkOrderFragment extends Fragment implements IOnUserAction, IFragmentController {

    /**
     * Argument key for the initial plan date string, parsed in onCreate with DateOp.getDateValue;
     * when it is absent or blank, mPlanData keeps the start date it had on construction.
     */
    public static final String ARG_PARAM_PLAN_DATE = PlanWorkOrderFragment.class.getSimpleName() + "_Plan_Date";

    /**
     * Single cache slot for the picker dialog opened most recently; opening another picker
     * overwrites it, so onConfigurationChanged can dismiss only that one.
     */
    private static final String CACHE_KEY_DIALOG_FRAGMENT = PlanWorkOrderFragment.class.getSimpleName() + ".DialogFragment";
    /**
     * Each picker tag is used twice: as the view tag on its table row, so a shared click listener
     * knows which row fired, and as the dialog fragment tag, so onDismissDialogFragment knows
     * which field the result belongs to.
     */
    private static final String TAG_StartTimePicker = "PlanWorkorderFragment_StartTimePicker";
    private static final String TAG_EndTimePicker = "PlanWorkorderFragment_EndTimePicker";
    private static final String TAG_DatePicker = "PlanWorkorderFragment_DatePicker";
    private TextView tvDayDate;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvTotalTime;
    /**
     * Plan state built up across the whole flow (dates, location, work order); the same object is
     * handed to PlanWorkOrderOverviewFragment and later asked to create the send message.
     */
    private PlanWorkOrderDO mPlanData = new PlanWorkOrderDO();
    private TableRow tblRowDate;
    private TableRow tblRowStartTime;
    private TableRow tblRowEndTime;
    /**
     * Static, so it is shared by every instance of this class, and the instance attached last
     * overwrites it; the weak reference means get() can return null, which is why every caller
     * checks it.
     */
    private static WeakReference<IFragmentController> mFragmentController = new WeakReference<>(null);

    /**
     * Opens the date picker seeded with the current plan start date and today from DateOp; the
     * dialog reports back through mDialogListener.
     */
    private final View.OnClickListener mDatePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TAG_DatePicker.equals(v.getTag())) {
                DatePickerFragment dp = DatePickerFragment.newInstance(mPlanData.getStartDate(), DateOp.getTODAY());
                dp.setListener(mDialogListener);
                dp.show(getChildFragmentManager(), TAG_DatePicker);
                CacheStore.setWeak(CACHE_KEY_DIALOG_FRAGMENT, dp);
            }
        }
    };

    /**
     * Shared by the start and end rows; the view tag chooses which plan date seeds the picker, and
     * a tag matching neither opens nothing.
     */
    private final View.OnClickListener mTimePickerListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             String tag = (String)v.getTag();
             TimePickerFragment fragmentTimePicker = null;
             if (TAG_StartTimePicker.equals(tag)) {
                 fragmentTimePicker = TimePickerFragment.newInstance(mPlanData.getStartDate());
             } else if (TAG_EndTimePicker.equals(tag)) {
                 fragmentTimePicker = TimePickerFragment.newInstance(mPlanData.getEndDate());
             }
             if (fragmentTimePicker != null) {
                 fragmentTimePicker.setListener(mDialogListener);
                 fragmentTimePicker.show(getChildFragmentManager(), tag);
                 CacheStore.setWeak(CACHE_KEY_DIALOG_FRAGMENT, fragmentTimePicker);
             }
         }
    };

    /**
     * Supplies the help title and the single video link shown by the action bar installed in
     * onViewCreated.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_MainBarPlanWorkOrderSettings_HelpLabel);
        }
        @Override
        public String[] getYoutubeLinks() {
            return new String[]{
                    AppPreferences.getTranslation(R.string.App_MainBarPlanWorkOrderSettings_Youtube)
            };
        }
    };

    /**
     * Receives results from all three pickers; the dialog class separates time results from date
     * results, and the dialog tag separates start from end.
     */
    private DialogFragmentListener mDialogListener = new DialogFragmentListener() {

        @Override
        public void onDialogViewCreated(DialogFragment dialog) {

        }

        @Override
        public boolean onDismissDialogFragment(DialogFragment dialog,
                                               Bundle dialogResults) {
            // When the time string is blank, nothing changes, including the total.
            if (dialog instanceof TimePickerFragment) {
                String dialogTag = dialog.getTag();
                String strTime = dialogResults.getString("TimePickerFragment_Date");
                if (StringUtils.isNotBlank(strTime)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DateOp.getDateValue(strTime));
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // round to the nearest 5 minutes
                    int mod = cal.get(Calendar.MINUTE);
                    // Minutes are snapped to a multiple of five, with seconds and milliseconds
                    // cleared first. For example, 10:37 gives mod 2 and becomes 10:35, while 10:38
                    // gives mod 3 and becomes 10:40. 10:58 becomes 11:00, because Calendar.add
                    // carries into the hour.
                    mod = mod % 5;
                    if (mod < 3)
                        cal.add(Calendar.MINUTE, -mod);
                    else cal.add(Calendar.MINUTE, 5 - mod);

                    // The end label is redrawn as well, so it shows whatever end date mPlanData
                    // reports after the start date changes.
                    if (TAG_StartTimePicker.equalsIgnoreCase(dialogTag)) {
                        mPlanData.setStartDate(cal.getTime());
                        tvStartTime.setText(DateUtils.formatDateTime(getContext(), mPlanData.getStartDate().getTime(), DateUtils.FORMAT_SHOW_TIME));
                        tvEndTime.setText(DateUtils.formatDateTime(getContext(), mPlanData.getEndDate().getTime(), DateUtils.FORMAT_SHOW_TIME));
                    }else if (TAG_EndTimePicker.equalsIgnoreCase(dialogTag)) {
                        // The warning is shown when the new end is equal to or before the start,
                        // but the value is still stored and displayed on the next lines.
                        if (!cal.getTime().after(mPlanData.getStartDate()))
                            openEndTimeWarningDialog();
                        mPlanData.setEndDate(cal.getTime());
                        tvEndTime.setText(DateUtils.formatDateTime(getContext(), mPlanData.getEndDate().getTime(), DateUtils.FORMAT_SHOW_TIME));
                    }
                    // The total is recomputed after either time changes. For example, 09:00 to
                    // 11:25 is 145 minutes, giving 2 hours and 25 minutes, shown as {02:25}.
                    // toMinutes truncates, so leftover seconds are dropped.
                    long diff = mPlanData.getEndDate().getTime() - mPlanData.getStartDate().getTime();
                    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    long hours = diffMinutes / 60;
                    long minutes = diffMinutes % 60;
                    String strTotal = "{" + String.format("%02d", hours) + ":" + String.format("%02d", minutes) + "}";
                    tvTotalTime.setText(strTotal);
                }
            } else if (dialog instanceof  DatePickerFragment){
                String dialogTag = dialog.getTag();
                String strDate = dialogResults.getString("DatePickerFragment_Date");
                Date clickedDate;
                // Only the day label is redrawn here; the time labels and the total keep their
                // previous text.
                if (StringUtils.isNotBlank(strDate) && TAG_DatePicker.equalsIgnoreCase(dialogTag)) {
                    clickedDate = DateOp.getDateValue(strDate);
                    mPlanData.setStartDate(clickedDate);
                    tvDayDate.setText(DateUtils.formatDateTime(getContext(), mPlanData.getStartDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
                }
            }
            return true;
        }
    };

    /**
     * Looks for the controller first in the parent fragment, then in the context, then in the
     * activity; if none implements IFragmentController, the reference set by an earlier instance
     * is kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so a nested use of this screen reports to its
        // enclosing fragment rather than to the activity.
        if (getParentFragment() instanceof IFragmentController) {
            mFragmentController = new WeakReference<>((IFragmentController)getParentFragment());
        } else if (context instanceof IFragmentController) {
            mFragmentController = new WeakReference<>((IFragmentController)context);
        } else if (getActivity() instanceof IFragmentController) {
            mFragmentController = new WeakReference<>((IFragmentController)getActivity());
        }
    }

    /**
     * Turns the argument date into the initial start date: a date earlier than now is replaced by
     * the current time, and the result is snapped to five minutes like the picker results.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String strPlanDate = bundle.getString(ARG_PARAM_PLAN_DATE);
            if (StringUtils.isNotBlank(strPlanDate)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(DateOp.getDateValue(strPlanDate));
                // For example, an argument of yesterday at 14:00 is replaced by now. If now is
                // 10:02, the snapping then gives 10:00.
                if (Calendar.getInstance().after(cal)) {
                    cal.setTime(new Date());
                }
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // round to the nearest 5 minutes
                int mod = cal.get(Calendar.MINUTE);
                mod = mod % 5;
                if (mod < 3)
                    cal.add(Calendar.MINUTE, -mod);
                else cal.add(Calendar.MINUTE, 5 - mod);
                mPlanData.setStartDate(cal.getTime());
            }
        }
    }

    /**
     * Builds the form from mPlanData. This runs after onCreate, so the start date derived from the
     * arguments is already set when the labels are filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_fragment_plan_workorder, container, false);
        tvDayDate = v.findViewById(R.id.tvDayDate);
        tvDayDate.setText(DateUtils.formatDateTime(getContext(), mPlanData.getStartDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
        tvStartTime = v.findViewById(R.id.tvStartTime);
        tvStartTime.setText(DateUtils.formatDateTime(getContext(), mPlanData.getStartDate().getTime(), DateUtils.FORMAT_SHOW_TIME));
        tvEndTime = v.findViewById(R.id.tvEndTime);
        tvEndTime.setText(DateUtils.formatDateTime(getContext(), mPlanData.getEndDate().getTime(), DateUtils.FORMAT_SHOW_TIME));
        tvTotalTime = v.findViewById(R.id.tvTotalTime);
        // Same total formula as in onDismissDialogFragment, applied to the initial start and end
        // dates.
        long diff = mPlanData.getEndDate().getTime() - mPlanData.getStartDate().getTime();
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        long hours = diffMinutes / 60;
        long minutes = diffMinutes % 60;
        String str = "{" + String.format("%02d", hours) + ":" +  String.format("%02d", minutes) + "}";
        tvTotalTime.setText(str);

        // The tags set here are read back by the click listeners, which is what makes one listener
        // serve both time rows.
        tblRowDate = v.findViewById(R.id.tblRowDate);
        tblRowDate.setTag(TAG_DatePicker);
        tblRowDate.setOnClickListener(mDatePickerListener);
        tblRowStartTime = v.findViewById(R.id.tblRowStartTime);
        tblRowStartTime.setTag(TAG_StartTimePicker);
        tblRowStartTime.setOnClickListener(mTimePickerListener);
        tblRowEndTime = v.findViewById(R.id.tblRowEndTime);
        tblRowEndTime.setTag(TAG_EndTimePicker);
        tblRowEndTime.setOnClickListener(mTimePickerListener);

        TextView tvStartTimeLbl = v.findViewById(R.id.tvStartTimeLbl);
        tvStartTimeLbl.setText(AppPreferences.getTranslation(R.string.App_PlanWorkOrderFragment_StartTime));
        TextView tvEndTimeLbl = v.findViewById(R.id.tvEndTimeLbl);
        tvEndTimeLbl.setText(AppPreferences.getTranslation(R.string.App_PlanWorkOrderFragment_EndTime));
        TextView tvTotalTimeLbl = v.findViewById(R.id.tvTotalTimeLbl);
        tvTotalTimeLbl.setText(AppPreferences.getTranslation(R.string.App_PlanWorkOrderFragment_TotalTime));

        return v;
    }

    /**
     * Installs the action bar and the initial work order list in child containers on every view
     * creation. The list is added without a back stack entry, so it forms the base of the flow.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager childFM = getChildFragmentManager();
        FragmentTransaction ft = childFM.beginTransaction();
        ft.replace(R.id.fragment_action_bar, MainBarFragment.newInstance(AppPreferences.getTranslation(R.string.App_PlanWorkOrderFragment_Title), null, false, false, mHelpDialogListener));

        // The tag given here lets later transactions and lookups find the list by its class simple
        // name.
        ft.replace(R.id.planWorkOrderPlanFragment, WorkOrderListFragment.newInstance(), WorkOrderListFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * Only the cached picker is dismissed on a configuration change; the alert from
     * openEndTimeWarningDialog is never cached, so it is not dismissed here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DialogFragment dialog = (DialogFragment) CacheStore.getWeak(CACHE_KEY_DIALOG_FRAGMENT);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Routes child actions. A UserClick carrying an overlay action type is handled as an overlay
     * or grid settings callback. Other clicks step the flow forward or back, based on the origin
     * fragment and the action data. A RowSelect opens the overview for the selected row.
     */
    @Override
    public void onUserActionExecuted(UserActionType userActionType, Bundle actionArgs) {
        if (userActionType == UserActionType.UserClick) {
            String overlayActionType = actionArgs.getString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString());
            String strCallBack = actionArgs.getString(MainOverlayFragment.OverlayBundleKeys.Callback.toString());
            // For clicks without an overlay action type, the action origin and action data must
            // both be present, because calling equals on a missing value throws a
            // NullPointerException.
            if (overlayActionType != null) {
                // With no callback, the click is passed on to whatever fragment sits in the
                // overlay container, if that fragment accepts user actions.
                if (strCallBack == null) {
                    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.app_main_overlay_container);
                    if (fragment instanceof IOnUserAction) {
                        ((IOnUserAction)fragment).onUserActionExecuted(UserActionType.UserClick, actionArgs);
                    }
                } else if (strCallBack.equals(MainOverlayFragment.OverlayActionTypes.OpenGridSettingsDialog.toString())) {
                    // The origin is compared with the table name resources to decide which list to
                    // rebuild after the grid settings change.
                    String origin = actionArgs.getString(IOnWorkOrderAction.WoBundleKeys.Origin.toString());
                    if (StringUtils.isNotBlank(origin)) {
                        if (origin.equals(getResources().getString(R.string.App_WorkOrderListFragment_TableName))) {
                            FragmentManager childFM = getChildFragmentManager();
                            FragmentTransaction ft = childFM.beginTransaction();
                            ft.replace(R.id.planWorkOrderPlanFragment, WorkOrderListFragment.newInstance(), WorkOrderListFragment.class.getSimpleName());
                            ft.commit();
                        } else if (origin.equals(getResources().getString(R.string.App_LocationListFragment_TableName))) {
                            FragmentManager fm = getChildFragmentManager();
                            // The existing location list entry is popped inclusively before it is
                            // re-added, so the back stack never holds two location list entries.
                            fm.popBackStack(LocationListFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.planWorkOrderPlanFragment, LocationListFragment.newInstance(), LocationListFragment.class.getSimpleName());
                            ft.addToBackStack(LocationListFragment.class.getSimpleName());
                            ft.commit();
                        }
                    }
                }
            } else {
                // Each step replaces the shared child container and adds a back stack entry named
                // after the new fragment: the work order list leads to the location list, then to
                // the address form, then to the overview.
                String actionOrigin = actionArgs.getString(UserActionArgs.ActionOrigin.toString());
                if (actionOrigin.equals(WorkOrderListFragment.class.getSimpleName())) {
                    String actionData = actionArgs.getString(UserActionArgs.ActionData.toString());
                    if (actionData.equalsIgnoreCase("ADD")) {
                        FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.planWorkOrderPlanFragment, LocationListFragment.newInstance(), LocationListFragment.class.getSimpleName());
                        fragmentTransaction.addToBackStack(LocationListFragment.class.getSimpleName());
                        fragmentTransaction.commit();
                    }
                } else if (actionOrigin.equals(LocationListFragment.class.getSimpleName())) {
                    String actionData = actionArgs.getString(UserActionArgs.ActionData.toString());
                    if (actionData.equalsIgnoreCase("ADD")) {
                        FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.planWorkOrderPlanFragment, WorkAddressFormFragment.newInstance(), WorkAddressFormFragment.class.getSimpleName());
                        fragmentTransaction.addToBackStack(WorkAddressFormFragment.class.getSimpleName());
                        fragmentTransaction.commit();
                    }
                } else if (actionOrigin.equals(WorkAddressFormFragment.class.getSimpleName())) {
                    String actionData = actionArgs.getString(UserActionArgs.ActionData.toString());
                    // Saving the form stores its data as the location and pairs it with a new,
                    // empty work order row before the overview opens.
                    if (actionData.equals(WorkAddressFormFragment.FormActions.SAVE.name())) {
                        WorkAddressFormFragment workAddressFormFragment = (WorkAddressFormFragment) getChildFragmentManager().findFragmentByTag(WorkAddressFormFragment.class.getSimpleName());
                        mPlanData.setLocation(workAddressFormFragment.getFormData());
                        mPlanData.setWorkOrder(WorkOrderOp.newRow());
                        FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.planWorkOrderPlanFragment, PlanWorkOrderOverviewFragment.newInstance(mPlanData), PlanWorkOrderOverviewFragment.class.getSimpleName());
                        fragmentTransaction.addToBackStack(PlanWorkOrderOverviewFragment.class.getSimpleName());
                        fragmentTransaction.commit();
                    }
                    // Cancelling pops the form's entry inclusively, which returns to the location
                    // list beneath it.
                    if(actionData.equals(WorkAddressFormFragment.FormActions.CANCEL.name())){
                        FragmentManager fm = getChildFragmentManager();
                        fm.popBackStack(WorkAddressFormFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } else if (actionOrigin.equals(PlanWorkOrderOverviewFragment.class.getSimpleName())) {
                    String actionData = actionArgs.getString(UserActionArgs.ActionData.toString());
                    // After a save, the async send task starts only if mPlanData reports that it
                    // created a message. The host is then asked to navigate back, and this is
                    // skipped when the controller is gone.
                    if (actionData.equals(PlanWorkOrderOverviewFragment.FormActions.SAVED.name())) {
                        if (mPlanData.createMaSendMessage()) {
                            MASendAsyncTask.startMASendAsyncTask(false);
                        }

                        Bundle requestArgs = new Bundle();
                        requestArgs.putString(RequestTypeArgs.NavigationTargetClassName.toString(), PlanWorkOrderFragment.class.getName());
                        // The arguments name this class, so the host knows which screen it is
                        // navigating back from.
                        IFragmentController controller = mFragmentController.get();
                        if (controller != null)
                            controller.onFragmentRequest(this, RequestType.NavigationBack, requestArgs);
                    }else{
                    // Any other overview action pops the overview entry inclusively, which returns
                    // to the screen that opened it.
                    FragmentManager fm = getChildFragmentManager();
                    fm.popBackStack(PlanWorkOrderOverviewFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                }
            }
        } else if (userActionType == UserActionType.RowSelect) {
            // The selected id is read with the RowSelect name as its key. A work order row is
            // paired with a new, empty location, and a location row with a new, empty work order.
            String actionOrigin = actionArgs.getString(UserActionArgs.ActionOrigin.toString());
            long rowid = actionArgs.getLong(UserActionType.RowSelect.toString());

            // If the origin matches neither list, mPlanData keeps its current location and work
            // order, and the overview below still opens.
            if (actionOrigin.equals(WorkOrderListFragment.class.getSimpleName())) {
                WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRowWithWorkOrderId(rowid);
                mPlanData.setLocation(LocationOp.newRow());
                mPlanData.setWorkOrder(workOrderRow);
            } else if (actionOrigin.equals(LocationListFragment.class.getSimpleName())) {
                LocationOp.RowData locationRow = LocationOp.getRow(rowid);
                mPlanData.setLocation(locationRow);
                mPlanData.setWorkOrder(WorkOrderOp.newRow());
            }

            // Both RowSelect cases open the same overview, adding a back stack entry named after
            // that overview.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.replace(R.id.planWorkOrderPlanFragment, PlanWorkOrderOverviewFragment.newInstance(mPlanData), PlanWorkOrderOverviewFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(PlanWorkOrderOverviewFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows a single-button alert with translated texts. The custom layout and the negative button
     * are hidden in onDialogViewCreated, and dismissing it does nothing more.
     */
    private void openEndTimeWarningDialog() {
        final DialogAlertFragment dialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
            @Override
            public void onDialogViewCreated(DialogFragment dialog) {
                DialogAlertFragment dl = (DialogAlertFragment)dialog;
                dl.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_PlanWorkOrderFragment_EndTimeWarningTitle));
                dl.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_PlanWorkOrderFragment_EndTimeWarningMessage));
                dl.getCustomDialogLayout().setVisibility(View.GONE);
                dl.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_PlanWorkOrderFragment_EndTimeWarningButtonConfirm));
                dl.getDialogNegativeButton().setVisibility(View.GONE);
            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle extra) {
                return true;
            }
        });

        // Shown with the child fragment manager, using the alert class's full name as its tag.
        dialog.show(getChildFragmentManager(), DialogAlertFragment.class.getName());
    }

    /**
     * Lets child fragments reach the host through this fragment. The request is passed on
     * unchanged and is dropped when the controller is no longer available.
     */
    @Override
    public void onFragmentRequest(Fragment fragment, RequestType requestType, Bundle requestArgs) {
        IFragmentController controller = mFragmentController.get();
        if (controller != null) {
            controller.onFragmentRequest(fragment, requestType, requestArgs);
        }
    }
}
