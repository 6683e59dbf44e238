/*
 * Fills an about screen from translated labels and live values. The values are the device's screen
 * size class, a fixed version string, the Android SDK level and release name, the license key
 * split into groups of four, and the license email or "-" when none is known. Labels come from
 * AppPreferences.getTranslation. After a configuration change, onConfigurationChanged reads the
 * max width dimension again and applies it to the last cell of each table row. Long values then
 * wrap within the width given for the current configuration.
 */
package com.dalnolia.app.gui.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LicenseManager;

public class AppAboutFragment extends Fragment {

    /**
     * Takes no arguments; every value is read when the view is created.
     */
    public static AppAboutFragment newInstance() {
        return new AppAboutFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false, so the returned view is not added to the container here.
        View fragment = inflater.inflate(R.layout.app_fragment_app_about, container, false);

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
        // Example output: "SDK 23 (6.0)" on a device whose SDK level is 23 and release name is
        // "6.0".
        tvAndroidVersionValue.setText("SDK " + android.os.Build.VERSION.SDK_INT + " (" + android.os.Build.VERSION.RELEASE + ")");


        // Add license info
        TextView tvLicenseKey = (TextView) fragment.findViewById(R.id.tvLicenseKey);
        tvLicenseKey.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_LicenseKey));

        TextView tvLicenseKeyValue = (TextView) fragment.findViewById(R.id.tvLicenseKeyValue);
        tvLicenseKeyValue.setText(getLicenseKey());


        // Add email info
        String emailValue = "-";
        // Both the license data and its address may be absent; either case leaves the "-"
        // placeholder.
        if (AppContext.getLicenseData() != null &&
                AppContext.getLicenseData().getEmailAddress() != null) {
            emailValue = AppContext.getLicenseData().getEmailAddress();
        }

        TextView tvEmail = (TextView) fragment.findViewById(R.id.tvEmail);
        tvEmail.setText(AppPreferences.getTranslation(R.string.App_AppInfoFragment_Email));

        TextView tvEmailValue = (TextView) fragment.findViewById(R.id.tvEmailValue);
        tvEmailValue.setText(emailValue);

        return fragment;
    }

    /**
     * Relies on the fragment's view still existing. It walks the children of tlAppInfo and limits
     * only the last child of each row, skipping children that are not TableRows and last cells
     * that are not TextViews.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        View fragment = this.getView();

        // Read again on every change, so a dimension that differs per configuration, for example
        // per orientation, takes effect.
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
     * Keeps only the size bits of screenLayout. Any value other than the four listed sizes, such
     * as SCREENLAYOUT_SIZE_UNDEFINED, leaves "UNDEFINED".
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
     * Inserts a space after the 4th, 8th and 12th characters, so "ABCDEFGHIJKLMNOP" becomes "ABCD
     * EFGH IJKL MNOP". Characters past the 16th get no further spaces ("ABCD EFGH IJKL MNOPQR"),
     * and a short key like "ABCDEF" gives "ABCD EF". A null or empty key gives "".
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
