/*
 * Reads a single row of the VAT table by _id into a VATOp.RowData holding the id, Identification
 * and Description. getRow queries with CURSOR_COLUMNS, copies the first row through readData and
 * returns a blank RowData (RowId 0) when nothing matches or the query throws.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class VATOp {

    private enum Columns {
        RowId {
            @Override
            public String toString() {
                return "_id";
            }
        }, Identification, Description
    }

    public static RowData getRow(long rowId) {
        RowData rowData = new RowData();
        Cursor aCursor = null;
        String lSelection = Columns.RowId.toString() + " = " + rowId;

        try {
            aCursor = SQLiteDatabaseAdapter.getDatabase().query("VAT", RowData.CURSOR_COLUMNS, lSelection,
                    null, null, null, null);
            if (aCursor != null && aCursor.moveToFirst()) {
                rowData.readData(aCursor);
            }
            // The cursor is closed on the normal path here. The finally block closes it only if it
            // is still open, which covers an exception thrown before this line.
            aCursor.close();
        } catch (Exception ex) {
            LogHelper.LogError("Error thrown when getRow", ex);
        } finally {
            if (aCursor != null && !aCursor.isClosed()) {
                aCursor.close();
            }
        }

        return rowData;
    }

    public static class RowData {

        private static final String[] CURSOR_COLUMNS = new String[]{Columns.RowId.toString(), Columns.Identification.toString(),
                Columns.Description.toString()};

        private long mRowId;
        private String mIdentification;
        private String mDescription;

        public long getRowId() {
            return mRowId;
        }

        private void setRowId(long aRowId) {
            mRowId = aRowId;
        }

        public String getIdentification() {
            return mIdentification;
        }

        private void setIdentification(String aIdentification) {
            mIdentification = aIdentification;
        }

        public String getDescription() {
            return mDescription;
        }

        private void setDescription(String aDescription) {
            mDescription = aDescription;
        }

        public boolean getIsNew() {
            return (mRowId == 0);
        }

        /**
         * equals compares only RowId, so this is true exactly when RowId is 0, the same as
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
         * Reads all three columns without checking getColumnIndex, so the cursor must contain
         * every column in CURSOR_COLUMNS.
         */
        private void readData(Cursor aCursor) {
            setRowId(aCursor.getLong(aCursor.getColumnIndex(Columns.RowId.toString())));

            setIdentification(aCursor.getString(aCursor.getColumnIndex(Columns.Identification.toString())));

            setDescription(aCursor.getString(aCursor.getColumnIndex(Columns.Description.toString())));
        }

    }
}
