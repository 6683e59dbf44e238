/*
 * Answers three device questions through the application Context from AppContext: whether an
 * active network is connected, whether the device has a telephony radio, and whether it declares a
 * GPS feature. Each method reports false when the system service or its lookup throws, so false
 * can mean either that the capability is absent or that it could not be checked.
 */
package com.dalnolia.app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dalnolia.app.AppContext;

public class DeviceFeatureManager {
    public static boolean isConnected() {
        boolean ret = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network this is null, and the exception on the next line is caught,
            // so isConnected reports false.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork.isConnected();
            ret = isConnected;
        } catch (Exception e) {}

        return ret;
    }

    public static boolean isPhoneAvailable() {
        boolean ret = false;
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager)AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // PHONE_TYPE_NONE means there is no telephony radio; any other type, such as GSM or
            // CDMA, counts as available.
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            } else {
                ret = true;
            }
        } catch (Exception e) {}

        return ret;
    }


    public static boolean isGPSAvailable() {
        boolean ret = false;
        try {
            PackageManager packageManager = AppContext.getContext().getPackageManager();
            ret = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        } catch (Exception e) { }

        return ret;
    }
}
