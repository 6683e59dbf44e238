/*
 * Shows a dialog page of translated grid-settings instructions with a "do not show again"
 * checkbox, a confirm button and a close button. Both buttons end in callCloseDialog, which sends
 * two user-click actions to a parent controller: first one that closes the dialog, then one that
 * opens the grid settings dialog without instructions, carrying the origin string given to
 * newInstance. Only confirm stores the checkbox state under SHARED_PREF_KEY. The controller is
 * held weakly; if it is gone, the fragment in the main overlay container is used instead, provided
 * it implements IOnUserAction.
 */
package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;

public class GridSettingsInstructionsFragmentOld extends Fragment
{
    /**
     * Public preference key that confirm writes with the checkbox state.
     */
    public final static String SHARED_PREF_KEY = "hideGridSettingsInstructions";
    private final static String ARG_ORIGIN = "origin";

    /**
     * Weak, so this dialog does not keep the controller alive. It starts empty, and an instance
     * the framework rebuilds through the no-arg constructor keeps it empty, which is why
     * callCloseDialog has a fallback.
     */
    WeakReference<IOnUserAction>mParentController = new WeakReference<>(null);

    /**
     * Seeds an empty origin, so onCreateView always finds an arguments bundle, even on instances
     * not made by newInstance.
     */
    public GridSettingsInstructionsFragmentOld()
    {
        Bundle args = new Bundle();
        args.putString(ARG_ORIGIN, "");
        setArguments(args);
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     * @return A new instance of fragment GridSettingsInstructionsFragmentOld.
     */
    public static GridSettingsInstructionsFragmentOld newInstance(String origin, IOnUserAction parentController)
    {
        GridSettingsInstructionsFragmentOld fragment = new GridSettingsInstructionsFragmentOld();
        fragment.mParentController = new WeakReference<IOnUserAction>(parentController);

        // Fill in the arguments and set them for the fragment.
        Bundle args = fragment.getArguments();
        // Overwrites the empty origin seeded by the constructor; setArguments then stores the same
        // bundle again.
        args.putString(ARG_ORIGIN, origin);
        fragment.setArguments(args);

        // Return the fragment instance.
        return fragment;
    }

    /**
     * Inflate the layout for this fragment.
     * @return View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Captured as final so both click listeners can forward the same origin.
        final String origin = (String)getArguments().get(ARG_ORIGIN);
        View fragmentView = inflater.inflate(R.layout.app_fragment_settings_grid_instructions, container, false);
        ((TextView)fragmentView.findViewById(R.id.tvTitle)).setText(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragment_Title));
        ((TextView) fragmentView.findViewById(R.id.tvMessage)).setText(Html.fromHtml(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragment_Message)));

        final CheckBox cbDoNotShowAgain = (CheckBox)fragmentView.findViewById(R.id.cbDoNotShowAgain);
        cbDoNotShowAgain.setText(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragment_CheckBoxText));

        Button btnConfirm = (Button)fragmentView.findViewById(R.id.btnConfirm);
        btnConfirm.setText(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragmentButton_Confirm));
        btnConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Writes the current state either way, so confirming with the box cleared
                // overwrites an earlier true with false.
                AppPreferences.updateSharedPreferences(SHARED_PREF_KEY, cbDoNotShowAgain.isChecked());
                callCloseDialog(origin);
            }
        });

        // Close skips the preference write and only performs the close-and-reopen sequence.
        fragmentView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callCloseDialog(origin);
            }
        });

        return fragmentView;
    }

    private void callCloseDialog(String origin)
    {
        // If the controller is not set or has been collected, the overlay that opened this dialog,
        // beside it in the same fragment manager, is used.
        IOnUserAction parentController = mParentController.get();
        // The fallback is tried only while attached; with no fragment manager and no live
        // controller, the click does nothing.
        if(null == parentController && getFragmentManager() != null)
        {
            Fragment overlay = getFragmentManager().findFragmentById(R.id.app_main_overlay_container);
            if (overlay instanceof IOnUserAction)
                parentController = (IOnUserAction) overlay;
        }
        // With no controller found, neither action is sent.
        if(null != parentController)
        {
            Bundle parameters = new Bundle();
            parameters.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
            parentController.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, parameters);

            // Sent after the close action, so the dialog is dismissed before the grid settings
            // dialog opens; the origin travels on to that dialog.
            Bundle parameters2 = new Bundle();
            parameters2.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.OpenGridSettingsNoInstructionsDialog.toString());
            parameters2.putString(MainOverlayFragment.OverlayBundleKeys.Origin.toString(), origin);
            parentController.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, parameters2);
        }
    }

}
