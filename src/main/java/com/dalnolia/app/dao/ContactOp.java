/*
 * Reads contacts from an Android SQLite database and builds raw SQL that lists contacts linked
 * through the ContactMap table to a customer, location, work order or equipment rows. getRow
 * assembles one RowData from sequential queries: first the ContactMap row, then the Contact row it
 * points to, then the linked record that supplies a display context. The list methods share the
 * same four link conditions and either pass the SQL to RowIdOp or run it directly. They return
 * null rather than throwing when a query fails. The private enums hold column names shared by the
 * queries and by RowData's cursor readers.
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

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ContactOp {

    /**
     * Factory for an unsaved row; RowData's constructor is private, so outside callers get
     * instances only here or from getRow.
     */
    public static RowData newRow() {
        return new ContactOp.RowData();
    }

    /**
     * The rowId argument is a ContactMap _id, not a Contact _id. The map row's ContactId becomes
     * data's row id and selects the Contact row in the second query. Each query catches and logs
     * its own failure, so a partially filled RowData is returned instead of an exception. With no
     * matching map row, the Contact lookup runs with id 0 and the result stays new.
     */
    public static RowData getRow(long rowId)
    {
        RowData data = new RowData();

        // The selection is built by concatenating the numeric id, e.g. 42 gives "_id = 42".
        String query = ContactMapColumns.RowId.toString() + " = " + rowId;

        Cursor c = null;
        try {
            c = SQLiteDatabaseAdapter.getDatabase().query("ContactMap", RowData.CURSOR_COLUMNS_CONTACT_MAP, query, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                data.readContactMapData(c);
            }
        }
        catch (Exception err)
        {
            LogHelper.LogError("ContactOp.getRow(id) error.", err);
        }
        finally
        {
            // Closing in finally releases each cursor before the same variable is reused by the
            // next query.
            if (c != null) c.close();
        }

        try {
            // data.getRowId() now holds the ContactId copied from the map row by
            // readContactMapData.
            query = Columns.RowId.toString() + " = " + data.getRowId();
            c = SQLiteDatabaseAdapter.getDatabase().query("Contact", RowData.CURSOR_COLUMNS, query, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                data.readData(c);
            }
        }
        catch (Exception err)
        {
            LogHelper.LogError("ContactOp.getRow(id) error.", err);
        }
        finally
        {
            if (c != null) c.close();
        }

        // Special handling for the context of the data in MapRowId
        if (data.mMapTable != null)
        {
            // Switching on a null String throws NullPointerException, hence the guard above.
            // MapTable values outside the four cases leave the context null.
            switch ( data.mMapTable )
            {
                case "Customer":
                    try {
                        query = ContactMapCustomer.RowId.toString() + " = " + data.getMapRowId();
                        c = SQLiteDatabaseAdapter.getDatabase().query("Customer", RowData.CURSOR_COLUMNS_CUSTOMER, query, null, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            // The linked Customer's Name becomes the context text.
                            data.setMapTableContext(c.getString(c.getColumnIndex( ContactMapCustomer.Name.toString() ) ) );
                        }
                    }
                    catch (Exception err)
                    {
                        LogHelper.LogError("ContactOp.getRow(id) error.", err);
                    }
                    finally
                    {
                        if (c != null) c.close();
                    }
                    break;

                case "Location":
                    try {
                        query = ContactMapLocation.RowId.toString() + " = " + data.getMapRowId();
                        c = SQLiteDatabaseAdapter.getDatabase().query("Location", RowData.CURSOR_COLUMNS_LOCATION, query, null, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            data.setMapTableContext(c.getString(c.getColumnIndex( ContactMapLocation.Name.toString() ) ) );
                        }
                    }
                    catch (Exception err)
                    {
                        LogHelper.LogError("ContactOp.getRow(id) error.", err);
                    }
                    finally
                    {
                        if (c != null) c.close();
                    }
                    break;

                case "Equipment":
                    try {
                        query = ContactMapEquipment.RowId.toString() + " = " + data.getMapRowId();
                        c = SQLiteDatabaseAdapter.getDatabase().query("Equipment", RowData.CURSOR_COLUMNS_EQUIPMENT, query, null, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            // Equipment context joins Description and SerialNumber with one space,
                            // e.g. "Pump" and "A12" give "Pump A12".
                            data.setMapTableContext(c.getString(c.getColumnIndex( ContactMapEquipment.Description.toString() ) )
                                                            + " " + c.getString(c.getColumnIndex( ContactMapEquipment.SerialNumber.toString() ) ) );
                        }
                    }
                    catch (Exception err)
                    {
                        LogHelper.LogError("ContactOp.getRow(id) error.", err);
                    }
                    finally
                    {
                        if (c != null) c.close();
                    }
                    break;

                // The stored MapTable value is spelled "Workorder" while the queried table is
                // "WorkOrder". String switch is case-sensitive, so the label must match the stored
                // value exactly.
                case "Workorder":
                    try {
                        query = ContactMapWorkOrder.RowId.toString() + " = " + data.getMapRowId();
                        c = SQLiteDatabaseAdapter.getDatabase().query("WorkOrder", RowData.CURSOR_COLUMNS_WORK_ORDER, query, null, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            data.setMapTableContext(c.getString(c.getColumnIndex( ContactMapWorkOrder.Identification.toString() ) ) );
                        }
                    }
                    catch (Exception err)
                    {
                        LogHelper.LogError("ContactOp.getRow(id) error.", err);
                    }
                    finally
                    {
                        if (c != null) c.close();
                    }
                    break;
            }
        }

        return data;
    }

    /**
     * Returns ContactMap _id and MutationDate for map rows whose joined contact passes the
     * valid-id and deletion-date tests and that link to the given location, work order, customer
     * or any listed equipment. Returns null if the query throws and an empty list if nothing
     * matches. equipmentList is iterated, so it must not be null.
     */
    public static List<RowIdOp.RowData> getRowIdList(long customerId, long locationId, long workOrderId, List<RowIdOp.RowData> equipmentList)
    {
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT CM.[_id], CM.[MutationDate] ");
        sbQuery.append("FROM [ContactMap] CM ");
        sbQuery.append("LEFT JOIN [Contact] C ON CM.[ContactId] = C.[_id] ");
        sbQuery.append(" WHERE ");
        // Every occurrence of _id in the shared condition text is rewritten to C.[_id], so the
        // test applies to the joined Contact row.
        sbQuery.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "C.[_id]"));
        // Keeps only contacts whose DeletionDate compares earlier than the fixed cutoff literal.
        // Under the LEFT JOIN a missing contact yields NULL, which fails the comparison, so map
        // rows without a contact drop out.
        sbQuery.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "C.[DeletionDate]"));
        // The opening "((" starts the OR group closed after the equipment loop. Each alternative
        // pairs a MapTable value with its id, e.g. locationId 7 adds "CM.[MapTable] = 'Location'
        // AND CM.[MapRowId] = 7".
        sbQuery.append(" AND (( CM.[MapTable] = 'Location' AND CM.[MapRowId] = " + locationId + " ) ");
        sbQuery.append(" OR ( CM.[MapTable] = 'Workorder' AND CM.[MapRowId] = " + workOrderId + " )");
        sbQuery.append(" OR ( CM.[MapTable] = 'Customer' AND CM.[MapRowId] = " + customerId + " )");
        // One OR term is added per equipment row; an empty list adds none, leaving the three fixed
        // alternatives.
        for (RowIdOp.RowData equipmentRow : equipmentList) {
            sbQuery.append(" OR ( CM.[MapTable] = 'Equipment' AND CM.[MapRowId] = " + equipmentRow.getRowId() + " )");
        }
        sbQuery.append(")");
        List<RowIdOp.RowData> rowDataList = new ArrayList<>();
        try
        {
            rowDataList = RowIdOp.getRowListCustom(sbQuery.toString());
        }
        catch (Exception err)
        {
            LogHelper.LogError("ContactOp.getRowIdListWithSort exception while collecting Contact rowid list", err);
            // Null, not an empty list, tells the caller the query failed.
            rowDataList = null;
        }
        return rowDataList;
    }


    /**
     * Applies the same link filter as getRowIdList, then optional per-column filters and at most
     * one ORDER BY. sortTableName and sortColumnName must be non-null because isEmpty is called on
     * them.
     */
    public static List<RowIdOp.RowData> getRowIdListWithSort(long customerId
                                                           , long locationId
                                                           , long workOrderId
                                                           , List<RowIdOp.RowData> equipmentList
                                                           , String sortTableName
                                                           , String sortColumnName
                                                           , String sortDirection
                                                           , HashMap<String,String> filterValues)
    {
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT CM.[_id], CM.[MutationDate] ");
        sbQuery.append("FROM [ContactMap] CM ");
        sbQuery.append("LEFT JOIN [Contact] C ON CM.[ContactId] = C.[_id] ");
        sbQuery.append(" WHERE ");
        sbQuery.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "C.[_id]"));
        sbQuery.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "C.[DeletionDate]"));
        // Unlike getRowIdList, the map row's own DeletionDate is tested too.
        sbQuery.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "CM.[DeletionDate]"));
        sbQuery.append(" AND (( CM.[MapTable] = 'Location' AND CM.[MapRowId] = " + locationId + " ) ");
        sbQuery.append(" OR ( CM.[MapTable] = 'Workorder' AND CM.[MapRowId] = " + workOrderId + " )");
        sbQuery.append(" OR ( CM.[MapTable] = 'Customer' AND CM.[MapRowId] = " + customerId + " )");
        for (RowIdOp.RowData equipmentRow : equipmentList) {
            sbQuery.append(" OR ( CM.[MapTable] = 'Equipment' AND CM.[MapRowId] = " + equipmentRow.getRowId() + " )");
        }
        sbQuery.append(")");

        // Each filter key has the form "Table.Column.Type"; entries whose value is empty add
        // nothing.
        if (filterValues != null) {
            for (Map.Entry<String, String> entry : filterValues.entrySet()) {
                String searchKey = entry.getKey();
                String searchValue = entry.getValue();

                if (searchValue.length() > 0) {
                    // Splits on literal dots, e.g. "Contact.FullName.TextView" gives table
                    // "Contact", column "FullName" and type "TextView". Missing parts become "",
                    // and an empty column then fails the identifier check.
                    String[] sp = searchKey.split("\\.");
                    String tableName = (sp.length > 0) ? sp[0] : "";
                    String columnName = (sp.length > 1) ? sp[1] : "";
                    String columnType = (sp.length > 2) ? sp[2] : "";

                    String searchTableName = "";
                    // The two joined tables map to their query aliases. Any other name is used as
                    // given, and the SQL runs only if that name is valid in the FROM clause;
                    // otherwise the caught error yields null.
                    switch (tableName) {
                        case "ContactMap":
                            searchTableName = "CM";
                            break;
                        case "Contact":
                            searchTableName = "C";
                            break;
                        default:
                            searchTableName = tableName;
                            break;
                    }

                    // Table and column are spliced into the SQL, so only names made of letters,
                    // digits and underscores are accepted. A rejected entry is dropped silently
                    // rather than failing the whole query.
                    if (!isSqlIdentifier(searchTableName) || !isSqlIdentifier(columnName)) {
                        continue;
                    }

                    // Quotes are doubled so the value stays inside its SQL string literal
                    String dbSearchValue = searchValue.replace("'", "''");

                    switch (columnType)
                    {
                        // Matches the whole day of the parsed value: the lower bound is the parsed
                        // date as database text and the upper bound is the same day at
                        // 23:59:59.999. If parsing fails, the error is logged and both bounds fall
                        // back to the raw value.
                        case "DateTime":
                            try {
                                Date searchDateValue = DateOp.getDateValue(searchValue);
                                dbSearchValue = DateOp.toDbString(searchDateValue);
                                Calendar c = Calendar.getInstance();
                                c.setTime(searchDateValue);
                                c.set(Calendar.HOUR_OF_DAY, 23);
                                c.set(Calendar.MINUTE, 59);
                                c.set(Calendar.SECOND, 59);
                                c.set(Calendar.MILLISECOND, 999);
                                searchValue = DateOp.toDbString(c.getTime());
                            }
                            catch (Exception err)
                            {
                                LogHelper.LogError("Error when filtering based on DateTime", err);
                            }
                            sbQuery.append(" AND DATETIME(" + searchTableName + ".[" + columnName + "]) >= DATETIME('" + dbSearchValue + "')");
                            // searchValue went through the earlier quote doubling on neither path,
                            // so it is escaped here.
                            sbQuery.append(" AND DATETIME(" + searchTableName + ".[" + columnName + "]) <= DATETIME('" + searchValue.replace("'", "''") + "')");
                            break;

                        case "TextView":
                            // Splits the escaped value on whitespace and requires every word. For
                            // example, "john smith" adds LIKE '%john%' and LIKE '%smith%', so the
                            // words may appear in any order.
                            String[] searchValueArray = dbSearchValue.split("\\s+");
                            for (String sv : searchValueArray)
                            {
                                sbQuery.append(" AND " + searchTableName + ".[" + columnName + "] LIKE '%" + sv + "%'");
                            }
                            break;

                        default:
                            // Other types use a single substring match on the whole value.
                            sbQuery.append(" AND " + searchTableName + ".[" + columnName + "] LIKE '%" + dbSearchValue + "%'");
                            break;
                    }
                }
            }
        }

        // Sorting needs both names non-empty and the column to pass the identifier check;
        // otherwise no ORDER BY is added. Only "ContactMap" selects the CM alias, and every other
        // table name falls back to C.
        if (!sortTableName.isEmpty() && !sortColumnName.isEmpty() && isSqlIdentifier(sortColumnName)) {
            String sortTable = sortTableName.equals("ContactMap") ? "CM" : "C";
            // Only "DESC", after trimming and ignoring case, sorts descending; null or any other
            // text gives ASC.
            String sortOrder = (sortDirection != null && sortDirection.trim().equalsIgnoreCase("DESC")) ? "DESC" : "ASC";
            sbQuery.append(" ORDER BY " + sortTable + ".[" + sortColumnName + "] " + sortOrder);
        }

        List<RowIdOp.RowData> rowDataList = new ArrayList<>();
        try
        {
            rowDataList = RowIdOp.getRowListCustom(sbQuery.toString());
        }
        catch (Exception err)
        {
            LogHelper.LogError("ContactOp.getRowIdListWithSort exception while collecting Contact rowid list", err);
            rowDataList = null;
        }
        return rowDataList;
    }


    /**
     * True for a non-empty name made only of letters, digits and underscores. For example,
     * "FullName" and "Address_2" pass, while "Full Name" fails. Character.isLetterOrDigit also
     * admits non-ASCII letters and digits.
     */
    private static boolean isSqlIdentifier(String name)
    {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_') {
                return false;
            }
        }
        return true;
    }


    /**
        getDistinctMapTables - this will collect and return a list of distinct MapTable values for
        Contact records related to the relevant workorder, location, customer and equipment details
     */
    public static ArrayList<String> getDistinctMapTables(long customerId, long locationId, long workOrderId, List<RowIdOp.RowData> equipmentList)
    {
        // Uses the same link filter as getRowIdList, without the ContactMap deletion-date test.
        // DISTINCT with ORDER BY yields each MapTable value once, in ascending order.
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT DISTINCT CM.[MapTable] ");
        sbQuery.append("FROM [ContactMap] CM ");
        sbQuery.append("LEFT JOIN [Contact] C ON CM.[ContactId] = C.[_id] ");

        sbQuery.append(" WHERE ");
        sbQuery.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "C.[_id]"));

        sbQuery.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "C.[DeletionDate]"));

        sbQuery.append(" AND (( CM.[MapTable] = 'Location' AND CM.[MapRowId] = " + locationId + " ) ");
        sbQuery.append(" OR ( CM.[MapTable] = 'Workorder' AND CM.[MapRowId] = " + workOrderId + " )");
        sbQuery.append(" OR ( CM.[MapTable] = 'Customer' AND CM.[MapRowId] = " + customerId + " )");
        for (RowIdOp.RowData equipmentRow : equipmentList) {
            sbQuery.append(" OR ( CM.[MapTable] = 'Equipment' AND CM.[MapRowId] = " + equipmentRow.getRowId() + " )");
        }
        sbQuery.append(")");

        sbQuery.append(" ORDER BY CM.[MapTable] ASC")  ;

        ArrayList<String> mapTables = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            // Column 0 is the single selected MapTable value. A failing query returns null, while
            // no matches return an empty list.
            cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(sbQuery.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mapTables.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception err)
        {
            LogHelper.LogError("ContactOp.getDistinctMapTables exception while collecting Map Table list", err);
            mapTables = null;
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return mapTables;
    }


    /**
     * RowId overrides toString to give "_id", the column name used in the database; the other
     * constants print their own names.
     */
    public enum Columns
    {
        RowId        {   public String toString() { return "_id"; } },
        MutationDate,
        ExtKey,
        FullName,
        Description,
        PhoneNumber,
        EmailAddress,
        Address,
        ZipCode,
        City,
        Address2,
        Region,
        Country
    }

    /**
     * ContactMap column names, with the same "_id" override for RowId.
     */
    private enum ContactMapColumns
    {
        RowId        {   public String toString() { return "_id"; } },
        MutationDate,
        ExtKey,
        ContactId,
        MapTable,
        MapRowId
    }

    /**
     * This and the next three enums name the columns read from the linked Location, Customer,
     * Equipment and WorkOrder tables when getRow builds the display context.
     */
    private enum ContactMapLocation
    {
        RowId   {   public String toString() { return "_id"; } },
        Name
    }

    private enum ContactMapCustomer
    {
        RowId   {   public String toString() { return "_id"; } },
        Name
    }

    private enum ContactMapEquipment
    {
        RowId       {   public String toString() { return "_id"; } },
        Description,
        SerialNumber
    }

    private enum ContactMapWorkOrder
    {
        RowId           {   public String toString() { return "_id"; } },
        Identification
    }

    /**
     * Holds one contact plus the ContactMap link it was reached through. Equality and hash use
     * only mRowId, so rows with the same id compare equal whatever their other fields hold.
     */
    public static class RowData
    {
        // Contact Table Columns
        private long mRowId;
        private String mMutationDate;
        private String mExtKey;
        private String mFullName;
        private String mDescription;
        private String mPhoneNumber;
        private String mEmailAddress;
        private String mAddress;
        private String mZipCode;
        private String mCity;
        private String mAddress2;
        private String mRegion;
        private String mCountry;

        // ContactMap columns not in the Contact Table
        private String mMapTable;
        private long mMapRowId;
        /**
         * Display text built in getRow from the linked record. It stays null when the link table
         * is not handled or the lookup found nothing.
         */
        private String mMapTableContext;

        /**
         * Projection for the Contact query; readData looks columns up by name, so their order here
         * does not matter.
         */
        private static final String[] CURSOR_COLUMNS = {
                Columns.RowId.toString(),
                Columns.MutationDate.toString(),
                Columns.ExtKey.toString(),
                Columns.FullName.toString(),
                Columns.Description.toString(),
                Columns.PhoneNumber.toString(),
                Columns.EmailAddress.toString(),
                Columns.Address.toString(),
                Columns.ZipCode.toString(),
                Columns.City.toString(),
                Columns.Address2.toString(),
                Columns.Region.toString(),
                Columns.Country.toString()
        };

        private static final String[] CURSOR_COLUMNS_CONTACT_MAP = {
                ContactMapColumns.RowId.toString(),
                ContactMapColumns.MutationDate.toString(),
                ContactMapColumns.ExtKey.toString(),
                ContactMapColumns.ContactId.toString(),
                ContactMapColumns.MapTable.toString(),
                ContactMapColumns.MapRowId.toString()
        };

        private static final String[] CURSOR_COLUMNS_LOCATION = {
                ContactMapLocation.RowId.toString(),
                ContactMapLocation.Name.toString()
        };

        private static final String[] CURSOR_COLUMNS_CUSTOMER = {
                ContactMapCustomer.RowId.toString(),
                ContactMapCustomer.Name.toString()
        };

        private static final String[] CURSOR_COLUMNS_EQUIPMENT = {
                ContactMapEquipment.RowId.toString(),
                ContactMapEquipment.Description.toString(),
                ContactMapEquipment.SerialNumber.toString()
        };

        private static final String[] CURSOR_COLUMNS_WORK_ORDER = {
                ContactMapWorkOrder.RowId.toString(),
                ContactMapWorkOrder.Identification.toString()
        };



        public long getRowId() { return mRowId; }
        private void setRowId(long rowId) { mRowId = rowId; }

        /**
         * A null mutation date is reported as "", whereas the other string getters may return
         * null.
         */
        public String getMutationDate() { return (mMutationDate == null) ? "" : mMutationDate; }
        private void setMutationDate(String mutationDate) { mMutationDate = mutationDate; }

        public String getExtKey() { return mExtKey; }
        private void setExtKey(String extKey) { mExtKey = extKey; }

        public String getFullName() { return mFullName; }
        public void setFullName(String fullName) { mFullName = fullName; }

        public String getDescription() { return mDescription; }
        public void setDescription(String description) { mDescription = description; }

        public String getPhoneNumber() { return mPhoneNumber; }
        public void setPhoneNumber(String phoneNumber) { mPhoneNumber = phoneNumber; }

        public String getEmailAddress() { return mEmailAddress; }
        public void setEmailAddress(String emailAddress) { mEmailAddress = emailAddress; }

        public String getAddress() { return mAddress; }
        public void setAddress(String address) { mAddress = address; }

        public String getZipCode() { return mZipCode; }
        public void setZipCode(String zipCode) { mZipCode = zipCode; }

        public String getCity() { return mCity; }
        public void setCity(String city) { mCity = city; }

        public String getAddress2() { return mAddress2; }
        public void setAddress2(String address2) { mAddress2 = address2; }

        public String getRegion() { return mRegion; }
        public void setRegion(String region) { mRegion = region; }

        public String getCountry() { return mCountry; }
        public void setCountry(String country) { mCountry = country; }

        public String getMapTable() { return mMapTable; }
        public void setMapTable(String mapTable) { mMapTable = mapTable; }

        public long getMapRowId() { return mMapRowId; }
        private void setMapRowId(long mapRowId) { mMapRowId = mapRowId; }

        public String getMapTableContext() { return mMapTableContext; }
        public void setMapTableContext(String mapTableContext) { mMapTableContext = mapTableContext; }

        /**
         * A row id of 0 marks a row not yet stored.
         */
        public boolean getIsNew() { return (mRowId == 0); }
        /**
         * Compares with a fresh RowData, whose id is 0. Because equals checks only the id, this is
         * true exactly when getIsNew is.
         */
        public boolean getIsEmpty() {
            RowData emptyRow = new RowData();
            return equals(emptyRow);
        }

        private RowData() {}


        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            // Requires an exact class match, so a subclass instance never equals a RowData.
            if (obj.getClass() != getClass()) {
                return false;
            }

            RowData rhs = (RowData) obj;
            EqualsBuilder equalsBuilder = new EqualsBuilder();
            equalsBuilder.append(this.getRowId(), rhs.getRowId());

            return equalsBuilder.isEquals();
        }

        @Override
        public int hashCode() {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            hashCodeBuilder.append(this.getRowId());
            return hashCodeBuilder.toHashCode();
        }


        /**
         * Copies the cursor's current row into the fields by column name. The first ten columns
         * are read unconditionally, so they must be present. Address2, Region and Country are read
         * only when the cursor has them and otherwise stay null.
         */
        private void readData(Cursor cursor)
        {
            setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
            setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
            setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
            setFullName(cursor.getString(cursor.getColumnIndex(Columns.FullName.toString())));
            setDescription(cursor.getString(cursor.getColumnIndex(Columns.Description.toString())));
            setPhoneNumber(cursor.getString(cursor.getColumnIndex(Columns.PhoneNumber.toString())));
            setEmailAddress(cursor.getString(cursor.getColumnIndex(Columns.EmailAddress.toString())));
            setAddress(cursor.getString(cursor.getColumnIndex(Columns.Address.toString())));
            setZipCode(cursor.getString(cursor.getColumnIndex(Columns.ZipCode.toString())));
            setCity(cursor.getString(cursor.getColumnIndex(Columns.City.toString())));

            int columnIndex = cursor.getColumnIndex(Columns.Address2.toString());
            if (columnIndex != -1) {
                setAddress2(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex(Columns.Region.toString());
            if (columnIndex != -1) {
                setRegion(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex(Columns.Country.toString());
            if (columnIndex != -1) {
                setCountry(cursor.getString(columnIndex));
            }
        }

        /**
         * Stores ContactId as the row id instead of the map row's own _id, so getRow can fetch the
         * Contact with it. The map row's ExtKey and MutationDate are not kept.
         */
        private void readContactMapData(Cursor cursor)
        {
            setRowId(cursor.getLong(cursor.getColumnIndex(ContactMapColumns.ContactId.toString())));
            setMapTable(cursor.getString(cursor.getColumnIndex(ContactMapColumns.MapTable.toString())));
            setMapRowId(cursor.getLong(cursor.getColumnIndex(ContactMapColumns.MapRowId.toString())));
        }
    }
}
