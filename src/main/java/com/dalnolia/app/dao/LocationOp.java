/*
 * Reads and updates rows of the Location table, which is joined to Customer by CustomerId. getRow
 * loads one full row into RowData and getRowCount counts a customer's rows that match optional
 * substring filters. getRowIdList returns pages of ListRowData ordered by customer and row id,
 * resuming after a given customer and location pair, and getGroupLastIdList returns one row id per
 * customer. The two email methods write the address locally and build an update message for it;
 * neither calls the other. The cursor-based queries log exceptions and return whatever they had
 * collected.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.messages.MASendDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LocationOp
{
	/**
	 * Column names of the Location table; RowId maps to "_id" and the rest use their enum names.
	 */
	public enum Columns
	{
		RowId
		{
			public String toString() { return "_id"; }
		},
		MutationDate,
		ExtKey,
		CustomerId,
		Identification,
		Name,
		Address,
		City,
		Zipcode,
		PhoneNumber,
		GPS,
		EmailAddress,
		Address2
	}

	/**
	 * Returns an unsaved row with id 0, so getIsNew and getIsEmpty are both true for it.
	 */
	public static RowData newRow()
	{
		return new RowData();
	}

	/**
	 * Looks up by primary key; if nothing matches, or the query throws and the error is logged,
	 * the returned RowData still has id 0.
	 */
	public static RowData getRow(long rowId)
	{
		Cursor cursor = null;
		RowData rowData = new RowData();
		String where = Columns.RowId.toString() + " = " + rowId;

		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query("Location",
					RowData.CURSOR_COLUMNS, where, null, null, null, null);

			if ((cursor != null) && (cursor.moveToFirst())) {
				rowData.readData(cursor);
			}

		} catch (Exception e) {
			LogHelper.LogError("LocationOp.getRow(id) error.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return rowData;
	}

	/**
	 * Counts rows of one customer that pass the DeletionDate cutoff. Each non-empty filter adds a
	 * LIKE '%text%' condition, so it matches the text anywhere in that column, and an empty string
	 * adds no condition.
	 */
	public static int getRowCount(long customerId, String address, String city, String name)
	{
		StringBuilder whereBuilder = new StringBuilder("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
		whereBuilder.append(" AND ").append(Columns.CustomerId.toString()).
				append(" = ").append(Long.toString(customerId));
		// Single quotes are doubled so the filter text stays inside the SQL literal
		if (!address.isEmpty())
			whereBuilder.append(" AND ").append(Columns.Address.toString()).
					append(" LIKE '%").append(address.replace("'", "''")).append("%'");
		if (!city.isEmpty())
			whereBuilder.append(" AND ").append(Columns.City.toString()).
					append(" LIKE '%").append(city.replace("'", "''")).append("%'");
		if (!name.isEmpty())
			whereBuilder.append(" AND ").append(Columns.Name.toString()).
					append(" LIKE '%").append(name.replace("'", "''")).append("%'");

		return SQLiteDatabaseAdapter.countTableRows("Location", whereBuilder.toString());
	}

	/**
	 * Returns up to maxRecords rows ordered by CustomerId then RowId, starting strictly after the
	 * position given by customerId and locationId, so a caller can page by passing the last row it
	 * received. For example, customerId 5 and locationId 40 yield customer 5's locations with id
	 * above 40, then every location of customers 6 and up.
	 */
	public static List<ListRowData> getRowIdList(long customerId, long locationId,
												 String address, String city, String name,
												 String customerName, int maxRecords)
	{
		// Customer ids stored as strings under CollapsedCustomers; an empty set is used when the
		// preference is absent.
		Set<String> collapsedCustomerKeys = AppPreferences.sharedPreferences()
				.getStringSet("CollapsedCustomers", new HashSet<String>());

		StringBuilder sb = new StringBuilder("SELECT L.[");
		sb.append(Columns.RowId.toString()).append("], L.[").append(Columns.MutationDate.toString()).append("], L.[").
				append(Columns.CustomerId.toString()).append("]");
		sb.append("FROM [Location] L ").append("JOIN [Customer] C ").
				append("ON L.[").append(Columns.CustomerId.toString()).append("] = C.[_id] ");
		String orderBy = " ORDER BY L.[" + Columns.CustomerId.toString() + "] ASC, L.[" +
				Columns.RowId.toString() + "] ASC";
		// GENERIC_VALID_ID and the DeletionDate cutoff are rewritten to name the Location alias,
		// since both joined tables are in scope.
		StringBuilder where = new StringBuilder(" WHERE ");
		where.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "L.[" + Columns.RowId.toString() + "]"));
		where.append(" AND ").append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace(
				"DeletionDate", "L.[DeletionDate]"));
		where.append(" AND (");
		where.append("L.[").append(Columns.CustomerId.toString()).append("]").
				append(" > ").append(String.valueOf(customerId));
		where.append(" OR ");
		where.append("(").append("L.[").append(Columns.CustomerId.toString()).append("] == ").
				append(String.valueOf(customerId)).append(" AND ");
		where.append("L.[").append(Columns.RowId.toString()).append("]").
				append(" > ").append(String.valueOf(locationId));
		where.append("))");
		// The collapsed-customer exclusion applies only when the set is non-empty and all four
		// filters are empty; any filter text turns the exclusion off and applies the LIKE filters
		// instead.
		if (collapsedCustomerKeys.isEmpty() || !address.isEmpty() || !city.isEmpty()
				|| !name.isEmpty() || !customerName.isEmpty()) {
			if (!address.isEmpty())
				where.append(" AND ").append("L.[").append(Columns.Address.toString()).
						append("] LIKE '%").append(address.replace("'", "''")).append("%'");
			if (!city.isEmpty())
				where.append(" AND ").append("L.[").append(Columns.City.toString()).
						append("] LIKE '%").append(city.replace("'", "''")).append("%'");
			if (!name.isEmpty())
				where.append(" AND ").append("L.[").append(Columns.Name.toString()).
						append("] LIKE '%").append(name.replace("'", "''")).append("%'");
			// This filter targets the Name column of the Customer alias C; the Location enum
			// supplies only the column name.
			if (!customerName.isEmpty())
				where.append(" AND ").append("C.[").append(Columns.Name.toString()).
						append("] LIKE '%").append(customerName.replace("'", "''")).append("%'");
		}
		else
		{
			where.append(" AND ").append("L.[").append(Columns.CustomerId.toString()).
					append("] NOT IN (");
			// Keys are inserted as stored, each followed by ", ", and the last separator is then
			// replaced by the closing parenthesis; keys 3 and 7 give NOT IN (3, 7). The set is
			// non-empty on this branch, so there is always a separator to replace.
			for(String key : collapsedCustomerKeys)
				where.append(key).append(", ");
			where.replace(where.length() - 2, where.length(), ")");
		}

		List<ListRowData> rowList = new ArrayList<>();
		Cursor cursor = null;

		try {
			// LIMIT bounds the page size, and the finally block closes the cursor even when
			// reading fails.
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(
					sb.toString() + where.toString() + orderBy + " LIMIT " + maxRecords, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					ListRowData rowData = new ListRowData();
					rowData.readData(cursor);
					rowList.add(rowData);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			LogHelper.LogError("LocationOp.getRowIdList error.", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return rowList;
	}

	/**
	 * Returns one id per customer that has matching locations, ordered by customer id. GROUP BY
	 * CustomerId with MAX over the row id makes SQLite take the bare L.[_id] from the row holding
	 * the maximum, so each id is that customer's highest matching location id. The filters work as
	 * in getRowIdList, but there is no paging and no collapsed-customer exclusion.
	 */
	public static List<Long> getGroupLastIdList(String address, String city, String name, String customerName)
	{
		List<Long> idList = new ArrayList<>();

		StringBuilder sb = new StringBuilder("SELECT ");
		sb.append(" ").append("L.[").append(Columns.RowId.toString()).append("]").append(", ");
		sb.append("L.[").append(Columns.CustomerId.toString()).append("]").append(", ");
		sb.append(" MAX(L.").append(Columns.RowId.toString()).append(")");
		sb.append(" FROM [Location] L");
		sb.append(" ").append("JOIN [Customer] C");
		sb.append(" ON L.[").append(Columns.CustomerId.toString()).append("] = C.[_id]");
		sb.append(" WHERE ").
				append(DatabaseUtils.GENERIC_VALID_ID.replace("_id", "L.[" + Columns.RowId.toString() + "]")).
				append(" AND ").
				append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "L.[DeletionDate]"));
		if (!address.isEmpty())
			sb.append(" AND ").append("L.[").append(Columns.Address.toString()).
					append("] LIKE '%").append(address.replace("'", "''")).append("%'");
		if (!city.isEmpty())
			sb.append(" AND ").append("L.[").append(Columns.City.toString()).
					append("] LIKE '%").append(city.replace("'", "''")).append("%'");
		if (!name.isEmpty())
			sb.append(" AND ").append("L.[").append(Columns.Name.toString()).
					append("] LIKE '%").append(name.replace("'", "''")).append("%'");
		if (!customerName.isEmpty())
			sb.append(" AND ").append("C.[").append(Columns.Name.toString()).
					append("] LIKE '%").append(customerName.replace("'", "''")).append("%'");
		sb.append(" GROUP BY L.[").append(Columns.CustomerId.toString()).append("]");
		String orderBy = " ORDER BY C.[_id] ASC, L.[" + Columns.RowId.toString() + "] ASC";
		sb.append(orderBy);

		Cursor cursor = null;

		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(sb.toString(), null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do
				{
					// Reads the bare column named _id, not the MAX expression column, which SQLite
					// names after its expression text.
					int columnIndex = cursor.getColumnIndex(Columns.RowId.toString());
					if (columnIndex != -1)
						idList.add(cursor.getLong(columnIndex));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			LogHelper.LogError("LocationOp.getGroupLastIdList error.", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return idList;
	}

	/**
	 * Writes only the local EmailAddress column; failures are logged and not rethrown, so the
	 * caller gets no signal.
	 */
	public static void updateLocalEmailAddress(long locationId, String emailAddress) {
		try {
			SQLiteDatabaseAdapter.updateRow("Location", locationId, new String[] { "EmailAddress" },
					new String[] { emailAddress });
		} catch (Exception e) {
			LogHelper.LogError("Error thrown when updateLocalEmailAddress", e);
		}
	}

	/**
	 * Builds, but neither sends nor applies, a single-field update message for the Location row;
	 * the local row is changed separately by updateLocalEmailAddress.
	 */
	public static String composeWorkOrderTableUpdateMessageEmailAddress(long locationId, String emailAddress) {
		Map<String, String> fields = new HashMap<>();
		fields.put(Columns.EmailAddress.toString(), emailAddress);

		return MASendDAO.composeSingleTableUpdateMessage("Location", locationId, fields);
	}

	static public class RowData
	{
		/**
		 * Columns read by getRow; readData looks each one up by name.
		 */
		private static final String[] CURSOR_COLUMNS = {
				Columns.RowId.toString(),
				Columns.MutationDate.toString(),
				Columns.ExtKey.toString(),
				Columns.CustomerId.toString(),
				Columns.Identification.toString(),
				Columns.Name.toString(),
				Columns.Address.toString(),
				Columns.City.toString(),
				Columns.Zipcode.toString(),
				Columns.PhoneNumber.toString(),
				Columns.GPS.toString(),
				Columns.EmailAddress.toString(),
				Columns.Address2.toString() };

		private long mRowId;
		public long getRowId() { return mRowId; }
		private void setRowId(long rowId) { mRowId = rowId; }

		private String mMutationDate;
		/**
		 * Null is returned as an empty string, unlike the other string getters here.
		 */
		public String getMutationDate() { return mMutationDate == null ? "" : mMutationDate; }
		private void setMutationDate(String mutationDate) { mMutationDate = mutationDate; }

		private String mExtKey;
		public String getExtKey() { return mExtKey; }
		private void setExtKey(String extKey) { mExtKey = extKey; }

		private long mCustomerId;
		public long getCustomerId() { return mCustomerId; }
		private void setCustomerId(long customerId) { mCustomerId = customerId; }

		private String mIdentification;
		public String getIdentification() { return mIdentification; }
		private void setIdentification(String identification) { mIdentification = identification; }

		private String mName;
		public String getName() { return mName; }
		public void setName(String name) { mName = name; }

		private String mAddress;
		public String getAddress() { return mAddress; }
		public void setAddress(String address) { mAddress = address; }

		private String mCity;
		public String getCity() { return mCity; }
		public void setCity(String city) { mCity = city; }

		private String mZipcode;
		public String getZipcode() { return mZipcode; }
		public void setZipcode(String zipcode) { mZipcode = zipcode; }

		private String mPhoneNumber;
		public String getPhoneNumber() { return mPhoneNumber; }
		public void setPhoneNumber(String phoneNumber) { mPhoneNumber = phoneNumber; }

		private String mGPS;
		public String getGPS() { return mGPS; }
		private void setGPS(String gps) { mGPS = gps; }

		private String mEmailAddress;
		public String getEmailAddress() { return mEmailAddress; }
		public void setEmailAddress(String emailAddress) { mEmailAddress = emailAddress; }

		private String mAddress2;
		public String getAddress2() { return mAddress2; }
		public void setAddress2(String address2) { mAddress2 = address2; }

		private ExtStorage mRowExtStorage;
		/**
		 * Loads the extension storage for this row id on the first call and caches it, so later
		 * calls return the same object.
		 */
		public ExtStorage getRowExtStorage() {
			if (mRowExtStorage == null)
				mRowExtStorage = ExtStorage.getRow(ExtStorageTable.LocationExtStorage, this.mRowId);
			return mRowExtStorage;
		}

		public boolean getIsNew() { return mRowId == 0; }

		/**
		 * equals compares only the row id, so this holds exactly when the id is 0, like getIsNew.
		 */
		public boolean getIsEmpty() { return this.equals(new RowData()); }

		private RowData() {
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null) { return false; }
			if (obj == this) { return true; }
			if (obj.getClass() != getClass()) {
				return false;
			}

			RowData rhs = (RowData) obj;
			return new EqualsBuilder()
					.append(this.getRowId(), rhs.getRowId())
					.isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder()
					.append(this.getRowId())
					.toHashCode();
		}

		private void readData(Cursor cursor) {
			setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
			setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
			setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
			setCustomerId(cursor.getLong(cursor.getColumnIndex(Columns.CustomerId.toString())));
			setIdentification(cursor.getString(cursor.getColumnIndex(Columns.Identification.toString())));
			setName(cursor.getString(cursor.getColumnIndex(Columns.Name.toString())));
			setAddress(cursor.getString(cursor.getColumnIndex(Columns.Address.toString())));
			setCity(cursor.getString(cursor.getColumnIndex(Columns.City.toString())));
			setZipcode(cursor.getString(cursor.getColumnIndex(Columns.Zipcode.toString())));
			setPhoneNumber(cursor.getString(cursor.getColumnIndex(Columns.PhoneNumber.toString())));
			setGPS(cursor.getString(cursor.getColumnIndex(Columns.GPS.toString())));
			setEmailAddress(cursor.getString(cursor.getColumnIndex(Columns.EmailAddress.toString())));
			// Address2 is read only when the cursor has that column; otherwise it stays null.
			int columnIndex = cursor.getColumnIndex(Columns.Address2.toString());
			if (columnIndex != -1)
				setAddress2(cursor.getString(columnIndex));
		}
	}

	/**
	 * Row for the paged list: the base class reads its own columns and this one adds the customer
	 * id. Equality and hash use only the customer id, so two locations of one customer compare
	 * equal.
	 */
	static public class ListRowData extends RowIdOp.RowData
	{
		protected enum Columns
		{
			CustomerId
		}
		protected static final String[] CURSOR_COLUMNS = {
				ListRowData.Columns.CustomerId.toString()
		};

		private long mCustomerId;
		public long getCustomerId() { return mCustomerId; }
		private void setCustomerId(long customerId) { mCustomerId = customerId; }

		/**
		 * readData does not fill this; it stays 0 until a caller sets it.
		 */
		private int mLocationCount;
		public int getLocationCount() { return mLocationCount; }
		public void setLocationCount(int locationCount) { mLocationCount = locationCount; }

		protected ListRowData() {
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null) { return false; }
			if (obj == this) { return true; }
			if (obj.getClass() != getClass()) {
				return false;
			}

			ListRowData rhs = (ListRowData) obj;
			return new EqualsBuilder()
					.append(this.getCustomerId(), rhs.getCustomerId())
					.isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder()
					.append(this.getCustomerId())
					.toHashCode();
		}

		@Override
		protected void readData(Cursor cursor) {
			super.readData(cursor);
			// The customer id is read only when the cursor has that column; otherwise it stays 0.
			int customerIdIndex = cursor.getColumnIndex(Columns.CustomerId.toString());
			if (customerIdIndex != -1)
				setCustomerId(cursor.getLong(customerIdIndex));
		}
	}
}
