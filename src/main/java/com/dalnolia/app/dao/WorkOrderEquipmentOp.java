/*
 * Reads rows of the WorkOrderEquipment table, which pairs a WorkOrderId with an EquipmentId, from
 * the SQLite database. getRow loads one row by _id into a RowData. getRowIdList passes a
 * WorkOrderId filter to RowIdOp. getRowIdListWithSort builds a SELECT that joins Equipment and
 * EquipmentExtStorage, adds per-column search filters and an optional ORDER BY, and runs it
 * through RowIdOp.getRowListCustom. Column names come from the Columns enum, whose RowId constant
 * maps to _id.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class WorkOrderEquipmentOp {

    ///
    /// enums
    ///
    private enum Columns {

        /**
         * RowId prints as _id to match the table's key column; the other constants use their own
         * names.
         */
        RowId {
            public String toString() {
                return "_id";
            }
        },
        MutationDate,
        WorkOrderId,
        EquipmentId
    }

    ///
    /// Datatypes
    ///
    public static class RowData {

        ///
        /// Used cursor columns
        ///
        private static final String[] CURSOR_COLUMNS = {Columns.RowId
                .toString(), Columns.MutationDate.toString(),
                Columns.WorkOrderId.toString(), Columns.EquipmentId.toString()};

        public long getRowId() {
            return mRowId;
        }

        private void setRowId(long value) {
            mRowId = value;
        }

        public String getMutationDate() {
            return mMutationDate;
        }

        private void setMutationDate(String value) {
            mMutationDate = value;
        }

        public long getWorkOrderId() {
            return mWorkOrderId;
        }

        private void setWorkOrderId(long value) {
            mWorkOrderId = value;
        }

        public long getEquipmentId() {
            return mEquipmentId;
        }

        private void setEquipmentId(long value) {
            mEquipmentId = value;
        }

        public boolean getIsNew() {
            // A row id of 0 means the object was never filled from a database row.
            return this.mRowId == 0;
        }

        /**
         * Determines if class is in an empty state.
         */
        public boolean getIsEmpty() {
            // Because equals compares only the row id, this is true exactly when the row id is 0,
            // the same as getIsNew.
            return this.equals(new RowData());
        }

        ///
        /// Private attributes
        ///
        private long mRowId;
        private String mMutationDate;
        private long mWorkOrderId;
        private long mEquipmentId;

        ///
        /// private constructor
        ///
        private RowData() {
        }

        ///
        /// Relational methods
        ///
        @Override
        public boolean equals(Object obj) {

            if (obj == null)
                return false;

            if (obj == this)
                return true;

            if (obj.getClass() != getClass()) {
                return false;
            }

            RowData rhs = (RowData) obj;
            // Only the row id takes part in equality, so two objects with the same _id are equal
            // even when their other fields differ; hashCode uses the same field to stay consistent
            // with equals.
            return new EqualsBuilder().append(this.getRowId(), rhs.getRowId())
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(getRowId()).toHashCode();
        }

        ///
        /// Private methods
        ///
        private void readData(Cursor cr) {
            // Columns are looked up by name, so the cursor must include all four CURSOR_COLUMNS.
            setRowId(cr.getLong(cr.getColumnIndex(Columns.RowId.toString())));
            setMutationDate(cr.getString(cr.getColumnIndex(Columns.MutationDate
                    .toString())));
            setEquipmentId(cr.getLong(cr.getColumnIndex(Columns.EquipmentId
                    .toString())));
            setWorkOrderId(cr.getLong(cr.getColumnIndex(Columns.WorkOrderId
                    .toString())));
        }
    }

    ///
    /// Public methods (CRUD methods)
    ///
    public static RowData getRow(long rowId) {
        Cursor cr1 = null;
        RowData dataOut = new RowData();
        // For a rowId of 42, this produces _id = 42.
        String where = Columns.RowId.toString() + " = " + rowId;
        try {
            cr1 = SQLiteDatabaseAdapter.getDatabase().query("WorkOrderEquipment", RowData.CURSOR_COLUMNS, where, null,
                    null, null, null);
            // When no row matches, dataOut keeps its zero row id, so callers get an empty RowData
            // that reads as new instead of null.
            if ((null != cr1) && (cr1.moveToFirst())) {
                dataOut.readData(cr1);
            }
            cr1.close();
        } catch (Exception exc) {
            LogHelper.LogError("Error thrown when getRow", exc);
        } finally {
            // Closes the cursor when an exception skipped the close above.
            if ((null != cr1) && (!cr1.isClosed())) {
                cr1.close();
            }
        }
        return dataOut;
    }

    ///
    /// Public methods (support methods)
    ///
    public static List<RowIdOp.RowData> getRowIdList(long parentRowId) {
        String where = Columns.WorkOrderId.toString() + " = "
                + Long.toString(parentRowId);
        // Any filtering of invalid or deleted rows is left to RowIdOp.getRowList.
        return RowIdOp.getRowList("WorkOrderEquipment", where);
    }

    public static List<RowIdOp.RowData> getRowIdListWithSort(long parentRowId, String tableName, String columnName, String ordering, HashMap<String, String> columnSearchFilters) {
        String strQuery = "";

        // Get valid rows
        StringBuilder sbQuery = new StringBuilder();
        // Only the id and mutation date are selected. The joins exist so that filters and sorting
        // can use Equipment (E) and EquipmentExtStorage (EES) columns, both matched on
        // EquipmentId.
        sbQuery.append("SELECT WE.[_id], WE.[MutationDate] ");
        sbQuery.append("FROM [WorkOrderEquipment] WE ");
        sbQuery.append("LEFT JOIN [Equipment] E ON E.[_id] = WE.[EquipmentId] ");
        sbQuery.append("LEFT JOIN [EquipmentExtStorage] EES ON EES.[_id] = WE.[EquipmentId] ");
        sbQuery.append(" WHERE ");
        // GENERIC_VALID_ID refers to _id, which is rewritten to WE.[_id] because the joined tables
        // also have an _id column and the bare name would be ambiguous.
        sbQuery.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "WE.[_id]"));
        // Likewise qualifies DeletionDate and keeps only link rows whose deletion date is earlier
        // than the fixed cutoff.
        sbQuery.append(" AND "
                + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace(
                "DeletionDate",
                "WE.[DeletionDate]"));
        sbQuery.append(" AND WE.[" + Columns.WorkOrderId.toString() + "] = " + Long.toString(parentRowId));

        String tableAlias = "WE";

        // Search on each filter if needed
        if (columnSearchFilters != null) {
            // Each key has the form table.column.type, for example Equipment.Name.TextView. A
            // value of pump blue then adds one LIKE '%pump%' and one LIKE '%blue%' condition on
            // E.Name, so every word must match. Empty values add nothing.
            for (Map.Entry<String, String> entry : columnSearchFilters.entrySet()) {
                String columnType = entry.getKey();
                String columnText = entry.getValue();
                if (columnText.length() > 0) {
                    // escape quotes so the search text stays inside the SQL string literal
                    columnText = columnText.replace("'", "''");
                    String[] types = columnType.split("\\.");
                    // Missing key parts become empty strings. An unknown table name is used as
                    // given, and an unknown type falls through to the default single LIKE.
                    String tbl = types.length > 0 ? types[0] : "";
                    String col = types.length > 1 ? types[1] : "";
                    String typ = types.length > 2 ? types[2] : "";

                    // known tables are referenced by their query alias
                    if (tbl.equals("WorkOrderEquipment"))
                        tbl = "WE";
                    else if (tbl.equals("Equipment"))
                        tbl = "E";
                    else if (tbl.equals(ExtStorageTable.EquipmentExtStorage.toString()))
                        tbl = "EES";

                    switch (typ) {
                        case "TextView":
                            String[] searchWords = columnText.split("\\s+");
                            for (int i = 0; i < searchWords.length; i++)
                                sbQuery.append(" AND " + quoteIdentifier(tbl) + "." + quoteIdentifier(col)
                                        + " LIKE '%" + searchWords[i] + "%'");

                            break;
                        // A value that parses as a date gives the range from that moment to
                        // 23:59:59.999 of the same day; if parsing fails, both bounds use the text
                        // as typed.
                        case "DateTime":
                            // filter from the given date up to the end of that day;
                            // on a conversion error the text is used as it is
                            String startDateTime = columnText;
                            try {
                                // source
                                Date sourceDate = DateOp.getDateValue(columnText);
                                startDateTime = DateOp.toDbString(sourceDate);
                                Calendar calSource = Calendar.getInstance();
                                calSource.setTime(sourceDate);

                                calSource.set(Calendar.HOUR_OF_DAY, 23);
                                calSource.set(Calendar.MINUTE, 59);
                                calSource.set(Calendar.SECOND, 59);
                                calSource.set(Calendar.MILLISECOND, 999);
                                Date end = calSource.getTime();

                                // to DB string
                                columnText = DateOp.toDbString(end);
                            } catch (Exception e) {
                                LogHelper.LogError(
                                        "Error when filtering based on DateTime", e);
                            }

                            // target query
                            sbQuery.append(" AND DATETIME(" + quoteIdentifier(tbl) + "."
                                    + quoteIdentifier(col) + ") >= DATETIME('" + startDateTime + "')");
                            sbQuery.append(" AND DATETIME(" + quoteIdentifier(tbl) + "."
                                    + quoteIdentifier(col) + ") <= DATETIME('" + columnText + "')");

                            break;
                        default:
                            sbQuery.append(" AND " + quoteIdentifier(tbl) + "." + quoteIdentifier(col)
                                    + " LIKE '%" + columnText + "%'");
                            break;
                    }
                }
            }
        }

        // Sorting is added only when both the table and the column are non-empty; the alias stays
        // WE unless the table is Equipment or EquipmentExtStorage.
        if (!tableName.isEmpty() && !columnName.isEmpty()) {
            if (tableName.equals("Equipment"))
                tableAlias = "E";
            else if (tableName.equals(ExtStorageTable.EquipmentExtStorage.toString()))
                tableAlias = "EES";

            // Only DESC, in any case and with surrounding spaces ignored, sorts descending; null
            // or any other text gives ASC.
            String direction = "DESC".equalsIgnoreCase(StringUtils.trim(ordering)) ? "DESC" : "ASC";
            sbQuery.append(" ORDER BY " + tableAlias + "." + quoteIdentifier(columnName) + " "
                    + direction);
        }

        strQuery = sbQuery.toString();

        List<RowIdOp.RowData> result = new ArrayList<RowIdOp.RowData>();
        try {
            result = RowIdOp.getRowListCustom(strQuery);
        } catch (Exception e) {
            // Returns null, not an empty list, when the query fails, so callers must check for
            // null.
            result = null;
            LogHelper.LogError("EquipmentOp.getRowIdListWithSort exception while collecting equipment rowid list", e);
        }
        return result;

    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so my"col becomes "my""col"
     * and stays one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
