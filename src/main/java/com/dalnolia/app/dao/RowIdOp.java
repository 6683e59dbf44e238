package com.dalnolia.app.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Lists of row ids with their mutation dates, the common base of the *Op list methods. Query
 * errors are not caught here: callers log them and decide what a failure returns.
 */
public class RowIdOp
{
	public static class RowData extends Observable
	{
		public enum Columns
		{
			MutationDate
		}

		protected static final String[] CURSOR_COLUMNS = { SQLiteDatabaseAdapter.KEY_ROWID, Columns.MutationDate.toString() };

		private long mRowId;
		private String mMutationDate;
		private Map<String, Object> mCacheData;

		public RowData()
		{
		}

		public long getRowId() { return mRowId; }
		public void setRowId(long rowId) { mRowId = rowId; }

		public String getMutationDate() { return mMutationDate; }
		public void setMutationDate(String mutationDate) { mMutationDate = mutationDate; }

		/**
		 * Values kept with the row for the list that shows it; they are never stored.
		 */
		public Object getCacheData(String key)
		{
			return mCacheData == null ? null : mCacheData.get(key);
		}

		public void setCacheData(String key, Object value)
		{
			if (mCacheData == null)
				mCacheData = new HashMap<String, Object>();
			mCacheData.put(key, value);
		}

		/**
		 * Reads the columns the cursor has; subclasses read their own after calling this.
		 */
		protected void readData(Cursor cursor)
		{
			int index = cursor.getColumnIndex(SQLiteDatabaseAdapter.KEY_ROWID);
			if (index != -1)
				setRowId(cursor.getLong(index));

			index = cursor.getColumnIndex(Columns.MutationDate.toString());
			if (index != -1)
				setMutationDate(cursor.getString(index));
		}

		/**
		 * The mutation date is compared too, so a changed row with the same id counts as changed.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null) { return false; }
			if (obj == this) { return true; }
			if (obj.getClass() != getClass()) { return false; }

			RowData rhs = (RowData) obj;
			return new EqualsBuilder().append(getRowId(), rhs.getRowId()).append(getMutationDate(), rhs.getMutationDate()).isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder().append(getRowId()).append(getMutationDate()).toHashCode();
		}
	}

	public static class ListRowData extends ArrayList<RowData>
	{
		public ListRowData()
		{
		}

		/**
		 * -1 when no row has this id.
		 */
		public int getPosition(long rowId)
		{
			for (int i = 0; i < size(); i++)
			{
				if (get(i).getRowId() == rowId)
					return i;
			}
			return -1;
		}

		/**
		 * Null when no row has a readable mutation date.
		 */
		public Date getMaxMutationDate()
		{
			Date max = null;
			for (RowData row : this)
			{
				Date date = DateOp.getDateValue(row.getMutationDate());
				if (date != null && (max == null || date.after(max)))
					max = date;
			}
			return max;
		}
	}

	public static RowData getNewRowData(long rowId)
	{
		RowData row = new RowData();
		row.setRowId(rowId);
		return row;
	}

	public static ListRowData getRowList(String tableName)
	{
		return getRowList(tableName, null, null);
	}

	public static ListRowData getRowList(String tableName, String whereClause)
	{
		return getRowList(tableName, whereClause, null);
	}

	/**
	 * No deletion filter is added: the where clause is used as given, and null lists every row.
	 */
	public static ListRowData getRowList(String tableName, String whereClause, String orderBy)
	{
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(tableName, RowData.CURSOR_COLUMNS, whereClause, null, null, null, orderBy);
			return readRows(cursor);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * The query must select _id and may select MutationDate.
	 */
	public static ListRowData getRowListCustom(String query, String... selectionArgs)
	{
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(query, selectionArgs.length == 0 ? null : selectionArgs);
			return readRows(cursor);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	private static ListRowData readRows(Cursor cursor)
	{
		ListRowData list = new ListRowData();
		while (cursor != null && cursor.moveToNext())
		{
			RowData row = new RowData();
			row.readData(cursor);
			list.add(row);
		}
		return list;
	}
}
