/*
 * Builds a side bar of clickable rows for one work order and routes taps to the parent screen or
 * to dialogs. onCreateView inflates navigation and action menus, picking the stop-mode variants
 * when the stop flag is set. Navigation rows notify the parent through a weakly held
 * IOnWorkOrderAction; action rows open a PDF, a read-only planning calendar or the exit dialog.
 * The exit dialog hosts WorkOrderDialogExitFragment, whose radio choice leads to abort, finish or
 * end-work handling. Those paths update local records, queue an outgoing message and replace the
 * main container with WorkOrderMainFragment, reading the arguments that newInstance stores.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.FinishDialogRadioButtonListener;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.helper.SimonPDF;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Expects its arguments to hold a long planning id, a start-option string and a stop flag;
 * onCreateView, openWorkOrderSummaryPage and the listeners read them with casts, so instances are
 * meant to come from newInstance.
 */
public class WorkOrderSideBarFragment extends Fragment {

    /**
     * Argument keys shared by the constructor, newInstance and every later getArguments() lookup;
     * the literal "planningId" used directly in openWorkOrderSummaryPage must stay equal to this
     * value.
     */
    private final static String ARG_PLANNING_ID = "planningId";
    private final static String ARG_IS_STOP_WORKORDER = "IsStopWorkOrder";
    private final static String ARG_START_OPTION = "startOption";
    /**
     * Read from the arguments in onCreateView; chooses between the normal and the stop-work-order
     * menu resources for both menus.
     */
    private boolean mIsStopWorkOrder;
    /**
     * Tag given to WorkOrderMainFragment whenever it replaces the content of
     * app_main_fragment_container.
     */
    private static final String MAIN_FRAGMENT_TAG = "MainActivity_MAIN_TAG";
    /**
     * Points at the exit dialog last shown by mExitWorkOrderClickListener so mRadioButtonListener
     * can reach it; null before the first exit tap, and the weak reference can be emptied once the
     * dialog is collected.
     */
    private WeakReference<DialogAlertFragment> mFinishDialog;

    public WorkOrderSideBarFragment() {
        // Required empty public constructor
        Bundle argBundle = new Bundle();
        // Default values so the bundle exists before newInstance fills it; newInstance overwrites
        // this planning-id entry with a long.
        argBundle.putString(ARG_PLANNING_ID, "");
        argBundle.putBoolean(ARG_IS_STOP_WORKORDER, false);
        // An empty weak reference lets later get() calls return null instead of failing when no
        // parent was ever supplied.
        mParentController = new WeakReference<>(null);
        setArguments(argBundle);
    }

    /**
     * Creates the fragment and fills the bundle that the constructor prepared; the parent is held
     * weakly, and onAttach replaces it if the hosting activity itself implements
     * IOnWorkOrderAction.
     */
    public static WorkOrderSideBarFragment newInstance(IOnWorkOrderAction parent, long planningId, boolean isStopWorkOrder, IOnWorkOrderAction.WoStartOptions startOption) {
        WorkOrderSideBarFragment fragment = new WorkOrderSideBarFragment();
        Bundle args = fragment.getArguments();
        // Stored as a long, replacing the constructor's empty string, because every reader casts
        // the value with (long).
        args.putLong(ARG_PLANNING_ID, planningId);
        // Kept as text and turned back into the enum with WoStartOptions.valueOf when
        // WorkOrderMainFragment is created.
        args.putString(ARG_START_OPTION, startOption.toString());
        args.putBoolean(ARG_IS_STOP_WORKORDER, isStopWorkOrder);
        fragment.setArguments(args);
        fragment.mParentController = new WeakReference<IOnWorkOrderAction>(parent);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that implements the interface takes precedence over the parent given to
        // newInstance; otherwise the existing reference is kept.
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<IOnWorkOrderAction>((IOnWorkOrderAction) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the container whose sideBarMenu LinearLayout receives one row per visible menu
        // item, navigation rows first and then action rows.
        View view = inflater.inflate(R.layout.app_fragment_work_order_side_bar, container, false);
        MenuItem mi;
        View itemView;
        LinearLayout itemLayout;

        LinearLayout mainLLayout = (LinearLayout) view.findViewById(R.id.sideBarMenu);

        // Unboxing cast; the value is always present because the constructor stores false as a
        // default.
        mIsStopWorkOrder = (Boolean) getArguments().get(ARG_IS_STOP_WORKORDER);
        long planningId = (long) getArguments().get(ARG_PLANNING_ID);

        // A PopupMenu with no anchor serves only as a source of an empty Menu object into which
        // the menu resource is inflated; it is never shown.
        Menu drawerMenu = new PopupMenu(getActivity(), null).getMenu();
        if (mIsStopWorkOrder) {
            getActivity().getMenuInflater().inflate(R.menu.app_nav_stop_work_order_drawer, drawerMenu);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.app_nav_work_order_drawer, drawerMenu);
        }

        // Hidden menu items are skipped, so the visible/invisible flags in the menu resource
        // decide which navigation rows exist and in what order.
        for (int i = 0; i < drawerMenu.size(); i++) {
            mi = drawerMenu.getItem(i);
            if (mi.isVisible()) {
                itemView = inflater.inflate(R.layout.app_fragment_work_order_side_bar_item, container, false);
                itemLayout = itemView.findViewById(R.id.item_layout);
                // The untranslated menu title becomes the row tag; setSelectedSideBarItem matches
                // against it, and mItemLayoutClickListener forwards it to the parent as the Origin
                // value.
                itemLayout.setTag(mi.getTitle());

                ((ImageView) itemView.findViewById(R.id.item_image)).setImageDrawable(mi.getIcon());

                TextView tvItem = itemLayout.findViewById(R.id.item_text);
                String title = mi.getTitle().toString();
                // Each title is compared case-insensitively with the resource string and the row
                // shows the AppPreferences translation instead; a title matching none of these
                // keeps whatever text the item layout provides.
                if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_WorkAddress)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_WorkAddress));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_WorkOrderInformation)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_WorkOrderInformation));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Equipment)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Equipment));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_UsedItems));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Surveys)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Surveys));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Remark)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Remark));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Status)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Status));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Planning)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Planning));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Attachments)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Attachments));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Contact)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Contact));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_TimeRegistration)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_TimeRegistration));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_AbortWork)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_AbortWork));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_PDF)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_PDF));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_TimeSheet_Summary));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Financial_Summary));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Signature)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Signature));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Summary)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_UsedItems_Summary));
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_FinishWorkOrder)))
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_FinishWorkOrder));

                // Rows are added in menu order, so sideBarMenu children mirror the order of
                // visible items in the menu resource.
                mainLLayout.addView(itemView);

                // Every navigation row shares one listener, which tells rows apart only by their
                // tag.
                itemLayout.setOnClickListener(mItemLayoutClickListener);
            }
        }

        // Second menu holding the action rows, inflated from its own stop-mode or normal resource.
        Menu actionDrawerMenu = new PopupMenu(getActivity(), null).getMenu();
        if (mIsStopWorkOrder) {
            getActivity().getMenuInflater().inflate(R.menu.app_action_stop_work_order_drawer, actionDrawerMenu);
        }
        else {
            getActivity().getMenuInflater().inflate(R.menu.app_action_work_order_drawer, actionDrawerMenu);
        }

        for (int i = 0; i < actionDrawerMenu.size(); i++) {
            if (actionDrawerMenu.getItem(i).isVisible()) {


                // The two divider lines are added only when the item at index 0 is visible, and
                // they go in just before that item's row, separating the navigation rows above
                // from the action rows.
                if (i == 0){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.app_border_stroke_width));

                    // Dimensions are truncated to whole pixels by the int casts.
                    int horizontalSpacer = (int) getResources().getDimension(R.dimen.app_spacer_horizontal);
                    int verticalSpacer = (int) getResources().getDimension(R.dimen.app_spacer_vertical);

                    params.setMargins(horizontalSpacer, 0,horizontalSpacer,0);
                    View view3 = new View(getContext());
                    view3.setLayoutParams(params);
                    view3.setBackgroundColor(getResources().getColor(R.color.appColorPrimaryDark));

                    View view2 = new View(getContext());
                    // A fresh LayoutParams copies width and height, because changing the margins
                    // on the object already given to view3 would move that divider as well.
                    params = new LinearLayout.LayoutParams(params.width, params.height);
                    params.setMargins(horizontalSpacer,verticalSpacer,horizontalSpacer,0);
                    view2.setLayoutParams(params);
                    view2.setBackgroundColor(getResources().getColor(R.color.appColorPrimaryDark));

                    mainLLayout.addView(view3);
                    mainLLayout.addView(view2);
                }
                // Action rows are built like navigation rows but get per-title listeners; an
                // action title other than PDF, Planning or Exit produces a row with no click
                // listener.
                mi = actionDrawerMenu.getItem(i);
                itemView = inflater.inflate(R.layout.app_fragment_work_order_side_bar_item, container, false);
                itemLayout = itemView.findViewById(R.id.item_layout);
                itemLayout.setTag(mi.getTitle());

                ((ImageView) itemView.findViewById(R.id.item_image)).setImageDrawable(mi.getIcon());

                TextView tvItem = itemLayout.findViewById(R.id.item_text);
                String title = mi.getTitle().toString();
                if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_PDF))) {
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_PDF));
                    itemLayout.setOnClickListener(mPdfClickListener);
                }
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Planning))) {
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Planning));
                    itemLayout.setOnClickListener(mPlanningOverviewClickListener);
                }
                else if (title.equalsIgnoreCase(getResources().getString(R.string.App_WorkOrderSideBar_Exit))) {
                    tvItem.setText(AppPreferences.getTranslation(R.string.App_WorkOrderSideBar_Exit));
                    itemLayout.setOnClickListener(mExitWorkOrderClickListener);
                }

                // Action rows share the same parent layout and keep their title tags, so
                // setSelectedSideBarItem can also change their selected state.
                mainLLayout.addView(itemView);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has added the rows, so getView() is non-null and a row tagged
        // with the time-sheet summary title can be marked as selected at start.
        setSelectedSideBarItem(getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary));
    }

    /* User interface events */
    private void setSelectedSideBarItem(Object tag){
        // Walks every child of sideBarMenu; the untagged divider views are left alone, and exactly
        // the rows whose tag equals the given value become selected.
        ViewGroup headerMainFragment = this.getView().findViewById(R.id.sideBarMenu);
        for (int i = 0; i < headerMainFragment.getChildCount(); i++) {
            View child = headerMainFragment.getChildAt(i);
            if(child.getTag() != null){
                // Compares with equals, so the tag must equal the passed object, not just have the
                // same text under a looser comparison.
                if(child.getTag().equals(tag)){
                    child.setSelected(true);
                }else {
                    child.setSelected(false);
                }
            }
        }
    }

    /**
     * Asks whether to end work while surveys remain unanswered; a positive answer leads to the
     * same end-work path as the not-finished radio option.
     */
    private void openUnansweredSurveyListDialog(final String finalMessage){
        DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Medium, new DialogFragmentListener() {
            @Override
            public void onDialogViewCreated(DialogFragment d) {
                DialogAlertFragment dlgFrag = (DialogAlertFragment) d;

                dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_NotFinish));
                dlgFrag.getDialogMessage().setText(finalMessage);
                dlgFrag.getCustomDialogLayout().setVisibility(View.GONE);
                dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogButton_NotFinished_Confirm));
                dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogButton_NotFinished_Cancel));
            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment d, Bundle result) {
                // A missing bundle or key counts as no choice, and a missing value falls back to
                // Unknown, so only an explicit Positive result continues.
                if (result != null && result.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                    DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(result.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                    if (dialogResult == DialogAlertFragmentResult.Positive) {
                        openWorkOrderSummaryPage(WorkOrderMainFragment.WorkOrderFragmentState.EndWork);
                    }
                }
                return true;
            }
        });
        // Shown through this fragment's child manager under its own tag, unlike the abort dialogs,
        // which use the activity's manager.
        dialogAlertFragment.show(getChildFragmentManager(), "UnansweredSurveyList");
    }

    /**
     * Order matters: it closes any open time sheet, has the parent save remarks, queues an EndWork
     * result message, starts sending, and only then swaps the main screen to the summary in the
     * given state.
     */
    private void openWorkOrderSummaryPage(WorkOrderMainFragment.WorkOrderFragmentState state) {
        long planningId = (long) getArguments().get(ARG_PLANNING_ID);
        WorkOrderOp.RowData planningRow = WorkOrderOp.getRow(planningId);

        /* Close the most recent time sheet if it has no end time yet. */
        Date simonEnd = new Date();
        // Only the most recent sheet for this work order and the logged-in user is looked at; it
        // is treated as still open when its end equals DateOp.EMPTY_DATE, and is then closed with
        // the current time.
        TimeSheetOp.RowData timeSheet = TimeSheetOp.getMostRecentRow(planningRow.getRowId(), AppPreferences.getLoggedInUserId());
        if (timeSheet != null && timeSheet.getSimonEnd().equals(DateOp.EMPTY_DATE)){
            timeSheet.setSimonEnd(simonEnd);
            TimeSheetOp.updateLocalTimeSheetInformation(planningRow.getRowId(), AppPreferences.getLoggedInUserId(), timeSheet);
        }

        // The parent may already be gone because it is weakly held; then the remarks-saving
        // request is skipped and the rest still runs.
        IOnWorkOrderAction parent = mParentController.get();
        if (parent != null) {
            Bundle bundle = new Bundle();
            parent.notifyParent(IOnWorkOrderAction.WoActionType.SaveRemarks, bundle);
        }

        Date scheduled = new Date();
        // Loads the planning row a second time by the same id to get the work-order id and row id
        // that the outgoing message needs.
        PlanningOp.RowData row = PlanningOp.getRow((long) getArguments().get("planningId"));

        // The queued message always carries the parameter "EndWork" with an empty value, whether
        // the state passed in is Finish or EndWork; the same timestamp is used both inside the
        // message and as its scheduled time.
        MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(scheduled),"EndWork",row.getWorkOrderId(),0L,row.getRowId(),""), scheduled);

        // Starts the background sender so the row just queued can go out.
        MASendAsyncTask.startMASendAsyncTask(false);

        // Replaces the main container and adds the change to the back stack under the
        // WorkOrderMainFragment class name, so Back returns to the screen that was shown before.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.app_main_fragment_container, WorkOrderMainFragment.newInstance(planningId, state.toString(), IOnWorkOrderAction.WoStartOptions.valueOf((String) getArguments().get(ARG_START_OPTION))), MAIN_FRAGMENT_TAG);
        ft.addToBackStack(WorkOrderMainFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * Shows the abort reason back to the user in bold italics between translated messages and, on
     * confirmation, records the not-worked-on status and opens the result screen.
     */
    private void openReasonAbortWorkConfirmationDialog(final String reason) {
        DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Medium, new DialogFragmentListener() {
            @Override
            public void onDialogViewCreated(DialogFragment d) {
                DialogAlertFragment dlgFrag = (DialogAlertFragment) d;

                dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitStopWorkOrderDialogTitle));
                dlgFrag.getDialogBody().setVisibility(View.GONE);
                dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogButton_AbortWork_Confirm));
                dlgFrag.getDialogIcon().setVisibility(View.GONE);
                dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogButton_AbortWork_Cancel));

                SpannableStringBuilder spannableContent = new SpannableStringBuilder();
                spannableContent.append(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialog_AbortWork_Reason_Message));
                spannableContent.append("\n\n");
                final int reasonOffset = spannableContent.length();
                spannableContent.append(reason);
                spannableContent.append("\n\n");
                spannableContent.append(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialog_AbortWork_Reason_Message2));
                spannableContent.append("\n\n");
                spannableContent.append(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialog_AbortWork_Reason_Message3));

                StyleSpan boldItalicStyle = new StyleSpan(Typeface.BOLD_ITALIC);
                // indexOf picks the first occurrence of the reason at or after where it was
                // appended. With a first
                // message of 7 characters plus "\n\n", a 5-character reason starts at 9 and the
                // span covers 9 to 14.
                int reasonStart = spannableContent.toString().indexOf(reason, reasonOffset);
                int reasonLenth = reason.length();
                int reasonEnd = reasonStart + reasonLenth;
                // SPAN_INCLUSIVE_INCLUSIVE makes the style also cover text later inserted at
                // either edge of the span; the builder is not edited again after this.
                spannableContent.setSpan(boldItalicStyle, reasonStart, reasonEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                dlgFrag.getDialogMessage().setText(spannableContent);
            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment d, Bundle result) {
                if (result != null && result.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                    DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(result.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                    if (dialogResult == DialogAlertFragmentResult.Positive) {

                        // The reason is HTML-encoded before it goes into the status message, so
                        // characters such as < or & do not break the message text.
                        setWorkOrderStatus(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder, "NotWorkedOnWorkOrder", TextUtils.htmlEncode(reason));

                        IOnWorkOrderAction parent = mParentController.get();
                        if (parent != null) {
                            Bundle bundle = new Bundle();
                            parent.notifyParent(IOnWorkOrderAction.WoActionType.SaveRemarks, bundle);
                        }

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        // The state name and the raw reason are joined without a separator; a
                        // reason "No access" gives "NotWorkedOnWorkOrderNo access".
                        String resultmsg = WorkOrderMainFragment.WorkOrderFragmentState.NotWorkedOnWorkOrder.toString() + reason;
                        ft.replace(R.id.app_main_fragment_container, WorkOrderMainFragment.newInstance((long) getArguments().get(ARG_PLANNING_ID), resultmsg, IOnWorkOrderAction.WoStartOptions.valueOf((String) getArguments().get(ARG_START_OPTION))), MAIN_FRAGMENT_TAG);
                        ft.addToBackStack(WorkOrderMainFragment.class.getSimpleName());
                        ft.commit();
                    }
                }
                return true;
            }
        });
        // Shown through the activity's fragment manager, so this dialog does not belong to the
        // exit dialog that opened it.
        dialogAlertFragment.show(getActivity().getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());
    }

    /**
     * Single-button notice shown when the abort option is confirmed with an empty reason; the exit
     * dialog's handler returns false right after calling this.
     */
    private void openReasonMandatoryWarningDialog() {
        DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
            @Override
            public void onDialogViewCreated(DialogFragment d) {
                DialogAlertFragment dlgFrag = (DialogAlertFragment) d;

                dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogTitle));
                dlgFrag.getDialogBody().setVisibility(View.GONE);
                dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialogButton_AbortWork_Confirm));
                dlgFrag.getDialogIcon().setVisibility(View.GONE);
                // Hiding the negative button leaves one way to close the notice, and the dismiss
                // handler does nothing with the result.
                dlgFrag.getDialogNegativeButton().setVisibility(View.GONE);
                dlgFrag.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ExitDialog_AbortWork_Reason_Mandatory_Message));
            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment d, Bundle result) {
                return true;
            }
        });
        dialogAlertFragment.show(getActivity().getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());
    }

    /**
     * Called by WorkOrderDialogExitFragment whenever the radio choice changes; it rewrites the
     * error texts and the positive-button label so they fit the selected option before the user
     * confirms.
     */
    private FinishDialogRadioButtonListener mRadioButtonListener = new FinishDialogRadioButtonListener() {
        @Override
        public void ProcessSelectedRadioButton() {
            // Returns quietly if no exit dialog was shown yet or the weak reference has been
            // cleared.
            if (mFinishDialog == null || mFinishDialog.get() == null)
                return;
            // Finds the content fragment by the class-name tag that mExitWorkOrderClickListener
            // used when adding it; the two tags must stay the same.
            WorkOrderDialogExitFragment fragment = (WorkOrderDialogExitFragment) mFinishDialog.get().getChildFragmentManager().findFragmentByTag(WorkOrderDialogExitFragment.class.getName());
            // Shown first for every choice; each branch then fills or leaves the list text.
            fragment.getErrorSurveyList().setVisibility(View.VISIBLE);
            switch (fragment.getRadioGroupStopWorkOrder().getCheckedRadioButtonId()) {
                case R.id.rbAbortWork:
                    fragment.getErrorMessageContainer().setVisibility(View.GONE);
                    mFinishDialog.get().getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_ConfirmCannotWorkOnWorkOrder));
                    break;
                case R.id.rbFinish:
                    // Mandatory gaps are checked first and shown in red; only when all mandatory
                    // surveys are answered are optional gaps shown, in the accent colour.
                    if (!fragment.areAllMandatorySurveysAnswered()) {
                        fragment.getErrorMessageContainer().setVisibility(View.VISIBLE);
                        fragment.getErrorMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_ErrorMandatorySurvey));
                        fragment.getErrorMessage().setTextColor(getResources().getColor(R.color.red));
                        fragment.getErrorSurveyList().setText(fragment.getListOfUnansweredMandatorySurveys());
                        fragment.getErrorSurveyList().setTextColor(getResources().getColor(R.color.red));
                    } else if (!fragment.areAllSurveysAnswered()) {
                        fragment.getErrorMessageContainer().setVisibility(View.VISIBLE);
                        fragment.getErrorMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_ErrorOptionalSurvey));
                        fragment.getErrorMessage().setTextColor(getResources().getColor(R.color.appColorAccent));
                        fragment.getErrorSurveyList().setText(fragment.getListOfUnansweredSurveys());
                        fragment.getErrorSurveyList().setTextColor(getResources().getColor(R.color.appColorAccent));
                    }
                    // The label is set whether or not a warning was shown, since finishing is
                    // still decided later in the dismiss handler.
                    mFinishDialog.get().getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_ConfirmReportFinished));
                    break;
                case R.id.rbNotFinish:
                    // For not finishing, only optional-survey gaps are reported, in the accent
                    // colour; mandatory gaps do not block this choice.
                    if (!fragment.areAllSurveysAnswered()) {
                        fragment.getErrorMessageContainer().setVisibility(View.VISIBLE);
                        fragment.getErrorMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_NotFinished_MessageOptionalSurvey));
                        fragment.getErrorMessage().setTextColor(getResources().getColor(R.color.appColorAccent));
                        fragment.getErrorSurveyList().setText(fragment.getListOfUnansweredSurveys());
                        fragment.getErrorSurveyList().setTextColor(getResources().getColor(R.color.appColorAccent));
                    }
                    mFinishDialog.get().getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_ConfirmStopWorking));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Package-visible and replaced by newInstance and onAttach; readers always call get() and
     * check for null before use.
     */
    WeakReference<IOnWorkOrderAction> mParentController;

    /* Events */
    // User interface events
    private View.OnClickListener mItemLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Highlights the tapped row before telling the parent, so the selection is shown even
            // when no parent is reachable.
            setSelectedSideBarItem(v.getTag());

            IOnWorkOrderAction parent = mParentController.get();
            if (parent != null) {
                Bundle bundle = new Bundle();
                // The tag is the untranslated menu title, so the parent receives the same text in
                // every display language.
                bundle.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), v.getTag().toString());
                parent.notifyParent(IOnWorkOrderAction.WoActionType.NavigationOptionSelected, bundle);
            }
        }
    };

    private View.OnClickListener mPdfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a PDF helper for this planning id with this fragment as its owner, then calls
            // load.
            long planningId = (long) getArguments().get(ARG_PLANNING_ID);
            SimonPDF pdf = new SimonPDF(planningId, WorkOrderSideBarFragment.this);
            pdf.load();
        }
    };

    private View.OnClickListener mPlanningOverviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Full-screen dialog with header, body and footer hidden, so only the planning
            // calendar placed in its custom body is visible.
            DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.FullScreen, new DialogFragmentListener() {

                @Override
                public void onDialogViewCreated(DialogFragment d) {
                    DialogAlertFragment dlgFrag = (DialogAlertFragment) d;

                    dlgFrag.getDialogHeader().setVisibility(View.GONE);
                    dlgFrag.getDialogBody().setVisibility(View.GONE);
                    dlgFrag.getDialogFooter().setVisibility(View.GONE);
                    dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                    Bundle args = new Bundle();
                    // Tells PlanningCalendarFragment to open read-only and which container id it
                    // lives in inside the dialog.
                    args.putBoolean("PlanningCalendarFragment.ReadOnly", true);
                    args.putInt("PlanningCalendarFragment.DialogFragmentId", dlgFrag.getCustomDialogBody().getId());

                    FragmentTransaction ft = dlgFrag.getChildFragmentManager().beginTransaction();

                    Fragment planningCalendarFragment = PlanningCalendarFragment.newInstance();
                    planningCalendarFragment.setArguments(args);
                    // Added through the dialog's child manager so the calendar is owned by, and
                    // goes away with, the dialog.
                    ft.replace(dlgFrag.getCustomDialogBody().getId(), planningCalendarFragment, PlanningCalendarFragment.class.getSimpleName());
                    ft.commit();
                }

                @Override
                public boolean onDismissDialogFragment(DialogFragment d, Bundle result) {
                    return true;
                }
            });
            dialogAlertFragment.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
        }
    };

    private View.OnClickListener mExitWorkOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the exit dialog, whose dismiss handler decides the outcome from the radio
            // button checked in the hosted WorkOrderDialogExitFragment.
            DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Medium, new DialogFragmentListener() {
                @Override
                public boolean onDismissDialogFragment(DialogFragment d, Bundle result) {
                    if (result != null && result.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                        DialogAlertFragmentResult dialogResult = DialogAlertFragmentResult.valueOf(result.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                        // Only a Positive result reads the radio choice; any other result or a
                        // missing bundle ends at the final return true.
                        if (dialogResult == DialogAlertFragmentResult.Positive) {

                            //Retrieve the chosen exit option from the dialog
                            DialogAlertFragment dlgFrag = (DialogAlertFragment) d;
                            // Found by the class-name tag set in onDialogViewCreated; the lookup
                            // depends on that commit having happened earlier.
                            WorkOrderDialogExitFragment fragment = (WorkOrderDialogExitFragment) dlgFrag.getChildFragmentManager().findFragmentByTag(WorkOrderDialogExitFragment.class.getName());

                            switch (fragment.getRadioGroupStopWorkOrder().getCheckedRadioButtonId()) {
                                case R.id.rbAbortWork:
                                    String reason = fragment.getAbortWorkReason();
                                    // An empty or null reason opens the warning notice and returns
                                    // false at once, so no status change and no confirmation
                                    // dialog happen.
                                    if (TextUtils.isEmpty(reason)){
                                        openReasonMandatoryWarningDialog();
                                        return false;
                                    } else{
                                        openReasonAbortWorkConfirmationDialog(reason);
                                    }
                                    break;
                                case R.id.rbFinish:
                                    // Finishing requires every mandatory survey to be answered;
                                    // optional gaps do not block it.
                                    if (fragment.areAllMandatorySurveysAnswered()) {
                                        openWorkOrderSummaryPage(WorkOrderMainFragment.WorkOrderFragmentState.Finish);
                                    } else {
                                        fragment.getErrorMessageContainer().setVisibility(View.VISIBLE);
                                        fragment.getErrorMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_ErrorMandatorySurvey));
                                        fragment.getErrorMessage().setTextColor(getResources().getColor(R.color.red));
                                        fragment.getErrorSurveyList().setText(fragment.getListOfUnansweredMandatorySurveys());
                                        fragment.getErrorSurveyList().setTextColor(getResources().getColor(R.color.red));

                                        // Returns false after writing the mandatory-survey error
                                        // into the dialog, the same result as the other error
                                        // branches.
                                        return false;
                                    }
                                    break;
                                case R.id.rbNotFinish:
                                    // Ending without finishing goes straight to the summary in
                                    // EndWork state, with no survey check at this point.
                                    openWorkOrderSummaryPage(WorkOrderMainFragment.WorkOrderFragmentState.EndWork);
                                    break;
                                default:
                                    // With no radio button checked, an error asks for a choice,
                                    // the survey list is hidden, and false is returned.
                                    fragment.getErrorMessageContainer().setVisibility(View.VISIBLE);
                                    fragment.getErrorMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_ErrorNotChoosen));
                                    fragment.getErrorSurveyList().setVisibility(View.GONE);

                                    return false;
                            }
                        }
                    }
                    // Reached on any non-positive result and after the abort, finish and end-work
                    // paths that did not return early.
                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment d) {
                    // Read from this side-bar fragment's arguments, not the dialog's, because the
                    // anonymous listener runs inside this fragment.
                    long planningId = (long) getArguments().get(ARG_PLANNING_ID);

                    DialogAlertFragment dlgFrag = (DialogAlertFragment) d;
                    dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_Title));
                    dlgFrag.getDialogBody().setVisibility(View.GONE);
                    dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_Confirm));
                    dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderDialogExitFragment_Cancel));
                    dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                    // Shows the dialog's menu button, which opens DialogHelpFragment as a child of
                    // the exit dialog and fills it from mHelpDialogListener.
                    dlgFrag.getDialogMenuButton().setVisibility(View.VISIBLE);
                    dlgFrag.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelpFragment dialogHelpFragment = DialogHelpFragment.newInstance(mHelpDialogListener);
                            dialogHelpFragment.show(dlgFrag.getChildFragmentManager(), DialogHelpFragment.class.getName());
                        }
                    });

                    FragmentTransaction ft = dlgFrag.getChildFragmentManager().beginTransaction();
                    // The radio listener is passed to the hosted fragment so mRadioButtonListener
                    // runs on each choice change; the class-name tag is what later lookups depend
                    // on.
                    Fragment fragment = WorkOrderDialogExitFragment.newInstance(planningId, mRadioButtonListener);
                    ft.replace(dlgFrag.getCustomDialogBody().getId(), fragment, WorkOrderDialogExitFragment.class.getName());
                    ft.commit();
                }
            });
            dialogAlertFragment.show(getChildFragmentManager(), "ExitWorkOrder");
            // Stored after show so mRadioButtonListener can reach this dialog; a later exit tap
            // replaces the reference with the new dialog.
            mFinishDialog = new WeakReference<>(dialogAlertFragment);
        }
    };

    /*Helpers*/
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            // Supplies the help dialog's title and a one-element array holding one translated
            // string, both read through AppPreferences.getTranslation.
            return AppPreferences.getTranslation(R.string.App_ExitWorkOrderSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_ExitWorkOrderSettings_Youtube)};
        }
    };

    /**
     * Records a new work-order status locally and queues a result message with the given parameter
     * and value, but only when a status exists and does not already contain the new status name.
     */
    private final void setWorkOrderStatus(PlanningOp.StatusWorkOrder newStatus, String parameter, String value) {
        try {
            long planningId = (long) getArguments().get(ARG_PLANNING_ID);

            // The work-order id is fetched here because the outgoing message needs it besides the
            // planning id.
            long workOrderId = PlanningOp.getWorkOrderId(planningId);
            String currentStatus = PlanningOp.getWorkOrderStatus(planningId);

            // A null current status skips both the local update and the message.
            if (currentStatus != null) {
                // Uses contains, not equals, so a status whose text includes the new name is
                // treated as already set; repeating NotWorkedOnWorkOrder therefore queues no
                // second message.
                if (!currentStatus.contains(newStatus.name())) {
                    PlanningOp.updateWorkOrderStatus(planningId, newStatus);

                    Date scheduled = new Date();
                    // As in openWorkOrderSummaryPage, the same timestamp is both written into the
                    // message and used as its scheduled time, and the send task starts right after
                    // the row is queued.
                    MaSendOp.insertMASendRow(MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(scheduled), parameter, workOrderId, 0L, planningId, value), scheduled);
                    MASendAsyncTask.startMASendAsyncTask(false);
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed cast of the planning-id argument, is printed and
            // swallowed, so callers carry on as if the status change had worked.
            e.printStackTrace();
        }
    }
}
