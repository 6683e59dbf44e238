/*
 * Loads the single row of the GeneralSettings SQLite table into a RowData object and keeps it in a
 * shared cache, so callers read settings through getRow instead of querying each time. RowData
 * starts from built-in defaults, and readData overwrites only the fields whose columns the cursor
 * carries. It converts the exit timeout from minutes to seconds and pulls three integers out of
 * the XML held in the Settings column. getRow fills the cache on first use; if the full query
 * fails, it reads each existing column on its own and flags a database structure error.
 * reloadGeneralSettings rebuilds the object under the same lock and replaces the cache entry only
 * when a row was read.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.util.XmlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GeneralSettingsOp
{
    //	------------------------------------------- RowData

    static public class RowData
    {
        /**
         * Names used both for the query projection and for looking up columns in the cursor; RowId
         * maps to "_id" through its toString override, and the others use their enum names.
         */
        private enum Columns
        {
            RowId
                    {
                        @Override
                        public String toString() { return "_id"; }
                    }, MANoActivityMinutesWhenAutomaticExitApplication, GPSIntervalSeconds, GPSMinimumCentimetersMoved,
            GpsAntennaOnButNoPositionReceivedTimeOut, GPSNumberOfRowsToSendPerBatch, GPSSentUnsentPositionsOlderSeconds,
            MaxSizePictureFieldsBytes, Settings
        }

        /**
         * The exit timeout is kept in seconds, although its column stores minutes.
         */
        private long mRowId,
                mExitTimeout,
                mGpsAntennaOnButNoPositionReceivedTimeOut,
                mGPSIntervalSeconds,
                mGPSMinimumCentimetersMoved,
                mGPSNumberOfRowsToSendPerBatch,
                mGPSSentUnsentPositionsOlderSeconds,
                mMaxSizePictureFieldsBytes;

        private String mSettings;

        public long getRowId()
        {
            return this.mRowId;
        }

        private void setRowId(long value)
        {
            this.mRowId = value;
        }

        public long getExitTimeout()
        {
            return this.mExitTimeout;
        }

        private void setExitTimeout(long value)
        {
            this.mExitTimeout = value;
        }

        public long getGpsAntennaOnButNoPositionReceivedTimeOut()
        {
            return this.mGpsAntennaOnButNoPositionReceivedTimeOut;
        }

        private void setGpsAntennaOnButNoPositionReceivedTimeOut(long value)
        {
            this.mGpsAntennaOnButNoPositionReceivedTimeOut = value;
        }

        public long getGPSIntervalSeconds()
        {
            return this.mGPSIntervalSeconds;
        }

        private void setGPSIntervalSeconds(long value)
        {
            this.mGPSIntervalSeconds = value;
        }

        public long getGPSMinimumCentimetersMoved()
        {
            return this.mGPSMinimumCentimetersMoved;
        }

        private void setGPSMinimumCentimetersMoved(long value)
        {
            this.mGPSMinimumCentimetersMoved = value;
        }

        public long getGPSNumberOfRowsToSendPerBatch()
        {
            return this.mGPSNumberOfRowsToSendPerBatch;
        }

        private void setGPSNumberOfRowsToSendPerBatch(long value)
        {
            this.mGPSNumberOfRowsToSendPerBatch = value;
        }

        public long getGPSSentUnsentPositionsOlderSeconds()
        {
            return this.mGPSSentUnsentPositionsOlderSeconds;
        }

        private void setGPSSentUnsentPositionsOlderSeconds(long value)
        {
            this.mGPSSentUnsentPositionsOlderSeconds = value;
        }

        public long getMaxSizePictureFieldsBytes()
        {
            return this.mMaxSizePictureFieldsBytes;
        }

        private void setMaxSizePictureFieldsBytes(long value)
        {
            this.mMaxSizePictureFieldsBytes = value;
        }

        public String getSettings()
        {
            return this.mSettings;
        }

        /**
         * Keeps the raw XML and, when it is not blank, reads three child elements by their
         * SettingType names. A value changes only if its element has non-blank integer text, so a
         * missing or bad element leaves the earlier value (normally the default) in place. Parse
         * errors are logged, not thrown.
         */
        private void setSettings(String value)
        {
            this.mSettings = value;

            if (StringUtils.isNotBlank(this.mSettings)) {

                Document document = XmlHelper.parseXml(this.mSettings);
                Element root = (document != null) ? document.getDocumentElement() : null;
                Element nextNode = XmlHelper.getElement(SettingType.defaultworkorderlength.name(), root);
                String nodeString = (nextNode != null) ? XmlHelper.getElementData(nextNode) : "";

                if (!StringUtils.isBlank(nodeString)) {
                    try {
                        mSettings_DefaultWorkorderLength = Integer.parseInt(nodeString);
                    } catch (NumberFormatException ex) {
                        LogHelper.LogError("GeneralSettingsOp invalid default workorder length.", ex);
                    }
                }

                nextNode = XmlHelper.getElement(SettingType.timeregistrationrounding.name(), root);
                nodeString = (nextNode != null) ? XmlHelper.getElementData(nextNode) : "";

                if (!StringUtils.isBlank(nodeString)) {
                    try {
                        mSettings_TimeRegistrationRounding = Integer.parseInt(nodeString);
                        // The rounding must divide an hour evenly: 15 is kept (60 % 15 == 0), but
                        // 7 (60 % 7 == 4) falls back to 5. The <= 0 test runs first, so 0 never
                        // reaches the modulo and negatives are rejected.
                        if (mSettings_TimeRegistrationRounding <= 0 || (60 % mSettings_TimeRegistrationRounding) != 0) {
                            mSettings_TimeRegistrationRounding = 5;
                        }
                    } catch (NumberFormatException ex) {
                        LogHelper.LogError("GeneralSettingsOp invalid time registration rounding.", ex);
                    }
                }

                nextNode = XmlHelper.getElement(SettingType.workorderandplanningscleanupthresholdinhours.name(), root);
                nodeString = (nextNode != null) ? XmlHelper.getElementData(nextNode) : "";

                if (!StringUtils.isBlank(nodeString)) {
                    try {
                        mSettings_WorkorderAndPlanningsCleanupThresholdInHours = Integer.parseInt(nodeString);
                    } catch (NumberFormatException ex) {
                        LogHelper.LogError("GeneralSettingsOp invalid workorderandplanningscleanupthresholdinhours.", ex);
                    }
                }
            }
        }

        /**
         * These fields come from the Settings XML and have no setters; only the constructor and
         * setSettings change them.
         */
        private int mSettings_DefaultWorkorderLength,
                mSettings_TimeRegistrationRounding,
                mSettings_WorkorderAndPlanningsCleanupThresholdInHours;

        public int getDefaultWorkorderLength()
        {
            return this.mSettings_DefaultWorkorderLength;
        }

        public int getTimeRegistrationRounding()
        {
            return this.mSettings_TimeRegistrationRounding;
        }

        public int getWorkorderAndPlanningsCleanupThresholdInHours()
        {
            return this.mSettings_WorkorderAndPlanningsCleanupThresholdInHours;
        }

        //	------------------------------------------------------------------------------
        private static final String[] CURSOR_COLUMNS = new String[]{Columns.RowId.toString(),
                Columns.MANoActivityMinutesWhenAutomaticExitApplication.toString(),
                Columns.GpsAntennaOnButNoPositionReceivedTimeOut.toString(),
                Columns.GPSIntervalSeconds.toString(),
                Columns.GPSMinimumCentimetersMoved.toString(),
                Columns.GPSNumberOfRowsToSendPerBatch.toString(),
                Columns.GPSSentUnsentPositionsOlderSeconds.toString(),
                Columns.MaxSizePictureFieldsBytes.toString(),
                Columns.Settings.toString()};

        /**
         * These defaults hold for any column that is missing or unreadable. The exit timeout is 4
         * * 60 * 60 = 14400 seconds, the default workorder length is 2 * 60 = 120, and the cleanup
         * threshold is 30 * 24 = 720 hours.
         */
        private RowData()
        {
            // provide defaults
            setRowId(1);
            setExitTimeout(4 * 60 * 60);
            setGpsAntennaOnButNoPositionReceivedTimeOut(30);
            setGPSIntervalSeconds(3);
            setGPSMinimumCentimetersMoved(10L);
            setGPSNumberOfRowsToSendPerBatch(100L);
            setGPSSentUnsentPositionsOlderSeconds(600L);
            setMaxSizePictureFieldsBytes(18000L);
            // A blank string skips XML parsing, so the three parsed fields are set directly below
            // instead.
            setSettings("");

            mSettings_DefaultWorkorderLength = 2 * 60;
            mSettings_TimeRegistrationRounding = 5;
            mSettings_WorkorderAndPlanningsCleanupThresholdInHours = 30 * 24;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null) return false;
            if (obj == this) return true;
            if (obj.getClass() != getClass()) return false;

            RowData rhs = (RowData) obj;

            // Identity rests on the row id alone, so two objects with the same id but different
            // settings are equal; hashCode uses the same single field to stay consistent.
            return new EqualsBuilder().append(this.getRowId(), rhs.getRowId()).isEquals();
        }

        @Override
        public int hashCode()
        {
            return new HashCodeBuilder().append(this.getRowId()).toHashCode();
        }

        //	--------------------------------------------------
        private void readData(Cursor dbValues)
        {
            // Only the first cursor row is read; a null or empty cursor leaves every field as it
            // was. Each column is found by name and skipped when absent (-1), which lets getRow
            // pass cursors that hold a single column.
            if (dbValues != null && dbValues.moveToFirst()) {

                int columnIndex = dbValues.getColumnIndex(Columns.RowId.toString());
                if (columnIndex != -1) {
                    setRowId(dbValues.getLong(columnIndex));
                }

                columnIndex = dbValues.getColumnIndex(Columns.MANoActivityMinutesWhenAutomaticExitApplication.toString());
                if (columnIndex != -1) {
                    // minutes to sec
                    long minutes = dbValues.getLong(columnIndex);
                    // For example, 240 minutes becomes 14400 seconds, the same as the default.
                    setExitTimeout(minutes * 60);
                }

                columnIndex = dbValues.getColumnIndex(Columns.GpsAntennaOnButNoPositionReceivedTimeOut.toString());
                if (columnIndex != -1) {
                    setGpsAntennaOnButNoPositionReceivedTimeOut(dbValues.getLong(columnIndex));
                }

                columnIndex = dbValues.getColumnIndex(Columns.GPSIntervalSeconds.toString());
                if (columnIndex != -1) {
                    setGPSIntervalSeconds(dbValues.getLong(columnIndex));
                }

                columnIndex = dbValues.getColumnIndex(Columns.GPSMinimumCentimetersMoved.toString());
                if (columnIndex != -1) {
                    setGPSMinimumCentimetersMoved(dbValues.getLong(columnIndex));
                }

                columnIndex = dbValues.getColumnIndex(Columns.GPSNumberOfRowsToSendPerBatch.toString());
                if (columnIndex != -1) {
                    setGPSNumberOfRowsToSendPerBatch(dbValues.getLong(columnIndex));
                }

                columnIndex = dbValues.getColumnIndex(Columns.GPSSentUnsentPositionsOlderSeconds.toString());
                if (columnIndex != -1) {
                    setGPSSentUnsentPositionsOlderSeconds(dbValues.getLong(columnIndex));
                }

                columnIndex = dbValues.getColumnIndex(Columns.MaxSizePictureFieldsBytes.toString());
                if (columnIndex != -1) {
                    setMaxSizePictureFieldsBytes(dbValues.getLong(columnIndex));
                }

                columnIndex = dbValues.getColumnIndex(Columns.Settings.toString());
                if (columnIndex != -1) {
                    setSettings(dbValues.getString(columnIndex));
                }
            }
        }
    }

    public enum SettingType
    {
        defaultworkorderlength, timeregistrationrounding, workorderandplanningscleanupthresholdinhours
    }

    //	------------------------------------------------------------------------------
    private final static Object mCacheSync = new Object();

    /**
     * Key under which the one shared RowData is kept in CacheStore.
     */
    private static final String GENERAL_SETTINGS_CACHE = "com.dalnolia.simon.dao.GeneralSettingsOp.RowData";

    /**
     * Returns the cached settings, building them on first call; the lock keeps concurrent first
     * callers from querying twice and keeps this from overlapping a reload.
     */
    public static RowData getRow()
    {
        synchronized (mCacheSync) {
            RowData retVal = (RowData) CacheStore.get(GENERAL_SETTINGS_CACHE);
            if (retVal == null) {

                Cursor dbValues = null;

                // The new object already holds defaults, so whatever readData cannot fill keeps a
                // usable value.
                retVal = new RowData();

                try {
                    dbValues = SQLiteDatabaseAdapter.getDatabase().query("GeneralSettings", RowData.CURSOR_COLUMNS, null, null, null, null, null);
                    retVal.readData(dbValues);

                    // Caching happens only after readData succeeds; an exception skips this line
                    // and goes to the fallback.
                    CacheStore.set(GENERAL_SETTINGS_CACHE, retVal);

                } catch (Exception ex) {

                    LogHelper.LogError("GeneralSettingsOp.getRow exception.", ex);

                    // Closing here and nulling the reference stops the cursor from being closed
                    // again in the outer finally.
                    if (dbValues != null) {
                        dbValues.close();
                        dbValues = null;
                    }

                    // see which columns exists
                    String[] columns = SQLiteDatabaseAdapter.getColumnNames("GeneralSettings");
                    // A null column list becomes one empty name that matches no known column, so
                    // every field then keeps its default.
                    if (columns == null) {
                        columns = new String[]{""};
                    }
                    List<String> listColumns = new ArrayList<String>(Arrays.asList(columns));

                    // Each known column is queried alone, so one unreadable column does not block
                    // the rest. For example, if only GPSIntervalSeconds fails, that field stays at
                    // 3 and the others are read.
                    for (String column : RowData.CURSOR_COLUMNS) {

                        if (listColumns.contains(column)) {

                            try {
                                dbValues = SQLiteDatabaseAdapter.getDatabase().query("GeneralSettings", new String[]{column}, null, null, null, null, null);
                                retVal.readData(dbValues);

                            } catch (Exception exColumn) {
                                // unreadable column keeps its default
                            } finally {
                                if (dbValues != null) {
                                    dbValues.close();
                                }
                            }
                        }
                    }

                    // The partial result is cached as well, so later calls return it without
                    // retrying the database. The structure-error flag is raised only on this path.
                    CacheStore.set(GENERAL_SETTINGS_CACHE, retVal);

                    AppContext.databaseStructureError = true;
                } finally {
                    if (dbValues != null) {
                        dbValues.close();
                    }
                }
            }

            return retVal;
        }
    }

    /**
     * Rebuilds the settings from defaults plus the table. The cache is replaced only when the
     * query returns a row, so an empty table or a failed query keeps the previous cached object.
     */
    public static void reloadGeneralSettings()
    {
        synchronized (mCacheSync) {

            Cursor dbValues = null;

            RowData retVal = new RowData();

            try {
                dbValues = SQLiteDatabaseAdapter.getDatabase().query("GeneralSettings", RowData.CURSOR_COLUMNS, null, null, null, null, null);

                // The first-row check also runs inside readData, but here it decides whether to
                // replace the cache at all.
                if (dbValues != null && dbValues.moveToFirst()) {
                    retVal.readData(dbValues);

                    CacheStore.set(GENERAL_SETTINGS_CACHE, retVal);
                }
            } catch (Exception ex) {
                LogHelper.LogError("GeneralSettingsOp.reloadGeneralSettings exception.", ex);
            } finally {
                if (dbValues != null) {
                    dbValues.close();
                }
            }
        }
    }

}
