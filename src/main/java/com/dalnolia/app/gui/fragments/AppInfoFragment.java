/*
 * Shows the same information rows as the about screen, plus an optional help entry and a close
 * button. The origin argument picks the help content: "PlanningCalendar" shows a help label and a
 * clickable entry that opens a YouTube video, and any other origin hides both. The close button
 * asks the parent controller, held weakly, to run the CloseDialog overlay action. The controller
 * is passed only through newInstance and is never stored in the arguments. onConfigurationChanged
 * reapplies a max width to the last cell of each table row for the new configuration.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;

public class AppInfoFragment extends Fragment {

    /**
     * Set only by newInstance and held weakly. When it is empty or has been collected, the close
     * button does nothing.
     */
    WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);

    private static final String ARG_ORIGIN = "origin";

    /**
     * Every instance gets an arguments bundle with an empty origin. This keeps getArguments
     * non-null in newInstance and onCreateView, and an instance built without newInstance falls
     * into the hidden-help case.
     */
    public AppInfoFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_ORIGIN, "");
        this.setArguments(args);
    }

    /**
     * Overwrites the origin in the bundle the constructor created; the controller goes only into
     * the field, not into the bundle.
     */
    public static AppInfoFragment newInstance(IOnUserAction parentController, String origin) {

        AppInfoFragment fragment = new AppInfoFragment();

        Bundle args = fragment.getArguments();
        args.putString(ARG_ORIGIN, origin);
        fragment.setArguments(args);

        fragment.mParentController = new WeakReference<>(parentController);


        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.app_fragment_app_info, container, false);

        // Init help information
        String origin = (String) this.getArguments().get(ARG_ORIGIN);
        // A String switch compares with equals, so only the exact text "PlanningCalendar" shows
        // the help entry.
        switch (origin) {
            case "PlanningCalendar":
                TextView tvHelpLabel = (TextView) fragment.findViewById(R.id.tvLabelHelp);
                tvHelpLabel.setText(AppPreferences.getTranslation(R.string.App_PlanningCalendarSettings_HelpLabel));

                TextView tvYoutube = (TextView) fragment.findViewById(R.id.tvYoutube);
                String youtubeParams = AppPreferences.getTranslation(R.string.App_PlanningCalendarSettings_Youtube);

                String[] youtubeDescVideo = youtubeParams.split("\\|");
                tvYoutube.setText(youtubeDescVideo[0]);

                // Declared final so the anonymous click listener can capture it.
                final String youtubeUrl = "vnd.youtube://" + youtubeDescVideo[1];

                LinearLayout llHelp = (LinearLayout) fragment.findViewById(R.id.llHelp);
                llHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Uri uri = Uri.parse(youtubeUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Passed to whichever app handles the URI; its effect depends on that app.
                        intent.putExtra("force_fullscreen", true);

                        startActivity(intent);
                    }
                });
            break;
            default:
                // Reached for every other origin, including the constructor's empty default, and
                // hides both the help label and its container.
                TextView tvLabelHelp = (TextView) fragment.findViewById(R.id.tvLabelHelp);
                tvLabelHelp.setVisibility(View.GONE);

                LinearLayout containerHelp = (LinearLayout) fragment.findViewById(R.id.containerHelp);
                containerHelp.setVisibility(View.GONE);
        }

        TextView textView = (TextView) fragment.findViewById(R.id.tvLabelAbout);
        textView.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_LabelAbout));


        // Add device info
        TextView tvDeviceType = (TextView) fragment.findViewById(R.id.tvDeviceType);
        tvDeviceType.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_DeviceType));

        TextView tvDeviceTypeValue = (TextView) fragment.findViewById(R.id.tvDeviceTypeValue);
        tvDeviceTypeValue.setText(getDeviceType());


        // Add simon info
        TextView tvSimonVersion = (TextView) fragment.findViewById(R.id.tvSimonVersion);
        tvSimonVersion.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_SimonVersion));

        TextView tvSimonVersionValue = (TextView) fragment.findViewById(R.id.tvSimonVersionValue);
        tvSimonVersionValue.setText("a1.2.4.00087 - 20087");


        // Add android info
        TextView tvAndroidVersion = (TextView) fragment.findViewById(R.id.tvAndroidVersion);
        tvAndroidVersion.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_AndroidVersion));

        TextView tvAndroidVersionValue = (TextView) fragment.findViewById(R.id.tvAndroidVersionValue);
        tvAndroidVersionValue.setText("SDK " + android.os.Build.VERSION.SDK_INT + " (" + android.os.Build.VERSION.RELEASE + ")");


        // Add license info
        TextView tvLicenseKey = (TextView) fragment.findViewById(R.id.tvLicenseKey);
        tvLicenseKey.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_LicenseKey));

        TextView tvLicenseKeyValue = (TextView) fragment.findViewById(R.id.tvLicenseKeyValue);
        tvLicenseKeyValue.setText(getLicenseKey());


        // Add email info
        String emailValue = "-";
        if (AppContext.getLicenseData() != null &&
                AppContext.getLicenseData().getEmailAddress() != null) {
            emailValue = AppContext.getLicenseData().getEmailAddress();
        }

        TextView tvEmail = (TextView) fragment.findViewById(R.id.tvEmail);
        tvEmail.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_Email));

        TextView tvEmailValue = (TextView) fragment.findViewById(R.id.tvEmailValue);
        tvEmailValue.setText(emailValue);


        // Init close button
        View closeButton = fragment.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Looked up at click time, since the controller may have been collected after the
                // view was built.
                IOnUserAction parentController = mParentController.get();
                if (parentController != null) {

                    Bundle args = new Bundle();

                    // The action type travels under the OverlayActionType key, so the receiver can
                    // tell a close request apart from other user clicks.
                    String actionType = MainOverlayFragment.OverlayActionTypes.CloseDialog.toString();
                    args.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), actionType);

                    parentController.onUserActionExecuted(
                            IOnUserAction.UserActionType.UserClick, args);
                }
            }
        });

        return fragment;
    }

    /**
     * Relies on the fragment's view still existing. Each row of tlAppInfo has its last child
     * limited to the max width dimension for the new configuration, so long values wrap.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        View fragment = this.getView();

        // Read again on every change, so a dimension that differs per configuration takes effect.
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.app_workorder_info_description_max_width);

        TableLayout infoTableLayout = (TableLayout) fragment.findViewById(R.id.tlAppInfo);
        for (int i = 0; i < infoTableLayout.getChildCount(); i++) {
            View row = infoTableLayout.getChildAt(i);
            if (row instanceof TableRow) {
                View view = ((TableRow) row).getChildAt(((TableRow) row).getChildCount() - 1);
                if (view instanceof TextView) {
                    ((TextView)view).setMaxWidth(maxWidth);
                }
            }
        }
    }

    /**
     * Masks screenLayout down to its size bits. Sizes other than small, normal, large and extra
     * large, including the undefined value, give "UNDEFINED".
     */
    private String getDeviceType() {
        String result = "UNDEFINED";

        int screenLayout = getResources().getConfiguration().screenLayout;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result = "XLARGE";
                break;
        }

        return result;
    }

    /**
     * Groups the key in fours by adding a space after the characters at index 3, 7 and 11.
     * "ABCDEFGHIJKLMNOP" becomes "ABCD EFGH IJKL MNOP", and later characters stay joined. An empty
     * or null key gives "".
     */
    private String getLicenseKey() {
        String licenseKey = LicenseManager.getLicenseKey();
        if (!TextUtils.isEmpty(licenseKey)) {

            StringBuilder formatBuilder = new StringBuilder();
            for (int i = 0; i < licenseKey.length(); i++) {

                formatBuilder.append(licenseKey.charAt(i));
                if (i == 3 || i == 7 || i == 11) {
                    formatBuilder.append(" ");
                }
            }

            licenseKey = formatBuilder.toString();
        }
        else {
            licenseKey = "";
        }

        return licenseKey;
    }
}
