package com.dalnolia.app.messages;

import android.database.Cursor;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.gui.eventHandlers.MAReceiveScreenRefreshIconHandler;

import java.util.Date;

/**
 * Entry point for pushed back-office messages. Each message is filtered, checked for duplicates,
 * applied and then logged.
 */
public class BoPushRowManager {
    // Check BoPush message
    public static boolean performBoPushRowLogic(String message){
        // Returns true for an applied message and also for a duplicate, which is only printed.
        // Returns false only when the text does not start with "<Message>" or an exception
        // escapes.
        LogHelper.LogDebug("Perform BoPush message logic...");
        boolean result = true;
        try{
            // Check if the message is an <MaReceive> Row
            if (message.startsWith("<Message>")) {
                // Check for duplicates first
                if (testMAReceiveDuplicateBoPushRow(message) == true) {
                    // Perform the logic for SyncTable main table updates 
                    performSyncTableBoPushRowLogic(message);
                 } else {
                     // Skipping keeps the same pushed row from being applied and logged twice.
                     System.out.println("Duplicate test: FAILED for MaReceive");                    
                 }
            }else{
                result = false;
            }
        }catch (Exception exNet) {
            LogHelper.LogError("ERROR: Perform BoPush message logic...", exNet);
            result = false;
        }
        return result;
    }
    
    /**
     * Nothing happens unless the parse succeeds and the table update reports success. Only then is
     * the row logged.
     */
    public static void performSyncTableBoPushRowLogic(String row) {
        // Get the date
        Date d = new Date();
        // Parse the Inner message into a class 
        BoSendMessage boSendSyncXMLRow = XMLParser.parseBoSendSyncXMLRowStructrure(row);

        // If parse fails, ABORT
        if (boSendSyncXMLRow == null) return;
        
        // Go ahead to perform Table update
        if (MAReceiveDAO.performTableUpdate(boSendSyncXMLRow)) {
            
            // If message type is SyncTableMutationDate only Update main table mutation dates then perform extra logics
            if (!boSendSyncXMLRow.getMessageType().equals("SyncTableMutationDate")) {
                
                // Check if a date update on a special table has occured -> ScreenContent
                try{
                    // Each special-table handler has its own try, so a failure in one still lets
                    // the others, the log insert and the icon refresh run.
                    if (boSendSyncXMLRow.getTableName().equals("ScreenContent")) {
                        DefaultValuesManager.performScreenContentParameterSetup(boSendSyncXMLRow);
                    }
                }catch (Exception ex) {
                    LogHelper.LogError("ERROR: Perform ScreenContent updates", ex);
                }
                
                // Check if a date update on a special table has occured -> GeneralSettings
                try{
                    if (boSendSyncXMLRow.getTableName().equals("GeneralSettings")) {
                        DefaultValuesManager.performGeneralSettingsParameterSetup(boSendSyncXMLRow);
                    }
                }catch (Exception ex) {
                    LogHelper.LogError("ERROR: Perform GeneralSettings updates", ex);
                }

                // Check if a date update on a special table has occured -> Default image change
                try{
                    if (boSendSyncXMLRow.getTableName().equals("DefaultImage")) {
                        DefaultValuesManager.performDefaultImageParameterSetup(boSendSyncXMLRow);
                    }
                }catch (Exception ex) {
                    LogHelper.LogError("ERROR: Perform Default Image allocations", ex);
                }
                // End of extra logic
            }
            // Insert BoPush Message into the log
            try{
                LogHelper.LogDebug("iNSERT MESSAGE IN MAReceive");
                // The date was taken before parsing and updating, so the log records when handling
                // started, not when it finished.
                MAReceiveDAO.insertMAReceiveRow(row, DateOp.toDbString(d), "<Response>Request executed successfuly</Response>");
            }catch(Exception ex){
                LogHelper.LogError("ERRORl: iNSERT MESSAGE IN MAReceive", ex);             
            }
            // Update the 'Updates received' icon if the message read activity is already loaded
            try {
                // Throwable is caught as well, so even an Error from the screen refresh does not
                // reach the caller.
                if (AppContext.isMAReceiveActivityStartedForRefreshHandler) {
                    MAReceiveScreenRefreshIconHandler.updateUpdatesReceivedIconState();
                }
            } catch (Exception ex) {
                LogHelper.LogError("Exception :Update 'Updates received' icon ", ex);
            } catch (Throwable T) {
                LogHelper.LogError("Throwable :Update 'Updates received' icon ", T);
            }
        }
    }
    /**
     * Returns "<SyncTable>", "<SyncTableMutationDate>", or "" when neither marker appears. The
     * first test needs ">SyncTable<" with the closing bracket, so a SyncTableMutationDate row
     * never matches it.
     */
    public static String getMesssageType(String row){
        String messageType = "";
        
        // CHeck if row contains <SyncTable> section
        if (row.contains(">SyncTable<")) {
            messageType = "<SyncTable>";
            
        // CHeck if row contains <SyncTableMutationDate> section
        } else if (row.contains(">SyncTableMutationDate<")){
            messageType = "<SyncTableMutationDate>";
            
        // OTHERWISE EXIT
        } else {
            return messageType;
        }
        return messageType;
    }
    /**
     * Compares the row's prefix up to "</Id><Date>" with the 10 most recently logged messages. A
     * true result means no match was found.
     */
    public static boolean testMAReceiveDuplicateBoPushRow(String row) {

        boolean isNoDuplicate = true;
        // For example, for "<Message><Id>7</Id><Date>..." the compared prefix is "<Message><Id>7".
        int endIndex = row.indexOf("</Id><Date>");
        Cursor cursor = null;
        try {
            String SQL = " SELECT Message FROM " + "MAReceive";
            SQL += " ORDER BY _id DESC LIMIT 10";
            cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(SQL, null);

            // Gets the first row
            boolean move = cursor.moveToFirst();
            while (move) {
                // If the marker is absent, endIndex is -1 and substring throws. The catch logs it
                // and the row counts as not a duplicate.
                if (cursor.getString(0).startsWith(row.substring(0, endIndex))) {
                    isNoDuplicate = false;
                    break;
                }
                move = cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            // cursor is still null if the query itself failed. The inner catch absorbs the
            // resulting exception.
            try {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex1) {
            }
            LogHelper.LogError("Error thrown when [testMAReceiveDuplicateBoPushRow]", ex);
        }
        return isNoDuplicate;
    }
}
