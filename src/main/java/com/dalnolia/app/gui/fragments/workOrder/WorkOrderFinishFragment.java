/*
 * Renders the finish step of a work order for the planning id, state and abort reason stored in
 * the fragment arguments. It loads the work order and its location to show the location email
 * address and, when relevant, the reason the work was not done. Editing the email opens a dialog
 * that hosts an edit-text fragment, checks the address, saves it locally and queues an update
 * message for the async sender. The finish button and a runnable posted after layout forward
 * actions to a parent controller held through a weak reference. A sync broadcast receiver,
 * registered while resumed, refreshes the email when a Location sync brings a newer mutation date.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.DialogEditTextFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class WorkOrderFinishFragment extends Fragment implements IOnWorkOrderAction, ISyncDataTaskObserver {

    /**
     * Argument keys shared by the constructor, newInstance and every later getArguments() lookup;
     * they must stay in step.
     */
    private static final String ARG_PLANNING_ID = "planningId";
    private static final String ARG_WORK_ORDER_FRAGMENT_STATE = "workOrderState";
    private static final String ARG_WORK_ORDER_ABORTED_REASON = "workOrderAbortedReason";

    /**
     * Mutation date of the location row last shown, set by setLocationEmailValue and the edit
     * listener and compared in onSyncDataReceived to detect changed data.
     */
    private String mLocationMutationDate;
    /**
     * Created in onCreateView, registered in onResume, and unregistered and cleared in
     * onDestroyView.
     */
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

    /**
     * Starts with a null referent, so get() returns null and callers skip notifications until
     * newInstance or onAttach supplies a controller; the weak reference does not keep the
     * controller alive.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<IOnWorkOrderAction>(null);

    public WorkOrderFinishFragment() {
        // Required no-argument constructor
        Bundle args = new Bundle();
        // Defaults ensure getArguments() is never null, so newInstance can fill the same bundle
        // instead of creating one.
        args.putLong(ARG_PLANNING_ID, 0);
        args.putString(ARG_WORK_ORDER_FRAGMENT_STATE, "");
        args.putString(ARG_WORK_ORDER_ABORTED_REASON, "");

        setArguments(args);
    }

    /**
     * The state is stored as text and read back with valueOf in onCreateView, which expects the
     * constant name, so this relies on toString returning that name.
     */
    public static WorkOrderFinishFragment newInstance(long planningId, WorkOrderMainFragment.WorkOrderFragmentState state, String workOrderAbortedReason, IOnWorkOrderAction parentController) {
        WorkOrderFinishFragment fragment = new WorkOrderFinishFragment();
        fragment.mParentController = new WeakReference<>(parentController);

        Bundle args = fragment.getArguments();
        args.putLong(ARG_PLANNING_ID, planningId);
        args.putString(ARG_WORK_ORDER_FRAGMENT_STATE, state.toString());
        args.putString(ARG_WORK_ORDER_ABORTED_REASON, workOrderAbortedReason);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A hosting context that implements the interface replaces any controller passed to
        // newInstance; otherwise that controller is kept.
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_fragment_block_workorder_finish, container, false);

        //set title
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleFinishWorkOrder));

        // get() returns Object, and the cast unboxes the Long written by putLong; a key stored
        // with another type would fail here.
        WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));

        WorkOrderMainFragment.WorkOrderFragmentState state = WorkOrderMainFragment.WorkOrderFragmentState.valueOf((String) getArguments().get(ARG_WORK_ORDER_FRAGMENT_STATE));
        String workOrderAbortedReason = (String) getArguments().get(ARG_WORK_ORDER_ABORTED_REASON);

        LinearLayout llEditLocationEmail = (LinearLayout) rootView.findViewById(R.id.llEditLocationEmail);
        LocationOp.RowData location = LocationOp.getRow(workOrderRow.getLocationId());

        // The email row is shown only for an existing location with a positive id; otherwise both
        // the edit row and the address text are hidden.
        if (location != null && location.getRowId() > 0) {
            setLocationEmailValue(rootView, location);
            llEditLocationEmail.setVisibility(View.VISIBLE);
            llEditLocationEmail.setOnClickListener(mEditLocationEmailListener);
        } else {
            llEditLocationEmail.setVisibility(View.GONE);
            rootView.findViewById(R.id.tvLocationEmailAddressValue).setVisibility(View.GONE);
        }

        // Shows or hides the abort reason block depending on the state, so it must run after the
        // view is inflated.
        setAbortReasonValue(rootView, state, workOrderAbortedReason);

        Button btnFinish = (Button) rootView.findViewById(R.id.btnFinish);
        // Only the Finish state gets the plain finish label; every other state gets the
        // finish-and-close label.
        if (state == WorkOrderMainFragment.WorkOrderFragmentState.Finish)
            btnFinish.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishButton));
        else
            btnFinish.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishCloseButton));
        btnFinish.setOnClickListener(mFinishClickListener);

        ImageView settingsIcon = (ImageView) rootView.findViewById(R.id.settings_icon);
        settingsIcon.setOnClickListener(mSettingsClickListener);

        // The receiver calls back onSyncDataReceived on this fragment once registered in onResume.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        //ask the parent to create additional space once the view is laid out
        rootView.post(mNavigationRunnable);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; onDestroyView unregisters again before dropping
        // the receiver.
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());
    }

    @Override
    public void onDestroyView() {
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());

        mSyncDataReceiver = null;
        super.onDestroyView();
    }

    /**
     * This fragment handles no actions sent to it; it only forwards actions to its parent.
     */
    @Override
    public void notifyParent(IOnWorkOrderAction.WoActionType woActionType, Bundle args) {

    }

    /**
     * Opens a dialog to edit the location email, prefilled with the current address, and on
     * confirmation stores a valid address locally and queues it for sending.
     */
    private View.OnClickListener mEditLocationEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Rows are re-read at click time so the prefill reflects any change made since the
            // view was built.
            WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
            final LocationOp.RowData locationRow = LocationOp.getRow(workOrderRow.getLocationId());

            String defaultValue = "";

            if (locationRow != null) {
                // A null, empty or literal two-quote value counts as no address; the mutation date
                // is recorded only when a real address is present.
                if (locationRow.getEmailAddress() != null && locationRow.getEmailAddress().length() > 0 && !locationRow.getEmailAddress().equals("''")) {
                    defaultValue = locationRow.getEmailAddress();
                    mLocationMutationDate = locationRow.getMutationDate();
                }
            }

            // Final copies let the anonymous dialog listener capture these values.
            final String inputValue = defaultValue;
            final long locationId = locationRow.getRowId();

            //show edit location email dialog
            DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                @Override
                public void onDialogViewCreated(DialogFragment dialog) {
                    DialogAlertFragment da = (DialogAlertFragment) dialog;
                    da.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishEditLocationEmailTitle));
                    da.getDialogBody().setVisibility(View.GONE);
                    da.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                    da.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishEditLocationEmailConfirm));
                    da.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishEditLocationEmailCancel));

                    FragmentTransaction ft = da.getChildFragmentManager().beginTransaction();
                    DialogEditTextFragment df = DialogEditTextFragment.newInstance(
                            DialogEditTextFragment.EditTextType.Text.toString()
                            , DialogEditTextFragment.EditTextGravity.Center.toString()
                            , ""
                            , inputValue
                            , 1);

                    // The tag must match the findFragmentByTag lookup in onDismissDialogFragment.
                    ft.replace(da.getCustomDialogBody().getId(), df, DialogEditTextFragment.class.getName());
                    ft.commit();
                }

                @Override
                public boolean onDismissDialogFragment(DialogFragment df, Bundle returnData) {
                    if (returnData != null) {
                        //get result
                        if (returnData.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                            // A missing value falls back to Unknown, which is not Positive, so
                            // nothing is saved.
                            DialogAlertFragmentResult result = DialogAlertFragmentResult.valueOf(returnData.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                            if (result == DialogAlertFragmentResult.Positive) {
                                DialogAlertFragment dialog = ((DialogAlertFragment) df);
                                FragmentManager fm = dialog.getChildFragmentManager();

                                // The dialog's child fragment manager holds the edit-text fragment
                                // added in onDialogViewCreated.
                                DialogEditTextFragment etf = (DialogEditTextFragment) fm.findFragmentByTag(DialogEditTextFragment.class.getName());
                                EditText inputText = (EditText) etf.getDlgTextValue().findViewById(R.id.etValue);
                                String emailAddress = inputText.getText().toString();

                                // An invalid address saves nothing and shows a one-button message
                                // dialog instead.
                                if (isEmailValid(emailAddress)) {

                                    List<String> updates = new ArrayList<>();
                                    // The location is loaded again by id so the update works on
                                    // current data rather than the row read when the dialog
                                    // opened.
                                    LocationOp.RowData workingLocationRow = LocationOp.getRow(locationId);
                                    // The local row is updated first, then the same change is
                                    // wrapped as an update message for the server.
                                    LocationOp.updateLocalEmailAddress(workingLocationRow.getRowId(), emailAddress);

                                    updates.add(LocationOp.composeWorkOrderTableUpdateMessageEmailAddress(workingLocationRow.getRowId(), emailAddress));

                                    Date now = new Date();
                                    // One update entry is wrapped in a message stamped with the
                                    // same time used for the queue row below.
                                    String xmlUpdate = MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(now), updates, null);
                                    MaSendOp.insertMASendRow(xmlUpdate, now);
                                    // Starts the sender that processes the queued message rows.
                                    MASendAsyncTask.startMASendAsyncTask(false);

                                    // The shown address is set directly; mLocationMutationDate is
                                    // not changed here, so a later Location sync with a different
                                    // date will redraw from the database.
                                    TextView tvEmailAddress = (TextView) getView().findViewById(R.id.tvLocationEmailAddressValue);
                                    tvEmailAddress.setText(emailAddress);
                                    tvEmailAddress.setVisibility(View.VISIBLE);
                                } else {

                                    DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                                        @Override
                                        public void onDialogViewCreated(DialogFragment df) {
                                            DialogAlertFragment da = (DialogAlertFragment) df;
                                            da.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishEditLocationEmailTitle));
                                            da.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishEditLocationEmailInvalid));
                                            // The message dialog has no custom body and only a
                                            // close button.
                                            da.getCustomDialogLayout().setVisibility(View.GONE);
                                            da.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishEditLocationEmailClose));
                                            da.getDialogNegativeButton().setVisibility(View.GONE);
                                        }

                                        @Override
                                        public boolean onDismissDialogFragment(DialogFragment df, Bundle returnData) {
                                            return true;
                                        }
                                    })
                                            .show(getChildFragmentManager(), DialogAlertFragment.class.getName());
                                }
                            }
                        }
                    }
                    // Returns true for every result, including cancel and Unknown.
                    return true;
                }
            }).show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
        }
    };

    /**
     * Asks the parent to finish the work order, passing the origin label; if the controller is
     * gone the click does nothing.
     */
    private View.OnClickListener mFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IOnWorkOrderAction action = mParentController.get();
            if (action != null) {
                Bundle args = new Bundle();
                // The origin uses the raw resource string, not AppPreferences.getTranslation like
                // the visible labels, so it does not change with the chosen translation.
                args.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_FinishWorkOrder));
                action.notifyParent(IOnWorkOrderAction.WoActionType.FinishWorkOrder, args);
            }
        }
    };

    /**
     * Shows the help dialog, with title and video links supplied by mHelpDialogListener.
     */
    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelpFragment helpDialog = DialogHelpFragment.newInstance(mHelpDialogListener);
            helpDialog.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /**
     * Posted from onCreateView so it runs after the view is laid out, then asks the parent for
     * additional space with the same origin label as the finish action.
     */
    private Runnable mNavigationRunnable = new Runnable() {
        @Override
        public void run() {
            Bundle args = new Bundle();
            args.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_FinishWorkOrder));

            IOnWorkOrderAction action = mParentController.get();
            if (action != null)
                action.notifyParent(IOnWorkOrderAction.WoActionType.CreateAdditionalSpace, args);
        }
    };

    /**
     * Actions sent from the parent are ignored.
     */
    @Override
    public void notifyChild(IOnWorkOrderAction.WoActionType woActionType, Bundle args) {

    }

    /**
     * Supplies the translated help label and a single-element array holding the translated video
     * link for the help dialog.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_WorkOrderFinishSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_WorkOrderFinishSettings_Youtube)};
        }
    };

    @Override
    public void onSyncDataReceived(String synchronisationName) {
        // Only a sync named Location, matched ignoring case, is handled; all other sync names are
        // ignored.
        if ("Location".equalsIgnoreCase(synchronisationName)) {
            WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));
            LocationOp.RowData locationRow = LocationOp.getRow(workOrderRow.getLocationId());

            // A refresh needs both dates known and different; e.g. a stored date that differs from
            // the newly synced one redraws the email, while equal dates or a null stored date
            // leave the view as is.
            if (locationRow != null && locationRow.getMutationDate() != null && mLocationMutationDate != null && !mLocationMutationDate.equals(locationRow.getMutationDate())) {
                // setLocationEmailValue stores the new date, so the same sync arriving again does
                // not redraw.
                setLocationEmailValue(getView(), locationRow);
            }
        }
    }

    /**
     * Records the row's mutation date before drawing, so onSyncDataReceived compares against what
     * is on screen.
     */
    private void setLocationEmailValue(View rootView, LocationOp.RowData locationRow) {

        mLocationMutationDate = locationRow.getMutationDate();

        TextView tvEmailAddress = (TextView) rootView.findViewById(R.id.tvLocationEmailAddressValue);
        // Same empty rules as the edit listener: null, empty or a literal two-quote value hides
        // the address.
        if (locationRow.getEmailAddress() != null && locationRow.getEmailAddress().length() > 0 && !locationRow.getEmailAddress().equals("''")) {
            tvEmailAddress.setVisibility(View.VISIBLE);
            tvEmailAddress.setText(locationRow.getEmailAddress());
        } else {
            tvEmailAddress.setVisibility(View.GONE);
        }
    }

    /**
     * The reason block and its translated label appear only in the NotWorkedOnWorkOrder state; any
     * other state hides the block.
     */
    private void setAbortReasonValue(View rootView, WorkOrderMainFragment.WorkOrderFragmentState state, String workOrderAbortedReason) {
        LinearLayout llAbortWorkReason = (LinearLayout) rootView.findViewById(R.id.llAbortWorkReason);

        if (state == WorkOrderMainFragment.WorkOrderFragmentState.NotWorkedOnWorkOrder) {

            llAbortWorkReason.setVisibility(View.VISIBLE);
            TextView tvAbortWorkReason = (TextView) rootView.findViewById(R.id.tvAbortWorkReason);
            tvAbortWorkReason.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinishCouldNotWorkOnWorkOrderBecause));
            TextView tvAbortWorkReasonValue = (TextView) rootView.findViewById(R.id.tvAbortWorkReasonValue);
            tvAbortWorkReasonValue.setText(workOrderAbortedReason);
        } else {
            llAbortWorkReason.setVisibility(View.GONE);
        }
    }

    public boolean isEmailValid(String email) {
        boolean isValid = false;

        if (!TextUtils.isEmpty(email)) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            isValid = emailPattern.matcher(email).matches();
        }

        return isValid;
    }
}
