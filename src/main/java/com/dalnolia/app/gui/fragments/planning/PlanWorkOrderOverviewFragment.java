/*
 * Shows a summary of a planned work order's location and collects a work description, then reports
 * Cancel or Saved to whichever parent fragment, context or activity implements IOnUserAction. The
 * plan object is handed in through newInstance, and onCreateView fills each location line from the
 * existing work order when one is set, otherwise from the plan's chosen location, hiding most
 * lines that come out empty. Without a work order the description is editable, and a floating
 * button opens a dialog listing configuration entries whose chosen value is appended to the text.
 * Saving trims the description and writes it into the shared plan object before notifying the
 * listener, or shows an error dialog when it is blank.
 */
package com.dalnolia.app.gui.fragments.planning;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

public class PlanWorkOrderOverviewFragment extends Fragment {

    /**
     * Sent to the listener as the ActionData string through name(), so a receiver compares against
     * "CANCEL" or "SAVED" rather than the enum itself.
     */
    public enum FormActions {
        CANCEL,
        SAVED
    }

    // Controls

    private TextView tvLocationName;
    private TextView tvLocationAddress;
    private TextView tvLocationAddress2;
    private TextView tvLocationZipcodeCity;
    private TextView tvLocationPhoneNumber;
    private TextView tvLocationEmailAddress;

    private FloatingActionButton fabWorkDescription;
    private EditText etWorkDescription;

    // Member fields

    private WeakReference<IOnUserAction> mOnUserActionController = new WeakReference<>(null);
    /**
     * newInstance replaces this with the caller's object by reference, so the description written
     * in onClickSave is visible to whoever passed the plan in.
     */
    private PlanWorkOrderDO mPlanData = new PlanWorkOrderDO();

    // Class level methods

    public static PlanWorkOrderOverviewFragment newInstance(PlanWorkOrderDO planData) {
        PlanWorkOrderOverviewFragment fragment = new PlanWorkOrderOverviewFragment();
        fragment.mPlanData = planData;
        return fragment;
    }

    // Methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is looked up in priority order: the parent fragment first, then the
        // attaching context, then the activity. It is held weakly so this fragment does not keep
        // it alive. If none of them implements IOnUserAction, the reference stays empty and Cancel
        // and Save notify nobody.
        if (getParentFragment() instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<>((IOnUserAction) getParentFragment());
        }
        else if (context instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<>((IOnUserAction) context);
        }
        else if (getActivity() instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<>((IOnUserAction) getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load layout
        View viewLayout = inflater.inflate(R.layout.app_fragment_plan_workorder_overview, container, false);

        // Translation
        ((TextView) viewLayout.findViewById(R.id.lblLocation)).setText(AppPreferences.getTranslation(R.string.App_WorkOrder_Overview_LocationLabel));
        ((TextView) viewLayout.findViewById(R.id.lblWorkDescription)).setText(AppPreferences.getTranslation(R.string.App_WorkOrder_Overview_WorkDescriptionLabel));

        // Data
        boolean isWorkOrderSet = !mPlanData.getWorkOrder().getIsEmpty();

        tvLocationName = (TextView) viewLayout.findViewById(R.id.locationName);
        // Every location line uses the same choice: work order fields when an order exists,
        // otherwise the plan's location. The same flag later decides whether the description can
        // be edited.
        if (isWorkOrderSet) {
            tvLocationName.setText(clean(mPlanData.getWorkOrder().getLocationName()));
        }
        else {
            tvLocationName.setText(clean(mPlanData.getLocation().getName()));
        }
        // The line collapses with GONE when the cleaned text is empty, for example a stored value
        // of "' '" strips to "" and takes no space in the layout.
        if (tvLocationName.getText().length() == 0) {
            tvLocationName.setVisibility(View.GONE);
        }
        else {
            tvLocationName.setVisibility(View.VISIBLE);
        }

        // Unlike the name, second address line, phone and email, this line is never hidden, so it
        // keeps its space even when empty.
        tvLocationAddress = (TextView) viewLayout.findViewById(R.id.locationAddress);
        if (isWorkOrderSet) {
            tvLocationAddress.setText(clean(mPlanData.getWorkOrder().getLocationAddress()));
        }
        else {
            tvLocationAddress.setText(clean(mPlanData.getLocation().getAddress()));
        }

        tvLocationAddress2 = (TextView) viewLayout.findViewById(R.id.locationAddress2);
        if (isWorkOrderSet) {
            tvLocationAddress2.setText(clean(mPlanData.getWorkOrder().getLocationAddress2()));
        }
        else {
            tvLocationAddress2.setText(clean(mPlanData.getLocation().getAddress2()));
        }
        if (tvLocationAddress2.getText().length() == 0) {
            tvLocationAddress2.setVisibility(View.GONE);
        }
        else {
            tvLocationAddress2.setVisibility(View.VISIBLE);
        }

        tvLocationZipcodeCity = (TextView) viewLayout.findViewById(R.id.locationZipcodeCity);
        StringBuilder locationZipcodeCity = new StringBuilder();

        // A zip code is followed by exactly one space only when it is not blank. For example,
        // "1000" and "Town" give "1000 Town", while a blank zip gives just "Town" with no leading
        // space.
        if (isWorkOrderSet) {
            if (StringUtils.isNotBlank(clean(mPlanData.getWorkOrder().getLocationZipCode()))) {
                locationZipcodeCity.append(clean(mPlanData.getWorkOrder().getLocationZipCode())).append(" ");
            }
            locationZipcodeCity.append(clean(mPlanData.getWorkOrder().getLocationCity()));
        }
        else{
            if (StringUtils.isNotBlank(clean(mPlanData.getLocation().getZipcode()))) {
                locationZipcodeCity.append(clean(mPlanData.getLocation().getZipcode())).append(" ");
            }
            locationZipcodeCity.append(clean(mPlanData.getLocation().getCity()));
        }

        tvLocationZipcodeCity.setText(locationZipcodeCity.toString());

        tvLocationPhoneNumber = (TextView) viewLayout.findViewById(R.id.locationPhoneNumber);
        if (isWorkOrderSet) {
            tvLocationPhoneNumber.setText(clean(mPlanData.getWorkOrder().getExtraPhoneNumber()));
        }
        else{
            tvLocationPhoneNumber.setText(clean(mPlanData.getLocation().getPhoneNumber()));
        }
        if (tvLocationPhoneNumber.getText().length() == 0) {
            tvLocationPhoneNumber.setVisibility(View.GONE);
        }
        else {
            tvLocationPhoneNumber.setVisibility(View.VISIBLE);
        }

        tvLocationEmailAddress = (TextView) viewLayout.findViewById(R.id.locationEmailAddress);
        if (isWorkOrderSet) {
            // The work order carries no email of its own here, so the address is read from the
            // location row found through the order's location id.
            tvLocationEmailAddress.setText(clean(LocationOp.getRow(mPlanData.getWorkOrder().getLocationId()).getEmailAddress()));
        }
        else {
            tvLocationEmailAddress.setText(clean(mPlanData.getLocation().getEmailAddress()));
        }
        if (tvLocationEmailAddress.getText().length() == 0) {
            tvLocationEmailAddress.setVisibility(View.GONE);
        }
        else {
            tvLocationEmailAddress.setVisibility(View.VISIBLE);
        }

        fabWorkDescription = (FloatingActionButton) viewLayout.findViewById(R.id.fabWorkDescription);
        etWorkDescription = (EditText) viewLayout.findViewById(R.id.etWorkDescription);

        // An existing order's description is shown read-only (not focusable even by touch), and
        // the configuration button is hidden so nothing can be appended to it.
        if (isWorkOrderSet) {
            etWorkDescription.setText(mPlanData.getWorkOrder().getWorkDescription());
            etWorkDescription.setFocusable(false);
            etWorkDescription.setFocusableInTouchMode(false);
            fabWorkDescription.setVisibility(View.GONE);
        }
        else {
            // A new plan always starts with an empty description, even if the plan object already
            // holds one.
            etWorkDescription.setText(null);
            etWorkDescription.setFocusable(true);
            etWorkDescription.setFocusableInTouchMode(true);
            fabWorkDescription.setVisibility(View.VISIBLE);
        }

        // Cancel

        Button btnCancel = (Button) viewLayout.findViewById(R.id.btnCancel);
        btnCancel.setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Cancel));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 onClickCancel();
            }
        });

        // Save

        Button btnSave = (Button) viewLayout.findViewById(R.id.btnSave);
        btnSave.setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Save));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        // Config Info

        fabWorkDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two callbacks share a tag. onDialogViewCreated adds the list fragment under
                // its class name, and on dismissal a Positive result looks it up by that same tag
                // to read the selected row. Changing one tag without the other makes the lookup
                // return null.
                DialogAlertFragment dialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Medium, new DialogFragmentListener() {
                    @Override
                    public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {
                        if (bundle != null && bundle.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                            // The stored result name is parsed with valueOf, and a missing value
                            // falls back to the Unknown name, so only an explicit Positive result
                            // appends anything.
                            DialogAlertFragmentResult result = DialogAlertFragmentResult.valueOf(bundle.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                            if (result == DialogAlertFragmentResult.Positive) { // Save
                                DialogAlertFragment alertFragment = (DialogAlertFragment) dialog;
                                ConfigurationInfoListFragment listFragment = (ConfigurationInfoListFragment) alertFragment.getChildFragmentManager().findFragmentByTag(ConfigurationInfoListFragment.class.getName());
                                onConfigItemSelected(listFragment.getSelectedRowId());
                            }
                        }

                        return true;
                    }

                    @Override
                    public void onDialogViewCreated(DialogFragment dialog) {
                        DialogAlertFragment alertFragment = (DialogAlertFragment) dialog;

                        alertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ConfigInfoDialog_Title));

                        // The standard body is hidden and the custom area made transparent, so the
                        // list fragment placed into the custom body is the dialog's only content.
                        alertFragment.getDialogBody().setVisibility(View.GONE);
                        alertFragment.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                        alertFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ConfigInfoDialog_Save));
                        alertFragment.getDialogIcon().setVisibility(View.GONE);

                        alertFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ConfigInfoDialog_Cancel));

                        FragmentTransaction fragmentTransaction = alertFragment.getChildFragmentManager().beginTransaction();
                        ConfigurationInfoListFragment fragment = ConfigurationInfoListFragment.newInstance();
                        fragmentTransaction.replace(alertFragment.getCustomDialogBody().getId(), fragment, ConfigurationInfoListFragment.class.getName());
                        fragmentTransaction.commit();
                    }
                });

                // The dialog is shown through the activity's fragment manager, not this fragment's
                // child manager.
                dialog.show(getActivity().getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());
            }
        });

        // Return

        return viewLayout;
    }

    /**
     * A row id of zero or less means nothing was selected, and no text is appended. A separating
     * space is added only when the field is non-empty and does not already end in a space. For
     * example, "Fix door" plus "paint" gives "Fix door paint", while "Fix " plus "paint" gives
     * "Fix paint". The caret is then moved to the end, the field focused and the keyboard forced
     * open.
     */
    private void onConfigItemSelected(long rowId) {
        String selectedItem = "";
        if(rowId > 0){
            selectedItem = ConfigurationInfoOp.getRow(rowId).getValue();
        }

        if(selectedItem.length() > 0) {
            String z = etWorkDescription.getText().length() == 0 || etWorkDescription.getText().toString().endsWith(" ") ? "" : " ";
            etWorkDescription.append(z + selectedItem);
            etWorkDescription.setSelection(etWorkDescription.getText().length());
            etWorkDescription.requestFocus();
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Notifies the listener with this class's simple name as origin and CANCEL as data. The
     * keyboard is then hidden using the description field's window token.
     */
    private void onClickCancel() {
        Bundle actionArgs = new Bundle();
        actionArgs.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), PlanWorkOrderOverviewFragment.class.getSimpleName());
        actionArgs.putString(IOnUserAction.UserActionArgs.ActionData.toString(), FormActions.CANCEL.name());

        IOnUserAction onUserAction = mOnUserActionController.get();
        if (onUserAction != null) {
            onUserAction.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionArgs);
        }

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etWorkDescription.getWindowToken(), 0);
    }

    private void onClickSave() {
        // The trimmed text is stored before validation, so a blank attempt still overwrites the
        // plan's description with an empty string.
        mPlanData.setWorkDescription(etWorkDescription.getText().toString().trim());

        // A blank description shows a one-button error dialog in the child fragment manager and
        // does not notify the listener, so the form stays open.
        if (StringUtils.isBlank(mPlanData.getWorkDescription())) {
            // Error dialog
            DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                @Override
                public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {
                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment dialog) {
                    DialogAlertFragment alertFragment = (DialogAlertFragment) dialog;

                    alertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrder_Overview_ErrorDialog_Title));
                    alertFragment.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrder_Overview_ErrorDialog_EmptyWorkDescription));

                    alertFragment.getDialogNegativeButton().setVisibility(View.GONE);
                    alertFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrder_Overview_ErrorDialog_OkButton));
                }
            }).show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
        }
        else {
            Bundle actionArgs = new Bundle();
            actionArgs.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), PlanWorkOrderOverviewFragment.class.getSimpleName());
            actionArgs.putString(IOnUserAction.UserActionArgs.ActionData.toString(), FormActions.SAVED.name());

            IOnUserAction onUserAction = mOnUserActionController.get();
            if (onUserAction != null) {
                onUserAction.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionArgs);
            }

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etWorkDescription.getWindowToken(), 0);
        }
    }

    // Strips surrounding quotes and spaces
    private String clean(String expression) {
        // Removes any run of apostrophes and spaces from both ends, for example "' Main St '"
        // becomes "Main St". StringUtils.strip returns null for null input.
        return StringUtils.strip(expression, "' ");
    }
}
