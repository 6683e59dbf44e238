/*
 * Shows a translated instructions message, rendered from HTML, with a translated "do not show
 * again" checkbox whose state callers read through getIsChecked.
 */
package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;

public class GridSettingsInstructionsFragment extends Fragment {

    public static final String SHARED_PREF_KEY = "hideGridSettingsInstructions";

    /**
     * Looks the checkbox up in the fragment's current view, so it only works while that view
     * exists; getView() returns null before onCreateView and after the view is destroyed.
     */
    public boolean getIsChecked() {
        return ((CheckBox) this.getView().findViewById(R.id.cbDoNotShowAgain)).isChecked();
    }

    public static GridSettingsInstructionsFragment newInstance() {
        GridSettingsInstructionsFragment fragment = new GridSettingsInstructionsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_grid_settings_instructions, container, false);

        // set the instructions message
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        // Html.fromHtml turns markup in the translated text into styled text before it is shown.
        tvMessage.setText(Html.fromHtml(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragment_Message)));

        // set the text of the Do not show again checkbox
        CheckBox cbDoNotShowAgain = view.findViewById(R.id.cbDoNotShowAgain);
        cbDoNotShowAgain.setText(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragment_CheckBoxText));

        return view;
    }
}
