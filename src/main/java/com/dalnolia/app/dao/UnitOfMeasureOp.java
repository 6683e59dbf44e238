/*
 * Reads UnitOfMeasure rows by id, or lists all of their ids through RowIdOp. getRow returns a
 * RowData whose row id stays 0 when nothing matches or the query fails, and callers test for that
 * with getIsNew or getIsEmpty.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Unit Of Measure Data Access Object.  operations for the UnitOfMeasure table.
 */
public class UnitOfMeasureOp
{
	public enum Columns
	{
		RowId {
			@Override
			public String toString()
			{
				return "_id";
			}
		},
		Description
	}

	/**
	 * The new row has id 0, so getIsNew and getIsEmpty are true until it is loaded.
	 */
	public static RowData newRow()
	{
		return new RowData();
	}

	public static RowData getRow(long rowId)
	{
		UnitOfMeasureOp.RowData rowData = new UnitOfMeasureOp.RowData();

		String where = Columns.RowId.toString() + " = " + rowId;
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"UnitOfMeasure", RowData.CURSOR_COLUMNS, where, 
					null, null, null, null);

			// A missing id leaves rowData unchanged, so the row returned has id 0.
			if (cursor != null && cursor.moveToFirst())
			{
				rowData.readData(cursor);
			}
			cursor.close();
		}
		catch (Exception ex)
		{
			LogHelper.LogError("Error thrown when getRow", ex);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		
		return rowData;
	}
	
	/**
	 * Only the table name is passed, so no filter or order is applied here.
	 */
	public static List<RowIdOp.RowData> getRowIdList()
	{
		return RowIdOp.getRowList("UnitOfMeasure");
	}
	
	public static class RowData
	{
		private static final String[] CURSOR_COLUMNS = {
			Columns.RowId.toString(),
			
			Columns.Description.toString(),
		};

		
		
		private long mRowId;
		private String mDescription;
		
		public long getRowId(){return mRowId;}
		private void  setRowId(long rowId){mRowId = rowId;}
		
		public String getDescription(){return mDescription;}
		private void  setDescription(String description){mDescription = description;}
		
		
		public boolean getIsNew()
		{
			return mRowId == 0L;
		}
		
		/**
		 * Equality compares only the row id, so this matches getIsNew.
		 */
		public boolean getIsEmpty()
		{
			return equals(new RowData());
		}

		private RowData()
		{
		}
		
		@Override
		public boolean equals(final Object obj)
		{
			if (obj == null)
				return false;

			if (obj == this)
				return true;

			if (obj.getClass() != getClass())
				return false;

			RowData rhs = (RowData) obj;

			// Rows count as equal when their _id matches, whatever their descriptions; hashCode
			// uses the same id.
			return new EqualsBuilder().append(this.getRowId(), rhs.getRowId()).isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder().append(getRowId()).toHashCode();
		}
		
		/**
		 * Both columns are read without a -1 check because the query always requests them through
		 * CURSOR_COLUMNS.
		 */
		private void readData(Cursor cursor)
		{
			setRowId(cursor
					.getLong(cursor.getColumnIndex(Columns.RowId.toString())));

			setDescription(cursor.getString(cursor
					.getColumnIndex(Columns.Description.toString())));

		}
		
		
	}
	
	
	

}
