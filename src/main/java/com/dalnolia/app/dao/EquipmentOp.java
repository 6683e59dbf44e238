/*
 * Reads equipment records from the local SQLite database and builds the lists of ids that callers
 * page through. getRow loads one Equipment row into a RowData. The RowData fetches its
 * extension-storage row and its picture on first access and then keeps them in the instance. The
 * id-list methods return RowIdOp.RowData pairs of id and mutation date. They select by location,
 * by work order through WorkOrderEquipment, or through a hand-built query that joins
 * EquipmentExtStorage and applies caller filters and an optional sort.
 * composeEquipmentTableUpdateMessage turns a last-visit date change into an outgoing single-table
 * update message.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.messages.MASendDAO;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class EquipmentOp {

    /**
     * Get a row from currently opened database
     * @param rowId - row number to get
     * @return - RowData object
     */
    public static RowData getRow(long rowId)
    {
        Cursor cursor = null;
        // getRow returns this object even when no row matches or the query fails, so the caller
        // gets a RowData with id 0, which getIsNew and getIsEmpty both report as true.
        RowData rData = new RowData();

        // The id is a long, so concatenating it gives a selection such as "_id = 42" that needs no
        // quoting.
        String whereClause = Columns.RowId.toString() + " = " + rowId;

        try
        {
            // Only the columns in RowData.CURSOR_COLUMNS are queried, and readData looks each one
            // up by name, so the two lists must stay in step.
            cursor = SQLiteDatabaseAdapter.getDatabase().query(
                "Equipment",
                RowData.CURSOR_COLUMNS,
                whereClause,
                    null, null, null, null
            );

            // Only the first row of the result is read.
            if (cursor != null && cursor.moveToFirst()) {
                rData.readData(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            // Errors are logged, not thrown, and the RowData is still returned, possibly unfilled.
            LogHelper.LogError("Error thrown when getRow", e);
        } finally {
            // Closes the cursor when the try block left it open, for example after an exception
            // inside readData.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rData;
    }

    /**
     * Delegates to RowIdOp.getRowList with a LocationId selection on the Equipment table.
     */
    public static List<RowIdOp.RowData> getRowIdList(long locationId) {
        return RowIdOp.getRowList("Equipment", Columns.LocationId.toString() + " = " + Long.toString(locationId));
    }
    /**
     * Lists the equipment linked to a work order through WorkOrderEquipment. EquipmentId becomes
     * the row id, and the mutation date comes from the link row itself, not from Equipment.
     */
    public static List<RowIdOp.RowData> getRowIdListForWorkOrder(long workOrderId) {
        Cursor cursor = null;
        String sql = "SELECT [EquipmentId], [MutationDate] " +
                "FROM [WorkOrderEquipment] " +
                "WHERE " +
                "[WorkOrderId] = " + Long.toString(workOrderId);

        // Starts out empty, so an empty or failed query returns an empty list rather than null.
        List<RowIdOp.RowData> rowList = new RowIdOp.ListRowData();;

        try
        {
             cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RowIdOp.RowData row = new RowIdOp.RowData();
                    // Column indexes are looked up on each row, and a column that is not found
                    // leaves that field at its default instead of being read.
                    int rowIdIndex = cursor.getColumnIndex("EquipmentId");
                    if (rowIdIndex != -1)
                    {
                        row.setRowId(cursor.getLong(rowIdIndex));
                    }
                    // The lookup uses RowIdOp's column name; if that name differs from the
                    // selected MutationDate, the index is -1 and the date stays unset.
                    int mutationDateIndex = cursor.getColumnIndex(RowIdOp.RowData.Columns.MutationDate.toString());
                    if (mutationDateIndex != -1)
                    {
                        row.setMutationDate(cursor.getString(mutationDateIndex));
                    }
                    rowList.add(row);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            LogHelper.LogError("EquipmentOp.getRowIdListForWorkOrder error.", e);
        }
        finally
        {
            // The cursor is closed on both the success path and the failure path.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return rowList;
    }

    /**
     * Builds raw SQL that returns _id and MutationDate for equipment at one location, optionally
     * narrowed by filterList and ordered by one column. Each filterList key has the form
     * Table.Column.Type, for example "Equipment.SerialNumber.TextView". sortTable and sortColumn
     * must not be null, and if either is empty no ORDER BY is added.
     */
    public static List<RowIdOp.RowData> getRowIdListWithSort(long locationId, String sortTable, String sortColumn, String sortOrder, HashMap<String,String> filterList) {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ");
        sqlBuilder.append("E." + "[_id]" + ", ");
        sqlBuilder.append("E." + "[" + "MutationDate" + "] ");
        sqlBuilder.append("FROM ");
        sqlBuilder.append("[" + "Equipment" + "] " + "E" + " ");
        sqlBuilder.append("LEFT JOIN ");
        sqlBuilder.append("[" + "EquipmentExtStorage" + "] " + "EES" + " ");
        sqlBuilder.append("ON ");
        // A LEFT JOIN keeps equipment that has no extension-storage row; the EES columns are then
        // NULL, so any filter on them excludes that equipment.
        sqlBuilder.append("EES." + "[_id]" + " = " + "E." + "[" + "_Id" + "] ");

        //region Where clause
        sqlBuilder.append(" WHERE ");
        // The generic id condition is written for a bare _id, so it is rewritten to E.[_id],
        // because both joined tables have an _id column.
        sqlBuilder.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "E." + "[" + "_id" + "]"));
        sqlBuilder.append(" AND ");
        // Keeps only rows whose E.DeletionDate lies before the fixed cutoff literal, the same test
        // ExtSchema applies to its own rows.
        sqlBuilder.append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "E." + "[" + "DeletionDate" + "]"));
        sqlBuilder.append(" AND E." + "[" + Columns.LocationId.toString() + "]" + " = " + Long.toString(locationId));
        //endregion

        String tableOrAlias;
        if (filterList != null) {
            // filter
            for (Map.Entry<String, String> entry : filterList.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // An entry with an empty value adds no condition.
                if (value.length() > 0) {
                    // Parts missing from the key become empty strings, so "Equipment.Description"
                    // has an empty type and falls through to the default LIKE branch.
                    String[] keyParts = key.split("\\.");
                    String table = (keyParts.length > 0) ? keyParts[0] : "";
                    String column = (keyParts.length > 1) ? keyParts[1] : "";
                    String columnType = (keyParts.length > 2) ? keyParts[2] : "";

                    // setup table reference to be used
                    if (table.equals("Equipment")) {
                        // The two known tables map to their query aliases, and any other table
                        // name is used exactly as written.
                        tableOrAlias = "E";
                    } else if (table.equals("EquipmentExtStorage")) {
                        tableOrAlias = "EES";
                    } else {
                        tableOrAlias = table;
                    }

                    // add search criteria according to the type
                    switch(columnType) {
                        // Turns one date into an inclusive range ending at 23:59:59.999 on the
                        // same day. The lower bound is the parsed value in database form, so an
                        // input parsed as midnight matches rows from that midnight to the end of
                        // that day.
                        case "DateTime":
                            String dateFromDB = value;
                            try {
                                Date filterDate = DateOp.getDateValue(value);
                                dateFromDB = DateOp.toDbString(filterDate);
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(filterDate);

                                // set the time on 23:59:59
                                cal.set(Calendar.HOUR_OF_DAY, 23);
                                cal.set(Calendar.MINUTE, 59);
                                cal.set(Calendar.SECOND, 59);
                                cal.set(Calendar.MILLISECOND, 999);

                                filterDate = cal.getTime();
                                value = DateOp.toDbString(filterDate);
                            } catch (Exception e) {
                                LogHelper.LogError("Error when filtering based on DateTime", e);
                            }
                            // Single quotes are doubled so that the value stays inside the SQL
                            // string literal.
                            sqlBuilder.append(" AND DATETIME(" + tableOrAlias + "." + "[" + column + "]" + ") >= DATETIME(" + "'" + dateFromDB.replace("'", "''") + "')");
                            sqlBuilder.append(" AND DATETIME(" + tableOrAlias + "." + "[" + column + "]" + ") <= DATETIME(" + "'" + value.replace("'", "''") + "')");
                            break;
                        case "TextView":
                            // Each whitespace-separated word adds its own LIKE condition, so every
                            // word must occur in the column in any order; "red pump" matches
                            // "pump, red".
                            String[] allWords = value.split("\\s+");
                            for (String word : allWords) {
                                sqlBuilder.append(" AND " + tableOrAlias + "." + "[" + column + "]" + " LIKE " + "'%" + word.replace("'", "''") + "%'");
                            }
                            break;
                        // Any other type, including an empty one, matches the whole value as a
                        // substring.
                        default:
                            sqlBuilder.append(" AND " + tableOrAlias + "." + "[" + column + "]" + " LIKE " + "'%" + value.replace("'", "''") + "%'");
                    }
                }
            }
        }

        // sort
        if (!sortTable.isEmpty() && !sortColumn.isEmpty()) {
            // Any sortTable other than EquipmentExtStorage sorts on the E alias, and sortOrder is
            // appended as given, for example ASC or DESC.
            sqlBuilder.append(" ORDER BY ");
            tableOrAlias = (!sortTable.equals("EquipmentExtStorage")) ? "E" : "EES";
            sqlBuilder.append(tableOrAlias + "." + "[" + sortColumn + "]" + " " + sortOrder);
        }

        List<RowIdOp.RowData> rowList = new ArrayList<RowIdOp.RowData>();

        try {
            rowList = RowIdOp.getRowListCustom(sqlBuilder.toString());
        } catch (Exception e) {
            LogHelper.LogError("EquipmentOp.getRowIdListWithSort exception while collecting equipment rowid list", e);
            // On failure this method returns null instead of a list, unlike
            // getRowIdListForWorkOrder, so callers must check for null.
            rowList = null;
        }

        return rowList;
    }

    /**
     * Returns 0 if counting throws, because the exception is only printed.
     */
    public static int getEquipmentCount(long locationId) {
        int rowCount = 0;
        String whereClause = Columns.LocationId.toString() + " = " + locationId;

        try {
            rowCount = SQLiteDatabaseAdapter.countTableRows("Equipment", whereClause);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowCount;

    }

    /**
     * Puts only LastVisitDate into the change map, set to the revision date in database string
     * form, and lets MASendDAO build the message for this Equipment id.
     */
    public static String composeEquipmentTableUpdateMessage(long equipmentId, java.util.Date revisionDate) {
        Map<String, String> columnValues = new HashMap<String, String>();
        columnValues.put(Columns.LastVisitDate.toString(), DateOp.toDbString(revisionDate));

        return MASendDAO.composeSingleTableUpdateMessage("Equipment", equipmentId, columnValues);
    }

    /**
     * Holds one Equipment row. Its constructor and setters are private, so instances are created
     * and filled only inside EquipmentOp, through getRow and readData.
     */
    public static class RowData {
        /**
         * These are the columns getRow requests, and readData expects each of them to be present
         * in the cursor.
         */
        private static final String[] CURSOR_COLUMNS =
                new String[]{Columns.RowId.toString(), Columns.DeletionDate.toString(),
                        Columns.Identification.toString(), Columns.SerialNumber.toString(),
                        Columns.Description.toString(), Columns.InstallationDate.toString(),
                        Columns.LastVisitDate.toString(), Columns.Manufacturer.toString(),
                        Columns.ContractInfo.toString(), Columns.TypeIdentification.toString(),
                        Columns.TypeDescription.toString(), Columns.LocationId.toString()
                };

        //region Row related fields
        private long mRowId;
        private String mDeletionDate;
        private String mIdentification;
        private String mSerialNumber;
        private String mDescription;
        private String mInstallationDate;
        private String mLastVisitDate;
        private String mManufacturer;
        private String mContractInfo;
        private String mTypeIdentification;
        private String mTypeDescription;
        private long mLocationId;
        /**
         * Caches the extension-storage row, which is filled by the first call to getRowExtStorage.
         */
        private ExtStorage mRowExtStorage;
        //endregion

        public long getRowId() {
            return mRowId;
        }
        private void setRowId(long rowId)
        {
            mRowId = rowId;
        }

        public String getDeletionDate() { return mDeletionDate; }
        private void setDeletionDate(String strDate) { mDeletionDate = strDate; }

        public String getIdentification() {
            return mIdentification;
        }
        private void setIdentification(String identification) {
            mIdentification = identification;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }
        private void setSerialNumber(String serialNumber) {
            mSerialNumber = serialNumber;
        }

        public String getDescription() {
            return mDescription;
        }
        private void setDescription(String description) {
            mDescription = description;
        }

        public String getInstallationDate() {
            return mInstallationDate;
        }
        private void setInstallationDate(String installationDate) {
            mInstallationDate = installationDate;
        }

        public String getLastVisitDate() {
            return mLastVisitDate;
        }
        private void setLastVisitDate(String lastVisitDate) {
            mLastVisitDate = lastVisitDate;
        }

        public String getManufacturer() {
            return mManufacturer;
        }
        private void setManufacturer(String manufacturer) {
            mManufacturer = manufacturer;
        }

        public String getContractInfo() {
            return mContractInfo;
        }
        private void setContractInfo(String contractInfo) {
            mContractInfo = contractInfo;
        }

        public String getTypeIdentification() { return mTypeIdentification; }
        private void setTypeIdentification(String typeIdentification) { mTypeIdentification = typeIdentification; }

        public String getTypeDescription() {
            return mTypeDescription;
        }
        private void setTypeDescription(String typeDescription) {
            mTypeDescription = typeDescription;
        }

        public long getLocationId() { return mLocationId; }
        private void setLocationId(long locationId) { mLocationId = locationId; }


        public ExtStorage getRowExtStorage() {
            if (mRowExtStorage == null) {
                // Only a non-null cached value stops the lookup, so a null result is looked up
                // again on the next call.
                mRowExtStorage = ExtStorage.getRow(ExtStorageTable.EquipmentExtStorage, mRowId);
            }
            return mRowExtStorage;
        }


        /**
         * mPictureLoaded records that a load was attempted, so a row whose picture is null is not
         * queried again.
         */
        private boolean mPictureLoaded = false;
        private boolean mPictureIsDefault = false;
        private boolean mPictureCheckedDefault = false;
        private Bitmap mPicture;
        public Bitmap getPicture()
        {
            // Loads the picture from BinaryDataOp for this Equipment row id at most once per
            // instance.
            if (!mPictureLoaded && mPicture == null) {
                mPicture = BinaryDataOp.getRow("Equipment", getRowId()).getBinaryContent();
                mPictureLoaded = true;
            }
            return mPicture;
        }
        /**
         * The result is computed once, and mPictureCheckedDefault marks it as done, so later calls
         * return the cached flag.
         */
        public boolean getIsPictureDefault() {
            if (mPictureCheckedDefault) {
                return mPictureIsDefault;
            }
            if (!mPictureLoaded) {
                // force the picture to be loaded, these methods work in tandem
                getPicture();
            }
            // A loaded bitmap is encoded as lossless PNG and then as Base64, and that text is
            // compared with a marker string; a picture that is null also counts as default.
            if (mPicture != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                String encodedImageString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                if (!encodedImageString.isEmpty() && encodedImageString.equals("0x")) {
                    // this is the default image
                    mPictureIsDefault = true;
                }
            } else {
                // the picture is null (no image)
                mPictureIsDefault = true;
            }
            mPictureCheckedDefault = true;
            return mPictureIsDefault;
        }

        /**
         * A row id of 0 counts as new; that is the id getRow leaves when nothing matched.
         */
        public boolean getIsNew()
        {
            return mRowId == 0;
        }

        private RowData() {
        }

        /**
         * equals compares only row ids, so this is true exactly when mRowId is 0, the same test
         * that getIsNew uses.
         */
        public boolean getIsEmpty()
        {
            RowData rData = new RowData();
            return this.equals(rData);
        }

        /**
         * Two RowData objects are equal when their row ids match, whatever their other fields
         * hold; hashCode uses the same id, which keeps the two consistent in hash collections.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o == this)
                return true;
            if (o.getClass() != getClass())
                return false;

            RowData rd = (RowData) o;
            return new EqualsBuilder().append(getRowId(), rd.getRowId()).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(getRowId()).toHashCode();
        }

        /**
         * Reads each field by column name from the cursor's current row, which getRow has already
         * positioned on the first result.
         */
        private void readData(Cursor cursor)
        {
            setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
            setDeletionDate(cursor.getString(cursor.getColumnIndex(Columns.DeletionDate.toString())));
            setIdentification(cursor.getString(cursor.getColumnIndex(Columns.Identification.toString())));
            setSerialNumber(cursor.getString(cursor.getColumnIndex(Columns.SerialNumber.toString())));
            setDescription(cursor.getString(cursor.getColumnIndex(Columns.Description.toString())));
            setInstallationDate(cursor.getString(cursor.getColumnIndex(Columns.InstallationDate.toString())));
            setLastVisitDate(cursor.getString(cursor.getColumnIndex(Columns.LastVisitDate.toString())));
            setManufacturer(cursor.getString(cursor.getColumnIndex(Columns.Manufacturer.toString())));
            setContractInfo(cursor.getString(cursor.getColumnIndex(Columns.ContractInfo.toString())));
            setTypeIdentification(cursor.getString(cursor.getColumnIndex(Columns.TypeIdentification.toString())));
            setTypeDescription(cursor.getString(cursor.getColumnIndex(Columns.TypeDescription.toString())));
            setLocationId(cursor.getLong(cursor.getColumnIndex(Columns.LocationId.toString())));
        }

    }

    /**
     * RowId maps to the _id column, and every other constant uses its own enum name as the column
     * name.
     */
    private enum Columns {
        RowId {public String toString() { return "_id";}},
        DeletionDate,
        Identification,
        SerialNumber,
        Description,
        InstallationDate,
        LastVisitDate,
        Manufacturer,
        ContractInfo,
        TypeIdentification,
        TypeDescription,
        LocationId
    }
}
