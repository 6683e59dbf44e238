package com.dalnolia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.TranslationsOp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/** Contains application related constants and functions. Also named shared preferences. */
@SuppressWarnings("unused")
public final class AppPreferences {
    private static String mDeviceId = null;
    private static String mDeviceInfo = null;
    private static Long mLoggedInUserId = null;
    private static String mSimonGuidToken = null;

    /**
     * Requires AppContext.onCreate to have set the context. All keys live in one private
     * preferences file.
     */
    public static SharedPreferences sharedPreferences() {
        Context context = AppContext.getContext();
        return context.getSharedPreferences("SmartWorkSetings", Context.MODE_PRIVATE);
    }

    /** Returns mobile device unique identifier.
     *
     * @implNote The more correct word may be IMEI - International Mobile Equipment Identifier */
    public static String DeviceId() {
        // An empty or null result is not cached, so the next call reads again.
        if (StringUtils.isEmpty(mDeviceId)) {
            synchronized (AppPreferences.class) {
                if (StringUtils.isEmpty(mDeviceId)) {
                    mDeviceId = readDeviceID();
                }
            }
        }

        return mDeviceId;
    }

    /** Returns information about OS and mobile device. */
    public static String DeviceInfo(){
        if (StringUtils.isEmpty(mDeviceInfo)) {
            synchronized (AppPreferences.class) {
                if (StringUtils.isEmpty(mDeviceInfo)) {
                    mDeviceInfo = readDeviceInfo();
                }
            }
        }
        return mDeviceInfo;
    }

    /** Returns System ID of currently logged in user. */
    public static synchronized long getLoggedInUserId() {
        if (mLoggedInUserId == null) {
            // 0 means no user is logged in. The value is cached after the first read, so only
            // setLoggedInUserId keeps the cache and the stored preference in step.
            mLoggedInUserId = sharedPreferences().getLong(AppPreferences.KeyNames.LoggedInUserID.name(), 0L);
        }

        return mLoggedInUserId;
    }

    public static synchronized void setLoggedInUserId(long id) {
        mLoggedInUserId = id;
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putLong(AppPreferences.KeyNames.LoggedInUserID.name(), mLoggedInUserId);
        // Only positive ids update the last user, so a logout with 0 keeps the previous one. Both
        // keys are written in one commit.
        if (mLoggedInUserId > 0) {
            editor.putLong(KeyNames.LastLoggedOnUserID.toString(), mLoggedInUserId);
        }
        editor.commit();
    }

    /** Returns System ID of last logged in user. */
    public static long getLastLoggedOnUserId() {
        return sharedPreferences().getLong(KeyNames.LastLoggedOnUserID.toString(), 0L);
    }

    /** Returns application language ID selected inside license file (Customer Language). */
    public static String AppLanguage(){
        return sharedPreferences().getString(AppPreferences.KeyNames.AppLanguage.name(), "English");
    }

    /** Returns application version with configuration ID. Example: 1.2.4.00087 - 20087 */
    public static String AppVersion(){
        // Hard-coded; the result reads "1.2.4.00087 - 20087".
        String appVer = "1.2.4.00087";
        int appConfig = 20087;

        return String.format("%s - %s", appVer, appConfig);
    }

    /** Returns operating system version. Example: A 4.1.1(16) */
    public static String OSVersion(){
        return String.format("A %s(%s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /** Returns Locale of application. */
    public static Locale AppCultureInfo(){
        Locale locale = Locale.getDefault();
        try {
            String cultureInfo = sharedPreferences().getString(KeyNames.AppCultureInfo.name(), null);
            if (cultureInfo != null) {

                // Expects "language-COUNTRY", for example "en-US" becomes Locale("en", "US"). A
                // value without a hyphen throws on index 1, is logged, and the default locale is
                // returned.
                String[] splitCultures = cultureInfo.split("-");
                locale = new Locale(splitCultures[0], splitCultures[1]);
            }
        }
        catch (Exception ex) {
            LogHelper.LogError("Problem when converting App Culture from String to Locale.", ex);
        }

        return locale;
    }

    private AppPreferences() {
    }

    /** Returns IP address on current mobile device. */
    public static String getLocalIpAddress() {
        String localHostIpAddress;
        localHostIpAddress = "Unavailable";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localHostIpAddress = inetAddress.getHostAddress().toString();
                        return localHostIpAddress;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return localHostIpAddress;
    }

    /** Assigns default application language to Shared Preferences object. */
    public static void getLanguage() {
        // Writes the license's customer language into the preferences; requires license data to be
        // loaded.
        updateSharedPreferences(KeyNames.AppLanguage.toString(), AppContext.getLicenseData().getCustomerLanguage().toString());
    }

    /** Assigns default application Culture Info to shared preference */
    public static void getCultureInfo() {
        updateSharedPreferences(KeyNames.AppCultureInfo.toString(), AppContext.getLicenseData().getCultureInfo());
    }

    /** Returns mobile device id from Shared Preferences object or from device. */
    private static String readDeviceID() {
        String value = "";
        try {
            value = sharedPreferences().getString(AppPreferences.KeyNames.DeviceID.name(), null);
        }
        catch(Exception ex) {
            // unexpected parameter types can make previously saved value of device id unreadable
        }
        if (StringUtils.isBlank(value)) {
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                if ((telephonyManager != null) && (ContextCompat.checkSelfPermission(AppContext.getContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        value = telephonyManager.getImei();
                        if(StringUtils.isBlank(value)) {
                            value = telephonyManager.getMeid();
                        }
                    }
                    else {
                        value = telephonyManager.getDeviceId();
                    }
                }

            }
            catch(Exception ex)
            {
                LogHelper.LogError("readDeviceID failed.", ex);
            }
            try {
                if(StringUtils.isBlank(value)) {
                    value = android.provider.Settings.System.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
            catch(Exception ex)
            {
                LogHelper.LogError("readDeviceID failed.", ex);
            }
            try {
                if (StringUtils.isNotBlank(value)) {
                    SharedPreferences.Editor editor = sharedPreferences().edit();
                    editor.putString(AppPreferences.KeyNames.DeviceID.name(), value);
                    editor.commit();
                }
            }
            catch (Exception ex) {
            }
        }

        return value;
    }

    /** Returns information about device. */
    private static String readDeviceInfo() {
        // Empty parts are skipped together with their separator, and the result always ends with
        // ";". Example: "Maker;Model;9;SDK=28;".
        final String separator = ";";
        final String equalitySign = "=";

        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotEmpty(Build.MANUFACTURER)) {
            builder.append(Build.MANUFACTURER);
            builder.append(separator);
        }
        if (StringUtils.isNotEmpty(Build.MODEL)) {
            builder.append(Build.MODEL);
            builder.append(separator);
        }
        if (StringUtils.isNotEmpty(Build.VERSION.RELEASE)) {
            builder.append(Build.VERSION.RELEASE);
            builder.append(separator);
        }
        builder.append("SDK");
        builder.append(equalitySign);
        builder.append(Build.VERSION.SDK_INT);

        builder.append(separator);

        return builder.toString();
    }

    /**
     * Every overload uses commit, which writes synchronously and blocks the calling thread until
     * the value is on disk.
     */
    public static void updateSharedPreferences(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void updateSharedPreferences(String key, Set<String> value) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    public static void updateSharedPreferences(String key, long value){
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void updateSharedPreferences(String key, boolean value){
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void updateSharedPreferences(String key, String value){
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    /** Returns translation of a text string using Resource ID.
     *
     * @param resourceId Resource ID of text string from Resources file.
     * @return Return translation of a text string. */
    public static String getTranslation(int resourceId) {
        String propertyName = AppContext.getContext().getResources().getResourceEntryName(resourceId);
        String defaultText = AppContext.getContext().getResources().getString(resourceId);

        return TranslationsOp.translate(propertyName, defaultText, AppLanguage());
    }

    /** Returns translation of a text string using property name and default text string.
     *
     * @param propertyName Name of a text string.
     * @param defaultText Default text string used when translation of this string is not found.
     * @return Translation of the text string. */
    public static String getTranslation(String propertyName, String defaultText) {
        return TranslationsOp.translate(propertyName, defaultText, AppLanguage());
    }

    /** Returns translation of a text string from Shared Preferences object using property name.
     *
     * @param propertyName Name of a text string.
     * @return Translation of the text string, or the property name when no translation is found. */
    public static String getTranslation(String propertyName) {
        if(propertyName == null || propertyName == "")  {
            return propertyName;
        }

        // Translations are stored under the property name plus "::". The exact name is tried
        // first, then the lower-cased name. A stored translation equal to "notfound" is treated as
        // missing, and the property name is returned.
        String result = sharedPreferences().getString(propertyName + "::","notfound");
        if(result.equals("notfound")) {
            result = sharedPreferences().getString(propertyName.toLowerCase(Locale.getDefault()) + "::","notfound");
            if(result.equals("notfound")) {
                LogHelper.printTranslationLog("Missing translation:   " + propertyName);
                result = propertyName;
            }
        }

        return result;
    }

    /** Contains names of keys from Shared Preferences object. */
    public enum KeyNames {
        /** Key for referencing Mobile Device ID. */
        DeviceID,
        /** Key for referencing Mobile Device Battery Status. */
        DeviceBatteryStatus,
        /** Key for referencing Application Language. */
        AppLanguage,
        /** Key for checking is interface set to Simon2. */
        IsOnSimon2Interface,
        /** Key for referencing System ID of logged in User. */
        LoggedInUserID,
        /** Key for referencing System ID of last logged in User. */
        LastLoggedOnUserID {
            @Override
            public String toString() {
                // This constant is stored under its toString value, not name(). Reading it with
                // name() would hit a different key.
                return "com.dalnolia.app.dao.UserOp.LastLoggedIn";
            }
        },
        AppCultureInfo
    }

    private static final String defaultSimonGuidToken = "SimonGuidToken";

    /**
     * The token is "A" plus 12 random alphanumerics, giving 13 characters, for example
     * A5215586A655C. It is stored once, so it stays the same across restarts until the preferences
     * are cleared. It is the prefix isSimonGUID matches against.
     */
    private static String getSimonGuidToken() {
        if (StringUtils.isEmpty(mSimonGuidToken)) {
            synchronized (AppPreferences.class) {
                if (StringUtils.isEmpty(mSimonGuidToken)) {
                    mSimonGuidToken = sharedPreferences().getString(defaultSimonGuidToken, null);
                    if (StringUtils.isEmpty(mSimonGuidToken)) {
                        mSimonGuidToken = String.format("A%s", RandomStringUtils.randomAlphanumeric(12));
                        // save value in properties
                        updateSharedPreferences(defaultSimonGuidToken, mSimonGuidToken);
                    }
                }
            }
        }

        return mSimonGuidToken;
    }

    /**
     * Generates and returns identifier unique for current mobile device. Identifier is used to uniquely identify
     * business object (for example activity in database) across Simon devices.
     *
     * Pattern for GUID is device specific random string appended by UUID separated by pipe "|".
     * Simon format starts with "A".
     * Example: A5215586A655C|81b008c0-13fe-4716-854b-61c4d5153088
     */
    public static String newSimonGUID(){
        return String.format("%s|%s", getSimonGuidToken(), UUID.randomUUID().toString());
    }

    /**
     * Tests if item GUID belongs to Simon on current device.
     *
     * Pattern for GUID is device specific random string appended by UUID separated by pipe "|".
     * Simon format starts with "A".
     * Example: A5215586A655C|81b008c0-13fe-4716-854b-61c4d5153088
     */
    public static boolean isSimonGUID(String objectGUID) {
        // A null or blank GUID returns false. GUIDs created on another device carry a different
        // token and do not match.
        boolean result = false;
        if (StringUtils.isNotBlank(objectGUID)) {
            // token contains Simon device specific random characters. Together with UUID they uniquely identify item generated from Simon device.
            result = objectGUID.startsWith(getSimonGuidToken());
        }

        return result;
    }
}
