/*
 * Keeps an outgoing message queue in the SQLite table MASend: callers add messages with
 * insertMASendRow, sendOneMessageToBO sends one stored row through WcfOp and writes the outcome
 * back, and cleanUp marks and deletes rows that have been answered. Rows count as pending while
 * their DeletionDate is before 1925, and as marked for deletion once it is later. The nested
 * RowData class maps one table row to fields through readData and saveData. Both saving and
 * inserting send a local broadcast so that listeners can refresh. Column names come from the
 * private MaSendColumns enum.
 */
package com.dalnolia.app.dao;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class MaSendOp {

    /**
     * Action of the local broadcast Intent sent after a row is inserted or saved.
     */
    public static final String MASEND_CHANGED_NOTIFICATION = "net.simple-simon.MASendChanged";

    /**
     * Returns true only when the re-read row has a DeletionDate later than DateOp.EMPTY_DATE,
     * which happens after a valid response or an unparseable command type; error and exception
     * responses leave it at EMPTY_DATE and return false.
     */
    public static boolean sendOneMessageToBO(long rowId) {
        boolean result = false;

        try {
            // getRow returns an empty RowData with id 0 when no row matches, so getIsNew is what
            // catches an unknown rowId.
            MaSendOp.RowData maSendRow = getRow(rowId);

            // Skip new rows; rows already sent count as success
            if (maSendRow == null || maSendRow.getIsNew()) {
                return false;
            }
            if (maSendRow.isSent()) {
                return true;
            }

            // The attempt time is kept on the row and written by saveData along with whichever
            // outcome branch runs below.
            maSendRow.setSendAttempt(new Date());
            WcfOp.CommandType commandType = maSendRow.getCommandType();
            // A message whose MessageType cannot be parsed is never sent. It is retired at once
            // with InvalidCommand in its exception text, and getLastOKRow later skips rows with
            // that text.
            if (commandType != WcfOp.CommandType.InvalidCommand) {
                WcfOp.CommandResponse response = WcfOp.sendCommandMessage(maSendRow.getMessage(), commandType);
                final Date now = new Date();
                // The fixed success text set here is what isSent, countUnsentRows and cleanUp
                // search for, so it must match their LIKE and contains patterns exactly.
                if (response.IsValid()) {
                    maSendRow.setDeletionDate(now);
                    maSendRow.setMutationDate(now);
                    maSendRow.setWcfResponse("<Response>Request executed successfuly</Response>");
                    maSendRow.setWcfResponseDate(now);
                    maSendRow.setException("<Exception/>");
                    maSendRow.setExceptionDate(DateOp.EMPTY_DATE);
                } else if (response.getError() != null) {
                    maSendRow.setDeletionDate(DateOp.EMPTY_DATE);
                    maSendRow.setMutationDate(now);
                    maSendRow.setWcfResponse(response.getError());
                    maSendRow.setWcfResponseDate(now);
                    maSendRow.setException("<Exception/>");
                    maSendRow.setExceptionDate(DateOp.EMPTY_DATE);
                } else if (response.getException() != null) {
                    maSendRow.setDeletionDate(DateOp.EMPTY_DATE);
                    maSendRow.setMutationDate(now);
                    maSendRow.setWcfResponse("<Response/>");
                    maSendRow.setWcfResponseDate(DateOp.EMPTY_DATE);
                    maSendRow.setException(response.getException());
                    maSendRow.setExceptionDate(now);
                }
            } else {
                final Date now = new Date();
                maSendRow.setDeletionDate(now);
                maSendRow.setMutationDate(now);
                maSendRow.setWcfResponse("<Response/>");
                maSendRow.setWcfResponseDate(DateOp.EMPTY_DATE);
                maSendRow.setException("<Exception>" + WcfOp.CommandType.InvalidCommand.name() + "</Exception>");
                maSendRow.setExceptionDate(now);
            }
            // saveData writes only the outcome columns, and on success it also sends the change
            // broadcast.
            maSendRow.saveData();

            // The result is taken from the stored row rather than the in-memory one, so a failed
            // update yields the old DeletionDate.
            MaSendOp.RowData updatedRow = getRow(rowId);
            if (updatedRow.getDeletionDate().compareTo(DateOp.EMPTY_DATE) > 0) {
                result = true;
            }

        } catch (Exception ex) {
            LogHelper.LogError("Exception while sending row to BO.", ex);
        }

        return result;
    }

    /**
     * Counts rows that match GENERIC_VALID_ID, are not marked for deletion, and either have no
     * response date or lack the success text in Response.
     */
    public static int countUnsentRows() {
        final String countClause = DatabaseUtils.GENERIC_VALID_ID
                + " AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')"
                + " AND ( DATETIME(" + MaSendColumns.ResponseDate + ") = DATETIME('" + DateOp.toDbString(DateOp.EMPTY_DATE) + "') OR "
                + MaSendColumns.Response + " NOT LIKE '%Request executed successfuly%')";

        return SQLiteDatabaseAdapter.countTableRows("MASend", countClause);
    }

    /**
     * Ascending _id gives the order in which rows were inserted. With includeAll false, only rows
     * not yet marked for deletion are listed.
     */
    public static List<RowIdOp.RowData> getRowIdList(boolean includeAll) {
        String orderByClause = MaSendColumns.RowId.toString() + " ASC";
        if (!includeAll) {
            return RowIdOp.getRowList("MASend",
                    "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')", orderByClause);
        } else {
            return RowIdOp.getRowList("MASend", null, orderByClause);
        }
    }

    /**
     * Same filter as getRowIdList but newest first, for display lists.
     */
    public static List<RowIdOp.RowData> getRowIdListForDisplay(boolean includeAll) {
        String orderByClause = MaSendColumns.RowId.toString() + " DESC";
        if (!includeAll) {
            return RowIdOp.getRowList("MASend",
                    "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')", orderByClause);
        } else {
            return RowIdOp.getRowList("MASend", null, orderByClause);
        }
    }

    /**
     * Never returns null. On no match or on an exception, it returns a blank RowData whose id is 0
     * (getIsNew true) and whose fields are unset.
     */
    public static RowData getRow(long rowId) {
        Cursor cursor = null;
        RowData maSendRow = new RowData();

        String whereClause = MaSendColumns.RowId.toString() + " = " + rowId;

        try {
            cursor = SQLiteDatabaseAdapter.getDatabase().query("MASend", RowData.CURSOR_COLUMNS,
                    whereClause, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                maSendRow.readData(cursor, false);
            }

        } catch (Exception ex) {
            LogHelper.LogError("Exception thrown when reading MASend row.", ex);

        } finally {
            if (cursor != null) cursor.close();
        }

        return maSendRow;
    }

    /**
     * Like getRow, but Message and Response are cut to at most 3500 characters, so the result
     * should not be sent or saved.
     */
    public static RowData getRowForDisplay(long rowId) {
        Cursor cursor = null;
        RowData maSendRow = new RowData();

        String whereClause = MaSendColumns.RowId.toString() + " = " + rowId;

        try {
            cursor = SQLiteDatabaseAdapter.getDatabase().query("MASend", RowData.CURSOR_COLUMNS,
                    whereClause, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                maSendRow.readData(cursor, true);
            }

        } catch (Exception ex) {
            LogHelper.LogError("Exception thrown when reading MASend row.", ex);

        } finally {
            if (cursor != null) cursor.close();
        }

        return maSendRow;
    }

    /**
     * synchronized so that two callers cannot compute the same next RowId between reading the
     * cache and inserting.
     */
    synchronized public static boolean insertMASendRow(String message, Date date) {
        boolean result = false;

        try {
            // Retrieve next new RowId from Cache or DB, update local variable.
            long newRowId = 1L;
            // The cache holds the last id this method inserted. For example, a cached 41 gives a
            // new id of 42. Without a cache entry the highest _id in the table plus one is used,
            // and an empty table starts at 1.
            Long cacheRowId = (Long) CacheStore.get("com.dalnolia.simon.dao.MaSendOp.NextRowId");
            if (cacheRowId != null) {
                newRowId = cacheRowId + 1L;
            } else {
                final String orderByClause = MaSendColumns.RowId.toString() + " DESC LIMIT 1 ";

                List<RowIdOp.RowData> idRows = RowIdOp.getRowList("MASend", null, orderByClause);
                if (!idRows.isEmpty()) {
                    newRowId = idRows.get(0).getRowId() + 1L;
                }
            }

            String rowId = Long.toString(newRowId);
            String dateEmpty = DateOp.toDbString(DateOp.EMPTY_DATE);
            String dateNow = DateOp.toDbString(date);

            String[] cols = new String[]{MaSendColumns.RowId.toString(), MaSendColumns.ExtKey.toString(), MaSendColumns.DeletionDate.toString(),
                    MaSendColumns.MutationDate.toString(), MaSendColumns.Date.toString(), MaSendColumns.Message.toString(),
                    MaSendColumns.SendAttempt.toString(), MaSendColumns.Response.toString(), MaSendColumns.ResponseDate.toString(),
                    MaSendColumns.Exception.toString(), MaSendColumns.ExceptionDate.toString()};

            // ExtKey gets a literal two-quote string. Date and MutationDate both take the caller's
            // date, and every send-related date starts at EMPTY_DATE so that the row counts as
            // unsent. A null message is stored as an empty string.
            String[] vals = new String[]{rowId, "''", dateEmpty, dateNow, dateNow, StringUtils.defaultString(message),
                    dateEmpty, "<Response/>", dateEmpty, "<Exception/>", dateEmpty};

            long retVal = SQLiteDatabaseAdapter.insertRow("MASend", cols, vals);

            // insertRow returns -1 on failure, as SQLiteDatabase.insert does.
            result = (retVal != -1L);

            if (result) {
                try {
                    // The cache is advanced only after a successful insert, so a failed insert
                    // does not consume an id. If setting the cache throws, the method reports
                    // false even though the row was already inserted.
                    CacheStore.set("com.dalnolia.simon.dao.MaSendOp.NextRowId", newRowId);

                    // Fire MASend changed event.
                    try {
                        final Intent intent = new Intent(MASEND_CHANGED_NOTIFICATION);
                        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
                    } catch (Exception ex) {
                        // Notification failures are ignored.
                    }
                } catch (Exception ex) {
                    LogHelper.LogError("MASendDAO.insertMASendRow error.", ex);
                    result = false;
                }
            }

        } catch (Exception ex) {
            LogHelper.LogError("MASendDAO.insertMASendRow error.", ex);
        } finally {
            // The app-wide counters change only when the whole insert, including the cache update,
            // succeeded.
            if (result) {
                AppContext.numberOfUpdatedMASendRows++;
                AppContext.dateOfLastUpdatedMASend = new Date();
            }
        }

        return result;
    }

    /**
     * Runs in three steps: unmark recent successes, mark older successes, then delete marked rows
     * in batches until none remain or the watch has run out.
     */
    synchronized public static boolean cleanUp(CountdownWatch watch) {
        boolean result = false;

        try {
            // Successful rows answered within the last 600 minutes (10 hours) whose DeletionDate
            // is after 1925 are reset to 1900, which puts them back among the rows that are not
            // marked.
            String sqlUpdateDeletionDate = "UPDATE MASend SET DeletionDate = DATETIME('1900-01-01') "
                    + " WHERE Response LIKE '%Request executed successfuly%' "
                    + " AND DATETIME(ResponseDate) > DATETIME('now','localtime','-600 minutes') "
                    + " AND DATETIME(DeletionDate) > DATETIME('1925-01-01') ";

            SQLiteDatabaseAdapter.getDatabase().execSQL(sqlUpdateDeletionDate);

            // Successful rows answered more than 600 minutes ago and not yet marked get the
            // current local time as DeletionDate, which marks them for the delete loop below.
            sqlUpdateDeletionDate = "UPDATE MASend SET DeletionDate = DATETIME('now','localtime') "
                    + " WHERE Response LIKE '%Request executed successfuly%' "
                    + " AND DATETIME(ResponseDate) < DATETIME('now','localtime','-600 minutes') "
                    + " AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";

            SQLiteDatabaseAdapter.getDatabase().execSQL(sqlUpdateDeletionDate);

            final int deleteIncrement = 100;
            // The subquery picks at most 100 of the lowest marked _id values, so each delete call
            // removes one batch.
            String sqlDelete = " SELECT _id FROM MASend "
                    + " WHERE DATETIME(DeletionDate) > DATETIME('1925-01-01T00:00:00') "
                    + " ORDER BY _id LIMIT " + deleteIncrement + " ";

            String whereClause = String.format(" _id IN ( %1$s )", sqlDelete);

            int deletedCount;
            // The do-while always runs at least one batch. It stops when a batch deletes nothing
            // or when the watch reports that it is finished, so large backlogs may need several
            // cleanUp calls.
            do {
                deletedCount = SQLiteDatabaseAdapter.getDatabase().delete("MASend", whereClause, null);
            } while (deletedCount > 0 && !watch.getIsFinished());

            result = true;
        } catch (Exception ex) {
            LogHelper.LogError("MaSendOp.cleanUp exception. Error thrown setting DeletionDates on MASend", ex);
        }

        return result;
    }

    /**
     * Returns the row with the highest _id whose DeletionDate is on or after EMPTY_DATE and whose
     * exception text does not name InvalidCommand, or null when no row matches or the query
     * throws.
     */
    public static RowData getLastOKRow() {
        RowData result = null;
        Cursor cursor = null;

        try {
            final String deletionDateColumn = MaSendColumns.DeletionDate.toString();
            final String dateEmptyDateString = DateOp.toDbString(DateOp.EMPTY_DATE);
            final String exceptionColumn = MaSendColumns.Exception.toString();
            final String invalidCommandString = WcfOp.CommandType.InvalidCommand.toString();
            String orderByClause = MaSendColumns.RowId.toString() + " DESC LIMIT 1 ";
            String whereClause = " DATETIME(" + deletionDateColumn + ") >= DATETIME('" + dateEmptyDateString + "') "
                    + " AND " + exceptionColumn + " NOT LIKE '%" + invalidCommandString + "%' ";

            cursor = SQLiteDatabaseAdapter.getDatabase().query("MASend", RowData.CURSOR_COLUMNS,
                    whereClause, null, null, null, orderByClause);

            if (cursor != null && cursor.moveToFirst()) {
                result = new RowData();
                result.readData(cursor, false);
            }
        } catch (Exception ex) {
            LogHelper.LogError("MaSendOp.getLastOKRow exception.", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * One MASend row in memory. Instances come only from MaSendOp, through the private constructor
     * and readData.
     */
    static public class RowData {
        /**
         * ExtKey is not read, so RowData never carries it.
         */
        private static final String[] CURSOR_COLUMNS = new String[]{MaSendColumns.RowId.toString(),
                MaSendColumns.DeletionDate.toString(), MaSendColumns.MutationDate.toString(), MaSendColumns.Date.toString(),
                MaSendColumns.Message.toString(), MaSendColumns.SendAttempt.toString(), MaSendColumns.Response.toString(),
                MaSendColumns.ResponseDate.toString(), MaSendColumns.Exception.toString(), MaSendColumns.ExceptionDate.toString()};

        private long mRowId;
        private Date mDeletionDate;
        private Date mMutationDate;
        private Date mDate;
        private String mMessage;
        private Date mSendAttempt;
        private String mResponse;
        private Date mResponseDate;
        private String mException;
        private Date mExceptionDate;

        private RowData() {
        }

        public long getRowId() {
            return this.mRowId;
        }

        private void setRowId(long value) {
            this.mRowId = value;
        }

        public Date getMutationDate() {
            return this.mMutationDate;
        }

        public void setMutationDate(Date value) {
            this.mMutationDate = value;
        }

        public Date getDeletionDate() {
            return this.mDeletionDate;
        }

        public void setDeletionDate(Date value) {
            this.mDeletionDate = value;
        }

        public Date getDate() {
            return this.mDate;
        }

        public void setDate(Date value) {
            this.mDate = value;
        }

        public Date getSendAttempt() {
            return this.mSendAttempt;
        }

        public void setSendAttempt(Date value) {
            this.mSendAttempt = value;
        }

        public String getMessage() {
            return this.mMessage;
        }

        public void setMessage(String value) {
            this.mMessage = value;
        }

        public String getWcfResponse() {
            return this.mResponse;
        }

        public void setWcfResponse(String value) {
            this.mResponse = value;
        }

        public Date getWcfResponseDate() {
            return this.mResponseDate;
        }

        public void setWcfResponseDate(Date value) {
            this.mResponseDate = value;
        }

        public String getException() {
            return this.mException;
        }

        public void setException(String value) {
            this.mException = value;
        }

        public Date getExceptionDate() {
            return this.mExceptionDate;
        }

        public void setExceptionDate(Date value) {
            this.mExceptionDate = value;
        }

        /**
         * A row is sent only when it has a response date and its response contains the success
         * text. Both conditions are set together by the valid-response branch of
         * sendOneMessageToBO.
         */
        public boolean isSent() {
            boolean result = this.mResponseDate.compareTo(DateOp.EMPTY_DATE) != 0 &&
                    this.mResponse.contains("Request executed successfuly");
            return result;
        }

        /**
         * Reads the text between the MessageType tags. For example,
         * "<MessageType>Foo</MessageType>" gives "Foo", since 13 is the length of the opening tag.
         * A missing tag, a missing closing tag or a null message makes substring or indexOf throw,
         * which maps to InvalidCommand.
         */
        public WcfOp.CommandType getCommandType() {
            WcfOp.CommandType result;
            try {
                int startIndex = mMessage.indexOf("<MessageType>") + 13;
                int endIndex = mMessage.indexOf("</MessageType>", startIndex);
                String typeString = mMessage.substring(startIndex, endIndex);
                result = WcfOp.CommandType.getCommandType(typeString);
            } catch (Exception ignore) {
                result = WcfOp.CommandType.InvalidCommand;
            }
            return result;
        }

        /**
         * Id 0 means the object was never filled from the table, as with getRow on a missing id.
         */
        public boolean getIsNew() {
            boolean result = this.getRowId() == 0L;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }

            RowData rhs = (RowData) obj;
            return new EqualsBuilder().append(getRowId(), rhs.getRowId()).isEquals();
        }

        @Override
        public int hashCode() {
            // Hashes only the row id, to stay consistent with equals.
            return new HashCodeBuilder().append(getRowId()).toHashCode();
        }

        //region Private methods

        private void readData(Cursor cur, boolean truncateForDisplay) {
            // Dates are stored as strings and parsed with DateOp.getDateValue. Text columns go
            // through defaultString, so a stored null becomes an empty string.
            this.setRowId(cur.getLong(cur.getColumnIndex(MaSendColumns.RowId.toString())));
            this.setDeletionDate(DateOp.getDateValue(cur.getString(cur.getColumnIndex(MaSendColumns.DeletionDate.toString()))));
            this.setMutationDate(DateOp.getDateValue(cur.getString(cur.getColumnIndex(MaSendColumns.MutationDate.toString()))));
            this.setDate(DateOp.getDateValue(cur.getString(cur.getColumnIndex(MaSendColumns.Date.toString()))));
            this.setSendAttempt(DateOp.getDateValue(cur.getString(cur.getColumnIndex(MaSendColumns.SendAttempt.toString()))));

            int iMsg = cur.getColumnIndex(MaSendColumns.Message.toString());
            // Display reads cap Message and Response at 3500 characters. For example, a
            // 5000-character message keeps its first 3500.
            if (!truncateForDisplay) {
                this.setMessage(StringUtils.defaultString(cur.getString(iMsg)));
            } else {
                StringBuffer msgPart = new StringBuffer(StringUtils.defaultString(cur.getString(iMsg)));
                int safeLength = Math.min(3500, msgPart.length());
                this.setMessage(msgPart.substring(0, safeLength));
            }

            int iResponse = cur.getColumnIndex(MaSendColumns.Response.toString());
            if (!truncateForDisplay) {
                this.setWcfResponse(StringUtils.defaultString(cur.getString(iResponse)));
            } else {
                StringBuffer rspPart = new StringBuffer(StringUtils.defaultString(cur.getString(iResponse)));
                int safeLength = Math.min(3500, rspPart.length());
                this.setWcfResponse(rspPart.substring(0, safeLength));
            }

            this.setWcfResponseDate(DateOp.getDateValue(cur.getString(cur.getColumnIndex(MaSendColumns.ResponseDate.toString()))));

            this.setException(StringUtils.defaultString(cur.getString(cur.getColumnIndex(MaSendColumns.Exception.toString()))));
            this.setExceptionDate(DateOp.getDateValue(cur.getString(cur.getColumnIndex(MaSendColumns.ExceptionDate.toString()))));
        }

        /**
         * Updates only the columns that a send attempt changes. Date, Message and ExtKey are left
         * as inserted. Returns the update result and broadcasts only when it succeeds.
         */
        private boolean saveData() {
            String[] colList = {MaSendColumns.DeletionDate.toString(),
                    MaSendColumns.MutationDate.toString(), MaSendColumns.Response.toString(),
                    MaSendColumns.ResponseDate.toString(), MaSendColumns.SendAttempt.toString(),
                    MaSendColumns.Exception.toString(), MaSendColumns.ExceptionDate.toString()};
            String[] valList = {DateOp.toDbString(getDeletionDate()),
                    DateOp.toDbString(this.getMutationDate()), this.getWcfResponse(),
                    DateOp.toDbString(this.getWcfResponseDate()), DateOp.toDbString(this.getSendAttempt()),
                    this.getException(), DateOp.toDbString(this.getExceptionDate())};

            boolean result = SQLiteDatabaseAdapter.updateRow("MASend", this.getRowId(), colList, valList);

            if (result) {
                try {
                    final Intent intent = new Intent(MASEND_CHANGED_NOTIFICATION);
                    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
                } catch (Exception ex) {
                    // Notification failures are ignored.
                }
            }

            return result;
        }
        //endregion
    }

    /**
     * Each constant's name is its column name, except RowId, which maps to the table's _id column.
     */
    private enum MaSendColumns {
        RowId {
            public String toString() {
                return "_id";
            }
        },
        ExtKey,
        MutationDate,
        DeletionDate,
        Date,
        Message,
        SendAttempt,
        Response,
        ResponseDate,
        Exception,
        ExceptionDate
    }
}
