package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConfigurationInfoOp {

	/**
	 * Describes Type column enum which describes the type of configuration info record
	 */
	public enum Type {
		ManualStatus, WorkOrderDescription
	}
	
	/**
	 * Enumerates names of columns in 'ConfigurationInfo' table
	 */
	public static enum Columns {
		RowId {
			public String toString() {
				// The row id column is named "_id"; every other constant uses its own name as the
				// column name.
				return "_id";
			}
		},
		// External key
		ExtKey,
		// Mutation timestamp
		MutationDate,
		// Type column enum which describes the type of configuration info record
		Type,
		// Configuration info value
		Value,
		// Sort order key
		SortOrder,
		// 'Yes' if config info is usable on mobile
		UsableOnMobile
	}

	/**
	 * Container with data corresponded to ConfigurationInfo table's
	 * row 
	 */
	public static class RowData {
		
		// Enumerates all columns to be read in cursor (for querys)
		private final static String[] CURSOR_COLUMNS = { 
			Columns.RowId.toString(), Columns.ExtKey.toString(), Columns.MutationDate.toString(), Columns.Type.toString(), Columns.Value.toString(), Columns.SortOrder.toString(), Columns.UsableOnMobile.toString()
		};
		
		private long mRowId;
		/**
		 * @return Row id
		 */
		public long getRowId() {
			return mRowId;
		}
		private void setRowId(long id) {
			mRowId = id;
		}

		private String mExtKey;
		/**
		 * @return External key
		 */
		public String getExtKey() {
			return mExtKey;
		}
		private void setExtKey(String extKey) {
			mExtKey = extKey;
		}

		private String mMutationDate;
		/**
		 * @return Mutation timestamp
		 */
		public String getMutationDate() {
			return mMutationDate;
		}
		private void setMutationDate(String mutationDate) {
			mMutationDate = mutationDate;
		}

		private String mType;
		/**
		 * @return Type column enum which describes the type of configuration info record
		 */
		public String getType() {
			return mType;
		}
		private void setType(String type) {
			mType = type;
		}

		private String mValue;
		/**
		 * @return Configuration info value
		 */
		public String getValue() {
			return mValue;
		}
		private void setValue(String value) {
			mValue = value;
		}

		private String mSortOrder;
		/**
		 * @return Sort order key
		 */
		public String getSortOrder() {
			return mSortOrder;
		}
		private void setSortOrder(String sortOrder) {
			mSortOrder = sortOrder;
		}

		private Boolean mUsableOnMobile;
		/**
		 * @return true if config info is usable on mobile
		 */
		public Boolean getUsableOnMobile() {
			return mUsableOnMobile;
		}
		private void setUsableOnMobile(Boolean usableOnMobile) {
			mUsableOnMobile = usableOnMobile;
		}
		
		// BinaryData Attribute Owner tableName
		private final String TABLE_NAME = "ConfigurationInfo";
		
		// BinaryData Attribute
		private BinaryDataOp.RowData mBinaryDataRow = null;
		public BinaryDataOp.RowData getBinaryDataRow() {	
			// Loads the binary data at most once per instance; if the lookup yields null, it is
			// tried again on the next call.
			synchronized (this) {
				if (null == mBinaryDataRow) {
					mBinaryDataRow = BinaryDataOp.getRow(TABLE_NAME, getRowId());
				}
			}
			return mBinaryDataRow;
		}
	
		/**
		 * Check if row data have not been inserted in table
		 * @return true if row data have not been inserted in table
		 */
		public boolean getIsNew() {
			// Row id 0 also marks a lookup that found nothing or failed, because getRow hands back
			// a fresh row in those cases.
			return (getRowId() == 0);
		}

		/**
		 * Check if row data is empty (fields has been just initialized)
		 * @return true if row data is empty (fields has been just initialized)
		 */
		public boolean getIsEmpty() {
			RowData emptyRow = new RowData();
			// equals compares row ids only, so this is true for any row whose id is still 0,
			// whatever its other fields hold.
			return equals(emptyRow);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false ;
			}
			if (obj == this) {
				return true ;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			RowData rhs = (RowData)obj;
			// Identity is the row id alone, so any two rows not yet inserted (id 0) are equal and
			// share a hash code.
			return new EqualsBuilder()
				.append(this.getRowId(), rhs.getRowId())
				.isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder()
				.append(this.getRowId())
				.toHashCode();
		}
		private void readData(Cursor cursor) {
			setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
			setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
			setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
			setType(cursor.getString(cursor.getColumnIndex(Columns.Type.toString())));
			setValue(cursor.getString(cursor.getColumnIndex(Columns.Value.toString())));
			setSortOrder(cursor.getString(cursor.getColumnIndex(Columns.SortOrder.toString())));
			// Only the exact text 'Yes' sets this to true; any other stored text reads as false.
			setUsableOnMobile("Yes".equals(cursor.getString(cursor.getColumnIndex(Columns.UsableOnMobile.toString()))));
		}
		
		/**
		 * Private, so rows are only built here, by the lookups below.
		 */
		private RowData() {
		}
	}
	
	/**
	 * Returns data row by row id 
	 * @param rowId
	 * @return RowData object loaded with correspondent data
	 */
	public static RowData getRow(long rowId) {
		Cursor cursor = null ;
		RowData row = new RowData();
		// rowId is a long, so the concatenated condition holds only digits.
		String where = Columns.RowId.toString() + " = " + rowId;
		try {
			SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
			cursor = db.query("ConfigurationInfo", RowData.CURSOR_COLUMNS, where, null, null, null, null);
			
			if ((null != cursor) && (cursor.moveToFirst()))
			{
				row.readData(cursor);
			}
			
		} catch (Exception ex) {
			LogHelper.LogError("ConfigurationInfoOp.getRow(id) error.", ex);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		// Never null: returns an empty row (id 0) when no row matches or the query throws.
		return row;
	}
	
	/**
	 * Returns data row by row sortOrder
	 * @param sortOrder
	 * @return RowData object loaded with correspondent data
	 */
	public static RowData getRow(String sortOrder, Type type) {
		Cursor cursor = null ;
		RowData row = new RowData();
		String where = Columns.SortOrder.toString() + " = ?";
		where += " AND " + Columns.Type.toString() + " = '" + type.toString() + "'";
		try {
			SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
			cursor = db.query("ConfigurationInfo", RowData.CURSOR_COLUMNS, where, new String[] { sortOrder }, null, null, null);
			
			if ((null != cursor) && (cursor.moveToFirst()))
			{
				row.readData(cursor);
			}
			
		} catch (Exception ex) {
			LogHelper.LogError("ConfigurationInfoOp.getRow(sortOrder) error.", ex);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return row;
	}
	
	/**
	 * Returns a list of RowId's of ConfigurationInfo table rows by the given 'type' parameter
	 * @return List of RowId's
	 */
	public static List<RowIdOp.RowData> getRowIdList(String type) {
		// String.valueOf turns a null type into the text "null", which is then matched as an
		// ordinary quoted value, not as SQL NULL.
		String where = Columns.Type.toString() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(type));
		where += " AND " + Columns.UsableOnMobile.toString() + " = 'Yes'";
		return RowIdOp.getRowList("ConfigurationInfo", where, Columns.SortOrder.toString());
	}

	/**
	 * Returns a list of ConfigurationInfo table rows by the given 'type' parameter
	 * @return List of ConfigurationInfo row data objects
	 */
	public static List<RowData> getRowList(String type) {
		List<RowData> list = new ArrayList<RowData>();
		String where = Columns.Type.toString() + " = ?";
		where += " AND " + Columns.UsableOnMobile.toString() + " = 'Yes'";
		Cursor cursor = null ;
		try {
			SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase();
			// As in getRowIdList, a null type is bound as the text "null"; results are ordered by
			// SortOrder.
			cursor = db.query("ConfigurationInfo", RowData.CURSOR_COLUMNS, where, new String[] { String.valueOf(type) }, null, null, Columns.SortOrder.toString());
			
			if ((null != cursor) && (cursor.moveToFirst()))
			{
				// moveToFirst has already positioned the cursor, so the first row is read before
				// moveToNext is called.
				do {
					RowData data = new RowData();
					data.readData(cursor);
					list.add(data);
				}
				while(cursor.moveToNext());
			}
			cursor.close();
			
		} catch (Exception ex) {
			LogHelper.LogError("ConfigurationInfoOp.getRowList(type) error.", ex);
		}
		finally {
			// Closes the cursor only on paths that skipped the close above, such as an exception
			// while reading.
			if ((null != cursor) && (!cursor.isClosed()))
			{
				cursor.close();
			}
		}
		return list;
	}
	
}
