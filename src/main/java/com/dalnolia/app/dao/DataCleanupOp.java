/*
 * Drives batched soft deletion of old rows in other tables, as described by entries in the
 * DataCleanup table. Each entry names a table and a cleanup date. getCleanupList returns entries
 * that still have matching rows and marks the rest finished; doCleanup stamps DeletionDate on one
 * batch of rows modified before the entry's cleanup date. Every helper re-reads its entry by row
 * id with getRow, so callers pass ids rather than RowData objects. A row counts as not yet deleted
 * while its DeletionDate is before the 1925 cutoff used in each query.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DataCleanupOp {
	/**
	 * Returned by getCleanupDate when the column is NULL; getCleanupList skips entries whose
	 * CleanupDate is not after it.
	 */
	public static final String NO_DATA_CLEANUP_DATE = "1900-01-01T00:00:00.000";
	
	public static enum Columns {
		RowId {
			@Override
			public String toString() {
				return "_id";
			}
		},
		ExtKey,
		InsertionDate,
		DeletionDate,
		MutationDate,
		TableName,
		CleanupDate
	}
	
	/**
	 * Not read-only: getCleanupList marks entries with no rows left as finished on the way.
	 */
	public static boolean needsCleanup() {
		return getCleanupList().size() > 0;
	}

	/**
	 * A missing row or a failed query yields a RowData with id 0, which the other methods detect
	 * by comparing the returned id with the one they asked for.
	 */
	public static RowData getRow(long rowId ) {
		Cursor cursor = null;
		RowData rowData = new RowData();
        try {
        	String selection = String.format(" _id = %d ", rowId);
            cursor = SQLiteDatabaseAdapter.getDatabase().query("DataCleanup", RowData.CURSOR_COLUMNS, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst() )
            	rowData.readData(cursor);
        } catch (Exception ex) {
        	LogHelper.LogError("DataCleanupOp.getCleanupList error.", ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
            	cursor.close();    
        }

		return rowData;
	}

	public static List<RowData> getCleanupList() {
		List<RowData> result = new ArrayList<RowData>();
		// Entries are gathered here first, and the cursor is closed before the per-entry count
		// queries and updates below run.
		List<RowData> tempResult = new ArrayList<RowData>();
		Cursor cursor = null;
		
        try {
        	// only cleanups that are not finished yet (deletion date still before 1925)
        	// and that have a real cleanup date set
        	String selection =
        			"DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')" +
        			String.format(" AND DATETIME(%1$s) > DATETIME('%2$s') ", Columns.CleanupDate.toString(), NO_DATA_CLEANUP_DATE);
        	
            cursor = SQLiteDatabaseAdapter.getDatabase().query("DataCleanup", RowData.CURSOR_COLUMNS, selection, null, null, null, Columns.RowId.toString());
            while (cursor != null && cursor.moveToNext() ) {
            	RowData rowData = new RowData();
            	rowData.readData(cursor);
            	tempResult.add(rowData);
            }
        } catch (Exception ex) {
        	LogHelper.LogError("DataCleanupOp.getCleanupList error.", ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
            	cursor.close();    
        }

		// keep the items that still have rows to clean up, mark the others finished
        for (RowData rowData: tempResult) {
        	// Each count re-reads the entry and queries its table. A count of 0, including one
        	// caused by a logged query failure, sends the entry to setCleanupFinished.
        	if ( getCountCleanupRows(rowData.getRowId()) > 0 ) {
        		result.add(rowData);
        	} else {
        		setCleanupFinished(rowData.getRowId());
        	}
        }

		return result;
	}

	/**
	 * Returns the number of rows marked in this call, or 0 when the entry is missing or its table
	 * does not exist; exceptions from isExistingTable and updateRow are not caught here.
	 */
	public static int doCleanup(long rowId, int rowsToCleanup) {
		RowData rowData = DataCleanupOp.getRow(rowId);
		if ( rowData.getRowId() != rowId )
			return 0;
		// The table name is formatted straight into the SQL below, so it is first matched against
		// the tables SQLite has.
		if ( !isExistingTable(rowData.getTableName()) )
			return 0;
		
		// Picks at most rowsToCleanup ids, lowest first, of rows changed before the cleanup date
		// and not yet deleted; with 120 such rows and a batch of 50, successive calls mark 50, 50
		// and 20, then 0.
		String selectionTemplate =
			String.format(" SELECT %1$s._id FROM %1$s ", rowData.getTableName())
			+ String.format(" WHERE DATETIME(MutationDate) < DATETIME(%1$s) ", DatabaseUtils.sqlEscapeString(rowData.getCleanupDate()))
			+ String.format(" AND %s ", "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')")
			+ String.format(" ORDER BY %s._id LIMIT %d ", rowData.getTableName(), rowsToCleanup);
		
		String selection = String.format(" %1$s._id IN ( %2$s )", rowData.getTableName(), selectionTemplate);
			
		// DeletionDate is set to now, which is past the 1925 cutoff, so marked rows drop out of
		// this selection and of getCountCleanupRows on later calls.
		int cleanedUpRows = SQLiteDatabaseAdapter.updateRow(rowData.getTableName(), selection, 
		        new String[] { Columns.DeletionDate.toString() },
		        new String[] { DateOp.toDbString(new Date()) });

		return cleanedUpRows;
	}

	/**
	 * Counts the same rows doCleanup would mark, without the batch limit; the cleanup date is
	 * bound as a query argument rather than formatted into the SQL.
	 */
	public static long getCountCleanupRows(long rowId) {
		RowData rowData = DataCleanupOp.getRow(rowId);
		if ( rowData.getRowId() != rowId )
			return 0;

		long result = 0;
		
		try {
			if ( !isExistingTable(rowData.getTableName()) )
				return 0;

			String countTemplate =
				String.format(" SELECT COUNT(*) FROM %s ", rowData.getTableName())
				+ "  WHERE DATETIME(MutationDate) < DATETIME(?) "
				+ String.format("    AND %s ", "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");

			result = DatabaseUtils.longForQuery(SQLiteDatabaseAdapter.getDatabase(), countTemplate,
					new String[] { rowData.getCleanupDate() });

		} catch (Exception ex) {
        	LogHelper.LogError(String.format("Exception getting total count for table: %s with cleanup date: %s"
        			, rowData.getTableName(), rowData.getCleanupDate()), ex);
		}
		
        return result;
	}

	/**
	 * Matches the name against sqlite_master without regard to case; an entry with a NULL table
	 * name arrives as "" and matches nothing.
	 */
	private static boolean isExistingTable(String tableName) {
		return DatabaseUtils.longForQuery(SQLiteDatabaseAdapter.getDatabase(),
				"SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
				new String[] { tableName }) > 0;
	}

	/**
	 * Writes the entry's own cleanup date into its DeletionDate, and getCleanupList then skips the
	 * entry when that date is on or after the 1925 cutoff. Returns false for a missing entry,
	 * otherwise updateRow's result.
	 */
	public static boolean setCleanupFinished(long rowId) {
		RowData rowData = DataCleanupOp.getRow(rowId);
		if ( rowData.getRowId() != rowId )
			return false;

		return SQLiteDatabaseAdapter.updateRow("DataCleanup", rowData.getRowId(),
				new String[] { Columns.DeletionDate.toString() }, 
				new String[] { rowData.getCleanupDate() });
	}

    public static class RowData {
    	private long mRowId;
    	private String mExtKey;
    	private String mMutationDate;
    	private String mTableName;
    	private String mCleanupDate;
    	
    	public long getRowId() { return mRowId;}
		private void setRowId(long rowId) { this.mRowId = rowId; }
		public String getExtKey() { return mExtKey;}
		private void setExtKey(String extKey) { this.mExtKey = extKey; }
		public String getMutationDate() { return mMutationDate==null?"":mMutationDate;}
		private void setMutationDate(String mutationDate) { this.mMutationDate = mutationDate; }
		public String getTableName() { return mTableName==null?"":mTableName;}
		private void setTableName(String tableName) { this.mTableName = tableName; }
		/**
		 * Falls back to NO_DATA_CLEANUP_DATE, so the SQL built from this value never receives
		 * null.
		 */
		public String getCleanupDate() { return mCleanupDate==null?NO_DATA_CLEANUP_DATE:mCleanupDate;}
		private void setCleanupDate(String cleanupDate) { this.mCleanupDate = cleanupDate; }

    	public boolean getIsNew() {
    		return mRowId == 0;
    	}
    	
    	public boolean getIsEmpty() {
    		RowData compareItem = new RowData();
			return  this.equals(compareItem);
    	}
    	private RowData() {
    	}
    	
    	/**
    	 * InsertionDate and DeletionDate are not selected, so RowData never carries them.
    	 */
    	private static final String[] CURSOR_COLUMNS = new String[]{ Columns.RowId.toString()
    		, Columns.ExtKey.toString()
    		, Columns.MutationDate.toString()
    		, Columns.TableName.toString() 
    		, Columns.CleanupDate.toString() }; 
    			
		/**
		 * Equality, like hashCode, uses only the row id.
		 */
		@Override 
    	public boolean equals(Object eqItem)
	    {
			if (eqItem == null)
				return false;

			if (eqItem == this) { return true; }

			if (eqItem.getClass() != getClass()) {
				return false; 
			}

			RowData castItem = (RowData) eqItem;
				return new EqualsBuilder()
	      				.append(getRowId(), castItem.getRowId())
	      				.isEquals();
		}
	    	
		@Override
		public int hashCode() {
			return new HashCodeBuilder()
				.append(getRowId())
				.toHashCode();
		}

		private void readData( final Cursor cursor ) {
    		setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
    		setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
    		setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
    		setTableName(cursor.getString(cursor.getColumnIndex(Columns.TableName.toString())));
    		setCleanupDate(cursor.getString(cursor.getColumnIndex(Columns.CleanupDate.toString())));
    	}
    }

}
