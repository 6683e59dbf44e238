/*
 * Loads one row of an extended-storage table into a map keyed by column name and turns it into
 * labelled display values. getRow queries the row by id through SQLiteDatabaseAdapter, and
 * readData copies its columns into mRowData. On their first call, getUIMaData and getSimonUIMaData
 * build label-to-value maps from that table's ExtSchema list. The hasXxx methods report flags set
 * during that same build, so calling a flag method first also builds the map. deleteOrphanRows is
 * separate: it removes, in batches, rows of an extended table whose id has no row in the table it
 * extends.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Contains information from the ExtStorage table. This class is loaded when you want to
 * show extended storage data.
 * 
 */
public class ExtStorage 
{
	/**
	 * Zero until readData runs, which is what isEmpty tests.
	 */
	public long getRowId() {
		return mRowId;
	}
	
	/**
	 * Returns the MutationDate column as read, without the '' to empty conversion that readData
	 * applies to mRowData; a NULL column gives an empty string here.
	 */
	public String getMutationDate() {
		return mMutationDate == null ? "" : mMutationDate;
	}

	/**
	 * Decides which database table getRow queries and which schema the UI maps are built from; it
	 * is fixed for the object's life.
	 */
	public final ExtStorageTable rowStorageTable;
	/**
	 * Builds an empty row with mRowId 0; getRow creates one this way and then fills it through
	 * readData.
	 */
	protected ExtStorage(ExtStorageTable rowStorageTable)
	{
		this.rowStorageTable = rowStorageTable;
	}

	/**
	 * Columns requested by getRow, in enum order; names come from Columns.toString, so RowId is
	 * requested as _id. readData looks each column up by name, so the order here does not affect
	 * it.
	 */
	private static final String[] CURSOR_COLUMNS = new String[] {
		Columns.RowId.toString(), Columns.ExtKey.toString(), Columns.MutationDate.toString(),
		Columns.SData01.toString(), Columns.SData02.toString(), Columns.SData03.toString(),
		Columns.SData04.toString(), Columns.SData05.toString(), Columns.SData06.toString(),
		Columns.SData07.toString(), Columns.SData08.toString(), Columns.SData09.toString(),
		Columns.SData10.toString(), Columns.LData01.toString(), Columns.LData02.toString(),
		Columns.LData03.toString(), Columns.LData04.toString(), Columns.LData05.toString()
	};
	
	private long mRowId = 0;
	private String mMutationDate = "";
	/**
	 * Column name to value for MutationDate and each SData/LData column, in the order readData
	 * puts them; a NULL column gives a null value. Both UI builders read it, so readData must run
	 * before their first call, or the maps are built from an empty row and kept.
	 */
	private final LinkedHashMap<String, String> mRowData = new LinkedHashMap<String, String>();
	
	/**
	 * Stays null until the first loadUIMaData call fills it, and after that it is not rebuilt.
	 * mRowSimonUIData is filled the same way by loadSimonUIMaData.
	 */
	private LinkedHashMap<String, String> mRowUIData = null;
	private LinkedHashMap<String, String> mRowSimonUIData = null;
	/**
	 * Set only inside loadUIMaData, when a visible LData column holds a non-empty value; it stays
	 * false if the schema is null or empty.
	 */
	private boolean mHasLargeMAData = false;
	/**
	 * Same meaning as mHasMAData and mHasLargeMAData but set by loadSimonUIMaData, so these can be
	 * read without building the other map.
	 */
	private boolean mHasSimonMAData = false;
	private boolean mHasLargeSimonMAData = false;
	
	/**
	 * True once any visible column holds a non-empty value; set only in loadUIMaData.
	 */
	private boolean mHasMAData = false;
	/**
	 * Builds mRowUIData once. For each schema column marked viewOnMobile, it stores the label
	 * mapped to getUIValue of the raw value, and it updates both flags.
	 */
	private void loadUIMaData()
	{
		if ( mRowUIData == null )
		{
			mRowUIData = new LinkedHashMap<String, String>();
			List<ExtSchema> tSchema = ExtSchema.GetMASchema(rowStorageTable);
			// The map is assigned before this check, so a missing schema still counts as loaded
			// and later calls return the same empty map.
			if ( tSchema == null || tSchema.isEmpty())
				return;
			
			for (ExtSchema tCol : tSchema)
			{
				// Columns hidden on mobile neither appear in the map nor count toward the flags.
				if ( !tCol.viewOnMobile )
					continue;
				try
				{
					if( !mHasLargeMAData ){
						// Example: LData02 = "abc" sets the large flag, while SData01 = "abc" does
						// not; an empty string or null never does.
						if ( mRowData.get(tCol.dbColName) != null && tCol.dbColName.startsWith("LData") && mRowData.get(tCol.dbColName).length() > 0 ){
							mHasLargeMAData = true;
						}
					}
					if ( !mHasMAData ){
						if ( mRowData.get(tCol.dbColName) != null && mRowData.get(tCol.dbColName).length() > 0 ){
							mHasMAData = true;
						}
					}
					
					// Keyed by label, so two columns with the same uiColLabel leave the later
					// value in the earlier key's position. If getUIValue throws, the flags may
					// already be set but no entry is added for that column.
					mRowUIData.put(tCol.uiColLabel, tCol.getUIValue(mRowData.get(tCol.dbColName)));
				}
				catch (Exception err)
				{
					// One failing column is logged and skipped, and the loop goes on with the
					// rest.
					LogHelper.LogError("External storage build ui data error.", err);
				}
			}		
		}
	}
	
	/**
	 * Same build as loadUIMaData, but into mRowSimonUIData with getSimonUIValue and its own flags,
	 * so the two maps and flag sets are independent of each other.
	 */
	private void loadSimonUIMaData()
	{
		if ( mRowSimonUIData == null )
		{
			mRowSimonUIData = new LinkedHashMap<String, String>();
			List<ExtSchema> tSchema = ExtSchema.GetMASchema(rowStorageTable);
			if ( tSchema == null || tSchema.isEmpty())
				return;
			
			for (ExtSchema tCol : tSchema)
			{
				if ( !tCol.viewOnMobile )
					continue;
				
				try
				{
					if( !mHasLargeSimonMAData ){
						boolean flgIsLData = tCol.dbColName.startsWith("LData");
						if ( flgIsLData && mRowData.get(tCol.dbColName) != null && mRowData.get(tCol.dbColName).length() > 0 ){
							mHasLargeSimonMAData = true;
						}
					}
					if ( !mHasSimonMAData  ){
						if ( mRowData.get(tCol.dbColName) != null && mRowData.get(tCol.dbColName).length() > 0 ){
							mHasSimonMAData = true;
						}
					}
					
					// Label collisions and a throwing getSimonUIValue behave as in loadUIMaData.
					mRowSimonUIData.put(tCol.uiColLabel, tCol.getSimonUIValue(mRowData.get(tCol.dbColName)));
				}
				catch (Exception err)
				{
					LogHelper.LogError("External storage build ui data error.", err);				}
			}		
		}
	}
	
	/**
	 * Returns the cached map itself, so changes made by one caller are seen by later callers.
	 */
	public LinkedHashMap<String, String> getUIMaData()
	{
		loadUIMaData();
		return mRowUIData;
	}
	
	public LinkedHashMap<String, String> getSimonUIMaData()
	{
		loadSimonUIMaData();
		return mRowSimonUIData;
	}
	
	/**
	 * mRowId changes only in readData, so this is true when no row was found or the query failed,
	 * and also for a stored row whose _id is 0.
	 */
	public boolean isEmpty()
	{
		return this.mRowId == 0;
	}
	
	/**
	 * Calls the loader first so the flag reflects the built map even when no map getter has been
	 * called yet.
	 */
	public boolean hasLargeMAData()
	{
		loadUIMaData();
		return mHasLargeMAData; 
	}
	
	public boolean hasSimonMAData()
	{
		loadSimonUIMaData();
		return mHasSimonMAData; 
	}
	
	public boolean hasLargeSimonMAData()
	{
		loadSimonUIMaData();
		return mHasLargeSimonMAData; 
	}
		

	public boolean hasMAData()
	{
		loadUIMaData();
		return mHasMAData; 
	}
		
	/**
	 * Each value stored as the two-character text '' becomes an empty string. A NULL column is
	 * stored as null and reading continues with the next column.
	 */
	private void readData(Cursor cursor)
	{
		mRowId = cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString()));
		mMutationDate = cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString()));
		
		// MutationDate is read twice: raw into mMutationDate, and converted into mRowData for the
		// UI builders.
		String tValue = cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.MutationDate.toString(), tValue);

		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData01.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData01.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData02.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData02.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData03.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData03.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData04.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData04.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData05.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData05.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData06.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData06.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData07.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData07.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData08.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData08.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData09.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData09.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.SData10.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.SData10.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.LData01.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.LData01.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.LData02.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.LData02.toString(), tValue);
	
		tValue = cursor.getString(cursor.getColumnIndex(Columns.LData03.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.LData03.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.LData04.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.LData04.toString(), tValue);
		
		tValue = cursor.getString(cursor.getColumnIndex(Columns.LData05.toString()));
		tValue = "''".equals(tValue) ? "" : tValue;
		mRowData.put(Columns.LData05.toString(), tValue);		
	}
		
	/**
	 * Returns a row object in every case. On a missing row or a query error the object stays
	 * empty, so callers test isEmpty rather than null.
	 */
	public static ExtStorage getRow(final ExtStorageTable rowStorageTable, final long pRowId)
	{
		ExtStorage tRowExtStorage = new ExtStorage(rowStorageTable);
		Cursor cursor = null; 
		try 
		{
			// For id 42 this builds " AND _id = 42 "; the leading AND joins it to the fixed
			// DeletionDate condition in the query.
			String tWhereClause = String.format(" AND %1$s = %2$s ", 
				Columns.RowId.toString(), Long.toString(pRowId));
			
			// Only rows whose DeletionDate compares earlier than the fixed cutoff are matched; any
			// other row with this id is treated as absent.
			cursor = SQLiteDatabaseAdapter.getDatabase().query(rowStorageTable.toString(), 
					ExtStorage.CURSOR_COLUMNS, "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')" + tWhereClause, 
					null, null, null, null);

			// Only the first matching row is read.
			if (cursor != null && cursor.moveToFirst())
			{
				tRowExtStorage.readData(cursor);
			}
			
		} 
		catch (Exception ex) 
		{ 
			// The error is logged and the still-empty row is returned.
			LogHelper.LogError(
				String.format("ExtSchema.GetSchema error for storage table: %1$s", rowStorageTable.toString()),ex);
		} 
		finally 
		{
			// Closes the cursor on both the success and the error path.
			if (cursor != null && ! cursor.isClosed()) 
				cursor.close(); 
		} 
		
		return tRowExtStorage;
	}

	/**
	 * Utility function to delete any orphan rows
	 * @param rowStorageTable ExtStorageTable to check
	 * @param countWatch Countdown watch for max b/g sync time exceeded
	 */
	public static void deleteOrphanRows(final ExtStorageTable rowStorageTable, final CountdownWatch countWatch)
	{
		// Example: 250 orphans take four passes, deleting 100, 100, 50 and then 0. The countdown
		// watch is checked only after a batch, so at least one batch always runs.
		int t_RowsDeleted = 0;

		String t_RefTable = "";			/*Referenced table name*/
		String t_ExtRowIdColumn = "";	/*Row id column of referenced table*/
		
		// Maps each extended table to the table it extends and that table's id column.
		// EquipmentExtStorage has no mapping, so for it the method returns without deleting.
		if (rowStorageTable == ExtStorageTable.CustomerExtStorage) {
			t_ExtRowIdColumn = CustomerOp.Columns.RowId.toString();
			t_RefTable = "Customer";
		} 
		else if (rowStorageTable == ExtStorageTable.ItemExtStorage) {
			t_ExtRowIdColumn = ItemOp.Columns.RowId.toString();
			t_RefTable = "Item";
		}
		else if (rowStorageTable == ExtStorageTable.LocationExtStorage) {
			t_ExtRowIdColumn = LocationOp.Columns.RowId.toString();
			t_RefTable = "Location";
		}
		else if (rowStorageTable == ExtStorageTable.UserExtStorage) {
			t_ExtRowIdColumn = UserOp.Columns.RowId.toString();
			t_RefTable = "User";
		}
		else if (rowStorageTable == ExtStorageTable.WorkOrderExtStorage) {
			t_ExtRowIdColumn = WorkOrderOp.WorkOrderColumns.RowId.toString();
			t_RefTable = "WorkOrder";
		}
		
		/*Nothing to do for tables without a referenced table*/
		if (StringUtils.isEmpty(t_RefTable) || StringUtils.isEmpty(t_ExtRowIdColumn))
			return;
		
		/*
		SQL to delete all orphan rows:
				SELECT <Ext table>._id
				  FROM <Ext table>
				  LEFT OUTER JOIN <Ref table> 
				    ON <Ref table>._id  = 
					   <Ext table>._id
				 WHERE <Ext table>._id > 0
				   AND <Ref table>._id IS NULL
				 ORDER BY <Ext table>._id
				 LIMIT nnnnn  								*/
	
		/*
		Means: Select rows from the ext table where the row id has no corresponding
			   row on the ref table  */
		
		do {
			// Reset on each pass, so a failed delete leaves it at 0 and ends the loop.
			t_RowsDeleted = 0;
			// The subquery selects up to 100 ids of this table, lowest first, that are above 0 and
			// have no matching id in the referenced table; the delete removes those rows.
			String whereClause = 
						String.format(" %1$s.%2$s IN ( %3$s ) ",
									  rowStorageTable.toString(), Columns.RowId.toString(),
									  String.format(" SELECT %1$s.%2$s ",
											    rowStorageTable.toString(),
											    Columns.RowId.toString()) +	/*Column of deletion table*/
									  String.format(" FROM %s ",
												rowStorageTable.toString()) + 	/*deletion table*/
									  String.format(" LEFT OUTER JOIN %1$s ON %1$s.%2$s = %3$s.%4$s ",
													t_RefTable,
													t_ExtRowIdColumn,
													rowStorageTable,
													Columns.RowId.toString()) +	/*ref join column*/
									  String.format(" WHERE %1$s.%2$s > 0 ",
											    rowStorageTable.toString(),
											    Columns.RowId.toString()) +
									  String.format("   AND %1$s.%2$s IS NULL ",
												t_RefTable,
												t_ExtRowIdColumn) + /*Ref table NULL*/
									  String.format(" ORDER BY %1$s.%2$s ",
												rowStorageTable,
												Columns.RowId.toString()) +
									  String.format(" LIMIT %d ",
										100)
		);
		
		try {
			// The count removed by this batch decides whether another pass runs.
			t_RowsDeleted = SQLiteDatabaseAdapter.getDatabase().delete(
							rowStorageTable.toString(), whereClause, null);
			
		} catch (Exception e) {
			LogHelper.LogError(String.format(
						"deleteOrphanRows in %1$s failed. Delete whereClause: %2$s",
						rowStorageTable.toString(), whereClause), e);	
		}
		
		} while (t_RowsDeleted > 0 && ! countWatch.getIsFinished());
	}	
	
	/**
	 * Column names shared by the extended tables: each constant's name is its column name, except
	 * RowId, whose toString gives _id.
	 */
	private enum Columns {
		RowId {
			@Override
			public String toString() {
				return "_id";
			}
		}, ExtKey, MutationDate,
		
		/*Generic short text columns*/
		SData01, SData02, SData03, SData04, SData05, SData06, SData07, SData08, SData09, SData10,
		/*Generic longer data colums*/ 
		LData01, LData02, LData03, LData04, LData05 
	};	
}
