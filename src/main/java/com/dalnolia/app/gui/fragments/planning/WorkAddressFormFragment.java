/*
 * Collects a new work location's name, two address lines, city, zip code, phone and email, with a
 * help icon that opens a video help dialog. Cancel and Save report to the IOnUserAction owner
 * (parent fragment, then context, then activity) through a Bundle naming this class as origin and
 * the chosen action. Save builds a location row from the trimmed inputs with getFormData, checks
 * it with validateFormData, and notifies only when the error list is empty; otherwise it shows a
 * bulleted error dialog. The SAVE notification carries no field values, and getFormData reads the
 * text fields bound in onCreateView, so it only works after the view exists.
 */
package com.dalnolia.app.gui.fragments.planning;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WorkAddressFormFragment extends Fragment {

    /**
     * Passed to the listener as the ActionData string through name(), giving "CANCEL" or "SAVE"
     * (not "SAVED" as in the overview form).
     */
    public enum FormActions {
        CANCEL,
        SAVE
    }

    // Controls
    private EditText etName;
    private EditText etAddress;
    private EditText etAddress2;
    private EditText etCity;
    private EditText etZipCode;
    private EditText etPhoneNumber;
    private EditText etEmailAddress;

    // Member fields
    private WeakReference<IOnUserAction> mOnUserActionController = new WeakReference<>(null);

    int mIndex = 0;

    // Class level methods
    public static WorkAddressFormFragment newInstance() {
        WorkAddressFormFragment fragment = new WorkAddressFormFragment();
        return fragment;
    }

    // Methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Same lookup order as the overview form. A weak reference avoids keeping the owner alive,
        // and an empty one makes the form's buttons notify nobody.
        if (getParentFragment() instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<>((IOnUserAction) getParentFragment());
        } else if (context instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<>((IOnUserAction) context);
        } else if (getActivity() instanceof IOnUserAction) {
            mOnUserActionController = new WeakReference<>((IOnUserAction) getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load layout
        View viewLayout = inflater.inflate(R.layout.app_fragment_work_address_form, container, false);

        // Help dialog
        ImageView imageSettings = (ImageView) viewLayout.findViewById(R.id.settings_icon);
        // The help dialog is shown in this fragment's child manager and gets its title and video
        // list from mHelpDialogListener.
        imageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelpFragment.newInstance(mHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
            }
        });

        // Translation
        ((TextView) viewLayout.findViewById(R.id.title)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Title));

        etName = (EditText) viewLayout.findViewById(R.id.etLocationName);
        ((TextView) viewLayout.findViewById(R.id.tvLocationName)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Name));

        etAddress = (EditText) viewLayout.findViewById(R.id.etLocationAddress);
        ((TextView) viewLayout.findViewById(R.id.tvLocationAddress)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Address));

        etAddress2 = (EditText) viewLayout.findViewById(R.id.etLocationAddress2);
        ((TextView) viewLayout.findViewById(R.id.tvLocationAddress2)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Address2));

        etCity = (EditText) viewLayout.findViewById(R.id.etLocationCity);
        ((TextView) viewLayout.findViewById(R.id.tvLocationCity)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_City));

        etZipCode = (EditText) viewLayout.findViewById(R.id.etLocationZipcode);
        ((TextView) viewLayout.findViewById(R.id.tvLocationZipcode)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Zipcode));

        etPhoneNumber = (EditText) viewLayout.findViewById(R.id.etLocationPhone);
        ((TextView) viewLayout.findViewById(R.id.tvLocationPhone)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_PhoneNumber));

        etEmailAddress = (EditText) viewLayout.findViewById(R.id.etLocationEmailAddress);
        ((TextView) viewLayout.findViewById(R.id.tvLocationEmailAddress)).setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_EmailAddress));

        Button btnCancel = (Button) viewLayout.findViewById(R.id.btnCancel);
        btnCancel.setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Cancel));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFormCancel();
            }
        });

        Button btnSave = (Button) viewLayout.findViewById(R.id.btnSave);
        btnSave.setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_Save));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFormSave();
            }
        });

        // Return

        return viewLayout;
    }

    /**
     * Builds a fresh row on each call from the current text of every field, trimmed, so
     * surrounding spaces never reach validation or the caller.
     */
    public LocationOp.RowData getFormData() {
        LocationOp.RowData locationData = LocationOp.newRow();

        locationData.setName(etName.getText().toString().trim());
        locationData.setAddress(etAddress.getText().toString().trim());
        locationData.setAddress2(etAddress2.getText().toString().trim());
        locationData.setCity(etCity.getText().toString().trim());
        locationData.setZipcode(etZipCode.getText().toString().trim());
        locationData.setPhoneNumber(etPhoneNumber.getText().toString().trim());
        locationData.setEmailAddress(etEmailAddress.getText().toString().trim());

        return locationData;
    }

    /**
     * A null row yields an empty list, which onFormSave treats as valid. Only the address and city
     * are required, where blank means empty or whitespace. The email is optional, but when present
     * it must match Patterns.EMAIL_ADDRESS. The name, second address line, zip and phone are never
     * checked. Errors are added in the order address, city, email. For example, an empty address,
     * city "Town" and email "abc" give two messages.
     */
    public List<String> validateFormData(LocationOp.RowData locationData) {
        List<String> validationErrors = new ArrayList<>();

        if (locationData == null) {
            return validationErrors;
        }

        if (StringUtils.isBlank(locationData.getAddress())) {
            validationErrors.add(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ErrorDialog_EmptyAddress));
        }

        if (StringUtils.isBlank(locationData.getCity())) {
            validationErrors.add(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ErrorDialog_EmptyCity));
        }

        if (StringUtils.isNotBlank(locationData.getEmailAddress()) && !Patterns.EMAIL_ADDRESS.matcher(locationData.getEmailAddress()).matches()) {
            validationErrors.add(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ErrorDialog_InvalidEmail));
        }

        return validationErrors;
    }

    private void onFormCancel() {
        Bundle actionArgs = new Bundle();
        actionArgs.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), WorkAddressFormFragment.class.getSimpleName());
        actionArgs.putString(IOnUserAction.UserActionArgs.ActionData.toString(), FormActions.CANCEL.name());

        IOnUserAction onUserAction = mOnUserActionController.get();
        if (onUserAction != null) {
            onUserAction.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionArgs);
        }
    }

    private void onFormSave() {
        LocationOp.RowData locationData = getFormData();
        List<String> validationErrors = validateFormData(locationData);

        // Only an empty error list leads to the SAVE notification. Any error shows the dialog
        // instead and leaves the form open.
        if (validationErrors.size() == 0) {
            Bundle actionArgs = new Bundle();
            actionArgs.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), WorkAddressFormFragment.class.getSimpleName());
            actionArgs.putString(IOnUserAction.UserActionArgs.ActionData.toString(), FormActions.SAVE.name());

            IOnUserAction onUserAction = mOnUserActionController.get();
            if (onUserAction != null) {
                onUserAction.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionArgs);
            }
        }
        else {
            // Each message becomes a bullet line ending in a newline. For example, two errors
            // produce "• A\n• B\n", including the trailing newline.
            StringBuilder errorText = new StringBuilder();
            for (String validationError : validationErrors) {
                errorText.append("\u2022 ").append(validationError).append("\n");
            }
            final String alertMessage = errorText.toString();

            // The error dialog shows only a positive button labelled OK, and dismissing it does
            // nothing beyond closing.
            DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                @Override
                public boolean onDismissDialogFragment(DialogFragment dialog, Bundle bundle) {
                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment dialog) {
                    DialogAlertFragment alertFragment = (DialogAlertFragment) dialog;

                    alertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ErrorDialog_Title));
                    alertFragment.getDialogMessage().setText(alertMessage);

                    alertFragment.getDialogNegativeButton().setVisibility(View.GONE);
                    alertFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkAddressForm_ErrorDialog_OK));
                }
            }).show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
        }
    }

    //
    // Youtube video help dialog
    //
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            // The title and the single video entry both come from translation resources, so they
            // change with the active translation.
            return AppPreferences.getTranslation(R.string.App_WorkAddressFormSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            // Always exactly one entry in the returned array.
            return new String[] { AppPreferences.getTranslation(R.string.App_WorkAddressFormSettings_Youtube)};
        }
    };
}
