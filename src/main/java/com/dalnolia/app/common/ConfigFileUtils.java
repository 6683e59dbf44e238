/*
 * Loads key::value settings from a text file in a public external storage folder into CacheStore,
 * then serves them through typed getters with built-in defaults. The static initializer and every
 * getter except getWSSUri call initConfigFile, which does its work once per process by recording a
 * flag in CacheStore. CacheStore.init must have run first, or neither the flag nor the settings
 * can be stored. Settings share CacheStore's key space, so a config key and another cached entry
 * with the same name overwrite each other.
 */
package com.dalnolia.app.common;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ConfigFileUtils {
    private static final String CONFIG_FILE_SEPPARATOR = "::";
    private static final String configurationFile = "MAConfigurationFile.txt";
    private static final String configurationFileFolder = "Simon";
    private static final String DEBUG_MODE = "debugMode";
    private static final String LOGGER_DISABLED = "loggerDisabled";
    private static final String WSS_URI = "wssURI";
    private static final String LICENSE_SERVER_URI = "licServerURI";
    private static final String LICENSE_SERVER_ADDRESS = "https://app-server.example/licenseserver";
    private static File file;
    private static File path;
    private static final String SIMON_STARTAPP_URI = "startAppURI";
    private static final String SIMON_SLOW_STARTUP_THRESHOLD = "slowStartupThreshold";
    private static final String SIMON_STARTAPP_DEFAULT_URL = "https://app-server.example/login";

    static {
        ConfigFileUtils.initConfigFile();
    }

    public static File getConfigFolder() {
        ConfigFileUtils.initConfigFile();
        return path;
    }

    public static File getConfigFile() {
        ConfigFileUtils.initConfigFile();
        return file;
    }

    /**
     * The flag is set before loading is attempted, so a failure to create the folder or read the
     * file is not retried on later calls.
     */
    public static void initConfigFile() {
        Boolean configLoaded = (Boolean) CacheStore.get("ConfigFileUtils.configLoaded");
        if (configLoaded != null && configLoaded.booleanValue()) {
            return;
        }
        CacheStore.set("ConfigFileUtils.configLoaded", true);

        try {
            path = Environment.getExternalStoragePublicDirectory("Simon");
            path.mkdirs();
            file = new File(path, "MAConfigurationFile.txt");
            ConfigFileUtils.parseConfigFile();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isConfigFile() {
        return ConfigFileUtils.getConfigFile().exists();
    }

    // Lines have the form "key::value"; lines starting with ";" are comments.
    private static void parseConfigFile() {
        BufferedReader bufferedReader = null;
        FileInputStream is = null;
        try {
            if (ConfigFileUtils.isConfigFile()) {
                is = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Example: "debugMode::true" splits into ["debugMode","true"] and stores
                    // "true" under debugMode. In "a::b::c" only "b" is stored, and a line with no
                    // separator, or "a::" with nothing after it, gives a single token and is
                    // skipped.
                    String[] tokens = line.split("::");
                    if (tokens.length >= 2 && tokens[0].length() != 0 && !tokens[0].startsWith(";")) {
                        CacheStore.set(tokens[0], tokens[1]);
                    }
                    line = bufferedReader.readLine();
                }
                // This check runs after every line has been read, so it sees this file's debugMode
                // value. The initConfigFile call inside getIsDevelopmentMode returns at once
                // because the flag is already set.
                if (ConfigFileUtils.getIsDevelopmentMode()) {
                    LogHelper.SetDebugLogLevel(true);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {

                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Only "true" or "yes", in any letter case, turn the mode on; a missing key or any other text
     * gives false.
     */
    public static boolean getIsDevelopmentMode() {
        ConfigFileUtils.initConfigFile();
        String debug = (String) CacheStore.get("debugMode");
        if (debug == null) {
            return false;
        }
        if (debug.equalsIgnoreCase("true") || debug.equalsIgnoreCase("yes")) {
            return true;
        }
        return false;
    }

    public static boolean getIsLoggerDisabled() {
        ConfigFileUtils.initConfigFile();
        String debug = (String) CacheStore.get("loggerDisabled");
        if (debug == null) {
            return false;
        }
        if (debug.equalsIgnoreCase("true") || debug.equalsIgnoreCase("yes")) {
            return true;
        }
        return false;
    }

    public static String getWSSUri() {
        return (String) CacheStore.get("wssURI");
    }

    public static String getLicenseServerUri() {
        ConfigFileUtils.initConfigFile();
        String ret = (String) CacheStore.get("licServerURI");
        if (ret != null && ret != "") {
            return ret;
        }
        return "https://app-server.example/licenseserver";
    }

    /**
     * A missing or empty startAppURI falls back to the built-in login address.
     */
    public static String getStartAppURL() {
        ConfigFileUtils.initConfigFile();
        String ret = (String) CacheStore.get("startAppURI");
        if (ret != null && ret.length() > 0) {
            return ret;
        }
        return "https://app-server.example/login";
    }

    /**
     * A missing, non-numeric, zero or negative value falls back to 10000. Long.parseLong(null)
     * throws, and the catch covers that case.
     */
    public static long getSlowStartupThreshold() {
        ConfigFileUtils.initConfigFile();
        String config = (String) CacheStore.get("slowStartupThreshold");

        Long ret = null;
        try {
            ret = Long.parseLong(config);
        } catch (Exception e) {}

        if (ret != null && ret > 0) {
            return ret;
        } else {
            return 10000;
        }
    }
}
