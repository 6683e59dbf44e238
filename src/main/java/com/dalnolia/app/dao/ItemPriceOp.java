package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Data access for the ItemPrice table. Each price row belongs to one item and is valid from its
 * DateFrom onward.
 */
public class ItemPriceOp {
	// Column Definitions
	private enum Columns {
		/**
		 * The key column must be named "_id".
		 */
		RowId {
			@Override
			public String toString() {
				return "_id";
			}
		},
		ItemId,
		DateFrom,
		Price,
		VATId
	}

	/**
	 * One ItemPrice row. Identity is the row id alone, and only the methods of ItemPriceOp create
	 * instances.
	 */
	public static class RowData {
	    // Columns selected on normal cursor read
	    private static final String[] CURSOR_COLUMNS = { Columns.RowId.toString(), Columns.ItemId.toString(),
	    												 Columns.DateFrom.toString(), Columns.Price.toString(),
	    												 Columns.VATId.toString() };

		private long mRowId;
		public long getRowId() {
			return mRowId;
		}
		private void setRowId(long rowId) {
			mRowId = rowId;
		}

		private long mItemId;
		public long getItemId() {
			return mItemId;
		}
		private void setItemId(long itemId) {
			mItemId = itemId;
		}

		private String mDateFrom;
		public String getDateFrom() {
			return mDateFrom;
		}
		private void setDateFrom(String value) {
			mDateFrom = value;
		}

		private double mPrice;
		public double getPrice() {
			return mPrice;
		}
		private void setPrice(double value) {
			mPrice = value;
		}

		private long mVATId;
		public long getVATId() {
			return mVATId;
		}
		private void setVATId(long value) {
			mVATId = value;
		}

		public boolean getIsNew()
		{
			return (getRowId() == 0);
		}

		/**
		 * Since equals compares only the row id, this matches getIsNew.
		 */
		public boolean getIsEmpty()
		{
			return equals(new RowData());
		}
		
		@Override
	    public boolean equals(Object other) {
	        if (other == null) { return false; }
	        if (other == this) { return true; }
	        if (other.getClass() != getClass()) {
	            return false;
	        }
	        RowData rhs = (RowData) other;
	        return new EqualsBuilder()
	                      .append(getRowId(), rhs.getRowId())
	                      .isEquals();
	    }

		@Override
	    public int hashCode() {
	        return new HashCodeBuilder()
	            .append(getRowId())
	            .toHashCode();
	    }
	    
		/**
		 * Each column read here must be in the cursor. getCurrentPrice's SELECT * supplies all of
		 * them.
		 */
		private void readData(Cursor cursor) {
			setRowId(        cursor.getLong(  cursor.getColumnIndex(Columns.RowId.toString())));
			setItemId(       cursor.getLong(  cursor.getColumnIndex(Columns.ItemId.toString())));
			setDateFrom(     cursor.getString(cursor.getColumnIndex(Columns.DateFrom.toString())));
			setPrice(        cursor.getDouble(cursor.getColumnIndex(Columns.Price.toString())));
			setVATId(        cursor.getLong  (cursor.getColumnIndex(Columns.VATId.toString())));
		}
		
		private static final String TABLE_NAME = "ItemPrice";

		private RowData() { }
	}


	/**
	 * @param rowId The rowId of the record to retrieve
	 * @return RowData representing row of data
	 */
	public static RowData getRow(long rowId) {
		Cursor   cursor = null;
		RowData  rowData = new RowData();
		String   where = ItemPriceOp.Columns.RowId.toString() + " = " + rowId; 
		
		try
		{			
			cursor = SQLiteDatabaseAdapter.getDatabase().query(RowData.TABLE_NAME, RowData.CURSOR_COLUMNS, where, null, null, null, null);
	        if(cursor != null) 
			{
	        	if(cursor.moveToFirst())
				{	
	        		rowData.readData(cursor);
				}
	        }
	        cursor.close();
	        
		} catch (Exception ex) {
			LogHelper.LogError("Error thrown when getRow", ex);
		} finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return rowData;
	}

	/**
	 * @param itemId The Item to find the price of
	 * @return RowData representing the first price (may be empty RowData if not found)
	 */
	public static RowData getRowByItemId(long itemId) {
		Cursor   cursor = null;
		RowData  rowData = new RowData();
		// Prices dated on or before the current date qualify. With DateFrom descending, the first
		// row is the most recent one.
		String   where = ItemPriceOp.Columns.ItemId.toString() + " = " + itemId; 
		where += " AND DATETIME(" + ItemPriceOp.Columns.DateFrom + ") <= DATETIME('" + DateOp.toShortString(java.util.Calendar.getInstance().getTime()) + "')";
		String   orderBy = ItemPriceOp.Columns.DateFrom.toString() + " DESC ";
		try
		{			
			cursor = SQLiteDatabaseAdapter.getDatabase().query(RowData.TABLE_NAME, RowData.CURSOR_COLUMNS, where, null, null, null, orderBy);
	        if(cursor != null) 
			{
	        	if(cursor.moveToFirst())
				{	
	        		rowData.readData(cursor);
				}
	        }
	        cursor.close();
	        
		} catch (Exception ex) {
			LogHelper.LogError("Error thrown when getRow", ex);
		} finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return rowData;
	}

	/**
	 * @param itemId The Item to find the current price for
	 * @return RowData representing the current price for this item (may be empty RowData if not found, null if itemId is not positive)
	 */
	public static RowData getCurrentPrice(long itemId) {
		// Unlike the other lookups, a non-positive id gives null rather than an empty row.
		if (itemId<=0)
			return null;
		// The time is cut back to midnight, so only prices dated at or before the start of today
		// count. A price dated today at 08:00 is picked up tomorrow.
		java.util.Calendar cal =java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		
		// The pattern has no zone part, so the cutoff is in device local time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		StringBuilder sql = new StringBuilder(
				"SELECT * FROM ItemPrice ")
				.append("WHERE strftime('%s', DateFrom) <= strftime('%s', '"+sdf.format(cal.getTime())+"') ")
				.append("AND ItemId = " +itemId + " ")
				// Compared as a date: stored empty dates carry milliseconds (1900-01-01T00:00:00.000).
				.append("AND DATETIME(DeletionDate) = DATETIME('1900-01-01T00:00:00') ")
				.append("ORDER BY DateFrom DESC LIMIT 1");

		Cursor   cursor = null;
		RowData summary = new RowData();
		try
		{			
			// LIMIT 1 means the loop below runs at most once. No matching price leaves an empty
			// row with id 0.
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(sql.toString(),null);
			if(cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						summary.readData(cursor);
					}
					while(cursor.moveToNext());
				}
			}
		} catch(Exception ex)
		{
			LogHelper.LogError("TimeSheetOp.getSummary error.", ex);
		} finally
		{
			if(cursor != null)
				cursor.close();
		}
		return summary;	    	
	}

	/**
	 * @param itemId The Item whose prices are listed
	 * @return The row ids of all prices of this item
	 */
	public static List<RowIdOp.RowData> getRowIdList(long itemId) {
		return RowIdOp.getRowList(RowData.TABLE_NAME, ItemPriceOp.Columns.ItemId.toString() + " = " + Long.toString(itemId));
	}
}
