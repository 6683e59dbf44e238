/*
 * Copies settings from an applied sync message into shared preferences, with one method per table.
 * GeneralSettings supplies a request timeout, ScreenContent supplies text keyed by its English
 * text, and DefaultImage supplies the user screen's default image. Each method reads the table's
 * column names from the local database and uses each name's position as the index into the
 * message's row value arrays. So it relies on the message columns being in the same order as the
 * local table. A table with fewer than two columns is left alone.
 */
package com.dalnolia.app.messages;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

import java.util.Locale;

public class DefaultValuesManager {
    //GeneralSettings
    private static final String REQUEST_TIMEOUT = "RequestTimeout";

    /**
     * Walks the local GeneralSettings columns. For RequestTimeout it parses the first message
     * row's value at that index, falling back to 10000. Every other column calls
     * reloadGeneralSettings, so five columns, one of them RequestTimeout, give four reloads.
     */
    public static void performGeneralSettingsParameterSetup(BoSendMessage boSendSyncXMLRow) {
        LogHelper.LogDebug("Perform ScreenContent updates");
         // Get GeneralSettings columnNames 
        String[] colNames = SQLiteDatabaseAdapter.getColumnNames("GeneralSettings");
        // Null or a single column counts as no usable columns and ends the method without changes.
        boolean getColumns = (colNames != null && colNames.length > 1) ? true : false;
        int requestTimeoutIndex = -1;
        if (!getColumns) {// check there are columns with values in GeneralSettings
            return;
        } else {
            // Find "RequestTimeout" value column
            for (int i = 0; i < colNames.length; i++) {
                if (colNames[i].equals(REQUEST_TIMEOUT)) {
                    requestTimeoutIndex = i;
                    int colValue = 10000;
                    try {
                        // Any exception keeps the 10000 default, so an empty row list, a short
                        // value array or non-numeric text all end up storing 10000.
                        colValue = Integer.parseInt(boSendSyncXMLRow.getBoSendRowList().get(0).getColumnValues()[requestTimeoutIndex]);
                    } catch (Exception parseEx) {
                        // keep the default timeout
                    }
                    // Update the Preferences with the default values
                    AppPreferences.updateSharedPreferences(REQUEST_TIMEOUT, colValue);
                } else {
                    GeneralSettingsOp.reloadGeneralSettings();
                }          
            }
        }
    }

    /**
     * Stores each row's Text under its lowercased EnglishText plus "::". For example, EnglishText
     * "Save" with Text "Store" is saved under key "save::".
     */
    public static void performScreenContentParameterSetup(BoSendMessage boSendSyncXMLRow) {
        LogHelper.LogDebug("Perform ScreenContent updates");
        int EnglishTextIndex = -1;
        int TextIndex = -1;
        // Get ScreenContent columnNames 
        String[] colNames = SQLiteDatabaseAdapter.getColumnNames("ScreenContent");
        boolean getColumns = (colNames != null && colNames.length > 1) ? true : false;

        if (!getColumns) {// check there are columns with values in ScreenContent
            return;
        } else {
            // Find "Text" value column
            for (int i = 0; i < colNames.length; i++) {
                if (colNames[i].equals("Text")) {
                    TextIndex = i;
                }
                // Find index of EnglishText property
                if (colNames[i].equals("EnglishText")) {
                    EnglishTextIndex = i;
                }
            }
        }
        // If some of the search fields is not found
        if (TextIndex == -1 || EnglishTextIndex == -1) {
            return;
        } else {
            String key = "";
            String value = "";
            for (int i = 0; i < boSendSyncXMLRow.getBoSendRowList().size(); i++) {
                key = boSendSyncXMLRow.getBoSendRowList().get(i).getColumnValues()[EnglishTextIndex];
                value = boSendSyncXMLRow.getBoSendRowList().get(i).getColumnValues()[TextIndex];

                // Keys that are empty, a single space, two single quotes or "<" are skipped.
                if (!key.equals("") && !key.equals(" ") && !key.equals("''") && !key.equals("<")) {
                    // Update the Preferences with the default values
                    AppPreferences.updateSharedPreferences(key.toLowerCase(Locale.getDefault()) + "::", value);
                }
            }
        }
    }

    /**
     * Finds the first row whose TableName is User, stores its DefaultImage under
     * userScreenDefaultImage and returns. Rows for other tables are ignored.
     */
    public static void performDefaultImageParameterSetup(BoSendMessage boSendSyncXMLRow) {
        LogHelper.LogDebug("Perform Default Image allocations");
         // Get DefaultImage columnNames 
        String[] colNames = SQLiteDatabaseAdapter.getColumnNames("DefaultImage");
        boolean getColumns = (colNames != null && colNames.length > 1) ? true : false;
        
        if (!getColumns) {// check there are columns
            return;
        } else {
            int imgNameIndex = -1;
            int tableNameIndex = -1;
            // Find "TableName" column Index
            for (int i = 0; i < colNames.length; i++) {
                if (colNames[i].equals("TableName")) {
                    tableNameIndex = i;
                }
                // Find index of DefaultImage property
                if (colNames[i].equals("DefaultImage")) {
                    imgNameIndex = i;
                }
            }
            // If some of the search fields is not found
            if ((tableNameIndex == -1 || imgNameIndex == -1)) {
                return;
            } else {
                String defaultImgName;
                String tableName;
               
                for (int i = 0; i < boSendSyncXMLRow.getBoSendRowList().size(); i++) {
                    tableName = boSendSyncXMLRow.getBoSendRowList().get(i).getColumnValues()[tableNameIndex];
                    defaultImgName = boSendSyncXMLRow.getBoSendRowList().get(i).getColumnValues()[imgNameIndex];
                                        
                    // The comparison is case-sensitive, so "user" does not match, and the return
                    // means later User rows are not read.
                    if (tableName.equals("User")) {
                        AppPreferences.updateSharedPreferences("userScreenDefaultImage", defaultImgName);
                        return;
                    }
                }
            }
        }
    }
}
