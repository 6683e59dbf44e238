/*
 * Stores free-form key/value memos in the Memo table, each tied to a row of another table by table
 * name and row id. RowData holds one memo: the static getRow methods fill it from a cursor through
 * readData, addRow builds an unsaved one, and save inserts it when its row id is 0 or updates it
 * otherwise. The list, delete and clean-up methods build SQL selections from table name and row id
 * and run them on SQLiteDatabaseAdapter's database. The query methods log or print exceptions and
 * return what they have, often an empty object or list, instead of throwing.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 *
 * Data class for common memo's
 *
 */
public class MemoOp {

    /**
     * Maps each column to its SQL name: RowId, MemoKey and MemoValue override toString to give
     * _id, Key and Value, while TableName and TableRowId use the constant's own name. Every query
     * in this class builds column names through toString, so renaming a constant changes the SQL.
     */
    private enum Columns {
        RowId {
            @Override
            public String toString() {
                return "_id";
            }
        },
        TableName,
        TableRowId,
        MemoKey {
            @Override
            public String toString() {
                return "Key";
            }
        },
        MemoValue {
            @Override
            public String toString() {
                return "Value";
            }
        }
    }

    /**
     * One Memo row. A fresh instance has row id 0 and null strings, and the setters turn null into
     * an empty string, so only an instance that never went through a setter can be empty.
     */
    public static class RowData {
        /**
         * Columns requested by each query in this class; readData finds them by name, not by
         * position.
         */
        private static final String[] CURSOR_COLUMNS = {Columns.RowId.toString(), Columns.TableName.toString(), Columns.TableRowId.toString(),
                Columns.MemoKey.toString(), Columns.MemoValue.toString()};
        /**
         * Stays 0 until the row is read from the database; getIsNew and save depend on that.
         */
        long mRowId;
        String mTableName;
        String mTableRowId;
        String mMemoKey;
        String mMemoValue;



        public boolean getIsNew() {
            // The Long is unboxed, so this is a plain numeric test of the row id against 0.
            return mRowId == Long.valueOf(0);
        }

        public boolean getIsEmpty() {
            // True only when all five fields match a new instance: row id 0 and all four strings
            // still null. A getRow lookup that finds nothing returns exactly that, while an object
            // built by addRow has at least empty strings and is not empty.
            return equals(new RowData());
        }

        public long getRowId() {
            return mRowId;
        }

        private void setRowId(long rowId) {
            this.mRowId = rowId;
        }

        public String getTableName() {
            return mTableName;
        }

        private void setTableName(String tableName) {
            this.mTableName = tableName == null ? "" : tableName;
        }

        public String getTableRowId() {
            return mTableRowId;
        }

        private void setTableRowId(String tableRowId) {
            this.mTableRowId = tableRowId == null ? "" : tableRowId;
        }

        public String getMemoKey() {
            return mMemoKey;
        }

        private void setMemoKey(String memoKey) {
            this.mMemoKey = memoKey == null ? "" : memoKey;
        }

        public String getMemoValue() {
            return mMemoValue;
        }

        /**
         * Public, unlike the other setters, so callers can change just the value of a loaded memo
         * before calling save.
         */
        public void setMemoValue(String memoValue) {
            this.mMemoValue = memoValue == null ? "" : memoValue;
        }

        private RowData() {}

        private RowData(String tableName, String tableRowId, String memoKey, String memoValue) {
            this.setTableName(tableName);
            this.setTableRowId(tableRowId);
            this.setMemoKey(memoKey);
            this.setMemoValue(memoValue);
        }

        /**
         * Writes the four data columns to Memo; the row id itself is never written. An empty
         * instance writes nothing and returns false. With row id 0 it inserts, and success means
         * the adapter returned an id other than -1; otherwise it updates the row with that id and
         * returns the adapter's result.
         */
        public boolean save() {
            String[] columnNames = { Columns.TableName.toString(), Columns.TableRowId.toString(), Columns.MemoKey.toString(), Columns.MemoValue.toString() };
            String[] columnValues = { getTableName(), getTableRowId(), getMemoKey(), getMemoValue() };
            boolean success = false;
            if (!getIsEmpty()) {
                if (getIsNew()) {
                    success = SQLiteDatabaseAdapter.insertRow("Memo", columnNames, columnValues) != -1L;
                } else {
                    success = SQLiteDatabaseAdapter.updateRow("Memo", getRowId(), columnNames, columnValues);
                }
            }

            return success;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) { return false; }
            if (obj == this) { return true; }
            if (obj.getClass() != getClass()) {
                return false;
            }

            RowData other = (RowData) obj;
            // Compares all five fields, so a loaded memo and an addRow object with the same
            // strings still differ on row id.
            return new EqualsBuilder()
                    .append(getRowId(), other.getRowId())
                    .append(getTableName(), other.getTableName())
                    .append(getTableRowId(), other.getTableRowId())
                    .append(getMemoKey(), other.getMemoKey())
                    .append(getMemoValue(), other.getMemoValue())
                    .isEquals();
        }

        @Override
        public int hashCode() {
            // Uses the same five fields as equals, so equal objects give equal hashes.
            return new HashCodeBuilder()
                    .append(getRowId())
                    .append(getTableName())
                    .append(getTableRowId())
                    .append(getMemoKey())
                    .append(getMemoValue())
                    .toHashCode();
        }

        /**
         * Copies whichever of the five columns the cursor has from its current row; a column that
         * is missing (index -1) leaves its field unchanged. Strings pass through the setters, so a
         * NULL column becomes an empty string.
         */
        private void readData(Cursor cursor) {
            // load up all fields
            int rowIdIndex = cursor.getColumnIndex(Columns.RowId.toString());
            if (rowIdIndex != -1) { setRowId(cursor.getLong(rowIdIndex)); }

            int tableNameIndex = cursor.getColumnIndex(Columns.TableName.toString());
            if (tableNameIndex != -1) { setTableName(cursor.getString(tableNameIndex)); }

            int tableRowIdIndex = cursor.getColumnIndex(Columns.TableRowId.toString());
            if (tableRowIdIndex != -1) { setTableRowId(cursor.getString(tableRowIdIndex)); }

            int memoKeyIndex = cursor.getColumnIndex(Columns.MemoKey.toString());
            if (memoKeyIndex != -1) { setMemoKey(cursor.getString(memoKeyIndex)); }

            int memoValueIndex = cursor.getColumnIndex(Columns.MemoValue.toString());
            if (memoValueIndex != -1) { setMemoValue(cursor.getString(memoValueIndex)); }
        }
    }


    /**
     * Returns the memo with the given _id, or a new empty instance when there is no such row or
     * the query throws; callers tell these apart with getIsEmpty or getIsNew.
     */
    public static RowData getRow(long rowId) {
        Cursor objectCursor = null;
        RowData objectRowData = new RowData();

        // The id is a long, so it goes into the SQL as digits, for example _id = 42.
        String selection = Columns.RowId.toString() + " = " + rowId;

        // load up all fields
        try {
            SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
            objectCursor = db.query("Memo", RowData.CURSOR_COLUMNS, selection, null, null, null, null);
            if (objectCursor != null && objectCursor.moveToFirst()) {
                // load up all fields
                objectRowData.readData(objectCursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectCursor != null) {
                objectCursor.close();
            }
        }

        return objectRowData;
    }

    /**
     * Looks up a memo by table name, table row id and key, and reads only the first matching row.
     */
    public static RowData getRow(String tableName, String tableRowId, String memo) {
        Cursor objectCursor = null;
        RowData objectRowData = new RowData();

        String selection = Columns.TableName.toString() + " = ? AND " +
                Columns.TableRowId.toString() + " = ? AND " +
                Columns.MemoKey.toString() + " = ?";
        // String.valueOf turns a null argument into the text "null", so a null parameter matches
        // only that literal text, not SQL NULL.
        String[] selectionArgs = { String.valueOf(tableName), String.valueOf(tableRowId), String.valueOf(memo) };

        // load up all fields
        try {
            SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
            objectCursor = db.query("Memo", RowData.CURSOR_COLUMNS, selection, selectionArgs, null, null, null);
            if (objectCursor != null && objectCursor.moveToFirst()) {
                // load up all fields
                objectRowData.readData(objectCursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectCursor != null) {
                objectCursor.close();
            }
        }

        return objectRowData;
    }

    /**
     * Builds an unsaved memo with row id 0; nothing reaches the database until save() is called,
     * which then inserts it.
     */
    public static RowData addRow(String tableName, String tableRowId, String memoKey, String memoValue) {
        return new RowData(tableName, tableRowId, memoKey, memoValue);
    }

    public static boolean deleteRow(long rowId) {
        return SQLiteDatabaseAdapter.deleteRow("Memo", rowId);
    }

    /**
     * Passes both arrays straight through; they are expected to line up index by index, as in
     * save.
     */
    public static boolean updateRow(long rowId, String[] columnNames, String[] columnValues) {
        return SQLiteDatabaseAdapter.updateRow("Memo", rowId, columnNames, columnValues);
    }


    /**
     * Deletes the memos of a table, of one row of it, or both filters combined, leaving out any
     * filter passed as null. Returns false only when the delete throws.
     */
    public static boolean deleteRowList(String tableName, String tableRowId) {

        boolean result = true;
        // If both arguments are null the clause stays empty, and SQLiteDatabase.delete with an
        // empty clause removes every row of Memo.
        String whereClause = "";
        List<String> whereArgs = new ArrayList<String>();
        if (tableName != null) {
            whereClause += Columns.TableName.toString() + " =?";
            whereArgs.add(tableName);
        }
        if (tableRowId != null) {
            whereClause += (whereClause.length() > 0 ? " AND " : "") + Columns.TableRowId.toString() + " =?";
            whereArgs.add(tableRowId);
        }

        // planning memos still marked as not worked on are kept
        if ("Planning".equals(tableName))
            whereClause += (whereClause.length() > 0 ? " AND " : "") + Columns.MemoKey.toString() + " <>'" + PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString() + "'";

        // For example, tableName "Planning" and tableRowId "7" give TableName =? AND TableRowId =?
        // AND Key <>'<not-worked-on status>' with the arguments Planning and 7.
        try {
            SQLiteDatabaseAdapter.getDatabase().delete("Memo", whereClause, whereArgs.toArray(new String[0]));
        } catch (Exception ex) {
            LogHelper.LogError("MemoDO.deleteRowList error.", ex);
            result = false;
        }
        return result;
    }


    /**
     * WorkOrder memos are deleted inside the loop, so only when the work order and user have
     * at least one planning row. Repeating the delete for each row removes nothing more.
     */
    public static void cleanUpPlanningMemos(long workOrderId, long userId, long planningId, boolean clearWorkOrder) {

        // Planning memos are deleted only for the row whose id equals planningId, and only if that
        // row is among those returned for this work order and user.
        List<RowIdOp.RowData> coll = PlanningOp.getRowIdList(workOrderId, userId);
        for (RowIdOp.RowData plannings : coll) {
            if (plannings.getRowId() == planningId) {
                MemoOp.deleteRowList("Planning", String.valueOf(plannings.getRowId()));
            }
            if (clearWorkOrder) {
                MemoOp.deleteRowList("WorkOrder", String.valueOf(workOrderId));
            }
        }
    }


    /**
     * Returns every memo matching the non-null filters, or all memos when both are null; an
     * exception is logged and the rows read so far are returned.
     */
    public static List<RowData> getRowList(String tableName, String tableRowId) {
        List<RowData> coll = new ArrayList<RowData>();

        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        if (tableName != null) {
            selection += Columns.TableName.toString() + " = ?";
            selectionArgs.add(tableName);
        }

        if (tableRowId != null) {
            selection += ((selection.length() > 0) ? " AND " : "") + Columns.TableRowId.toString() + " = ?";
            selectionArgs.add(tableRowId);
        }

        // An empty selection becomes null, so query adds no WHERE clause and the empty argument
        // array binds nothing.
        if (selection.length() == 0)
            selection = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
            cursor = db.query("Memo", RowData.CURSOR_COLUMNS, selection, selectionArgs.toArray(new String[0]), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RowData objectRowData = new RowData();
                    objectRowData.readData(cursor);
                    coll.add(objectRowData);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            LogHelper.LogError("MemoDO.getRowList error.", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return coll;
    }


    /**
     * Only tableName is bound as an argument; tableRowId and whereClause go into the SQL text as
     * given, so whereClause must be SQL over the Memo columns, such as Key = 'x'.
     */
    public static List<RowData> getRowList(String tableName, String tableRowId, String whereClause) {
        List<RowData> coll = new ArrayList<RowData>();

        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        if (tableName != null) {
            selection += Columns.TableName.toString() + " = ?";
            selectionArgs.add(tableName);
        }

        if (tableRowId != null)
            selection += ((selection.length() > 0) ? " AND " : "") + Columns.TableRowId.toString() + " = " + tableRowId;

        if (whereClause != null)
            selection += ((selection.length() > 0) ? " AND " : "") + whereClause;

        if (selection.length() == 0)
            selection = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
            cursor = db.query("Memo", RowData.CURSOR_COLUMNS, selection, selectionArgs.toArray(new String[0]), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RowData objectRowData = new RowData();
                    objectRowData.readData(cursor);
                    coll.add(objectRowData);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            LogHelper.LogError("MemoDO.getRowList error.", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return coll;
    }


    /**
     * Returns true when no memo for the given table row has one of the four progress statuses as
     * its key or the reset status as its value. Returns false when such a memo exists or the query
     * throws.
     */
    public static Boolean getPlanningIsFirstAction(String tableName, String tableRowId) {
        Boolean result = false;
        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        if (tableName != null) {
            selection += Columns.TableName.toString() + " = ?";
            selectionArgs.add(tableName);
        }

        if (tableRowId != null)
            selection += ((selection.length() > 0) ? " AND " : "") + Columns.TableRowId.toString() + " = " + tableRowId;

        // The parentheses keep the OR group from binding looser than the AND filters before it:
        // TableName = ? AND TableRowId = 12 AND (Key = ... OR ... OR Value = ...).
        selection += ((selection.length() > 0) ? " AND " : "") + "(" + Columns.MemoKey.toString() + " = '" + PlanningOp.StatusWorkOrder.StartTravel + "'";
        selection += " OR " + Columns.MemoKey.toString() + " = '" + PlanningOp.StatusWorkOrder.ArrivedLocation + "'";
        selection += " OR " + Columns.MemoKey.toString() + " = '" + PlanningOp.StatusWorkOrder.EndWorkingOnWorkOrder + "'";
        selection += " OR " + Columns.MemoKey.toString() + " = '" + PlanningOp.StatusWorkOrder.WorkOnWorkOrder + "'";
        selection += " OR " + Columns.MemoValue.toString() + " = '" + PlanningOp.StatusWorkOrder.ResetWorkOrder + "')";

        if (selection.length() == 0)
            selection = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
            cursor = db.query("Memo", RowData.CURSOR_COLUMNS, selection, selectionArgs.toArray(new String[0]), null, null, null);
            // Only whether a first row exists matters; no matching row means true.
            result = !(cursor != null && cursor.moveToFirst());
        } catch (Exception e) {
            LogHelper.LogError("MemoOp.getPlanningIsFirstAction error.", e);
            result = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }


    /**
     * Deletes memos whose TableRowId no longer matches an _id in the table named by their
     * TableName. It runs in three steps: read the distinct table names, collect orphan row ids per
     * table, then delete them one at a time. countdownWatch can stop the second and third steps
     * early, and the method still returns true then; it returns false only if collecting throws,
     * and then nothing is deleted. Being synchronized, two calls cannot run at once.
     */
    public static synchronized boolean cleanUpOrphans(CountdownWatch countdownWatch) {
        Cursor cursor = null;
        List<String> tableNameList = new ArrayList<String>();

        try {
            SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
            // The leading true makes this a DISTINCT query, giving each table name once. If it
            // throws, the list stays empty and the method returns true without deleting anything.
            cursor = db.query(true, "Memo", new String[]{Columns.TableName.toString()}, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    tableNameList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHelper.LogError("MemoOp.cleanUp error.", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        List<RowIdOp.RowData> orphanCollection = new ArrayList<RowIdOp.RowData>();

        try {
            for (String tableName : tableNameList) {
                // Each stored table name goes into the SQL both as a string literal and as the
                // subquery's table, so every name in Memo must be an existing table with an _id
                // column, or the query throws.
                String whereClause =  Columns.TableName.toString() + "='" + tableName + "' AND "
                        + Columns.TableRowId.toString() + " not in (select _id from " + tableName + ")";

                orphanCollection.addAll(RowIdOp.getRowList("Memo", whereClause));

                // Checked after each table, so at least one table is scanned whenever any exist,
                // even when time is already up.
                if (countdownWatch.getIsFinished()) {
                    break;
                }
            }
        } catch (Exception ex) {
            LogHelper.LogError("Error thrown at MemoOp.cleanUpOrphans", ex);
            return false;
        }

        // The result of each deleteRow is ignored, so a failed delete does not stop the loop or
        // change the return value.
        for (RowIdOp.RowData memoItem : orphanCollection) {
            if (countdownWatch.getIsFinished()) {
                break; // didn't finish
            }

            MemoOp.deleteRow(memoItem.getRowId());
        }

        return true;
    }
}
