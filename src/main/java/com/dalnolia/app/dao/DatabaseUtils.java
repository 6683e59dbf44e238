/*
 * Holds the table names, column lists and SQL WHERE fragments used to query the app's SQLite
 * database, plus a time-budgeted cleanup routine and a database file export that runs only in
 * debug or development mode. CleanUpDatabase runs a fixed sequence of passes over the other Op
 * classes and ExtStorage, then sweeps every table for rows marked deleted. It checks the shared
 * CountdownWatch after each pass and returns early once the watch reports finished. A class-level
 * flag, guarded by the class lock, keeps two cleanups from overlapping. performDatabaseExport
 * copies the database file into a Debug folder through copyFile.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.lang.StringUtils;

public class DatabaseUtils {


    public final static String CHANGEABLE_DATABASE_TABLES = "changeableDatabaseTables";
    public static final String COMMUNICATION_SETTINGS_TABLE ="CommunicationSettings";

    public static final String ATTACHMENTS_TABLE ="Attachments";
    public static final String BINARY_DATA_TABLE ="BinaryData";
    public static final String CONFIGURATION_INFO_TABLE ="ConfigurationInfo";
    public static final String CONTACT_MAP_TABLE ="ContactMap";
    public static final String CONTACT_TABLE ="Contact";
    public static final String CURRENT_VAT_TABLE ="CurrentVAT";
    public static final String CUSTOMER_TABLE ="Customer";
    public static final String DATA_CLEANUP_TABLE ="DataCleanup";
    public static final String EQUIPMENT_TABLE ="Equipment";

    public static final String GPS_TABLE ="GPS";
    /**
     * Matches GPS rows whose SentDate still holds a fixed sentinel timestamp, which the constant's
     * name marks as unsent.
     */
    public static final String GPS_TABLE_UNSENT_ROWS_CONSTRAINT ="DATETIME(SentDate) = DATETIME('1900-01-01T00:00:00.000')";

    public static final String ITEM_TABLE ="Item";
    public static final String ITEM_GROUP_TABLE ="ItemGroup";
    public static final String ITEM_PRICE_TABLE ="ItemPrice";
    public static final String ITEM_EXT_STORAGE_TABLE ="ItemExtStorage";

    public static final String LOCATION_TABLE ="Location";
    public static final String LICENSE_INFO_TABLE ="LicenseInfo";

    public static final String MAHELP_TABLE ="MAHelp";
    public static final String MEMO_TABLE ="Memo";
    public static final String MARECEIVE_LAST_INSERTED_ROW_ID ="MAReceiveLastInsertedRowId";
    public static final String MARECEIVE_TABLE ="MAReceive";
    public static final String MASEND_TABLE ="MASend";
    public static final String MOBILE_DATABASE_STRUCTURE_TABLE ="MobileDatabaseStructure";


    public static final String NC_COLUMN_CONTENT_TABLE ="NCColumnContent";
    public static final String NC_TABLE_STRUCTURE_TABLE ="NCTableStructure";
    public static final String NC_TABLE_TABLE ="NCTable";
    public static final String PLANNING_TABLE ="Planning";
    public static final String RUNTIME_SETTING_TABLE ="RuntimeSetting";
    public static final String SCREEN_CONTENT_TABLE ="ScreenContent";
    public static final String SURVEY_BODY_TABLE ="SurveyBody";
    public static final String SURVEY_RESULT_TABLE ="SurveyResult";
    public static final String SURVEY_TABLE ="Survey";
    public static final String SYNC_TABLE ="Sync";
    public static final String TIMESHEET_TABLE ="TimeSheet";
    public static final String EXTSCHEMA_TABLE ="ExtSchema";
    public static final String GENERAL_SETTINGS ="GeneralSettings";
    public static final String TRANSLATIONS_TABLE ="Translations";
    public static final String UNIT_OF_MEASURE_TABLE ="UnitOfMeasure";
    public static final String USED_ITEM_TABLE ="UsedItem";
    public static final String USER_TABLE ="User";
    public static final String USER_SCHEDULE_TABLE ="UserSchedule";

    public static final String VAT_TABLE ="VAT";

    public static final String WORK_ORDER_TABLE ="WorkOrder";
    public static final String WORK_ORDER_SURVEY_TABLE ="WorkOrderSurvey";
    public static final String WORK_ORDER_EQUIPMENT_TABLE ="WorkOrderEquipment";
    public static final String SEPPARATOR ="::::";

    public static final String DATABASE_NAME ="MASmartWork";

    /**
     * SQLite's built-in catalog of every table and index. CleanUpDatabase reads its name column to
     * find the tables to sweep.
     */
    public static final String MASTER_TABLE ="sqlite_master";

    /**
     * Matches rows whose DeletionDate is before a fixed cutoff. CleanUpDatabase treats dates after
     * the same cutoff as marked deleted, so the two conditions split rows into live and deleted.
     */
    public static final String GENERIC_NOT_DELETED ="DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";


    public static String[] ScreenContentColumnNames = { "_id", "ExtKey", "DeletionDate", "MutationDate","Text", } ;

    /**
     * Declared without an initializer, so it is null until some code assigns it.
     */
    public static String[] UserColumnNames;

    public static String[] MASendTableColumnNames = { "_id", "ExtKey", "DeletionDate", "MutationDate", "Date", "Message", "SendAttempt", "Response", "ResponseDate", "Exception", "ExceptionDate", } ;

    public static String[] MAReceiveTableColumnNames = { "_id", "ExtKey", "DeletionDate", "MutationDate", "Date", "Message", "Response", "ResponseDate", "Exception", "ExceptionDate", } ;

    public static String[] CommunicationSettingsTableColumnNames = { "_id", "ExtKey", "DeletionDate", "MutationDate", "RequestTimeout", "RequestRetries", "BOCheckInterval", "SyncRowsNoPerRequest"} ;

    public static String[] MobileDatabaseStructureTableColumnNames = { "_id", "ExtKey", "DeletionDate", "MutationDate", "TableName", "TableStructure", "SortOrderToCreateStructure"} ;

    public static String[] GPSTableColumnNames = { "_id", "ExtKey", "DeletionDate", "MutationDate", "GPS", "Date", "GPSSource", "AccuracyInCentimeters", "SentDate"};

    /**
     * Unlike the other column arrays, this one has no _id column.
     */
    public static String[] SurveyResultTableColumnNames = { "ExtKey", "DeletionDate", "MutationDate", "WorkOrderSurveyId", "SurveyBodyId", "Date", "InformationProvided", "OriginalExtKey", "OriginalInformationRequest", "OriginalSortOrder" } ;


    /**
     * True while a cleanup is in progress. It is read and written only under the
     * DatabaseUtils.class lock.
     */
    private static boolean mCleanupDatabaseIsRunning;

    /**
     * Returns false at once if another cleanup is running. Otherwise it returns the result of the
     * latest pass that assigned ret, false if an exception escapes, and always leaves the watch
     * finished.
     */
    public static boolean CleanUpDatabase(CountdownWatch watch) {

        boolean ret = false;

        boolean cleanupAlreadyRunning = false;

        // Checks and sets the flag under one lock, so two threads cannot both see false. The lock
        // is released before the long work, so a concurrent caller gets false instead of blocking.
        synchronized (DatabaseUtils.class) {

            if (mCleanupDatabaseIsRunning)

                cleanupAlreadyRunning = true;

            else

                mCleanupDatabaseIsRunning = true;

        }



        if (cleanupAlreadyRunning)

            return false;



        try {

            // A null watch is replaced by a fresh one labelled CLEANUP, so the finished checks
            // below always have a watch to query.
            if (watch == null) {

                watch = new CountdownWatch("CLEANUP");

            }


            String[]columns = new String[] { "name" };





            // cleanup of Attachments

            LogHelper.LogWarn(watch.getActionName()+ " delete Attachments files");

            ret = AttachmentsOp.cleanUp(watch);



            // Any pass may use up the watch's budget. Checking after each step stops the sequence
            // early and returns the latest result.
            if (watch.getIsFinished())

                return ret;



            // delete old WorkOrder

            LogHelper.LogWarn(watch.getActionName()+ " WorkOrder");

            ret = WorkOrderOp.cleanUp(watch);



            if (watch.getIsFinished())

                return ret;



            // delete UsedItems orphans

            LogHelper.LogWarn(watch.getActionName()+ " UsedItems orphans");

            ret = UsedItemOp.cleanUpOrphans(watch);





            if (watch.getIsFinished())

                return ret;

            try {

                // Excludes Android's metadata table, SQLite's autoincrement bookkeeping table and
                // Memo. There is no type filter, so index names are returned too and are skipped
                // below by prefix.
                Cursor cursor = SQLiteDatabaseAdapter.getDatabase().query(DatabaseUtils.MASTER_TABLE, columns,
                        columns[0] + " <> 'android_metadata' AND " + columns[0] + " <> 'sqlite_sequence' AND " + columns[0] + " <>"
                                + " '" + DatabaseUtils.MEMO_TABLE + "'", null, null, null, null, null);



                if (cursor != null)

                {

                    // On an empty cursor, moveToFirst leaves isAfterLast true and the loop body
                    // never runs.
                    cursor.moveToFirst();



                    while (!cursor.isAfterLast() && !watch.getIsFinished())

                    {

                        try {

                            // Names starting with idx, in any letter case, are treated as indexes
                            // and skipped. The cursor must still advance before continue, or the
                            // loop would revisit the same row.
                            String tableName = cursor.getString(0);



                            // if it is an index, skip

                            if (StringUtils.startsWithIgnoreCase(tableName, "idx")) {

                                cursor.moveToNext();

                                continue;

                            }



                            LogHelper.LogWarn(watch.getActionName()+ " delete " + tableName);



                            // get 100 rows which are marked as deleted

                            String subWhere = String.format(
                                    " SELECT %1$s._id FROM %1$s WHERE DATETIME(DeletionDate) > DATETIME('1925-01-01T00:00:00') ORDER BY %1$s._id LIMIT 100 ",
                                    tableName);



                            // Each delete removes at most 100 marked rows, lowest _id first, and
                            // the loop repeats until a delete returns 0 or the watch finishes. For
                            // example, 250 marked rows are deleted as 100, 100, 50, and then a 0
                            // ends the loop.
                            String where = String.format(
                                    " %1s._id IN ( %2$s )",
                                    tableName, subWhere);



                            // delete those rows

                            while (SQLiteDatabaseAdapter.getDatabase().delete(tableName, where, null) > 0
                                    && !watch.getIsFinished())

                            {

                            }

                        } catch (Exception e) {

                            // An error on one table is logged and the sweep moves on to the next
                            // table.
                            LogHelper.LogError("Database cleanup error", e);

                            e.printStackTrace();

                        }



                        // Sits outside the per-table try, so the cursor advances even after an
                        // exception instead of retrying the same table forever.
                        cursor.moveToNext();

                    }



                    cursor.close();

                }

            } catch (Exception e) {

                // when something goes wrong on deleting we just ignore this one

                LogHelper.LogError("Error thrown when cleaning database", e);

                // Only a failure outside the per-table handling lands here. It marks the result
                // false, but cleanup continues with the ExtStorage passes.
                ret = false;

            }

            // Removes orphan rows from five ext-storage tables in turn, checking the watch after
            // each one.
            LogHelper.LogWarn(watch.getActionName()+ " delete " + ExtStorageTable.CustomerExtStorage.toString());
            ExtStorage.deleteOrphanRows(ExtStorageTable.CustomerExtStorage,watch);
            if (watch.getIsFinished())
                return ret;
            LogHelper.LogWarn(watch.getActionName()+ " delete " + ExtStorageTable.ItemExtStorage.toString());
            ExtStorage.deleteOrphanRows(ExtStorageTable.ItemExtStorage,watch);
            if (watch.getIsFinished())
                return ret;
            LogHelper.LogWarn(watch.getActionName()+ " delete " + ExtStorageTable.LocationExtStorage.toString());
            ExtStorage.deleteOrphanRows(ExtStorageTable.LocationExtStorage,watch);
            if (watch.getIsFinished())
                return ret;
            LogHelper.LogWarn(watch.getActionName()+ " delete " + ExtStorageTable.UserExtStorage.toString());
            ExtStorage.deleteOrphanRows(ExtStorageTable.UserExtStorage,watch);
            if (watch.getIsFinished())
                return ret;
            LogHelper.LogWarn(watch.getActionName()+ " delete " + ExtStorageTable.WorkOrderExtStorage.toString());
            ExtStorage.deleteOrphanRows(ExtStorageTable.WorkOrderExtStorage,watch);
            if (watch.getIsFinished())
                return ret;

            // cleanup of Attachments

            LogHelper.LogWarn(watch.getActionName()+ " delete orphan Attachments");

            // The result of this pass and of the MAReceive pass is not assigned to ret.
            AttachmentsOp.cleanUpOrphans(watch);



            if (watch.getIsFinished())

                return ret;



            // cleanup of MAReceive

            LogHelper.LogWarn(watch.getActionName()+ " delete old MAReceive rows");

            MAReceiveOp.cleanUp(watch);



            // Here ret is the UsedItem orphan result, unless the table sweep's outer catch set it
            // to false.
            return ret;

        } catch (Exception e) {

            // an error stops the cleanup and reports it as failed

            LogHelper.LogError("Error thrown when cleaning database", e);

            return false;

        } finally {

            // Runs on every exit, including early returns. Any caller sharing this watch sees it
            // as finished.
            watch.setIsFinished();



            // Clears the flag under the same lock that set it, so the next call can start.
            synchronized (DatabaseUtils.class) {

                mCleanupDatabaseIsRunning = false;



            }

        }



    }





    /**
     * Used by GENERIC_VALID_ID to treat ids from this value up to 0 as invalid.
     */
    public static final long NEGATIVE_START_ROWID_OFFSET = -100000;



    /**
     * Expands to " (_id > 0 OR _id < -100000 ) ". For example, _id 5 and -100001 pass, while 0 and
     * -50 are rejected.
     */
    public final static String GENERIC_VALID_ID = String.format(" (_id > 0 OR _id < %d ) ", NEGATIVE_START_ROWID_OFFSET);



    /**
     * Declared static synchronized, so it locks DatabaseUtils.class, the same lock the cleanup
     * flag uses. It returns without exporting unless debug mode or development mode is on.
     */
    public synchronized static void performDatabaseExport(String backupdbName) {
        if (!AppContext.debugMode && !ConfigFileUtils.getIsDevelopmentMode())
            return;


        LogHelper.LogDebug("Export database backup");
        String sourcedbName = "SmartWorkMADB";
        // getDatabasePath only builds the path and does not check that the file exists. A missing
        // file makes copyFile throw, and the catch below swallows the error.
        File dbFile = AppContext.getContext().getDatabasePath(sourcedbName);  // Gets the database file.
        // A Debug subfolder of the config folder, created along with any missing parent folders.
        File backupFolder = new File(ConfigFileUtils.getConfigFolder() + "/Debug");
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }
        File backup = new File(backupFolder, backupdbName);
        try {
            // createNewFile just returns false if the file already exists. The FileOutputStream in
            // copyFile then truncates it, so an earlier backup with the same name is overwritten.
            backup.createNewFile();
            copyFile(dbFile, backup);
        } catch (Exception ex) {
            // export failures are ignored
            if (backupFolder.exists()) {
            }
        }
    }

    /**
     * Copies all of src into dst with one FileChannel.transferTo from position 0 for the source
     * size. If dst cannot be opened, the input stream is closed before the exception is rethrown.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileChannel inChannel = inStream.getChannel();
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(dst);
        } catch (IOException e) {
            inStream.close();
            throw e;
        }
        FileChannel outChannel = outStream.getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // Closes both channels and both streams whether or not the transfer threw.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
            inStream.close();
            outStream.close();
        }
    }

}
