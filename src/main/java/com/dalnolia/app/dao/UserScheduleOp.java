/*
 * Reads rows of the UserSchedule table into RowData objects and soft-deletes old dated rows. Rows
 * come in two kinds: weekly pattern rows have IsPartOfStandardWorkWeek 'Yes' and a DateFrom whose
 * weekday is what matters, and dated rows have 'No' and a DateFrom–DateTo range. getScheduleRows
 * builds a day's schedule from two private queries: the weekly rows of the user (falling back to
 * UserId 0) and the dated rows of UserId 0 and of the user. Every read keeps only rows whose
 * DeletionDate is before 1925-01-01, and cleanUp sets DeletionDate to the current time, which
 * drops those rows from every read. A failed query is logged and gives an empty result instead of
 * throwing.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class UserScheduleOp {

    /**
     * Each constant's name is its column name in the table, except RowId, which maps to the "_id"
     * column.
     */
    public enum Columns {
        RowId {
            @Override
            public String toString() {
                return "_id";
            }
        }, ExtKey, MutationDate, UserId, TypeOfSchedule, DateFrom, DateTo, IsPartOfStandardWorkWeek, ReasonWhyUnavailable, Color
    }

    /**
     * Never returns null: if no row has this _id or the query throws, the caller gets a blank
     * RowData whose getRowId() is 0 and getIsEmpty() is true.
     */
    public static RowData getRow(long rowId) {
        RowData rowData = new RowData();
        Cursor aCursor = null;
        String lSelection = Columns.RowId.toString() + " = " + rowId;

        try {
            aCursor = SQLiteDatabaseAdapter.getDatabase().query("UserSchedule", RowData.CURSOR_COLUMNS, lSelection,
                    null, null, null, null);
            if (aCursor != null && aCursor.moveToFirst()) {
                rowData.readData(aCursor);
            }
        } catch (Exception e) {
            LogHelper.LogError("UserScheduleOp.getRow(id) error.", e);
        } finally {
            if (aCursor != null)
                aCursor.close();
        }

        return rowData;
    }

    /**
     * field is a date string: it is parsed to find the weekday and is also used as a text prefix
     * for DateFrom. where is extra SQL ANDed into the filter when it is not empty, and it must not
     * be null because its length() is read outside the try. Rows come back in database order, with
     * both kinds mixed.
     */
    public static List<RowData> getRows(long userId, String field, String where) {
        List<RowData> lines = new ArrayList<RowData>();
        Cursor aCursor = null;

        // Get the day of the week as number (1-7 with Monday = 1)
        Calendar c = Calendar.getInstance();
        c.setTime(DateOp.getDateValue(field));
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the subtraction gives Wednesday 4 -
        // 1 = 3 but Sunday 0, which is moved to 7.
        if (dayOfWeek == 0) dayOfWeek = 7;

        String lSelection = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
        if (where.length() > 0) lSelection += " AND " + where;
        lSelection += " AND (";
        lSelection += "(";
        // This branch keeps weekly pattern rows of this user or of all users (UserId 0) for that
        // weekday, returned alongside the dated rows.
        lSelection += Columns.IsPartOfStandardWorkWeek.toString() + " = 'Yes'";
        lSelection += " AND (" + Columns.UserId.toString() + " = " + userId + " OR " + Columns.UserId.toString() + " = 0)";
        // The weekday becomes the last digit of a January 1900 date (1900-01-01 was a Monday), so
        // a Friday gives the pattern '1900-01-05%'.
        lSelection += " AND " + Columns.DateFrom.toString() + " LIKE '1900-01-0" + String.valueOf(dayOfWeek) + "%'";
        lSelection += ")";
        lSelection += " OR (";
        // The dated branch matches only rows whose DateFrom text begins with field, so a row that
        // started on an earlier day and runs through this day is not returned here.
        lSelection += Columns.DateFrom.toString() + " LIKE ?";
        lSelection += " AND (";
        lSelection += Columns.UserId.toString() + " = " + userId + " OR " + Columns.UserId.toString() + " = 0";
        lSelection += ")";
        lSelection += ")";
        lSelection += ")";
        String[] lSelectionArgs = new String[]{field + "%"};

        try {
            aCursor = SQLiteDatabaseAdapter.getDatabase().query("UserSchedule", RowData.CURSOR_COLUMNS, lSelection,
                    lSelectionArgs, null, null, null);
            if (aCursor != null && aCursor.moveToFirst()) {
                do {
                    RowData rowData = new RowData();
                    rowData.readData(aCursor);
                    lines.add(rowData);
                } while (aCursor.moveToNext());
            }
        } catch (Exception e) {
            LogHelper.LogError("UserScheduleOp.getRows(...) error.", e);
        } finally {
            if (aCursor != null)
                aCursor.close();
        }

        return lines;
    }

    /**
     * The result holds the weekly rows for that weekday first, then the dated rows of UserId 0,
     * then those of the user, with no sorting. If userId is 0, both dated-row loops read the same
     * rows, so each one appears twice.
     */
    public static List<RowData> getScheduleRows(long userId, String computedOn) {
        List<RowData> lines = new ArrayList<RowData>();
        boolean iPattern = false;
        Date dComputedOn = DateOp.getDateValue(computedOn);

        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(dComputedOn);

	    /* Get the schedule pattern */
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        for (RowData aData : getRowsWeeklyScheduleUser(userId)) {
            c.setTime(DateOp.getDateValue(aData.getDateFrom()));
            if (dayOfWeek == c.get(Calendar.DAY_OF_WEEK)) {
                lines.add(aData);
                iPattern = true;
            }
        }
        // The fallback runs only when none of the user's weekly rows falls on this weekday, so a
        // user with pattern rows for other days still gets the UserId 0 pattern for this one.
        if (!iPattern) {
		    /* Get the schedule pattern for all users*/
            for (RowData aData : getRowsWeeklyScheduleUser(0)) {
                c.setTime(DateOp.getDateValue(aData.getDateFrom()));
                if (dayOfWeek == c.get(Calendar.DAY_OF_WEEK)) {
                    lines.add(aData);
                }
            }
        }

	    /* Get all daily schedules for all users */
        for (RowData aData : getRowsDailyScheduleUser(0, computedOn)) {
            // The SQL in getRowsDailyScheduleUser only narrows rows to a two-day window. This
            // check keeps a row only if the parsed computedOn lies between DateOp.getShortDate of
            // DateFrom and of DateTo, with both ends included.
            if (dComputedOn.compareTo(DateOp.getShortDate(aData.getDateFrom())) >= 0
                    && dComputedOn.compareTo(DateOp.getShortDate(aData.getDateTo())) <= 0)
                lines.add(aData);
        }

	    /* Get all daily schedules */
        for (RowData aData : getRowsDailyScheduleUser(userId, computedOn)) {
            if (dComputedOn.compareTo(DateOp.getShortDate(aData.getDateFrom())) >= 0
                    && dComputedOn.compareTo(DateOp.getShortDate(aData.getDateTo())) <= 0)
                lines.add(aData);
        }

        return lines;
    }


    /**
     * Returns every live weekly row stored for exactly this UserId, with no weekday filter;
     * getScheduleRows does the weekday matching.
     */
    private static List<RowData> getRowsWeeklyScheduleUser(long userId) {
        List<RowData> lines = new ArrayList<RowData>();
        Cursor aCursor = null;

        String lSelection = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
        lSelection += " AND " + Columns.IsPartOfStandardWorkWeek.toString() + " = 'Yes'";
        lSelection += " AND " + Columns.UserId.toString() + " = " + userId;

        try {
            aCursor = SQLiteDatabaseAdapter.getDatabase().query("UserSchedule", RowData.CURSOR_COLUMNS, lSelection,
                    null, null, null, null);
            if (aCursor != null && aCursor.moveToFirst()) {
                do {
                    RowData rowData = new RowData();
                    rowData.readData(aCursor);
                    lines.add(rowData);
                } while (aCursor.moveToNext());
            }
        } catch (Exception e) {
            LogHelper.LogError("UserScheduleOp.getRowsWeeklyScheduleUser(...) error.", e);
        } finally {
            if (aCursor != null)
                aCursor.close();
        }

        return lines;
    }

    /**
     * Returns the live dated rows of exactly this UserId whose DateFrom–DateTo range overlaps the
     * window from computedOn to the next day.
     */
    private static List<RowData> getRowsDailyScheduleUser(long userId, String computedOn) {
        List<RowData> lines = new ArrayList<RowData>();
        Cursor aCursor = null;

        Date dateComputedOn = DateOp.getDateValue(computedOn);
        AppContext.getLicenseData().getTimeZone();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateComputedOn);
        // The upper bound is computedOn plus one calendar day in the default time zone, turned
        // back into text by DateOp.toShortString.
        calendar.add(Calendar.DATE, 1);
        String tomorrowComputedOn = DateOp.toShortString(calendar.getTime());

        String lSelection = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
        lSelection += " AND " + Columns.IsPartOfStandardWorkWeek.toString() + " = 'No'";
        lSelection += " AND " + Columns.UserId.toString() + " = " + userId;
        // This is the usual overlap test written in negated form: a row is dropped if it ends
        // before computedOn or starts after the next day. Because both comparisons are strict, a
        // row that starts exactly at the upper bound is still kept.
        lSelection += " AND NOT ( ";
        lSelection += String.format("    DATETIME(%s) < DATETIME(?)", Columns.DateTo.toString());
        lSelection += String.format(" OR DATETIME(%s) > DATETIME(?)", Columns.DateFrom.toString());
        lSelection += " ) ";
        String[] lSelectionArgs = new String[]{computedOn, tomorrowComputedOn};

        try {
            aCursor = SQLiteDatabaseAdapter.getDatabase().query("UserSchedule", RowData.CURSOR_COLUMNS, lSelection,
                    lSelectionArgs, null, null, null);
            if (aCursor != null && aCursor.moveToFirst()) {
                do {
                    RowData rowData = new RowData();
                    rowData.readData(aCursor);
                    lines.add(rowData);
                } while (aCursor.moveToNext());
            }
        } catch (Exception e) {
            LogHelper.LogError("UserScheduleOp.getRowsWeeklyScheduleUser(...) error.", e);
        } finally {
            if (aCursor != null)
                aCursor.close();
        }

        return lines;
    }

    /**
     * Lists the rows that pass DatabaseUtils.GENERIC_VALID_ID and have MutationDate at or after
     * beginDate, compared as text. It reads them with RowIdOp.RowData from the same CURSOR_COLUMNS
     * projection used for full rows.
     */
    public static List<RowIdOp.RowData> getUpdatedRowIdList(String beginDate) {
        RowIdOp.ListRowData lines = new RowIdOp.ListRowData();
        Cursor aCursor = null;

        String lSelection = DatabaseUtils.GENERIC_VALID_ID + " AND ";
        lSelection += "MutationDate >= ?";
        String[] lSelectionArgs = new String[]{beginDate};

        try {
            aCursor = SQLiteDatabaseAdapter.getDatabase().query("UserSchedule", RowData.CURSOR_COLUMNS, lSelection,
                    lSelectionArgs, null, null, null);
            if (aCursor != null && aCursor.moveToFirst()) {
                do {
                    RowIdOp.RowData rowData = new RowIdOp.RowData();
                    rowData.readData(aCursor);
                    lines.add(rowData);
                } while (aCursor.moveToNext());
            }
        } catch (Exception e) {
            LogHelper.LogError("UserScheduleOp.getUpdatedRowIdList error.", e);
        } finally {
            if (aCursor != null)
                aCursor.close();
        }

        return lines;
    }

    /**
     * Marks dated rows as deleted when DateTo is on or before the date 720 hours (30 days) ago. It
     * returns true if the statement ran and false if it threw. Weekly rows are never touched.
     */
    public static synchronized boolean cleanUp() {
        try {
            // date('now','-720 hours') yields only a YYYY-MM-DD string, so a DateTo that carries a
            // time on the cut-off day compares as greater and is kept. The cut-off is computed in
            // UTC, while DeletionDate is stamped in local time.
            SQLiteDatabaseAdapter.getDatabase().execSQL("UPDATE UserSchedule SET DeletionDate=DATETIME('now','localtime')"
                    + " WHERE DateTo <= date('now','-720 hours')"
                    + " AND IsPartOfStandardWorkWeek = 'No'");
            return true;
        } catch (Exception e) {
            LogHelper.LogError("Error thrown at UserScheduleOp.cleanUp", e);
            return false;
        }
    }

    /**
     * Holds one table row read from a cursor. Only this class can create instances or set fields,
     * so callers get read-only rows.
     */
    public static class RowData {

        /**
         * This projection is shared by every query in the class, including getUpdatedRowIdList, so
         * changing it changes what RowIdOp.RowData.readData sees.
         */
        private static final String[] CURSOR_COLUMNS = new String[]{Columns.RowId.toString(), Columns.ExtKey.toString(),
                Columns.MutationDate.toString(), Columns.UserId.toString(), Columns.TypeOfSchedule.toString(),
                Columns.DateFrom.toString(), Columns.DateTo.toString(), Columns.IsPartOfStandardWorkWeek.toString(),
                Columns.ReasonWhyUnavailable.toString(), Columns.Color.toString()};

        private long mRowId;
        private String mExtKey;
        private String mMutationDate;
        private long mUserId;
        private String mTypeOfSchedule;
        private String mDateFrom;
        private String mDateTo;
        /**
         * Stays null when the cursor lacks the column; otherwise it is true when the stored text
         * contains "yes" in any letter case.
         */
        private Boolean mIsPartOfStandardWorkWeek;
        private String mReasonWhyUnavailable;
        private String mColor;

        public long getRowId() {
            return mRowId;
        }

        private void setRowId(long aRowId) {
            mRowId = aRowId;
        }

        public String getExtKey() {
            return mExtKey;
        }

        private void setExtKey(String aExtKey) {
            mExtKey = aExtKey;
        }

        public String getMutationDate() {
            return mMutationDate;
        }

        private void setMutationDate(String aMutationDate) {
            mMutationDate = aMutationDate;
        }

        public long getUserId() {
            return mUserId;
        }

        private void setUserId(long aUserId) {
            mUserId = aUserId;
        }

        public String getTypeOfSchedule() {
            return mTypeOfSchedule;
        }

        private void setTypeOfSchedule(String aTypeOfSchedule) {
            mTypeOfSchedule = aTypeOfSchedule;
        }

        public String getDateFrom() {
            return mDateFrom;
        }

        private void setDateFrom(String aDateFrom) {
            mDateFrom = aDateFrom;
        }

        public String getDateTo() {
            return mDateTo;
        }

        private void setDateTo(String aDateTo) {
            mDateTo = aDateTo;
        }

        public Boolean getIsPartOfStandardWorkWeek() {
            return mIsPartOfStandardWorkWeek;
        }

        private void setIsPartOfStandardWorkWeek(Boolean aIsPartOfStandardWorkWeek) {
            mIsPartOfStandardWorkWeek = aIsPartOfStandardWorkWeek;
        }

        public String getReasonWhyUnavailable() {
            return mReasonWhyUnavailable;
        }

        private void setReasonWhyUnavailable(String aReasonWhyUnavailable) {
            mReasonWhyUnavailable = aReasonWhyUnavailable;
        }

        public String getColor() {
            return mColor;
        }

        private void setColor(String aColor) {
            mColor = aColor;
        }

        /**
         * A RowId of 0 means no row was loaded, as with the blank result of getRow.
         */
        public boolean getIsNew() {
            return (mRowId == 0);
        }

        /**
         * equals compares only RowId, so this is true exactly when RowId is 0 and agrees with
         * getIsNew.
         */
        public boolean getIsEmpty() {
            return this.equals(new RowData());
        }

        private RowData() {
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (obj.getClass() != getClass())
                return false;

            RowData rhs = (RowData) obj;
            return new EqualsBuilder()
                    .append(this.getRowId(), rhs.getRowId()).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(this.getRowId()).toHashCode();
        }

        /**
         * Copies the cursor's current row by column name. A column missing from the cursor gives
         * index -1 and is skipped, which leaves that field at 0, null or the Boolean null.
         */
        private void readData(Cursor aCursor) {
            int index = -1;

            index = aCursor.getColumnIndex(Columns.RowId.toString());
            if (index >= 0)
                setRowId(aCursor.getLong(index));

            index = aCursor.getColumnIndex(Columns.ExtKey.toString());
            if (index >= 0)
                setExtKey(aCursor.getString(index));

            index = aCursor.getColumnIndex(Columns.MutationDate.toString());
            if (index >= 0)
                setMutationDate(aCursor.getString(index));

            index = aCursor.getColumnIndex(Columns.UserId.toString());
            if (index >= 0)
                setUserId(aCursor.getLong(index));

            index = aCursor.getColumnIndex(Columns.TypeOfSchedule.toString());
            if (index >= 0)
                setTypeOfSchedule(aCursor.getString(index));

            index = aCursor.getColumnIndex(Columns.DateFrom.toString());
            if (index >= 0)
                setDateFrom(aCursor.getString(index));

            index = aCursor.getColumnIndex(Columns.DateTo.toString());
            if (index >= 0)
                setDateTo(aCursor.getString(index));

            index = aCursor.getColumnIndex(Columns.IsPartOfStandardWorkWeek.toString());
            if (index >= 0)
                setIsPartOfStandardWorkWeek(StringUtils.containsIgnoreCase(aCursor.getString(index), "yes"));

            index = aCursor.getColumnIndex(Columns.ReasonWhyUnavailable.toString());
            if (index >= 0)
                setReasonWhyUnavailable(aCursor.getString(index));

            index = aCursor.getColumnIndex(Columns.Color.toString());
            if (index >= 0)
                setColor(aCursor.getString(index));
        }

    }
}
