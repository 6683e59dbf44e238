/*
 * Hosts one work order on a single scrolling screen. It stacks one bordered container per item of
 * a navigation menu resource, then fills those containers with child fragments, one per main-loop
 * turn. The current WorkOrderFragmentState, parsed from the arguments, decides the title, the menu
 * resource, whether the times bar appears and whether the side bar is read-only. Child fragments
 * talk to each other only through notifyParent, which forwards or rebuilds blocks by their tag.
 * FinishWorkOrder queues outgoing messages through MaSendOp, starts sending them and pops this
 * fragment. The overlay's dialog callbacks arrive in onUserActionExecuted and are turned into the
 * same actions.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.EquipmentOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.dao.WorkOrderEquipmentOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.MainBarFragment;
import com.dalnolia.app.gui.fragments.MainOverlayFragment;
import com.dalnolia.app.gui.fragments.PlanningColleaguesControllerFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.app.common.ImageProcessing;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrderMainFragment extends Fragment implements IFragmentController, IOnWorkOrderAction, IOnUserAction, MainActivity.OnBackPressed {

    /**
     * Argument keys; newInstance writes all three and onCreateView, getFragmentFromTag and the
     * finish and signature cases read them back.
     */
    private static final String ARG_PLANNING_ID = "planningId";
    private static final String ARG_START_OPTION = "startOption";
    /**
     * Two tag namespaces keyed by the menu item title: the parent prefix tags the container views
     * created in onCreateView, the child prefix tags the child fragments placed into them, so one
     * title finds both the block and its content.
     */
    private static final String TAG_PREFIX_FRAGMENT_PARENT = "FRAGMENT_PARENT_";
    private static final String TAG_PREFIX_CHILD_FRAGMENT = "CHILD_FRAGMENT_";
    private static final String ARG_WORK_ORDER_FRAGMENT_STATE = "workOrderState";

    /**
     * Flipped by toggleSideMenu on every call; false means the side bar has its narrow width.
     */
    private boolean expandedSideMenu = false;

    /**
     * Open is the editable state, with the times bar and the work order drawer menu. Every other
     * value builds the summary with the stop drawer menu. Finish alone runs the signature check,
     * survey completion and the finish messages. EndWork and NotWorkedOnWorkOrder mark the
     * signature block as an end summary.
     */
    public enum WorkOrderFragmentState {
        Open,
        Finish,
        EndWork,
        NotWorkedOnWorkOrder
    }

    /**
     * Main-looper handler that runs fragmentRunnable; onPause and onDestroyView remove its pending
     * posts.
     */
    private final Handler mFragmentHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as an empty reference so get() returns null until onAttach stores an activity that
     * implements IFragmentController.
     */
    private WeakReference<IFragmentController> mFragmentController = new WeakReference<>(null);
    private WorkOrderFragmentState mWorkOrderFragmentState = WorkOrderFragmentState.Open;
    /**
     * Text that followed or surrounded the NotWorkedOnWorkOrder name in the state argument; passed
     * on to the finish block.
     */
    private String mWorkOrderAbortedReason = "";
    /**
     * Set by both the SaveSignature and the CheckSignature cases, and read when the finish warning
     * and the planning status comment are built.
     */
    private boolean mIsSigned = false;
    private String mFinishedRemark = "";
    /**
     * Written by the CheckSignature case and read by FinishWorkOrder right after it asks the
     * signature block to check; true makes the finish stop and show a warning.
     */
    private boolean mAbortFinish = false;
    /**
     * Timestamp shared by every message queued while finishing, reset at the start of
     * FinishWorkOrder; SaveSignature also uses it, so before any finish it holds the fragment's
     * creation time.
     */
    private Date mFinishedDate = new Date();
    /**
     * Guards the time sheet wipe in onCreateView so that a view rebuilt on the same instance does
     * not delete time sheets again.
     */
    private boolean mTimeSheetsDeleted = false;

    /**
     * Fills every argument key so getArguments() is never null; newInstance overwrites all three
     * values.
     */
    public WorkOrderMainFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, "");
        args.putString(ARG_START_OPTION, "");
        args.putString(ARG_WORK_ORDER_FRAGMENT_STATE, "");
        setArguments(args);
    }

    /**
     * The state string must be a WorkOrderFragmentState name, or contain NotWorkedOnWorkOrder
     * together with the reason text. The start option is stored through toString and read back
     * with WoStartOptions.valueOf, so it must round-trip to its constant name.
     */
    public static WorkOrderMainFragment newInstance(long planningId, String workOrderFragmentState, WoStartOptions startOption) {
        WorkOrderMainFragment fragment = new WorkOrderMainFragment();

        Bundle args = fragment.getArguments();
        args.putLong(ARG_PLANNING_ID, planningId);
        args.putString(ARG_START_OPTION, startOption.toString());
        args.putString(ARG_WORK_ORDER_FRAGMENT_STATE, workOrderFragmentState);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the view in four steps: it parses the state, queues the bar, overlay, times bar and
     * side bar fragments in one transaction, adds one empty container per menu item chained top to
     * bottom, and then commits. The containers are filled later by fragmentRunnable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returningView = inflater.inflate(R.layout.app_fragment_work_order_main, container, false);


        //Retrieving workOrderActionState
        String workOrderFragmentState = (String) getArguments().get(ARG_WORK_ORDER_FRAGMENT_STATE);
        // Example: "NotWorkedOnWorkOrderCustomer absent" gives state NotWorkedOnWorkOrder and
        // reason "Customer absent"; replace removes every occurrence of the name and keeps the
        // rest.
        if (workOrderFragmentState.contains(WorkOrderFragmentState.NotWorkedOnWorkOrder.toString())) {
            this.mWorkOrderFragmentState = WorkOrderFragmentState.NotWorkedOnWorkOrder;

            //storing the aborted reason
            this.mWorkOrderAbortedReason = workOrderFragmentState.replace(WorkOrderFragmentState.NotWorkedOnWorkOrder.toString(), "");
        } else {
            // valueOf throws IllegalArgumentException for any text that is not exactly a constant
            // name, so callers must pass the name unchanged.
            this.mWorkOrderFragmentState = WorkOrderFragmentState.valueOf((String) getArguments().get(ARG_WORK_ORDER_FRAGMENT_STATE));
        }

        //delete all times if the work order is opened:
        if (this.mWorkOrderFragmentState == WorkOrderFragmentState.Open && savedInstanceState == null && !mTimeSheetsDeleted) {
            // Runs only in the Open state, on a first creation (no saved state) and once per
            // instance. A recreated or restored view keeps the local time sheets.
            TimeSheetOp.deleteAllTimeSheet();
            mTimeSheetsDeleted = true;
        }

        // A single child transaction holds all fixed parts of the screen; it is committed only
        // after the containers below are added, so the ids it targets exist.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(
                R.id.fragment_work_order_action_bar,
                MainBarFragment.newInstance(
                        (this.mWorkOrderFragmentState == WorkOrderFragmentState.Open) ? AppPreferences.getTranslation(R.string.App_Title_WorkOrder) : AppPreferences.getTranslation(R.string.App_Title_WorkOrder_Summary),
                        this, true, false, mHelpDialogListener
                )
        );
        // The overlay gets this fragment as its callback, which is how dialog results reach
        // onUserActionExecuted.
        transaction.replace(R.id.app_main_overlay_container, MainOverlayFragment.newInstance(this));

        //add fragments to Container
        long planningId = (long) getArguments().get(ARG_PLANNING_ID);
        // The work order row is used here only for its row id, which the times bar needs.
        WorkOrderOp.RowData workOrderData = WorkOrderOp.getRow(planningId);

        WoStartOptions startOption;
        // Throws if the stored start option text is not a WoStartOptions name.
        startOption = WoStartOptions.valueOf((String) getArguments().get(ARG_START_OPTION));

        // Only the Open state shows the times bar; in summary states its container stays empty,
        // and CreateAdditionalSpace then counts its height as whatever that view reports.
        if (mWorkOrderFragmentState == WorkOrderFragmentState.Open) {
            transaction.replace(
                    R.id.fragment_work_order_times_bar,
                    WorkOrderTimesBarFragment.newInstance(planningId, workOrderData.getRowId(), startOption, this)
            );
        }

        // The third argument is true in every summary state, so the side bar is built in its
        // non-Open mode there.
        transaction.replace(
                R.id.fragment_work_order_side_bar,
                WorkOrderSideBarFragment.newInstance(this, planningId, (mWorkOrderFragmentState != WorkOrderFragmentState.Open), startOption)
        );

        //Workaround, to construct the menu for the NavigationView (inserting all ids)
        Menu menu = new PopupMenu(getActivity(), null).getMenu();

        // The choice of menu resource must match the one in fragmentRunnable. Both walk the same
        // item list by position, and the container ids depend on that order.
        if (this.mWorkOrderFragmentState != WorkOrderFragmentState.Open) {
            getActivity().getMenuInflater().inflate(R.menu.app_nav_stop_work_order_drawer, menu);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.app_nav_work_order_drawer, menu);
        }

        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        ConstraintLayout layout = (ConstraintLayout) returningView.findViewById(R.id.fragment_work_order_constraint_layout);

        //compute max container height:
        final TypedValue value = new TypedValue();
        getResources().getValue(R.dimen.app_work_order_fragment_block_container_max_height_percentage, value, true);
        // Example: a 1920 px tall screen with a percentage value of 0.6 caps each block at 1152
        // px; the cap is applied only in the Open state.
        int maxHeight = (int) (displayMetrics.heightPixels * value.getFloat());
        int margin = Math.round(getResources().getDimension(R.dimen.app_spacer_vertical));

        // Container ids start at 123 and count up by menu position; fragmentRunnable uses the same
        // base, so both numbers must change together.
        int startID = 123;
        int endID = -1;
        for (int i = 0; i < menu.size(); i++) {
            String tag = TAG_PREFIX_FRAGMENT_PARENT + menu.getItem(i).getTitle();

            // Zero width and height mean match-constraint. The width spreads between the left and
            // right anchors, and the height wraps the content, up to maxHeight when constrained.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0); //width,height
            if (mWorkOrderFragmentState == WorkOrderFragmentState.Open) {
                layoutParams.constrainedHeight = true;
                layoutParams.matchConstraintMaxHeight = maxHeight;
            }
            layoutParams.matchConstraintDefaultHeight = ConstraintSet.MATCH_CONSTRAINT_WRAP;
            layoutParams.matchConstraintDefaultWidth = ConstraintSet.MATCH_CONSTRAINT_SPREAD;
            layoutParams.bottomMargin = margin;

            LinearLayout fragmentParent = new LinearLayout(getContext());
            fragmentParent.setId(startID);
            fragmentParent.setTag(tag);
            fragmentParent.setLayoutParams(layoutParams);
            fragmentParent.setBackgroundResource(R.drawable.app_border_background);

            // The view must be in the layout before clone below, so that the cloned set already
            // contains it and the constraints set on it apply.
            layout.addView(fragmentParent);

            //Build the constraints
            ConstraintSet set = new ConstraintSet();
            // Cloning copies the constraints of all existing children, so applyTo keeps the chain
            // built by earlier iterations instead of wiping it.
            set.clone(layout); // layout = Parent Layout

            //universal settings
            set.connect(fragmentParent.getId(), ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT);
            set.connect(fragmentParent.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);
            //Top constraints
            if (endID == -1)
                set.connect(fragmentParent.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP, margin);
            else
                set.connect(fragmentParent.getId(), ConstraintSet.TOP, endID, ConstraintSet.BOTTOM, margin);

            // The first container hangs from the layout's top and each later one hangs below the
            // previous one, both with the vertical spacer margin, so blocks stack in menu order.
            set.applyTo(layout);

            // Remembers this container as the anchor for the next one; startID then moves to the
            // next free id.
            endID = fragmentParent.getId();
            startID++;
        }

        // commit is asynchronous; the bar, overlay, times bar and side bar fragments attach after
        // this method returns.
        transaction.commit();

        return returningView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Without an IFragmentController host the reference stays empty, and both the delayed back
        // navigation and the default request forwarding silently do nothing.
        if (context instanceof IFragmentController) {
            mFragmentController = new WeakReference<>((IFragmentController) context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a new fill pass over the containers, handled by fragmentRunnable one
        // item per post.
        mFragmentHandler.post(fragmentRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the fill pass while paused; the runnable keeps its index, so the next resume
        // resumes from the item where it stopped.
        mFragmentHandler.removeCallbacks(fragmentRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Also cleared here, because a pending run would call getView(), which is null after the
        // view is gone.
        mFragmentHandler.removeCallbacks(fragmentRunnable);
    }

    /**
     * Fills one container per run and reposts itself until the last menu item, spreading the work
     * over several main-loop turns. index persists across runs and resumes. With a three-item menu
     * it visits 123, 124 and 125 and stops at 126; the next pass sees 126 >= 126 and restarts at
     * 123.
     */
    private final Runnable fragmentRunnable = new Runnable() {
        int index = 123;

        public void run() {
            // The menu is reinflated on each run, using the same state rule as onCreateView, so
            // positions line up with the container ids.
            Menu menu = new PopupMenu(getActivity(), null).getMenu();

            if (mWorkOrderFragmentState != WorkOrderFragmentState.Open) {
                getActivity().getMenuInflater().inflate(R.menu.app_nav_stop_work_order_drawer, menu);
            } else {
                getActivity().getMenuInflater().inflate(R.menu.app_nav_work_order_drawer, menu);
            }

            // Resets only after a completed pass; a pass interrupted by onPause continues from its
            // stored index.
            if (index >= menu.size() + 123)
                index = 123;

            // index minus the base gives the menu position, and the same index is the container's
            // view id.
            MenuItem item = menu.getItem(index - 123);

            //only load option if it is visible
            if (item.isVisible()) {
                // Hidden menu items are skipped, so their container stays empty, but index still
                // advances past them.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // An already attached child with this title is put back as is; otherwise a new one
                // is built from the title.
                Fragment fragment = getExistingFragmentFromTag(item.getTitle());
                View fragmentParent = getView().findViewById(index);
                int id = fragmentParent.getId();

                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // The fade runs on each reload. The tag uses the child prefix plus the title,
                // which is how notifyParent later finds this block.
                transaction.replace(id, fragment, TAG_PREFIX_CHILD_FRAGMENT + item.getTitle());
                transaction.commit();
            }

            index++;

            // Posting instead of looping lets the main thread handle other messages between two
            // blocks.
            if (index < menu.size() + 123)
                mFragmentHandler.post(this);
        }
    };

    //returns the already attached child fragment for the tag, or constructs a new one
    private Fragment getExistingFragmentFromTag(Object tag) {
        String menuID = (String) tag;
        // A lookup under the child prefix returns any fragment added earlier, either by
        // fragmentRunnable or by a grid rebuild.
        Fragment notNeedToConstruct = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + menuID);

        if (notNeedToConstruct != null)
            return notNeedToConstruct;
        else
            return getFragmentFromTag(tag);
    }

    /**
     * Maps a menu title to a new block fragment by comparing it, ignoring case, with the side bar
     * title strings. Titles that match none of them return null. Several title variants map to the
     * same fragment class, and the used items summary variants set its summary flag to true.
     */
    private Fragment getFragmentFromTag(Object tag) {
        String menuId = (String) tag;
        long planningId = (long) getArguments().get(ARG_PLANNING_ID);
        Resources resources = getResources();

        Fragment fragment = null;

        // Comparisons use getResources().getString, not AppPreferences translations, so menu
        // titles must equal the raw resource strings.
        if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_WorkAddress))) {
            fragment = WorkOrderAddressInfoFragment.newInstance(planningId, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_WorkOrderInformation))) {
            fragment = WorkOrderWoInfoFragment.newInstance(planningId, false, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Equipment))) {
            fragment = WorkOrderEquipmentFragment.newInstance(planningId, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_UsedItems))) {
            fragment = WorkOrderUsedItemFragment.newInstance(planningId, this, false);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_UsedItems_Summary))
                || menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_UsedItems_With_Price))
                || menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_UsedItems_Without_Price))
                ) {
            // Summary, with-price and without-price titles all create the same summary-mode used
            // items fragment.
            fragment = WorkOrderUsedItemFragment.newInstance(planningId, this, true);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Surveys))
                || menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Surveys_With_Equipment))
                || menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Surveys_Without_Equipment))) {
            fragment = WorkOrderSurveyFragment.newInstance(planningId, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Remark))) {
            fragment = WorkOrderRemarkFragment.newInstance(planningId, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Status))) {
            fragment = WorkOrderStatusFragment.newInstance(planningId, false, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Attachments))) {
            fragment = WorkOrderAttachmentFragment.newInstance(planningId, false, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Contact))) {
            fragment = WorkOrderContactFragment.newInstance(planningId, false, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary))) {
            fragment = WorkOrderTimeSheetSummaryFragment.newInstance(planningId, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Financial_Summary))) {
            fragment = WorkOrderFinancialSummaryFragment.newInstance(planningId, this);
        } else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_Signature))) {
            // The signature block is an end summary only in EndWork and NotWorkedOnWorkOrder; in
            // Finish and Open it is not.
            boolean isEndSummary = (mWorkOrderFragmentState == WorkOrderFragmentState.EndWork || mWorkOrderFragmentState == WorkOrderFragmentState.NotWorkedOnWorkOrder);
            fragment = WorkOrderSignatureFragment.newInstance(planningId, isEndSummary, this);
        }  else if (menuId.equalsIgnoreCase(resources.getString(R.string.App_WorkOrderSideBar_FinishWorkOrder))) {
            fragment = WorkOrderFinishFragment.newInstance(planningId, this.mWorkOrderFragmentState, this.mWorkOrderAbortedReason, this);
        }

        // Stays null when the title matched no branch.
        return fragment;
    }

    /**
     * Finds the container tagged with the parent prefix plus the title and animates the scroll
     * view's scrollY to that container's top over 300 ms.
     */
    private void scrollToSelectedView(Object tag) {
        NestedScrollView mainScrollView = ((NestedScrollView) getView().findViewById(R.id.fragment_work_order_scrollview));
        final String menuId = (String) tag;

        final View v = mainScrollView.findViewWithTag(TAG_PREFIX_FRAGMENT_PARENT + menuId);

        // The animation is posted to the scroll view's queue, so it reads v.getTop() on a later
        // main-loop turn rather than during the current call.
        if (mainScrollView != null && v != null) {
            mainScrollView.post(new Runnable() {
                public void run() {
                    ObjectAnimator.ofInt(mainScrollView, "scrollY", v.getTop()).setDuration(300).start();
                }
            });
        }
    }

    /**
     * Switches the side bar between its fixed narrow width and an expanded width. The expanded
     * width is capped at the expanded dimension: when the measured width is below that limit the
     * bar wraps its content, otherwise it is set to the limit.
     */
    private void toggleSideMenu() {
        View sideBar = getView().findViewById(R.id.fragment_work_order_side_bar);

        ViewGroup.LayoutParams params = sideBar.getLayoutParams();
        sideBar.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int sideBarWidth = sideBar.getMeasuredWidth();

        //maximum width for text, in pixels
        float contentWidthDps = this.getResources().getDimension(R.dimen.app_side_bar_expanded_width);

        // Collapsing always restores the narrow dimension, whatever the expanded width was.
        if (expandedSideMenu) {
            params.width = (int) this.getResources().getDimension(R.dimen.app_side_bar_width);
        } else {
            if (sideBarWidth < contentWidthDps)
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                params.width = (int) this.getResources().getDimension(R.dimen.app_side_bar_expanded_width);
        }

        sideBar.setLayoutParams(params);

        // The flag flips after the new params are applied, so it describes the width that was just
        // set.
        expandedSideMenu = !expandedSideMenu;
    }

    /**
     * Central dispatcher for actions sent by the child blocks. Most cases read the sender's menu
     * title from the Origin key, find the related block by its child tag and either forward the
     * action or rebuild that block. FinishWorkOrder, SaveSignature and CheckSignature instead
     * change this fragment's finish state and queue outgoing messages.
     */
    @Override
    public void notifyParent(WoActionType actionType, Bundle args) {
        switch (actionType) {
            // Sent by a navigation entry; Origin is the menu title of the block to scroll to.
            case NavigationOptionSelected:
                scrollToSelectedView(args.getString(WoBundleKeys.Origin.toString()));
                break;
            // Forwards the deletion only to the block that sent it; a block that does not
            // implement IOnWorkOrderAction is ignored.
            case NotifyDataDeleted: {
                String origin = args.getString(WoBundleKeys.Origin.toString());
                Fragment child = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + origin);

                if (child != null && child instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) child).notifyChild(WoActionType.NotifyDataDeleted, args);
                }
            }
            break;
            case NotifyDataChanged:
                String origin;

                origin = args.getString(WoBundleKeys.Origin.toString());
                // A change in the used items summary rebuilds the financial summary block, but
                // does not forward the change to the used items block itself. Every other origin
                // gets the change forwarded to its own block.
                if (origin.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Summary))) {
                    Fragment child = null;
                    // The first lookup only checks that a financial summary is attached; the
                    // variable is then reused for the new instance.
                    child = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));
                    if (child != null) {
                        FragmentTransaction transaction;
                        transaction = getChildFragmentManager().beginTransaction();
                        child = getFragmentFromTag(getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));
                        // The old fragment's getId() is the view id of the container it was added
                        // to, so the fresh instance replaces it in the same container under the
                        // same tag.
                        transaction.replace(getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary)).getId(), child, TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));
                        transaction.commit();
                    }
                } else {
                    Fragment reloadFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + origin);

                    if (reloadFragment != null && reloadFragment instanceof IOnWorkOrderAction)
                        ((IOnWorkOrderAction) reloadFragment).notifyChild(WoActionType.NotifyDataChanged, args);
                }
                break;
            case NotifyGridStructureChanged:
                // origin is declared in the NotifyDataChanged case; the switch body is one scope,
                // so this case and HideBlock reuse that variable.
                origin = args.getString(WoBundleKeys.Origin.toString());
                View fragmentParent;
                String fragmentTag;
                Fragment fragmentToLoad;

                NestedScrollView mainScrollView = ((NestedScrollView) getView().findViewById(R.id.fragment_work_order_scrollview));
                Resources resources = getResources();

                //survey and used item variants share the container of their common block
                if (origin.equals(getResources().getString(R.string.App_WorkOrderSideBar_Surveys_With_Equipment)) || origin.equals(getResources().getString(R.string.App_WorkOrderSideBar_Surveys_Without_Equipment))) {
                    fragmentParent = mainScrollView.findViewWithTag(TAG_PREFIX_FRAGMENT_PARENT + resources.getString(R.string.App_WorkOrderSideBar_Surveys));
                    fragmentTag = TAG_PREFIX_CHILD_FRAGMENT + resources.getString(R.string.App_WorkOrderSideBar_Surveys);
                    // The fragment is built from the variant title, while the container and tag
                    // come from the shared block, so survey and used item variants all land in one
                    // container.
                    fragmentToLoad = getFragmentFromTag(origin);
                } else if (origin.equals(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_With_Price)) || origin.equals(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Without_Price))) {
                    fragmentParent = mainScrollView.findViewWithTag(TAG_PREFIX_FRAGMENT_PARENT + resources.getString(R.string.App_WorkOrderSideBar_UsedItems_Summary));
                    fragmentTag = TAG_PREFIX_CHILD_FRAGMENT + resources.getString(R.string.App_WorkOrderSideBar_UsedItems_Summary);
                    fragmentToLoad = getFragmentFromTag(origin);
                } else {
                    fragmentParent = mainScrollView.findViewWithTag(TAG_PREFIX_FRAGMENT_PARENT + origin);
                    fragmentTag = TAG_PREFIX_CHILD_FRAGMENT + origin;
                    fragmentToLoad = getFragmentFromTag(origin);
                }

                //before the reload, notify the remark fragment about the structure change
                if (origin.equals(getResources().getString(R.string.App_WorkOrderSideBar_Remark))) {
                    // The remark block is told about the change before the remove below detaches
                    // it.
                    Fragment reloadFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Remark));

                    if (reloadFragment != null && reloadFragment instanceof IOnWorkOrderAction) {
                        ((IOnWorkOrderAction) reloadFragment).notifyChild(WoActionType.NotifyGridStructureChanged, args);
                    }
                }

                //reload content fragment
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // remove and add go in one transaction, so the old block is gone before the new
                // one appears under the same tag.
                Fragment exitingFragment = getChildFragmentManager().findFragmentByTag(fragmentTag);

                if (exitingFragment != null)
                    transaction.remove(exitingFragment);

                // A fragmentParent that was not found, or a null fragmentToLoad, fails here, so
                // origin must name a container created in onCreateView.
                transaction.add(fragmentParent.getId(), fragmentToLoad, fragmentTag);
                transaction.commit();
                break;
            case HideBlock:
                origin = args.getString(WoBundleKeys.Origin.toString());
                // getBoolean returns false when the key is missing, so a bundle without the flag
                // hides the block.
                Boolean isVisible = args.getBoolean(WoBundleKeys.Boolean.toString());

                NestedScrollView scrollView = ((NestedScrollView) getView().findViewById(R.id.fragment_work_order_scrollview));
                View mainContent = scrollView.findViewWithTag(TAG_PREFIX_FRAGMENT_PARENT + origin);
                View navigationOption = getView().findViewById(R.id.fragment_work_order_side_bar).findViewWithTag(origin);

                if (isVisible) {
                    mainContent.setVisibility(View.VISIBLE);
                    navigationOption.setVisibility(View.VISIBLE);
                } else {
                    // GONE removes the container and its side bar entry from layout.
                    // ConstraintLayout collapses a gone widget, so the next block in the chain
                    // moves up.
                    mainContent.setVisibility(View.GONE);
                    navigationOption.setVisibility(View.GONE);
                }

                break;
            // child is declared here at switch scope; SaveRemarks later reuses it, so moving this
            // declaration into braces would break that case.
            case DeleteTimeSheet:
                Fragment child = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary));

                if (child != null && child instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) child).notifyChild(WoActionType.DeleteTimeSheet, args);
                }
                break;

            // The time sheet summary is refreshed first; the financial summary is then rebuilt in
            // its own container because it also depends on time sheet data.
            case RefreshTimeSheet: {
                Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary));

                if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.RefreshTimeSheet, args);
                }

                //reload financial summary fragment because it shows TimeSheet data
                FragmentTransaction transactionSubFragment;
                transactionSubFragment = getChildFragmentManager().beginTransaction();
                containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));

                if (containedFragment != null) {
                    // Same rebuild as in NotifyDataChanged: a new instance replaces the attached
                    // one in the container of the old one.
                    Fragment subFragment = getFragmentFromTag(getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));
                    transactionSubFragment.replace(getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary)).getId(), subFragment, TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));
                    transactionSubFragment.commit();
                    break;
                }
            }
            break;
            // Adds a user through the time sheet summary, then rebuilds the financial summary
            // exactly as RefreshTimeSheet does.
            case AddUserToTimeSheet: {
                Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary));

                if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.AddUserToTimeSheet, args);
                }

                    //reload financial summary fragment because it shows TimeSheet data
                    FragmentTransaction transactionSubFragment;
                    transactionSubFragment = getChildFragmentManager().beginTransaction();
                    containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));

                    if (containedFragment != null) {
                        Fragment subFragment = getFragmentFromTag(getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));
                        transactionSubFragment.replace(getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary)).getId(), subFragment, TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary));
                        transactionSubFragment.commit();
                        break;
                    }
                break;
            }
            case CloseTimeSheetManagementDialog: {
                // The three time sheet management cases all look up a child tagged with the
                // management title, not a menu title. If no child is registered under that tag,
                // nothing happens.
                Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT +  getResources().getString(R.string.App_TimeSheetManagementFragment_Title));

                if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.CloseTimeSheetManagementDialog, args);
                }
            }
            break;
            case CloseSubTimeSheetManagementDialog: {
                Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT +  getResources().getString(R.string.App_TimeSheetManagementFragment_Title));

                if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.CloseSubTimeSheetManagementDialog, args);
                }
            }
            break;
            case SaveTimeSheetManagement: {
                Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_TimeSheetManagementFragment_Title));

                if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.SaveTimeSheetManagement, args);
                }
            }
            break;

            // Forwarded to the finish block, which the overlay callback below fills with a
            // location id taken from the dialog's JSON.
            case EditLocationEmail: {
                Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_FinishWorkOrder));

                if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.EditLocationEmail, args);
                }
            }
            break;

            // Finishes the work order in a fixed order: signature check (Finish only), surveys,
            // time sheets, signature save, planning time, Finish-only messages, send, close. On
            // the success path the load blocker stays visible because the fragment is popped. Only
            // the abort branch hides it again.
            case FinishWorkOrder: {
                //insert a load blocker
                getView().findViewById(R.id.loadBlocker).setVisibility(View.VISIBLE);

                    // One timestamp for every message queued below, including those from the
                    // SaveSignature case if the signature block replies during this call.
                    mFinishedDate = new Date();
                PlanningOp.RowData finishedWorkOrder = PlanningOp.getRow((long) getArguments().get(ARG_PLANNING_ID));

                // mAbortFinish is read right after the CheckSignature request, so only a reply
                // delivered during that notifyChild call counts. Without one, the value from an
                // earlier check remains.
                if (mWorkOrderFragmentState == WorkOrderFragmentState.Finish) {
                    //ask signature
                    if (!RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressAskSignature, false)) {
                        Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Signature));

                        if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                            ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.CheckSignature, args);
                        }
                    } else {
                        // When the signature prompt is suppressed by a runtime setting, the finish
                        // never aborts.
                        mAbortFinish = false;
                    }

                    //show a dialog to the user instead of finishing when the signature check failed
                    if (mAbortFinish) {
                        //remove load blocker
                        getView().findViewById(R.id.loadBlocker).setVisibility(View.GONE);

                        // The warning text depends on mIsSigned: signed without an image and
                        // unsigned without a remark each get their own message.
                        String message = (mIsSigned) ? AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishSignatureWarningMessageSigned) : AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishSignatureWarningMessageNotSigned);

                        DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                            @Override
                            public boolean onDismissDialogFragment(DialogFragment currentDialogFragment, Bundle result) {
                                return true;
                            }

                            @Override
                            public void onDialogViewCreated(DialogFragment currentDialogFragment) {

                                DialogAlertFragment currentFragment = (DialogAlertFragment) currentDialogFragment;
                                currentFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishSignatureWarningTitle));
                                currentFragment.getDialogMessage().setText(message);
                                currentFragment.getCustomDialogLayout().setVisibility(View.GONE);

                                currentFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishSignatureWarningButtonClose));
                                currentFragment.getDialogNegativeButton().setVisibility(View.GONE);
                            }

                        }).show(getChildFragmentManager(), DialogAlertFragment.class.getName());
                        // Leaves the switch before anything is queued; the work order stays open
                        // and the user can fix the signature and finish again.
                        break;
                    }
                }

                //finish surveys
                if (mWorkOrderFragmentState == WorkOrderFragmentState.Finish) {
                    // Only surveys whose mandatory questions are all answered are completed; the
                    // others are left as they are.
                    finishSurveys(finishedWorkOrder);
                }

                //finish time sheets
                finishTimeSheets(finishedWorkOrder, mFinishedDate);

                //finish signature
                if(mWorkOrderFragmentState == WorkOrderFragmentState.Finish && !RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressAskSignature, false)) {
                    // Sent only when the signature prompt is active. Because it precedes the
                    // status comment below, a SaveSignature reply during this call updates
                    // mIsSigned and mFinishedRemark in time.
                    Fragment containedFragment = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Signature));

                    if (containedFragment != null && containedFragment instanceof IOnWorkOrderAction) {
                        ((IOnWorkOrderAction) containedFragment).notifyChild(WoActionType.FinishWorkOrder, args);
                    }
                }

                //update finished planning
                updateFinishedPlanning(finishedWorkOrder, this.mFinishedDate);

                //queue the update messages for the finished work order
                if (mWorkOrderFragmentState == WorkOrderFragmentState.Finish) {
                    //updating equipment
                    List<String> statements = new ArrayList<>();
                    // Every equipment row linked to this work order adds one update statement, and
                    // all of them go out in one update message.
                    List<RowIdOp.RowData> workOrderEquipment = WorkOrderEquipmentOp.getRowIdList(finishedWorkOrder.getWorkOrderId());

                    for (RowIdOp.RowData woEquipment : workOrderEquipment) {
                        WorkOrderEquipmentOp.RowData woEquipmentRow = WorkOrderEquipmentOp.getRow(woEquipment.getRowId());
                        statements.add(EquipmentOp.composeEquipmentTableUpdateMessage(woEquipmentRow.getEquipmentId(), this.mFinishedDate));
                    }
                    // The third argument is null, and the same creation time stamps both the
                    // message content and the queue row.
                    MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(this.mFinishedDate), statements, null), this.mFinishedDate);

                    //planning status change
                    String comment = (mIsSigned) ? "CustomerHasSignedTheWorkOrder" : "CustomerDidNotWantToSignWithReason: " + TextUtils.htmlEncode(this.mFinishedRemark);
                    // Example: an unsigned order with remark "a<b" sends
                    // "CustomerDidNotWantToSignWithReason: a&lt;b"; htmlEncode escapes the remark
                    // so it can be embedded in the XML message.
                    MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(this.mFinishedDate), "WorkOrderReportedFinished", finishedWorkOrder.getWorkOrderId(), 0, finishedWorkOrder.getRowId(), comment), this.mFinishedDate);

                    //remove all undelivered MEMOs
                    MemoOp.cleanUpPlanningMemos(finishedWorkOrder.getWorkOrderId(), AppPreferences.getLoggedInUserId(), finishedWorkOrder.getRowId(), true);

                    // Marks the order as reported finished for the logged-in user after its
                    // messages and memo cleanup are queued.
                    WorkOrderOp.updateReportedFinished(finishedWorkOrder.getWorkOrderId(), AppPreferences.getLoggedInUserId());
                }

                //trigger sending of the queued messages
                MASendAsyncTask.startMASendAsyncTask(false);


                //close WorkOrderFragment
                getActivity().getSupportFragmentManager().popBackStack(WorkOrderMainFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Control falls here after the pop; the queued messages are sent by the async task,
            // independently of this fragment.
            break;

            case SaveSignature:
                // Declared here, not in the braces of FinishWorkOrder, which hold their own
                // variable of the same name.
                PlanningOp.RowData finishedWorkOrder = PlanningOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
                // The signature block puts its data object under the class's simple name; a
                // missing object makes the calls below fail.
                WorkOrderSignatureFragment.WorkOrderSignatureDataObject dataObject = (WorkOrderSignatureFragment.WorkOrderSignatureDataObject) args.getSerializable(WorkOrderSignatureFragment.WorkOrderSignatureDataObject.class.getSimpleName());

                //store data object for finished dialog:
                this.mIsSigned = dataObject.isSigned();
                this.mFinishedRemark = dataObject.getRemark();


                // The signature image is queued only when the customer signed; the remark is kept
                // for the status comment either way.
                if (this.mIsSigned) {
                    finishSignature(finishedWorkOrder, this.mFinishedDate, dataObject.getSignature());
                }
                // A non-empty signer name queues a one-column update of the WorkOrder row, stamped
                // with mFinishedDate.
                if (dataObject.getSignedBy() != null && !dataObject.getSignedBy().isEmpty()) {
                    Map<String, String> updateValues = new HashMap<>();
                    updateValues.put("SignedBy", dataObject.getSignedBy());
                    List<String> messages = new ArrayList<>();
                    messages.add(MASendDAO.composeSingleTableUpdateMessage("WorkOrder", finishedWorkOrder.getWorkOrderId(), updateValues));
                    MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(this.mFinishedDate), messages, null), this.mFinishedDate);
                }
                break;

            case CheckSignature:
                // Reuses the dataObject variable declared in SaveSignature through the shared
                // switch scope.
                dataObject = (WorkOrderSignatureFragment.WorkOrderSignatureDataObject) args.getSerializable(WorkOrderSignatureFragment.WorkOrderSignatureDataObject.class.getSimpleName());
                //store data object for finished dialog:
                this.mIsSigned = dataObject.isSigned();

                // The finish may continue when a signed order has an image, or an unsigned order
                // has a non-empty remark. Signed with a null image, or unsigned with a null or
                // empty remark, sets abort.
                if (this.mIsSigned && (dataObject.getSignature() != null)) {
                    mAbortFinish = false;
                } else if (!this.mIsSigned && ((dataObject.getRemark() != null) && (!dataObject.getRemark().isEmpty()))) {
                    mAbortFinish = false;
                } else {
                    mAbortFinish = true;
                }
                break;
            case SaveRemarks: {
                // Assigns the child variable declared in the DeleteTimeSheet case and forwards to
                // the remark block.
                child = getChildFragmentManager().findFragmentByTag(TAG_PREFIX_CHILD_FRAGMENT + getResources().getString(R.string.App_WorkOrderSideBar_Remark));

                if (child != null && child instanceof IOnWorkOrderAction) {
                    ((IOnWorkOrderAction) child).notifyChild(WoActionType.SaveRemarks, args);
                }
            }
            break;
            case CreateAdditionalSpace:
                // Origin names the block that needs room; its container is found under the parent
                // prefix.
                String originView = TAG_PREFIX_FRAGMENT_PARENT + args.getString(WoBundleKeys.Origin.toString());
                View parentView = getView().findViewWithTag(originView);

                if (parentView != null) {
                    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                    View timesBar = getView().findViewById(R.id.fragment_work_order_times_bar);
                    View titleBar = getView().findViewById(R.id.fragment_work_order_action_bar);
                    int timesBarHeight = (timesBar == null) ? 0 : timesBar.getHeight();
                    int titleBarHeight = (titleBar == null) ? 0 : titleBar.getHeight();
                    int statusBarHeight = getStatusBarHeight();
                    // Space left for content: screen height minus the times bar, title bar and
                    // status bar. A missing bar counts as 0.
                    int screenHeight = displayMetrics.heightPixels - timesBarHeight - titleBarHeight - statusBarHeight;

                    //check if fragment is smaller than screen size
                    int parentHeight = parentView.getHeight();

                    if (parentHeight < screenHeight) {
                        ConstraintLayout.LayoutParams layouParam = (ConstraintLayout.LayoutParams) parentView.getLayoutParams();
                        // Example: 1920 px screen, bars of 100, 150 and 72 px give 1598; a 600 px
                        // block with a 16 px margin needs 982 px.
                        int neededExtraHeight = screenHeight - parentHeight - ((layouParam != null) ? layouParam.bottomMargin : 0);
                        ConstraintLayout constraintView = (ConstraintLayout) getView().findViewById(R.id.fragment_work_order_constraint_layout);
                        // The bottom padding replaces any earlier value instead of adding to it; a
                        // block at least as tall as the free space leaves the padding unchanged.
                        constraintView.setPadding(constraintView.getPaddingLeft(), constraintView.getPaddingTop(), constraintView.getPaddingRight(), neededExtraHeight);
                    }
                }

                break;
            default:
                break;
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; when the resource is not found the identifier
        // is 0 and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Handles clicks from the bar and dialog results from the overlay. A UserClick string takes
     * precedence; otherwise CloseDialog callbacks are matched by their Callback value and turned
     * into notifyParent actions. Most callback values are a resource id written as decimal text,
     * so the code that opened the dialog must have used the same id.
     */
    @Override
    public void onUserActionExecuted(UserActionType actionType, Bundle args) {
        //this callback is implemented for the MainOverLayFragment control
        if (actionType == UserActionType.UserClick && args != null) {
            // Set by the bar; only the value "NavigationMenu" is acted on.
            String userActionClickCallback = args.getString(UserActionType.UserClick.toString());
            String overlayType = args.getString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString());

            if (userActionClickCallback != null) {
                if (userActionClickCallback.equals("NavigationMenu")) {
                    this.toggleSideMenu();
                }
            } else if (overlayType != null) {
                //notification-type actions
                if (overlayType.equals(MainOverlayFragment.OverlayActionTypes.CloseDialog.toString())) {
                    String callbackValue = args.getString(MainOverlayFragment.OverlayBundleKeys.Callback.toString());
                    if (callbackValue != null) {
                        if (callbackValue.equals(MainOverlayFragment.OverlayActionTypes.OpenGridSettingsDialog.toString())) {
                            notifyParent(WoActionType.NotifyGridStructureChanged, args);
                        } else if (callbackValue.equals(String.valueOf(R.string.App_WorkOrderFragment_ExitDialogMessage))) {
                            // A missing CallbackType string makes equalsIgnoreCase throw, so every
                            // matched dialog must report its result.
                            String dialogResult = args.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

                            if (dialogResult.equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())) {
                                //dismiss current fragment
                                getActivity().getSupportFragmentManager().popBackStack(WorkOrderMainFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        } else if (callbackValue.contains(String.valueOf(R.string.App_WorkOrderFragment_SummaryTimeSheetDelete))) {
                            // contains is used because this callback is a JSON text that carries
                            // the id together with the user and work order ids.
                            String dialogResult = args.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

                            if (dialogResult.equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())) {
                                //extracting User ID from the callback value:
                                JSONObject callbackValues;

                                try {
                                    // A parse failure is only logged, and DeleteTimeSheet is still
                                    // sent, without the userId and workOrderId entries.
                                    callbackValues = new JSONObject(callbackValue);
                                    args.putLong("userId", callbackValues.getLong("userId"));
                                    args.putLong("workOrderId", callbackValues.getLong("workOrderId"));
                                } catch (JSONException e) {
                                    LogHelper.LogError("Error when parsing callback of TimeSheet delete process in WorkOrderMainFragment", e);
                                }

                                notifyParent(WoActionType.DeleteTimeSheet, args);
                            }

                        }
                        else if (callbackValue.equals(WoActionType.RefreshTimeSheet.toString())){
                            // Positive only; any other result leaves the time sheets as they are.
                            String dialogResult = args.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

                            if(dialogResult.equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())){
                                notifyParent(WoActionType.RefreshTimeSheet, args);
                            }
                        }
                        else if (callbackValue.equals(String.valueOf(R.string.App_TimeSheetManagementFragment_ExitDialogMessage))) {
                            // Positive closes the management dialog; any other result closes just
                            // its sub dialog.
                            String dialogResult = args.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

                            if(dialogResult.equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())){
                                notifyParent(WoActionType.CloseTimeSheetManagementDialog, args);
                            }
                            else{
                                //return without doing nothing
                                notifyParent(WoActionType.CloseSubTimeSheetManagementDialog, args);
                            }

                        } else if (callbackValue.equals(String.valueOf(R.string.App_TimeSheetManagementFragment_SaveDialogTitle))) {
                            // Positive saves the management data; any other result closes the sub
                            // dialog without saving.
                            String dialogResult = args.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

                            if(dialogResult.equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())){
                                notifyParent(WoActionType.SaveTimeSheetManagement, args);
                            }
                            else{
                                //return without saving
                                notifyParent(WoActionType.CloseSubTimeSheetManagementDialog, args);
                            }
                        }
                        else if (callbackValue.contains(String.valueOf(R.string.App_WorkOrderFragment_FinishEditLocationEmailTitle))) {
                            String dialogResult = args.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

                            if(dialogResult.equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())){
                                //extracting LocationId from the callback value:
                                JSONObject callbackValues;

                                try{
                                    // As with the delete callback, a bad JSON text only logs, and
                                    // EditLocationEmail is sent without locationId.
                                    callbackValues = new JSONObject(callbackValue);
                                    args.putLong("locationId", callbackValues.getLong("locationId"));
                                } catch (JSONException e) {
                                    LogHelper.LogError("Error when parsing callback of WorkOrder email edit process in WorkOrderMainFragment", e);
                                }

                                notifyParent(WoActionType.EditLocationEmail, args);
                            }
                        }
                        else if(callbackValue.equals(String.valueOf(R.string.App_User_List_Title))){
                            // Only a positive result from a user list opened by the time sheet
                            // summary, identified by its class's simple name as Origin, adds the
                            // user.
                            String dialogResult = args.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

                            //check if user list is called by the timesheet summary page, in positive case, add the selected user
                            if(dialogResult.equalsIgnoreCase(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())
                                && args.getString(MainOverlayFragment.OverlayBundleKeys.Origin.toString()).equals(WorkOrderTimeSheetSummaryFragment.class.getSimpleName()))
                                    notifyParent(WoActionType.AddUserToTimeSheet, args);
                        }
                    }
                }
            }
        }
    }

    /**
     * Back navigation is handled here; every other request goes to the host controller. In the
     * Open state the user must confirm leaving; in summary states leaving is refused with a
     * one-button dialog.
     */
    @Override
    public void onFragmentRequest(Fragment fragment, RequestType request, Bundle requestArgs) {
        switch (request) {
            case NavigationBack:


                //notify parent activity
                if (mWorkOrderFragmentState == WorkOrderFragmentState.Open) {
                    //show dialog to confirm action
                    DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                        @Override
                        public boolean onDismissDialogFragment(DialogFragment currentDialogFragment, Bundle result) {
                            // A result bundle without the key reads as Unknown, which closes the
                            // dialog and does nothing else.
                            DialogAlertFragmentResult isPositiveResult = DialogAlertFragmentResult.valueOf(result.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                            switch (isPositiveResult) {
                                case Positive:
                                    // The request runs 50 ms later on the app UI handler, after
                                    // this dismiss callback has returned.
                                    AppContext.getUIHandler().postDelayed(new Runnable() {
                                        public void run() {
                                            IFragmentController parent = mFragmentController.get();

                                            if (parent != null) {
                                                Bundle requestNavigationParameter = new Bundle();
                                                requestNavigationParameter.putString(RequestTypeArgs.NavigationTargetClassName.toString(), WorkOrderMainFragment.class.getSimpleName());

                                                //requesting to handle parameter navigation at another fragment
                                                parent.onFragmentRequest(WorkOrderMainFragment.this, RequestType.NavigationBack, requestNavigationParameter);
                                            }
                                        }
                                    }, 50);
                                    break;
                                case Negative:
                                case Unknown:
                                default:
                                    break;
                            }

                            return true;
                        }

                        @Override
                        public void onDialogViewCreated(DialogFragment currentDialogFragment) {
                            DialogAlertFragment currentFragment = (DialogAlertFragment) currentDialogFragment;
                            currentFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogTitle));
                            currentFragment.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogMessage));
                            currentFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogButton_Finished_Confirm));
                            currentFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogButton_Finished_Cancel));
                        }
                    }).show(getChildFragmentManager(), DialogAlertFragment.class.getName());
                } else {
                    // The negative button is hidden and dismissing does nothing, so the summary
                    // can only be left by finishing.
                    DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                        @Override
                        public boolean onDismissDialogFragment(DialogFragment currentDialogFragment, Bundle result) {
                            return true;
                        }

                        @Override
                        public void onDialogViewCreated(DialogFragment currentDialogFragment) {
                            DialogAlertFragment currentFragment = (DialogAlertFragment) currentDialogFragment;
                            currentFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogTitle));
                            currentFragment.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogNotAllowedMessage));
                            currentFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogNotAllowedButton_Confirm));
                            currentFragment.getDialogNegativeButton().setVisibility(View.GONE);
                        }
                    }).show(getChildFragmentManager(), DialogAlertFragment.class.getName());
                }
                break;
            default:
                // The host is looked up at call time; a null reference drops the request.
                IFragmentController parent = mFragmentController.get();

                if (parent != null)
                    parent.onFragmentRequest(fragment, request, requestArgs);
                break;
        }
    }

    /**
     * The body is empty, so a back press routed through this interface does nothing here; leaving
     * goes through the NavigationBack request.
     */
    @Override
    public void onBackPressed() {
    }

    //used for completing surveys, finished work order
    private void finishSurveys(PlanningOp.RowData woData) {
        // Walks every survey row of the work order by its id.
        List<RowIdOp.RowData> surveysForOrder = SurveyOp.getRowIdList(woData.getWorkOrderId());
        for (RowIdOp.RowData survey : surveysForOrder) {
            long surveyRowId = survey.getRowId();
            // The null second argument is passed as is to performCompleteSurvey.
            if (SurveyResultOp.areMandatoryQuestionsAnswered(surveyRowId))
                SurveyOp.performCompleteSurvey(surveyRowId, null);
        }
    }

    //used for time sheet finished work order
    private void finishTimeSheets(PlanningOp.RowData woData, Date creationTime) {
        // Two messages with the same creation time: a time sheet insert action, then a
        // ReportedWorkedHours planning result with an empty comment.
        MaSendOp.insertMASendRow(MASendDAO.composeInsertTimeSheetActionXMLMessage(DateOp.toXmlString(creationTime)), creationTime);
        MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(creationTime), "ReportedWorkedHours", woData.getWorkOrderId(), 0, woData.getRowId(), ""), creationTime);
    }

    /**
     * Queues a CustomerSignsWorkOrder result, then the signature image as PNG bytes written as hex
     * text, both stamped with creationTime.
     */
    private void finishSignature(PlanningOp.RowData woData, Date creationTime, Bitmap signature) {
        //insert a signature designator into the MA Send Table
        MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(creationTime), "CustomerSignsWorkOrder", woData.getWorkOrderId(), 0, woData.getRowId(), ""), creationTime);

        //insert the signature data
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        signature.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        try {
            bytes.close();
        } catch (Exception e) {
        }

        //now convert to HexString
        String hexString = "0x";
        // On UnsupportedEncodingException the stack trace is printed and hexString keeps its
        // initial value, which is still queued.
        try {
            hexString = ImageProcessing.getHexString(byteArray);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MaSendOp.insertMASendRow(MASendDAO.composeSignatureXMLMessage(DateOp.toXmlString(creationTime), woData.getWorkOrderId(), hexString), creationTime);
    }

    // used for flagged the planning entry as finished, with 5 minutes log time
    private void updateFinishedPlanning(PlanningOp.RowData woData, Date creationTime) {
        // Computes the time written back to the planning row: now, unless that would be less than
        // 5 minutes after the planned start. Then it becomes planned start plus 5 minutes.
        List<String> updatePlanningStatements = new ArrayList<>();
        Calendar actualStart = Calendar.getInstance();

        Calendar pStart = Calendar.getInstance();
        // The planned start is parsed from the row's stored value; the row is dereferenced before
        // the null check below.
        pStart.setTime(DateOp.getDateValue(woData.getPlannedStarted()));

        //use always 5 minutes for an closed Calendar entry
        if (woData != null && !woData.getIsNew() && actualStart.before(pStart)) {
            actualStart.setTime(pStart.getTime());
            actualStart.add(Calendar.MINUTE, 5);
        }
            // Whole minutes, truncated. Example: planned 10:00 and now 10:04:59 gives 4, so 10:05
            // is used; now 11:00 gives 60 and keeps 11:00.
            long planned = (actualStart.getTimeInMillis() - pStart.getTimeInMillis()) / 60000;

            // This also covers new rows skipped by the check above: planned 10:00 and now 09:50
            // gives -10, so 10:05.
            if (planned < 5) {
                actualStart.setTime(pStart.getTime());
                actualStart.add(Calendar.MINUTE, 5);
            }

        // The local row and the queued update message carry the same computed time; the message is
        // stamped with creationTime.
        PlanningOp.updateLocalPlanningTimes(woData.getRowId(), actualStart.getTime());
        updatePlanningStatements.add(PlanningOp.composePlanningTableUpdateMessage(woData.getRowId(), actualStart.getTime()));
        MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(creationTime), updatePlanningStatements, null), creationTime);
    }

    /**
     * The body is empty; the children send their actions to this fragment through notifyParent.
     */
    @Override
    public void notifyChild(WoActionType actionType, Bundle args) {

    }

    //region Help Dialog
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        // Passed to the main bar in onCreateView. It returns the translated help label and link
        // text chosen by the current state, read at call time.
        @Override
        public String getYoutubeTitle() {
            return (mWorkOrderFragmentState == WorkOrderFragmentState.Open) ? AppPreferences.getTranslation(R.string.App_MainBarWorkOrderMainFragmentSettings_HelpLabel) : AppPreferences.getTranslation(R.string.App_MainBarWorkOrderSummaryFragmentSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return (mWorkOrderFragmentState == WorkOrderFragmentState.Open) ?  new String[] {AppPreferences.getTranslation(R.string.App_MainBarWorkOrderMainFragmentSettings_Youtube)} :
                                                                               new String[] {AppPreferences.getTranslation(R.string.App_MainBarWorkOrderSummaryFragmentSettings_Youtube)};
        }

        @Override
        public Fragment getOptionalController() {
            // Returns null when the runtime setting suppresses viewing planning colleagues;
            // otherwise returns a new controller fragment on each call.
            return (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressViewPlanningColleagues, false)) ?
                    null :
                    PlanningColleaguesControllerFragment.newInstance();
        }
    };
    //endregion Help Dialog
}
