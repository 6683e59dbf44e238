/*
 * Reads and changes local Planning rows in the app's SQLite database and builds the outgoing
 * update messages for them. Query methods build WHERE clauses or full SELECT statements and pass
 * them to RowIdOp, which returns row-id lists; RowData loads one full row from a cursor.
 * Work-order progress is not kept in the Planning table but in memo entries keyed by the table
 * name and planning id: one holds the latest status, and others hold the time each status was set.
 * PlanningNotificationTask compares incoming planning XML with local rows and records unchanged
 * ids in a cache list and a shared-preferences string set. The cleanup methods soft-delete rows by
 * setting DeletionDate and stop early once the countdown watch they are given reports it has
 * finished.
 */
package com.dalnolia.app.dao;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.util.XmlHelper;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.services.NotificationHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlanningOp {

    /**
     * Key of the string set read from and written back to shared preferences in isPlanningChanged;
     * it holds the ids, as text, of plannings whose times matched the incoming data.
     */
    private static final String PLANNING_IDS_TO_SKIP_NOT_WORKED = "com.dalnolia.app.dao.PlanningOp.PlanningIdsToSkipNotWorked";
    /**
     * Key of the CacheStore entry holding a List<Long> with the same unchanged planning ids as
     * numbers.
     */
    private static final String PLANNING_IDS_TO_SKIP = "com.dalnolia.app.dao.PlanningOp.PlanningIdsToSkip";

    /**
     * Status names are used both as memo values and as memo keys. The WorkOrderStatus memo holds
     * the latest status name as its value, and each status other than ResetWorkOrder also gets a
     * memo keyed by its own name whose value is the time it was set.
     */
    public enum StatusWorkOrder {

        StartTravel,
        AbortTravel,
        ArrivedLocation,
        WorkOnWorkOrder,
        NotWorkedOnWorkOrder,
        EndWorkingOnWorkOrder,
        NoActionPermitted,
        FinishedWorkOrder,
        ResetWorkOrder,
        Pause
    }

    /**
     * Used as the table in every Planning query here and also as the memo table name, so status
     * memos are found by "Planning" plus the planning id.
     */
    private static final String DEFAULT_TABLE_NAME = "Planning";

    /**
     * Runnable with two modes: with a payload it compares that planning XML against local rows,
     * and with none it only broadcasts the launch-notification event.
     */
    public static class PlanningNotificationTask implements Runnable {

        /**
         * Never null: it stays empty unless the constructor receives a non-empty string, so run
         * needs only an emptiness check.
         */
        private String mBoContent = "";

        public PlanningNotificationTask(String boContent) {
            if (boContent != null && boContent.length() > 0) {
                mBoContent = boContent;
            }
        }

        @Override
        public void run() {
            try {
                // isPlanningChanged only updates the skip collections; this branch sends no
                // broadcast.
                if (!StringUtils.isEmpty(mBoContent)) {
                    isPlanningChanged(mBoContent);
                } else {
                    // No content: broadcast the launch notification event
                    Intent intent = new Intent(NotificationHandler.EVENT_LAUNCH_NOTIFICATION);
                    // A LocalBroadcastManager broadcast reaches only receivers registered in this
                    // app process.
                    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
                }
            } catch (Exception ex) {
                // Any exception, including a bad number in the XML, ends here and is logged, so
                // nothing propagates to whoever runs the task.
                LogHelper.LogError("PlanningNotificationTask error", ex);
            }
        }

    }

    /**
     * toString gives the SQL column name. It equals the constant name except for RowId, which is
     * overridden to "_id" so that the projections and WHERE clauses built from it match the row-id
     * column.
     */
    private enum Columns {
        RowId {
            @Override
            public String toString() {
                return "_id";
            }
        },

        MutationDate,
        WorkOrderId,
        UserId,
        PlannedStart,
        PlannedEnd,
        ClientAppointmentWindowStart,
        ClientAppointmentWindowEnd,
        WorkOrderStatus
    }

    /**
     * Columns sent only in the acceptance update message; RowData never reads them.
     */
    private enum BOColumns {
        UserIdAccepted,
        DateAccepted
    }

    /**
     * In-memory copy of one Planning row. The setters are private, so rows are filled only by
     * readData inside this class.
     */
    public static class RowData {

        /**
         * readData finds columns by name, so the order here does not matter. However, every column
         * that readData reads must be listed, because getColumnIndex returns -1 for a column that
         * is absent from the cursor.
         */
        private static final String[] CURSOR_COLUMNS = {
                Columns.RowId.toString(),
                Columns.MutationDate.toString(),
                Columns.WorkOrderId.toString(),
                Columns.UserId.toString(),
                Columns.PlannedStart.toString(),
                Columns.PlannedEnd.toString(),
                Columns.ClientAppointmentWindowStart.toString(),
                Columns.ClientAppointmentWindowEnd.toString(),
                Columns.WorkOrderStatus.toString(),
        };

        private long mRowId;
        private String mMutationDate;
        private long mWorkOrderId;
        private long mUserId;
        private String mPlannedStarted;
        private String mPlannedEnd;
        private String mClientAppointmentWindowStart;
        private String mClientAppointmentWindowEnd;
        private String mWorkOrderStatus;


        public long getRowId() {
            return mRowId;
        }

        private void setRowId(long rowId) {
            mRowId = rowId;
        }

        public String getMutationDate() {
            return mMutationDate;
        }

        private void setMutationDate(String mutationDate) {
            mMutationDate = mutationDate;
        }

        public long getWorkOrderId() {
            return mWorkOrderId;
        }

        private void setWorkOrderId(long workOrderId) {
            mWorkOrderId = workOrderId;
        }

        public long getUserId() {
            return mUserId;
        }

        private void setUserId(long userId) {
            mUserId = userId;
        }

        public String getPlannedStarted() {
            return mPlannedStarted;
        }

        private void setPlannedStarted(String plannedStarted) {
            mPlannedStarted = plannedStarted;
        }

        public String getPlannedEnd() {
            return mPlannedEnd;
        }

        private void setPlannedEnd(String plannedEnd) {
            mPlannedEnd = plannedEnd;
        }

        private void setClientAppointmentWindowStart(String clientAppointmentWindowStart) {
            mClientAppointmentWindowStart = clientAppointmentWindowStart;
        }

        private void setClientAppointmentWindowEnd(String clientAppointmentWindowEnd) {
            mClientAppointmentWindowEnd = clientAppointmentWindowEnd;
        }

        private void setWorkOrderStatus(String workOrderStatus) {
            mWorkOrderStatus = workOrderStatus;
        }

        /**
         * A row that was never filled from a cursor keeps mRowId at 0, which is how callers of
         * getRow detect a planning that is not stored locally.
         */
        public boolean getIsNew() {
            return mRowId == 0;
        }

        /**
         * Equality compares only the row id, so this is true exactly when the row id is 0, which
         * is the same result as getIsNew.
         */
        public boolean getIsEmpty() {
            RowData emptyRow = new RowData();
            return this.equals(emptyRow);
        }

        /**
         * Private, so outside code cannot create rows; getRow hands back such an empty instance
         * instead of null.
         */
        private RowData() {
        }

        /**
         * Equality and hash use only the row id, so two copies of the same row read at different
         * times compare equal even if their times or status differ.
         */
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
            RowData planningObject = (RowData) obj;
            return new EqualsBuilder().append(getRowId(), planningObject.getRowId()).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(getRowId()).toHashCode();
        }

        private void readData(Cursor cursor) {
            setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
            setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
            setWorkOrderId(cursor.getLong(cursor.getColumnIndex(Columns.WorkOrderId.toString())));
            setUserId(cursor.getLong(cursor.getColumnIndex(Columns.UserId.toString())));
            setPlannedStarted(cursor.getString(cursor.getColumnIndex(Columns.PlannedStart.toString())));
            setPlannedEnd(cursor.getString(cursor.getColumnIndex(Columns.PlannedEnd.toString())));
            setClientAppointmentWindowStart(cursor.getString(cursor.getColumnIndex(Columns.ClientAppointmentWindowStart.toString())));
            setClientAppointmentWindowEnd(cursor.getString(cursor.getColumnIndex(Columns.ClientAppointmentWindowEnd.toString())));
            setWorkOrderStatus(cursor.getString(cursor.getColumnIndex(Columns.WorkOrderStatus.toString())));
        }

        /**
         * Returns the planned duration in whole minutes, or 0 when reading or parsing either date
         * throws. Example: a start of 09:00:00 and an end of 10:30:45 differ by 5445 seconds, and
         * 5445 / 60 gives 90 after integer division, so the leftover 45 seconds are dropped.
         */
        public int calculatePlannedMinutes() {
            int timeInMinutes = 0;
            try {
                Date startDate = DateOp.getDateValue(getPlannedStarted());
                Date endDate = DateOp.getDateValue(getPlannedEnd());

                // Each time is cut to whole seconds before subtracting, so millisecond parts are
                // ignored on both sides.
                long diff = endDate.getTime() / 1000L - startDate.getTime() / 1000L;
                timeInMinutes = (int) diff / 60;
            } catch (Exception ex) {

            }
            return timeInMinutes;
        }

    }

    /**
     * Always returns a RowData and never null. When no row has this id, or the query throws, the
     * result keeps row id 0 and getIsNew is true.
     */
    public static RowData getRow(long rowId) {
        Cursor cursor = null;
        RowData row = new RowData();

        String whereClause = Columns.RowId.toString() + " = " + rowId;

        try {
            cursor = SQLiteDatabaseAdapter.getDatabase().query(DEFAULT_TABLE_NAME, RowData.CURSOR_COLUMNS, whereClause, null, null, null, null);

            // moveToFirst is false for an empty result, which leaves the row unread.
            if (cursor != null && cursor.moveToFirst()) {
                row.readData(cursor);
            }
        } catch (Exception ex) {
            LogHelper.LogError("PlanningOp.getRow(id) error.", ex);
        } finally {
            // The cursor is closed on every path, including after a logged exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return row;
    }

    /**
     * Stores the new status as the WorkOrderStatus memo. Once that memo saves, the method adds a
     * second memo that timestamps the change. A ResetWorkOrder request is dropped while the stored
     * status is NotWorkedOnWorkOrder, so a not-worked planning cannot be reset through this
     * method.
     */
    public static void updateWorkOrderStatus(long planningId, StatusWorkOrder status) {

        MemoOp.RowData memo = MemoOp.getRow(DEFAULT_TABLE_NAME, String.valueOf(planningId), Columns.WorkOrderStatus.toString());

        if (memo != null && memo.getMemoValue() != null) {
            if (memo.getMemoValue().equals(StatusWorkOrder.NotWorkedOnWorkOrder.toString())) {
                if (status == StatusWorkOrder.ResetWorkOrder) {
                    return;
                }
            }
        }


        // An existing status memo that has a value is overwritten in place; otherwise a new memo
        // row is created with addRow.
        if (memo != null && memo.getMemoValue() != null) {
            memo.setMemoValue(status.toString());
        } else {
            memo = MemoOp.addRow(DEFAULT_TABLE_NAME, Long.toString(planningId), Columns.WorkOrderStatus.toString(), status.toString());
        }

        // Timestamp memos are written only after the status memo saves, so no timestamp is
        // recorded for a status that failed to store.
        if (memo.save()) {
            try {

                // For example, StartTravel adds a memo keyed "StartTravel" whose value is the
                // current time in database format.
                if (status != StatusWorkOrder.ResetWorkOrder) {
                    String key = status.toString();

                    if (key != null) {
                        String value = DateOp.toDbString(new Date(Calendar.getInstance().getTimeInMillis()));
                        memo = MemoOp.addRow(DEFAULT_TABLE_NAME, Long.toString(planningId), key, value);
                        memo.save();
                    }
                } else {
                    // On reset, the timestamp goes to the WorkOrder memo table under the key
                    // FinishedWorkOrder. The work order id comes from getRow, so for a planning
                    // that is not stored locally it is 0.
                    Long workOrderId = getRow(planningId).getWorkOrderId();
                    memo = MemoOp.addRow("WorkOrder", Long.toString(workOrderId), StatusWorkOrder.FinishedWorkOrder.toString(), DateOp.toDbString(new Date(Calendar.getInstance().getTimeInMillis())));
                    memo.save();

                }
            } catch (Exception ex) {
                LogHelper.LogError("PlanningOp.updateWorkOrderStatus error.", ex);
            }
        }
    }

    /**
     * Returns the latest status name. When no status memo exists it returns a string of two single
     * quote characters, not an empty string, so that result never equals any StatusWorkOrder name.
     */
    public static String getWorkOrderStatus(long planningId) {

        MemoOp.RowData memo = MemoOp.getRow(DEFAULT_TABLE_NAME, String.valueOf(planningId), Columns.WorkOrderStatus.toString());
        if (memo != null && memo.getMemoValue() != null) {
            return memo.getMemoValue();
        } else {
            return "''";
        }
    }

    /**
     * Returns -1 when no row matches or the query throws, whereas a missing row read through
     * getRow reports work order id 0.
     */
    public static Long getWorkOrderId(long planningId) {
        long workOrderId = -1;
        Cursor cursor = null;
        try {
            cursor = SQLiteDatabaseAdapter.getDatabase().query(DEFAULT_TABLE_NAME, new String[]{Columns.WorkOrderId.toString()}, Columns.RowId.toString() + " = " + planningId, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                workOrderId = cursor.getLong(cursor.getColumnIndex(Columns.WorkOrderId.toString()));
            }
        } catch (Exception ex) {
            LogHelper.LogError("PlanningOp.getWorkOrderId error.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workOrderId;
    }

    public static List<RowIdOp.RowData> getRowIdList(long workOrderId, long userId) {
        // Matches both the work order and the user; this overload passes no explicit order.
        String whereClause = Columns.WorkOrderId.toString() + " = " + Long.toString(workOrderId) + " AND " + Columns.UserId.toString() + " = " + Long.toString(userId);
        return RowIdOp.getRowList(DEFAULT_TABLE_NAME, whereClause);
    }

    public static List<RowIdOp.RowData> getRowIdList(long workOrderId) {
        String whereClause = Columns.WorkOrderId.toString() + " = " + Long.toString(workOrderId);
        // Earliest planned start first. PlannedStart is compared as text, so the order follows the
        // order of the stored date strings.
        return RowIdOp.getRowList(DEFAULT_TABLE_NAME, whereClause, "PlannedStart COLLATE NOCASE ASC");
    }

    /**
     * Ids of the work orders at the location are joined with commas, so ids 4, 7 and 9 give
     * "WorkOrderId IN (4,7,9)". With no work orders the clause becomes "IN ()", which SQLite
     * accepts and which matches no row.
     */
    public static List<RowIdOp.RowData> getRowIdListFromLocationId(long locationId) {

        List<RowIdOp.RowData> workOrderList;
        String wo = "";
        workOrderList = WorkOrderOp.getRowIdList(locationId);
        for (int i = 0; i < workOrderList.size(); i++) {
            wo = wo + workOrderList.get(i).getRowId();
            if (i != workOrderList.size() - 1) {
                wo += ",";
            }
        }
        String whereClause = Columns.WorkOrderId.toString() + " IN (" + wo + ")";

        return RowIdOp.getRowList(DEFAULT_TABLE_NAME, whereClause, "PlannedStart COLLATE NOCASE ASC");
    }

    /**
     * Dates are compared as text. With date D, the first branch matches a PlannedStart that is
     * longer than D, begins with D and continues with a character below "Z", such as the "T" of a
     * time part. The second branch matches plannings that started at or before D and end after it.
     * The user filter uses the logged-in user id.
     */
    public static List<RowIdOp.RowData> getRowIdList(String date, long userId) {
        String datetime = date;
        // If the planned end of the planning was later than the selected date, the planning must also be returned
        String whereClause = "((PlannedStart > '" + datetime + "' AND PlannedStart < '" + datetime + "Z') OR (PlannedStart <= '" + datetime + "' AND PlannedEnd > '" + datetime + "')) AND UserId = " + AppPreferences.getLoggedInUserId();

        // Order list in ascending order
        RowIdOp.ListRowData plannings = RowIdOp.getRowList(DEFAULT_TABLE_NAME, whereClause, "PlannedStart COLLATE NOCASE ASC");
        // A planning is kept only if its work order has a nonzero location id, so each candidate
        // costs one work-order-id query and one work order lookup.
        RowIdOp.ListRowData result = new RowIdOp.ListRowData();

        for (RowIdOp.RowData rowDataItem : plannings) {
            long workOrderId = getWorkOrderId(rowDataItem.getRowId());
            long workOrderLocationId = WorkOrderOp.getRow(workOrderId).getLocationId();

            if (workOrderLocationId != 0) {
                result.add(rowDataItem);
            }
        }

        return result;
    }

    public static List<RowIdOp.RowData> getRowIdListColleagues(String date) {

        // The input is parsed and re-rendered with toShortString, and the result is used as the
        // start of the selected day in the DATETIME comparisons below.
        String datetime = DateOp.toShortString(DateOp.getDateValue(date));

        // Keeps other users' plannings that overlap the selected day: a row is kept unless it
        // starts at or after D plus one day, or ended before D. The inner join drops plannings
        // whose work order row is absent, and UserId must be above 0, so unassigned rows are
        // excluded here.
        String query =
                " SELECT P." + "[" + Columns.RowId.toString() + "]" +
                ", P." + "[" + Columns.MutationDate.toString() + "]" +

                        " FROM [" + DEFAULT_TABLE_NAME + "] P" +

                        " JOIN [WorkOrder] W" +
                        " ON P.[" + Columns.WorkOrderId.toString() + "] = W.[" + WorkOrderOp.WorkOrderColumns.RowId.toString() + "]" +

                        " WHERE " +
                        "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "P.[DeletionDate]") + // Is a valid planning row

                        " AND P.[" + Columns.UserId.toString() + "] > 0" + // Is linked to another user

                        " AND P.[" + Columns.UserId.toString() + "] != " + AppPreferences.getLoggedInUserId() + // Is NOT linked to the current active user

                        " AND NOT (" +
                        "  DATETIME(P.[" + Columns.PlannedStart.toString() + "]) >= DATETIME('" + datetime + "', '+1 day') " + // Starts after the selected day
                        " OR" +
                        "  DATETIME(P.[" + Columns.PlannedEnd.toString() + "]) < DATETIME('" + datetime + "')" + // Ended before the selected day
                        " )" +

                        " ORDER BY P.[" + Columns.PlannedStart.toString() + "],P.[" + Columns.PlannedEnd.toString() + "],P.[" + Columns.UserId.toString() + "],P.[" + Columns.RowId.toString() + "]";

        return RowIdOp.getRowListCustom(query);
    }

    /**
     * With colleagueV2 false, it keeps every planning that starts on or after the selected day,
     * with no upper bound. With colleagueV2 true, it applies the same one-day overlap test as the
     * date-only overload. Both modes include unassigned rows with UserId 0.
     */
    public static List<RowIdOp.RowData> getRowIdListColleagues(String date, boolean colleagueV2) {

        String datetime = DateOp.toShortString(DateOp.getDateValue(date));

        StringBuilder query = new StringBuilder();

        query.append(" SELECT P.[");
        query.append(Columns.RowId.toString());
        query.append("]");

        query.append(", P.[");
        query.append(Columns.MutationDate.toString());
        query.append("] ");

        query.append(" FROM [");
        query.append(DEFAULT_TABLE_NAME);
        query.append("] P ");

        query.append(" JOIN [");
        query.append("WorkOrder");
        query.append("] W ");
        query.append(" ON P.[");
        query.append(Columns.WorkOrderId.toString());
        query.append("] = W.[");
        query.append(WorkOrderOp.WorkOrderColumns.RowId.toString());
        query.append("] ");
        query.append(" WHERE ");

        // The replace qualifies the live-row condition with the Planning alias, so it tests
        // P.[DeletionDate] inside the join.
        query.append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "P.[DeletionDate]"));
        query.append(" AND P.[");
        query.append(Columns.UserId.toString());
        query.append("] >= 0 "); // Include the unassigned planning as well as the planning of colleagues
        query.append(" AND P.[");
        query.append(Columns.UserId.toString());
        query.append("] != ");
        query.append(AppPreferences.getLoggedInUserId());

        if (!colleagueV2) {
            query.append(" AND ( ");

            query.append(" DATETIME(P.[");
            query.append(Columns.PlannedStart.toString());
            query.append("]) >= DATETIME('");
            query.append(datetime);
            query.append("')) ");
        } else {
            query.append(" AND NOT ( ");

            query.append(" DATETIME(P.[");
            query.append(Columns.PlannedStart.toString());
            query.append("]) >= DATETIME('");
            query.append(datetime);
            query.append("', '+1 day') ");

            query.append(" OR ");

            query.append(" DATETIME(P.[");
            query.append(Columns.PlannedEnd.toString());
            query.append("]) < DATETIME('");
            query.append(datetime);
            query.append("') ");
            query.append(" ) ");
        }

        query.append(" ORDER BY");
        query.append(" P.[");
        query.append(Columns.PlannedStart.toString());
        query.append("]");

        query.append(",P.[");
        query.append(Columns.PlannedEnd.toString());
        query.append("]");

        query.append(",P.[");
        query.append(Columns.UserId.toString());
        query.append("]");

        query.append(",P.[");
        query.append(Columns.RowId.toString());
        query.append("]");

        return RowIdOp.getRowListCustom(query.toString());
    }


    /**
     * Returns the planning for the colleagues planning screen, filtered and sorted.
     *
     * @return the planning row ids, or null when the query fails
     */
    public static List<RowIdOp.RowData> getRowIdListColleaguesWithSort(String date, boolean colleagueV2, String filterOnTableName, String filterOnCollumn, String order, HashMap<String, String> filters) {
        // Builds the same base query as the colleagueV2 overload but adds inner joins to User,
        // Location and Customer. A planning is therefore returned only if all of those rows exist;
        // an unassigned planning with UserId 0 appears only if a User row with id 0 exists.
        String datetime = DateOp.toShortString(DateOp.getDateValue(date));

        StringBuilder q = new StringBuilder();

        /** Create query */
        q.append(" SELECT P.[_id], P.[MutationDate] ");
        /** Add table */
        q.append(" FROM [Planning] P ");
        q.append(" JOIN [WorkOrder] W ON P.[WorkOrderId] = W.[_id] ");
        q.append(" JOIN [User] U ON P.[UserId] = U.[_id] ");
        q.append(" JOIN [Location] L ON W.[LocationId] = L.[_id] ");
        q.append(" JOIN [Customer] C ON L.[CustomerId] = C.[_id] ");
        /** Where */
        q.append(" WHERE ");
        q.append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "P.[DeletionDate]"));
        q.append(" AND P.[");
        q.append(Columns.UserId.toString());
        q.append("] >= 0 "); // Include the unassigned planning as well as the planning of colleagues
        q.append(" AND P.[");
        q.append(Columns.UserId.toString());
        q.append("] != ");
        q.append(AppPreferences.getLoggedInUserId());

        if (!colleagueV2) {
            q.append(" AND ( ");
            q.append(" DATETIME(P.[");
            q.append(Columns.PlannedStart.toString());
            q.append("]) >= DATETIME('");
            q.append(datetime);
            q.append("')) ");
        } else {
            q.append(" AND NOT ( ");

            q.append(" DATETIME(P.[");
            q.append(Columns.PlannedStart.toString());
            q.append("]) >= DATETIME('");
            q.append(datetime);
            q.append("', '+1 day') ");

            q.append(" OR ");

            q.append(" DATETIME(P.[");
            q.append(Columns.PlannedEnd.toString());
            q.append("]) < DATETIME('");
            q.append(datetime);
            q.append("') ");
            q.append(" ) ");
        }


        /**
         * Filter
         */
        if (filters != null) {
            // Filter keys have the form Table.Column.ControlType. Values must be non-null, and an
            // empty value adds no condition. Each non-empty filter adds an AND condition.
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                String key = entry.getKey();
                String filter = entry.getValue();

                if (filter.length() > 0) {
                    String[] columnInfo = key.split("\\.");

                    String table = "";
                    if (columnInfo.length > 0) {
                        table = columnInfo[0];
                    }

                    String column = "";
                    if (columnInfo.length > 1) {
                        column = columnInfo[1];
                    }

                    String controlType = "";
                    if (columnInfo.length > 2) {
                        controlType = columnInfo[2];
                    }

                    // Vervang de string "Planning" met "P"
                    if (table.equals("Planning")) {
                        // Known table names become the aliases used in the FROM clause; any other
                        // name is kept as written.
                        table = "P";
                    } else if (table.equals("WorkOrder")) {
                        table = "W";
                    } else if (table.equals("User")) {
                        table = "U";
                    } else if (table.equals("Customer")) {
                        table = "C";
                    }

                    // controlType is empty when the key has fewer than three dot-separated parts,
                    // and that case falls through to the default LIKE match.
                    switch (controlType) {
                        /**
                         * TextView
                         */
                        case "TextView":
                            // Splits filter by space
                            String[] filters2 = filter.split("\\s+");
                            // Every whitespace-separated word must occur somewhere in the column,
                            // in any order: "north gate" adds LIKE '%north%' AND LIKE '%gate%'.
                            // Single quotes are doubled to keep the SQL literal intact. Leading
                            // whitespace yields an empty first word, whose '%%' pattern matches
                            // any non-null value.
                            for (String filters21 : filters2) {
                                q.append(" AND " + quoteIdentifier(table) + "." + quoteIdentifier(column) + " LIKE '%" + filters21.replace("'", "''") + "%'");
                            }
                            break;

                        /**
                         * DateTime
                         */
                        case "DateTime":
                            // If parsing fails, both bounds stay the raw filter text, so the range
                            // narrows to that exact value.
                            String dateFrom = filter;
                            String dateTo = filter;

                            try {
                                Date filterDate = DateOp.getDateValue(filter);

                                dateFrom = DateOp.toDbString(filterDate);

                                // The lower bound is the parsed filter value itself. The upper
                                // bound is 23:59:59.999 of the same day in the device's default
                                // time zone, so the range runs from the filter time to the end of
                                // that day.
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(filterDate);
                                cal.set(Calendar.HOUR_OF_DAY, 23);
                                cal.set(Calendar.MINUTE, 59);
                                cal.set(Calendar.SECOND, 59);
                                cal.set(Calendar.MILLISECOND, 999);
                                Date dateCalendar = cal.getTime();

                                dateTo = DateOp.toDbString(dateCalendar);
                            } catch (Exception ex) {
                                LogHelper.LogError("Error when filtering based on DateTime", ex);
                            }

                            q.append(" AND DATETIME(" + quoteIdentifier(table) + "." + quoteIdentifier(column) + ") >= DATETIME('" + dateFrom.replace("'", "''") + "')");
                            q.append(" AND DATETIME(" + quoteIdentifier(table) + "." + quoteIdentifier(column) + ") <= DATETIME('" + dateTo.replace("'", "''") + "')");

                            break;

                        default:
                            q.append(" AND " + quoteIdentifier(table) + "." + quoteIdentifier(column) + " LIKE '%" + filter.replace("'", "''") + "%'");
                            break;
                    }
                }
            }
        }

        /**
         * Sort on selected column
         */
        if (filterOnTableName.isEmpty() || filterOnCollumn.isEmpty()) {
            // Without both a sort table and a sort column, the default order is used: planned
            // start, planned end, user, row id, the same as the other colleague queries. Both
            // arguments must be non-null.
            q.append(" ORDER BY");

            q.append(" P.[");
            q.append(Columns.PlannedStart.toString());
            q.append("]");

            q.append(",P.[");
            q.append(Columns.PlannedEnd.toString());
            q.append("]");

            q.append(",P.[");
            q.append(Columns.UserId.toString());
            q.append("]");

            q.append(",P.[");
            q.append(Columns.RowId.toString());
            q.append("]");
        } else {
            String tableName;

            // Sort tables map to their aliases. Any other name, including Location, sorts on the
            // Planning alias P.
            if (filterOnTableName.equals("WorkOrder")) {
                tableName = "W";
            } else if (filterOnTableName.equals("User")) {
                tableName = "U";
            } else if (filterOnTableName.equals("Customer")) {
                tableName = "C";
            } else {
                tableName = "P";
            }

            // Only ASC or DESC, in any letter case, is kept. Anything else leaves the direction
            // empty, which SQLite treats as ascending.
            String direction = order == null ? "" : order.trim();
            if (!direction.equalsIgnoreCase("ASC") && !direction.equalsIgnoreCase("DESC")) {
                direction = "";
            }

            q.append(" ORDER BY " + tableName + "." + quoteIdentifier(filterOnCollumn) + " " + direction);
        }

        // Returns null rather than an empty list when the query throws, so callers must check for
        // null.
        List<RowIdOp.RowData> result = new ArrayList<>();
        try {
            // Voer query uit en haal cursors op
            result = RowIdOp.getRowListCustom(q.toString());
        } catch (Exception se) {
            LogHelper.LogError("PlanningOp.getRowIdListColleaguesWithSort exception while collecting planning rowid list", se);
            result = null;
        }

        return result;
    }

    /**
     * Wraps a name in double quotes and doubles any embedded double quote, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Works like the single-date overload, but the window closes at secondDate: a planning matches
     * if it starts after firstDate and before secondDate followed by "Z", or if it started by
     * firstDate and is still running. The location id is read through WorkOrderOp.getLocationId.
     */
    public static List<RowIdOp.RowData> getRowIdList(String firstDate, String secondDate, long userId) {
        String begindatetime = firstDate;
        String enddatetime = secondDate;
        String whereClause = "((PlannedStart > '" + begindatetime + "' AND PlannedStart < '" + enddatetime + "Z') OR (PlannedStart <= '" + begindatetime + "' AND PlannedEnd > '" + begindatetime + "')) AND UserId = " + AppPreferences.getLoggedInUserId();
        // Order list in ascending order
        RowIdOp.ListRowData plannings = RowIdOp.getRowList(DEFAULT_TABLE_NAME, whereClause, "PlannedStart COLLATE NOCASE ASC");
        RowIdOp.ListRowData result = new RowIdOp.ListRowData();

        for (RowIdOp.RowData rowDataItem : plannings) {
            long workOrderId = getWorkOrderId(rowDataItem.getRowId());
            long workOrderLocationId = WorkOrderOp.getLocationId(WorkOrderOp.getRow(workOrderId).getRowId());

            if (workOrderLocationId != 0) {
                result.add(rowDataItem);
            }
        }

        return result;
    }

    /**
     * MutationDate is compared as text against the given date. Results come earliest planned start
     * first, and the list is empty when the query throws.
     */
    public static List<RowIdOp.RowData> getUpdatedRowIdList(String date) {
        List<RowIdOp.RowData> list = new RowIdOp.ListRowData();

        String whereClause = DatabaseUtils.GENERIC_VALID_ID + " AND ";
        whereClause += "MutationDate >= '" + date + "'";

        Cursor cursor = null;

        try {
            cursor = SQLiteDatabaseAdapter.getDatabase().query(DEFAULT_TABLE_NAME, RowData.CURSOR_COLUMNS, whereClause, null, null, null, "PlannedStart COLLATE NOCASE ASC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RowIdOp.RowData rowId = new RowIdOp.RowData();
                    rowId.readData(cursor);

                    list.add(rowId);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            LogHelper.LogError("PlanningOp.getUpdatedRowIdList error.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    public static List<RowIdOp.RowData> getRowIdListWithDeleted(String date, long userId) {
        String datetime = date;
        // Unchecked cast: the cached list must hold PlanningOp.RowData items, or reading an item
        // throws ClassCastException.
        List<RowData> deleted = (List<RowData>) CacheStore.get("NotificationHandler.deletedPlannings");
        StringBuilder whereClause = new StringBuilder(); // Zoek alle records (deleted & valid)

        // The outer parentheses keep the day and user conditions together, so the OR below adds
        // cached deleted ids whatever their date or user.
        whereClause.append("(");

        whereClause.append("((PlannedStart > '");
        whereClause.append(datetime);
        whereClause.append("' AND PlannedStart < '");
        whereClause.append(datetime);
        whereClause.append("Z')");
        whereClause.append(" OR (PlannedStart <= '");
        whereClause.append(datetime);
        whereClause.append("' AND PlannedEnd > '");
        whereClause.append(datetime);
        whereClause.append("'))");

        whereClause.append(" AND UserId = ");
        whereClause.append(AppPreferences.getLoggedInUserId());
        whereClause.append(")");

        if (deleted != null && !deleted.isEmpty()) { // haal deleted objecten erbij
            whereClause.append(" OR ");
            whereClause.append(Columns.RowId.toString());
            whereClause.append(" IN (");
            for (int x = 0; x < deleted.size(); x++) {
                RowData item = deleted.get(x);
                whereClause.append(item.getRowId());
                // A separator goes only between ids, so ids 3 and 8 give "_id IN (3, 8)".
                if (x < deleted.size() - 1)
                    whereClause.append(", ");
            }
            whereClause.append(")");
        }

        RowIdOp.ListRowData plannings = RowIdOp.getRowList(DEFAULT_TABLE_NAME, whereClause.toString(), "PlannedStart COLLATE NOCASE ASC");
        RowIdOp.ListRowData result = new RowIdOp.ListRowData();

        for (RowIdOp.RowData rowDataItem : plannings) {
            WorkOrderOp.RowData r = WorkOrderOp.getRow(getWorkOrderId(rowDataItem.getRowId()));
            // Only plannings whose work order has a reported-finished user id of 0 are returned.
            if (r.getReportedFinishedUserId() == 0) {
                result.add(rowDataItem);
            }
        }

        return result;
    }

    /**
     * Returns the planning rows that are in the cached lists of deleted, updated and inserted plannings.
     */
    public static List<RowIdOp.RowData> getRowIdListChangedPlannings() {
        List<RowData> deleted = (List<RowData>) CacheStore.get("NotificationHandler.deletedPlannings");
        List<RowData> updated = (List<RowData>) CacheStore.get("NotificationHandler.updatedPlannings");
        List<RowData> inserted = (List<RowData>) CacheStore.get("NotificationHandler.insertedPlannings");
        StringBuilder whereClause = new StringBuilder(); // Zoek alle records (deleted & valid)
        // "0=1 OR" adds nothing to the match. The comparison against this bare prefix tells
        // whether an id has already been written, and so whether a comma must come before the next
        // list. Example: deleted [3], updated empty and inserted [5, 6] give "0=1 OR (_id IN (3,
        // 5, 6))". When all three lists are empty the clause ends in "IN ()", which matches
        // nothing.
        whereClause.append("0=1 OR (");
        whereClause.append(Columns.RowId.toString());
        whereClause.append(" IN (");

        if (deleted != null && !deleted.isEmpty()) { // haal deleted objecten erbij
            for (int x = 0; x < deleted.size(); x++) {
                RowData item = deleted.get(x);
                whereClause.append(item.getRowId());
                if (x < deleted.size() - 1) {
                    whereClause.append(", ");
                }
            }
        }

        if (updated != null && updated.size() != 0) { // haal updated objecten erbij
            if (!whereClause.toString().equals("0=1 OR (" + Columns.RowId.toString() + " IN ("))
                whereClause.append(", ");
            for (int x = 0; x < updated.size(); x++) {
                RowData item = updated.get(x);
                whereClause.append(item.getRowId());
                if (x < updated.size() - 1)
                    whereClause.append(", ");
            }
        }

        if (inserted != null && inserted.size() != 0) { // haal inserted objecten erbij
            if (!whereClause.toString().equals("0=1 OR (" + Columns.RowId.toString() + " IN ("))
                whereClause.append(", ");
            for (int x = 0; x < inserted.size(); x++) {
                RowData item = inserted.get(x);
                whereClause.append(item.getRowId());
                if (x < inserted.size() - 1)
                    whereClause.append(", ");
            }
        }

        whereClause.append("))");

        // An id present in more than one list is still returned once, because IN tests membership
        // per row.
        List<RowIdOp.RowData> plannings = RowIdOp.getRowList(DEFAULT_TABLE_NAME, whereClause.toString(), "PlannedStart COLLATE NOCASE ASC");
        RowIdOp.ListRowData result = new RowIdOp.ListRowData();
        for (RowIdOp.RowData rowDataItem : plannings) {
            WorkOrderOp.RowData r = WorkOrderOp.getRow(getWorkOrderId(rowDataItem.getRowId()));
            // As in getRowIdListWithDeleted, plannings whose work order has a reported-finished
            // user are dropped.
            if (r.getReportedFinishedUserId() == 0) {
                result.add(rowDataItem);
            }
        }

        return result;
    }

    /**
     * Builds one line per action memo: the translated key, ": ", and the formatted date. The
     * WorkOrderStatus memo is skipped because its value is a status name, and ResetWorkOrder keys
     * are skipped as well.
     */
    public static String getMemoActionsText(long planningId) {

        StringBuilder sb = new StringBuilder();
        List<MemoOp.RowData> memoList = MemoOp.getRowList(PlanningOp.DEFAULT_TABLE_NAME, Long.toString(planningId));
        // Falls back to "\n" when the line.separator property is unset.
        final String separator = System.getProperty("line.separator", "\n");
        for (MemoOp.RowData memo : memoList) {
            if (!memo.getMemoKey().equals("WorkOrderStatus")) {
                if (memo != null && !memo.getMemoKey().equals(PlanningOp.StatusWorkOrder.ResetWorkOrder.name())) {
                    sb.append(AppPreferences.getTranslation(memo.getMemoKey()));
                    sb.append(": ");
                    sb.append(DateOp.RegionalSettingsTextFormatter.formatDate(memo.getMemoValue()));
                    sb.append(separator);
                }
            }

        }

        if (sb.length() == 0) {
            sb.append(AppPreferences.getTranslation("There are no registered actions."));
        }

        return sb.toString();
    }

    /**
     * Passes row id 0, unlike the other compose methods, and sets UserId to the logged-in user.
     * The client appointment window copies the planned start and end.
     */
    public static String composeSingleTableUpdateMessage(final long workOrderId, final Date plannedStart, final Date plannedEnd) {

        Map<String, String> memberValues = new HashMap<>();

        memberValues.put(Columns.UserId.toString(), Long.toString(AppPreferences.getLoggedInUserId()));
        memberValues.put(Columns.WorkOrderId.toString(), Long.toString(workOrderId));
        memberValues.put(Columns.PlannedStart.toString(), DateOp.toDbString(plannedStart));
        memberValues.put(Columns.PlannedEnd.toString(), DateOp.toDbString(plannedEnd));
        memberValues.put(Columns.ClientAppointmentWindowStart.toString(), DateOp.toDbString(plannedStart));
        memberValues.put(Columns.ClientAppointmentWindowEnd.toString(), DateOp.toDbString(plannedEnd));
        return MASendDAO.composeSingleTableUpdateMessage(DEFAULT_TABLE_NAME, 0L, memberValues);
    }

    /**
     * Sends only the times for an existing row; the appointment window mirrors the planned times.
     */
    public static String composePlanningTableUpdateMessage(long rowId, final Date plannedStart, final Date plannedEnd) {

        Map<String, String> memberValues = new HashMap<>();

        memberValues.put(Columns.PlannedStart.toString(), DateOp.toDbString(plannedStart));
        memberValues.put(Columns.PlannedEnd.toString(), DateOp.toDbString(plannedEnd));
        memberValues.put(Columns.ClientAppointmentWindowStart.toString(), DateOp.toDbString(plannedStart));
        memberValues.put(Columns.ClientAppointmentWindowEnd.toString(), DateOp.toDbString(plannedEnd));
        return MASendDAO.composeSingleTableUpdateMessage(DEFAULT_TABLE_NAME, rowId, memberValues);
    }

    /**
     * Changes only PlannedEnd; the appointment window is left out of the message.
     */
    public static String composePlanningTableUpdateMessage(long rowId, final Date plannedEnd) {

        Map<String, String> memberValues = new HashMap<>();

        memberValues.put(Columns.PlannedEnd.toString(), DateOp.toDbString(plannedEnd));

        return MASendDAO.composeSingleTableUpdateMessage(DEFAULT_TABLE_NAME, rowId, memberValues);
    }


    public static String composeSingleTableUpdateMessagePlanningAccepted(long rowId, final long UserIdAccepted, final Date DateAccepted) {

        Map<String, String> memberValues = new HashMap<>();

        memberValues.put(BOColumns.UserIdAccepted.toString(), Long.toString(UserIdAccepted));
        memberValues.put(BOColumns.DateAccepted.toString(), DateOp.toDbString(DateAccepted));

        return MASendDAO.composeSingleTableUpdateMessage(DEFAULT_TABLE_NAME, rowId, memberValues);
    }

    /**
     * Writes the local times with toXmlString, whereas the outgoing messages above format dates
     * with toDbString. It returns true whenever execSQL does not throw, including when no row has
     * this id.
     */
    public static boolean updateLocalPlanningTimes(long rowId, final Date plannedStart, final Date plannedEnd) {
        try {
            String query = "UPDATE " +
                    DEFAULT_TABLE_NAME +
                    " SET " +
                    Columns.PlannedStart.toString() + " = '" + DateOp.toXmlString(plannedStart) + "', " +
                    Columns.PlannedEnd.toString() + " = '" + DateOp.toXmlString(plannedEnd) + "'" +
                    " WHERE " + Columns.RowId.toString() + " = " + rowId;

            SQLiteDatabaseAdapter.getDatabase().execSQL(query);

            return true;
        } catch (Exception ex) {
            LogHelper.LogError("Error thrown at PlanningOp.updateLocalPlanningTimes", ex);
            return false;
        }
    }

    public static boolean updateLocalPlanningTimes(long rowId, final Date plannedEnd) {
        try {
            String query = "UPDATE " +
                    DEFAULT_TABLE_NAME +
                    " SET " +
                    Columns.PlannedEnd.toString() + " = '" + DateOp.toXmlString(plannedEnd) + "'" +
                    " WHERE " + Columns.RowId.toString() + " = " + rowId;

            SQLiteDatabaseAdapter.getDatabase().execSQL(query);

            return true;
        } catch (Exception ex) {
            LogHelper.LogError("Error thrown at PlanningOp.updateLocalPlanningTimes", ex);
            return false;
        }
    }

    /**
     * Soft delete: the row stays, but its DeletionDate is set from DateOp.getTODAY(). The queries
     * here treat a row as live only while DeletionDate is before the 1925 value they compare
     * against, so this row drops out of them.
     */
    public static boolean deleteLocalPlanning(long rowId) {
        try {
            String query = "UPDATE " +
                    DEFAULT_TABLE_NAME +
                    " SET DeletionDate = '" + DateOp.toXmlString(DateOp.getTODAY()) + "'" +
                    " WHERE " + Columns.RowId.toString() + " = " + rowId;

            SQLiteDatabaseAdapter.getDatabase().execSQL(query);

            return true;
        } catch (Exception ex) {
            LogHelper.LogError("Error thrown at PlanningOp.deleteLocalPlanning", ex);
            return false;
        }
    }


    // Gebruik 1000ms als precisie om de gelijkheid te bepalen
    private static void isPlanningChanged(String bo) {
        // Reads Row elements holding Id, PlannedStart and PlannedEnd. For each row found locally,
        // the id is added to both skip collections when both times match within 1000 ms, and
        // removed from them otherwise. Rows that lack an element or are not stored locally leave
        // both collections unchanged. Both collections are stored at the end, even when the XML
        // does not parse.
        List<Long> plnIdList = (List<Long>) CacheStore.get(PLANNING_IDS_TO_SKIP);
        Set<String> planningNotChangedIds = AppPreferences.sharedPreferences().getStringSet(PLANNING_IDS_TO_SKIP_NOT_WORKED, new HashSet<String>());

        if (plnIdList == null) {
            plnIdList = new ArrayList<>();
        }

        Document d = XmlHelper.parseXml(bo);
        if (d != null) {
            NodeList rows = XmlHelper.getElements("Row", d.getDocumentElement());
            String pStart = "";
            String pEnd = "";
            long pId = 0;
            for (int x = 0; x < rows.getLength(); x++) {
                Element row = (Element) rows.item(x);
                // Values are reset for each Row, so a row that lacks an element never inherits the
                // previous row's value.
                pStart = "";
                pEnd = "";
                pId = 0;
                Element id = XmlHelper.getElement("Id", row);
                if (id != null) {
                    // A non-numeric Id throws NumberFormatException, which leaves the method
                    // before either collection is stored.
                    pId = Long.valueOf(XmlHelper.getElementData(id));
                }

                Element plannedStart = XmlHelper.getElement("PlannedStart", row);
                if (plannedStart != null) {
                    pStart = XmlHelper.getElementData(plannedStart);
                }

                Element plannedEnd = XmlHelper.getElement("PlannedEnd", row);
                if (plannedEnd != null) {
                    pEnd = XmlHelper.getElementData(plannedEnd);
                }

                if (pId > 0 && !pEnd.isEmpty() && !pStart.isEmpty()) {
                    RowData localPlanningRow = getRow(pId);
                    // getRow never returns null, so getIsNew is the check that actually detects a
                    // planning absent from the local table.
                    if (localPlanningRow != null && !localPlanningRow.getIsNew()) {

                        long ms_PlanningRowEnd = DateOp.getDateValue(localPlanningRow.getPlannedEnd()).getTime();
                        long ms_PlanningRowStart = DateOp.getDateValue(localPlanningRow.getPlannedStarted()).getTime();
                        long ms_Row_Planning_End = DateOp.getDateValue(pEnd).getTime();
                        long ms_Row_Planning_Start = DateOp.getDateValue(pStart).getTime();

                        // Times within 1000 ms are treated as unchanged
                        if ((Math.abs(ms_PlanningRowEnd - ms_Row_Planning_End) < 1000) && (Math.abs(ms_PlanningRowStart - ms_Row_Planning_Start) < 1000)) {
                            // Example: a local end of 10:00:00.000 and an incoming end of
                            // 10:00:00.800 differ by 800 ms and count as unchanged, while a
                            // difference of exactly 1000 ms counts as changed.
                            if (!plnIdList.contains(pId))
                                plnIdList.add(pId);
                            planningNotChangedIds.add(String.valueOf(pId));
                        } else {
                            // pId is a long, so this boxes it to Long and removes by value rather
                            // than by index.
                            if (plnIdList.contains(pId))
                                plnIdList.remove(pId);

                            if (planningNotChangedIds.contains(String.valueOf(pId)))
                                planningNotChangedIds.remove(String.valueOf(pId));
                        }
                    }
                }
            }
        }

        // The list is written back even when it was created empty above, so the cache entry exists
        // after every run that reaches this point.
        CacheStore.set(PLANNING_IDS_TO_SKIP, plnIdList);
        AppPreferences.updateSharedPreferences(PLANNING_IDS_TO_SKIP_NOT_WORKED, planningNotChangedIds);
    }

    public static synchronized boolean cleanUp(final CountdownWatch cdw) {
        try {

            // The subquery selects up to 100 live rows whose PlannedEnd is at or before
            // date('now') minus the configured number of hours. date() yields a UTC date without a
            // time, and the comparison is textual, so a planning qualifies only when its end date
            // is earlier than that day.
            String r = " SELECT _id FROM " + DEFAULT_TABLE_NAME + " WHERE DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND PlannedEnd <= date('now','-" + GeneralSettingsOp.getRow().getWorkorderAndPlanningsCleanupThresholdInHours() + " hours') LIMIT 100 ";
            String whereClause = " _id IN (" + r + ") ";

            boolean stop = false;

            // Mark rows as deleted in batches of 100 until none are left or the watch has finished
            do {
                // Rows marked in one pass get a current DeletionDate, so they fail the live-row
                // test and the next pass picks the next batch. The watch is checked only after a
                // batch, so at least one batch always runs.
                int records = SQLiteDatabaseAdapter.updateRow(DEFAULT_TABLE_NAME,
                        whereClause,
                        new String[]{"DeletionDate"},
                        new String[]{DateOp.toDbString(new Date(Calendar.getInstance().getTimeInMillis()))});

                // A count of zero or less means no rows are left to mark, which ends the loop.
                if (records <= 0) {
                    stop = true;
                }

                if (cdw.getIsFinished()) {
                    stop = true;
                }
            } while (!stop);

            return true;
        } catch (Exception ex) {
            LogHelper.LogError("Error thrown at PlanningOp.cleanUp", ex);
            return false;
        }
    }

    /**
     * Marks live plannings whose WorkOrderId matches no WorkOrder row as deleted, one UPDATE per
     * row. Only the lookup is inside the try, so exceptions from the UPDATE statements are not
     * caught here. When the watch finishes it returns true, leaving the remaining orphans for a
     * later call.
     */
    public static synchronized boolean cleanUpOrphans(final CountdownWatch cdw) {
        List<RowIdOp.RowData> list = new RowIdOp.ListRowData();

        final String query = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND " + Columns.WorkOrderId.toString() + " not in (select _id from WorkOrder)"; // Vind alle orphans van planningen op verwijderde workorders
        try {
            list = RowIdOp.getRowList(DEFAULT_TABLE_NAME, query);
        } catch (Exception ex) {
            LogHelper.LogError("Error thrown at PlanningOp.cleanUpOrphans", ex);
            return false;
        }

        for (RowIdOp.RowData l : list) {

            // The watch is checked before each row, so an already finished watch marks nothing
            // further.
            if (cdw.getIsFinished()) {
                return true;
            }

            String updatedDelete =
                    "UPDATE " + PlanningOp.DEFAULT_TABLE_NAME +
                            " SET DeletionDate=DATETIME('now','localtime')" +
                            " WHERE _id = " + l.getRowId();
            SQLiteDatabaseAdapter.getDatabase().execSQL(updatedDelete);
        }

        return true;
    }

}
