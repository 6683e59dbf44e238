/*
 * Reads the help content stored for an activity name in the MAHelp table, and counts that table's
 * rows. getRow starts from an empty RowData and queries with the name as a bound argument. It
 * fills that RowData from the first match, if there is one, then closes the cursor. With no match,
 * the caller gets row id 0, which getIsNew and getIsEmpty both report.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnolia.app.common.LogHelper;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class MaHelpOp 
{
	private enum Columns 
	{
		RowId { @Override public String toString()  { return ("_id"); } },
		ActivityName,
		HelpContent;
	}
	

	/**
	 * The constructor and setters are private, so callers only receive instances filled by getRow
	 * and can read but not change them.
	 */
	public static class RowData 
	{
		private long mRowId;
		public long getRowId() 
		{
			return mRowId;
		}
		private void setRowId(long rowId) {
			this.mRowId = rowId;
		}
		private String mActivityName;
		public String getActivityName() 
		{
			return mActivityName;
		}
		private void setActivityName(String sActivityName)
		{
			this.mActivityName = sActivityName;
		}
		private String mHelpContent;
		public String getHelpContent() 
		{
			return mHelpContent;
		}
		private void setHelpContent(String sHelpContent) 
		{
			this.mHelpContent = sHelpContent;
		}
		
		public boolean getIsNew()
		{
			return getRowId() == 0;
		}

		/**
		 * equals compares only row ids, so this gives the same answer as getIsNew whatever the
		 * name or content.
		 */
		public boolean getIsEmpty()
		{
			RowData empty = new RowData();
			return this.equals(empty);
		}
		
		private RowData()
		{
			//empty
		}
		
        /**
         * Both equality and hashCode use the row id alone, which keeps them consistent; two rows
         * with the same id but different content count as equal.
         */
        @Override public boolean equals(Object obj)
        {
                if (obj == null) { return false; }
                if (obj == this) { return true; }
                if (obj.getClass() != getClass()) { return false; } 
                RowData RowData = (RowData) obj;
                return new EqualsBuilder().
                        append(getRowId(), RowData.getRowId()).
                        isEquals();
        }

        @Override public int hashCode()
        {
                return new HashCodeBuilder()
					.append(getRowId())
					.toHashCode();
        }

        private static final String[] CURSOR_COLUMNS =
		new String[] {
			Columns.RowId.toString(),			//0
			Columns.ActivityName.toString(),	//1
			Columns.HelpContent.toString()		//2
		};
		
		/**
		 * Columns are found by name, not by position, so the order of CURSOR_COLUMNS does not
		 * affect what is read.
		 */
		private void readData(Cursor c)
		{
			setRowId(c.getLong(c.getColumnIndex(Columns.RowId.toString()))); 
			setActivityName(c.getString(c.getColumnIndex(Columns.ActivityName.toString()))); 
			setHelpContent(c.getString(c.getColumnIndex(Columns.HelpContent.toString()))); 
		} 
	}
	
	public static RowData getRow(String sActivityName)
	{
		RowData result = new RowData(); 
		
        Cursor cursor = null;
		try
		{
            String strWhere = Columns.ActivityName.toString() + " = ?" ;
            
            SQLiteDatabase db = SQLiteDatabaseAdapter.getDatabase() ;
            // If several rows share the activity name, only the first returned is read.
            cursor = db.query("MAHelp" , RowData.CURSOR_COLUMNS, strWhere, new String[] { sActivityName }, null, null, null);
	        if (cursor != null && cursor.moveToFirst())
	        	result.readData(cursor);
		}
		catch(Exception e)
		{
			LogHelper.LogError("MaHelpOp.getRow(activityName) error.", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return result;
	}

	public static int getCount()
	{
		int iResult = 0;
		try
		{
			// After an exception the result stays 0, so 0 means either an empty table or a failed
			// count.
			iResult = SQLiteDatabaseAdapter.countTableRowsCondtioned("MAHelp");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return iResult;
	}
}
