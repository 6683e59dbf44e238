package com.dalnolia.app.common;

import com.dalnolia.app.AppPreferences;

import org.json.JSONObject;

/**
 * Login token for the back-office web page (passed as SimonSmartToken): SmartCrypto text of the
 * JSON {"UserName":..,"Password":..} of the last user who logged in, kept in the preferences.
 */
public class SmartToken {
    public static final String SMART_TOKEN = "smartToken";

    public static void writeToken(String user, String password) {
        try {
            JSONObject token = new JSONObject();
            token.put("UserName", user == null ? "" : user);
            token.put("Password", password == null ? "" : password);
            AppPreferences.updateSharedPreferences(SMART_TOKEN, new SmartCrypto().encryptAsBase64(token.toString()));
        } catch (Exception e) {
            LogHelper.LogError("SmartToken.writeToken error.", e);
        }
    }

    /**
     * Returns the stored token, or "" when none was written.
     */
    public static String readToken() {
        try {
            return AppPreferences.sharedPreferences().getString(SMART_TOKEN, "");
        } catch (Exception e) {
            LogHelper.LogError("SmartToken.readToken error.", e);
            return "";
        }
    }
}
