/*
 * Reads, writes and deletes rows of the TimeSheet table and maps each row to a RowData. Lookups
 * build a where clause from numeric ids, read the first cursor row through RowData.readData, and
 * bulk operations fetch a row id list through RowIdOp before loading or deleting rows one at a
 * time. Two write paths share the table: updateTimeSheetInformation writes reported and registered
 * minutes and times for a work order and user, while updateLocalTimeSheetInformation writes the
 * action and user start/end columns. Travel-back minutes are not a table column but a memo keyed
 * by table name, row id and a fixed key; it is written on update, read back in readData and
 * removed when the row is deleted. RowData can also be built from the status memos of a planning
 * row, where start and end events become whole minutes.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.time.DateUtils;

public class TimeSheetOp {
	/**
	 * Memo key that, together with the table name "TimeSheet" and the row id, stores a row's
	 * travel-back minutes. It is used in updateTimeSheetInformation and readData, which must agree
	 * on it.
	 */
	private static final String MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES = "REPORTED_TRAVEL_BACK_MINUTES";
	
    /**
     * Returns the first row for the work order and user, or null when none matches or the query
     * throws. The ids are inlined into the where clause, and no order is given, so with several
     * matching rows the database decides which one comes first.
     */
    public static RowData getRow(long workOrderId, long userId) {
    	RowData result = null;
        
        Cursor cursor = null;
        
        try
        {
        	String whereClause = Columns.WorkOrderId.toString() + "=" + workOrderId +
        			" AND " + Columns.UserId.toString() + "=" + userId;
        	
        	cursor = SQLiteDatabaseAdapter.getDatabase().query("TimeSheet", RowData.CURSOR_COLUMNS, whereClause, null, null, null, null);
        	
            // Only the first row is read. The cursor is closed in finally on every path, including
            // when readData throws.
            if (cursor != null && cursor.moveToFirst() == true)
            {            	
                result = new RowData();
                
                result.readData(cursor);
            }
        }
        catch (Exception ex)
        {
        	LogHelper.LogError("TimeSheetOp.getRow exception.", ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        
        return result;
    }
    
    /**
     * Like getRow(workOrderId, userId), but ordered so the newest row for the pair comes first. It
     * returns null when there is no row or an error is logged.
     */
    public static RowData getMostRecentRow(long workOrderId, long userId) {
    	RowData result = null;
        
        Cursor cursor = null;
        
        try
        {
        	String whereClause = Columns.WorkOrderId.toString() + "=" + workOrderId +
        			" AND " + Columns.UserId.toString() + "=" + userId;
        	
        	String orderBy = Columns.Date.toString() + " DESC, " + Columns.RowId.toString() + " DESC";
        	
        	// Newest Date first. Both update methods write the current time into Date; a closed
        	// block and the block opened in the same millisecond tie, so the newer row id decides.
        	cursor = SQLiteDatabaseAdapter.getDatabase().query("TimeSheet", RowData.CURSOR_COLUMNS, whereClause, null, null, null, orderBy);
        	
            if (cursor != null && cursor.moveToFirst() == true)
            {            	
                result = new RowData();
                
                result.readData(cursor);
            }
        }
        catch (Exception ex)
        {
        	LogHelper.LogError("TimeSheetOp.getRow exception.", ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        
        return result;
    }
    
    /**
     * Loads a single row by its primary key, which is the "_id" column. It returns null when no
     * row has that id or when an error was logged.
     */
    public static RowData getRow(long rowId) {
    	RowData result = null;
        
        Cursor cursor = null;
        
        try
        {
        	String whereClause = Columns.RowId.toString() + "=" + rowId;
        	
        	cursor = SQLiteDatabaseAdapter.getDatabase().query("TimeSheet", RowData.CURSOR_COLUMNS, whereClause, null, null, null, null);
        	
            // result is assigned before readData runs, so if readData throws, the catch logs the
            // error and the partly filled row is still returned.
            if (cursor != null && cursor.moveToFirst() == true)
            {
                result = new RowData();
                
                result.readData(cursor);
            }
        }
        catch (Exception ex)
        {
        	LogHelper.LogError("TimeSheetOp.getRow exception.", ex);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        
        return result;    
    }
    
    /**
     * Gives a row with row id 0, so getIsNew is true and every field holds its default value.
     */
    public static TimeSheetOp.RowData getEmptyRow() {
    	TimeSheetOp.RowData result = new TimeSheetOp.RowData();
        
        return result;
    }
    
    public static List<RowIdOp.RowData> getRowIdList() {
    	return RowIdOp.getRowList("TimeSheet");
    }
    
    /**
     * Each element of the selection array becomes one condition joined with " AND ". For work
     * order 5 the clause is "WorkOrderId = 5".
     */
    public static List<RowIdOp.RowData> getRowIdList(long workOrderId) {
    	String[] whereSelections = new String[1];
    	whereSelections[0] = Columns.WorkOrderId.toString() + " = " + Long.toString(workOrderId);
    	
    	return RowIdOp.getRowList("TimeSheet", StringUtils.join(whereSelections, " AND "));
    }
    
    public static List<RowIdOp.RowData> getRowIdList(long workOrderId, String orderBy) {
    	String[] whereSelections = new String[1];
    	whereSelections[0] = Columns.WorkOrderId.toString() + " = " + Long.toString(workOrderId);
    	
    	return RowIdOp.getRowList("TimeSheet", StringUtils.join(whereSelections, " AND "), orderBy);
    }
    
    /**
     * For work order 5 and user 7 this builds "WorkOrderId = 5 AND UserId = 7". orderBy is passed
     * on unchanged.
     */
    public static List<RowIdOp.RowData> getRowIdList(long workOrderId, long userId, String orderBy) {
    	String[] whereSelections = new String[2];
    	whereSelections[0] = Columns.WorkOrderId.toString() + " = " + Long.toString(workOrderId);
    	whereSelections[1] = Columns.UserId.toString() + " = " + Long.toString(userId);
    	
    	return RowIdOp.getRowList("TimeSheet", StringUtils.join(whereSelections, " AND "), orderBy);
    }
    
    /**
     * Scans every row in the table, issuing one query per row id, and returns true at the first
     * stored row that has positive reported travel, worked or travel-back minutes. The travel-back
     * value comes from the memo that readData loads. An empty table gives false.
     */
    public static boolean isSomethingReported() {
		List<RowIdOp.RowData> timeShetsRowIdList = getRowIdList();
		RowData timeSheetRow;
		for (RowIdOp.RowData timeSheetRowId : timeShetsRowIdList)
		{
			timeSheetRow = getRow(timeSheetRowId.getRowId());
			// New rows (row id 0) are skipped, so only rows read back from the table count.
			if (timeSheetRow != null && !timeSheetRow.getIsNew()) {
				if (timeSheetRow.getReportedTravelMinutes() > 0) {
					return true;
				}
				if (timeSheetRow.getReportedWorkedMinutes() > 0) {
					return true;
				}
				if (timeSheetRow.getReportedTravelBackMinutes() > 0) {
					return true;
				}
			}
		}
		return false;
	}
    
    /**
     * Sums reported travel and travel-back minutes over all rows of the work order. For example,
     * rows with 30 + 20 and 15 + 0 give 65. On an exception the error is logged and the sum
     * gathered so far is returned.
     */
    public static long getTotalReportedTravelTimeMinValue(long workOrderId) {
    	long totalMinutes = 0;
    	try {
       		List<RowIdOp.RowData> timeShetsRowIdList = RowIdOp.getRowList("TimeSheet", "WorkOrderId = " + workOrderId );
       		if (timeShetsRowIdList != null) {
	    		RowData timeSheetRow;
	    		for (RowIdOp.RowData timeSheetRowId : timeShetsRowIdList)
				{
					timeSheetRow = getRow(timeSheetRowId.getRowId());
	    			if (timeSheetRow != null && !timeSheetRow.getIsNew()) {
	    				totalMinutes += timeSheetRow.getReportedTravelMinutes() + timeSheetRow.getReportedTravelBackMinutes();
	    			}
				}
       		}
       	}
       	catch (Exception ex) {
       		LogHelper.LogError("Error thrown when getTotalReportedTravelTimeMinValue", ex);
       	}
		return totalMinutes;
	}
    
    /**
     * Sums reported worked minutes over all rows of the work order. It loads each row separately,
     * and on an exception it logs and returns the partial sum.
     */
    public static long getTotalReportedWorkTimeMinValue(long workOrderId) {
    	long totalMinutes = 0;
    	try {
       		List<RowIdOp.RowData> timeShetsRowIdList = RowIdOp.getRowList("TimeSheet", "WorkOrderId = " + workOrderId );
       		if (timeShetsRowIdList != null) {
	    		RowData timeSheetRow;
	    		for (RowIdOp.RowData timeSheetRowId : timeShetsRowIdList)
				{
					timeSheetRow = getRow(timeSheetRowId.getRowId());
	    			if (timeSheetRow != null && !timeSheetRow.getIsNew()) {
	    				totalMinutes += timeSheetRow.getReportedWorkedMinutes();
	    			}
				}
       		}
       	}
       	catch (Exception ex) {
       		LogHelper.LogError("Error thrown when getTotalReportedWorkTimeMinValue", ex);
       	}
		return totalMinutes;
	}
    
    /**
     * Writes reported and registered figures for the work order and user. It updates the first
     * existing row for the pair, or inserts one when there is none. Start and end times of worked
     * periods are stored only when isWorkOrderDone; otherwise they are written as
     * DateOp.EMPTY_DATE. Travel-back minutes go to the memo only on a done work order.
     */
    public static void updateTimeSheetInformation(long workOrderId, long userId, RowData timeSheet, boolean isWorkOrderDone) {
		
		Date rightNow = new Date();
		
		long rowId = -1;
		RowData existingRow = getRow(workOrderId, userId);
		if (existingRow != null) {
			rowId = existingRow.getRowId();
		}
		
		// Negative registered minutes are clamped to 0 on the caller's object itself, before the
		// values are built, so the caller sees the change too.
		if (timeSheet.getRegisteredWorkedMinutes() < 0){
			// handle negative working hours 
			timeSheet.setRegisteredWorkedMinutes(0);
		}
		
		if (timeSheet.getRegisteredTravelMinutes() < 0){
			// handle negative travel hours 
			timeSheet.setRegisteredTravelMinutes(0);
		}
		
		// Column names and values are paired by position, so both arrays must keep the same order
		// and length.
		String[] updateColumnNames = new String[] { 
				Columns.Date.toString(), Columns.WorkOrderId.toString(), Columns.UserId.toString(), 
				Columns.ReportedTravelMinutes.toString(), Columns.ReportedTravelStart.toString(), Columns.ReportedTravelEnd.toString(),
				Columns.ReportedWorkedMinutes.toString(), Columns.ReportedWorkedStart.toString(), Columns.ReportedWorkedEnd.toString(),		
				Columns.RegisteredTravelMinutes.toString(), Columns.RegisteredTravelStart.toString(), Columns.RegisteredTravelEnd.toString(),
				Columns.RegisteredWorkedMinutes.toString(), Columns.RegisteredWorkedStart.toString(), Columns.RegisteredWorkedEnd.toString()}; 
		
		// Every reported or registered date getter falls back through the other getters to the
		// current time, so none of them passes null to DateOp.toDbString here.
		String[] up = new String[] {
				DateOp.toDbString(rightNow), Long.toString(workOrderId), Long.toString(userId),
				Long.toString(timeSheet.getReportedTravelMinutes()), DateOp.toDbString(timeSheet.getReportedTravelStart()), DateOp.toDbString(timeSheet.getReportedTravelEnd()),
				Long.toString(timeSheet.getReportedWorkedMinutes()), DateOp.toDbString(isWorkOrderDone ? timeSheet.getReportedWorkedStart() : DateOp.EMPTY_DATE), DateOp.toDbString(isWorkOrderDone ? timeSheet.getReportedWorkedEnd() : DateOp.EMPTY_DATE),
				Long.toString(timeSheet.getRegisteredTravelMinutes()), DateOp.toDbString(timeSheet.getRegisteredTravelStart()), DateOp.toDbString(timeSheet.getRegisteredTravelEnd()),
				Long.toString(timeSheet.getRegisteredWorkedMinutes()), DateOp.toDbString(isWorkOrderDone ? timeSheet.getRegisteredWorkedStart() : DateOp.EMPTY_DATE), DateOp.toDbString(isWorkOrderDone ? timeSheet.getRegisteredWorkedEnd() : DateOp.EMPTY_DATE)
				};
		
		// -1 means no row was found; insertRow's return becomes the row id that the memo is keyed
		// by.
		if (rowId == -1) {
			rowId = SQLiteDatabaseAdapter.insertRow("TimeSheet", updateColumnNames, up);
		}
		else {
			SQLiteDatabaseAdapter.updateRow("TimeSheet", rowId, updateColumnNames, up);
		}
		
		// If the insert did not yield a row id, no memo is touched. A positive travel-back value
		// creates or overwrites the memo. Zero removes any stored memo, so reading the row later
		// gives 0.
		if (rowId != -1 && isWorkOrderDone) {
			MemoOp.RowData memoRow = MemoOp.getRow("TimeSheet", Long.toString(rowId), MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES);
			if (timeSheet.getReportedTravelBackMinutes() > 0) {
				if (memoRow != null && !memoRow.getIsNew()) {
					memoRow.setMemoValue(Long.toString(timeSheet.getReportedTravelBackMinutes()));
				}
				else {
					memoRow = MemoOp.addRow("TimeSheet", Long.toString(rowId), MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES, Long.toString(timeSheet.getReportedTravelBackMinutes()));
				}
				memoRow.save();
			}
			else if (memoRow != null && !memoRow.getIsNew()) {
				MemoOp.deleteRow(memoRow.getRowId());
			}
		}
	}
    
    /**
     * Writes only the date, the ids, the action and the user start/end columns. It inserts when
     * the RowData has row id 0 and otherwise updates the row with that id, so each new RowData
     * passed in adds another row for the pair. getMostRecentRow orders such rows.
     */
    public static void updateLocalTimeSheetInformation(long workOrderId, long userId, RowData timeSheet) {
		
		Date rightNow = new Date();
		
		String[] updateColumnNames = new String[] { 
				Columns.Date.toString(), Columns.WorkOrderId.toString(), Columns.UserId.toString(), 
				Columns.Action.toString(), Columns.UserStart.toString(), Columns.UserEnd.toString(),
				Columns.SimonStart.toString(), Columns.SimonEnd.toString()};
		
		// A null start or end is stored as DateOp.EMPTY_DATE. The action is written by its enum
		// name, which readData turns back into an enum with valueOf.
		String[] up = new String[] {
				DateOp.toDbString(rightNow), Long.toString(workOrderId), Long.toString(userId),
				timeSheet.getAction().toString(), 
				DateOp.toDbString((timeSheet.getUserStart() != null) ? timeSheet.getUserStart() : DateOp.EMPTY_DATE), 
				DateOp.toDbString((timeSheet.getUserEnd() != null) ? timeSheet.getUserEnd() : DateOp.EMPTY_DATE),
				DateOp.toDbString((timeSheet.getSimonStart() != null) ? timeSheet.getSimonStart() : DateOp.EMPTY_DATE), 
				DateOp.toDbString((timeSheet.getSimonEnd() != null) ? timeSheet.getSimonEnd() : DateOp.EMPTY_DATE)
			};
		
		if (timeSheet.getIsNew()) {
			SQLiteDatabaseAdapter.insertRow("TimeSheet", updateColumnNames, up);
		}
		else {			
			SQLiteDatabaseAdapter.updateRow("TimeSheet", timeSheet.getRowId(), updateColumnNames, up);
		}
	}
    
    /**
     * Deletes every row of the work order along with its memos. If fetching the id list throws,
     * the list stays empty and nothing is deleted.
     */
    public static void deleteTimesheets(long workOrderId) {
		List<RowIdOp.RowData> rowDataList = new ArrayList<RowIdOp.RowData>();
		try{
			rowDataList = RowIdOp.getRowList("TimeSheet", " WorkOrderId = " + Long.toString(workOrderId) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (RowIdOp.RowData rowData : rowDataList) {
			deleteTimeSheet(rowData.getRowId());
		}
    }
    
    /**
     * Deletes every row that belongs to any work order other than the given one, keeping only that
     * work order's rows.
     */
    public static void deleteLeftoverTimesheets(long workOrderId) {
		List<RowIdOp.RowData> rowDataList = new ArrayList<RowIdOp.RowData>();
		try{
			rowDataList = RowIdOp.getRowList("TimeSheet", " WorkOrderId <> " + Long.toString(workOrderId) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (RowIdOp.RowData rowData : rowDataList) {
			deleteTimeSheet(rowData.getRowId());
		}
    }

	/**
	 * Counts rows of the work order in the table, whatever their user.
	 */
	public static int getCount(long workOrderId) {
		return SQLiteDatabaseAdapter.countTableRows("TimeSheet", " WorkOrderId = " + workOrderId );
	}
	
	/**
	 * True when the user has at least one row on any work order.
	 */
	public static boolean hasTimeSheet(long userId) {
		return SQLiteDatabaseAdapter.countTableRows("TimeSheet", " UserId = " + userId) > 0;
	}

    /**
     * Deletes rows whose work order id no longer appears in the WorkOrder table and whose
     * DeletionDate falls before the fixed cutoff in the clause. The method is synchronized on the
     * class, so two cleanups cannot run at once.
     */
    public static synchronized boolean cleanUpOrphans(CountdownWatch runTimeWatch)
	{
		boolean success = true;
		List<RowIdOp.RowData> rowDataList = new ArrayList<RowIdOp.RowData>();
		try{
			String whereClause = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND " + Columns.WorkOrderId.toString() + " not in (select _id from WorkOrder)";			
			rowDataList = RowIdOp.getRowList("TimeSheet", whereClause);
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at TimeSheetOp.cleanUpOrphans", e);
			success = false;
		}
		
		// The watch is checked before each delete. When time runs out the loop stops, and the
		// remaining rows stay for a later call; success is still true in that case. It is false
		// only when the lookup failed.
		for (RowIdOp.RowData rowData : rowDataList) {
			if (runTimeWatch.getIsFinished()) {
				break;
			}
			
			deleteTimeSheet(rowData.getRowId());
		}

		return success;
	}
	
	/**
	 * Row ids of 0 or less are ignored, so passing a new, unsaved RowData's id does nothing. The
	 * row is deleted first and then every memo stored under "TimeSheet" and that row id. Errors
	 * are printed and not rethrown.
	 */
	public static void deleteTimeSheet(long rowId) {
		try {
			if (rowId > 0) {
				SQLiteDatabaseAdapter.deleteRow("TimeSheet", rowId);
				
				// Delete associated memos
				MemoOp.deleteRowList("TimeSheet", Long.toString(rowId));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	  * Deletes every row in the table, one at a time, so the memos of each row are removed as
	  * well.
	  */
	 public static void deleteAllTimeSheet() {
			List<RowIdOp.RowData> rowDataList = new ArrayList<RowIdOp.RowData>();
			try{
				rowDataList = RowIdOp.getRowList("TimeSheet");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for (RowIdOp.RowData rowData : rowDataList) {
				deleteTimeSheet(rowData.getRowId());
			}
	    }
	 
	 /**
	  * Deletes the rows of one user on one work order, together with their memos.
	  */
	 public static void deleteTimesheets(long workOrderId, long userId) {
			List<RowIdOp.RowData> rowDataList = new ArrayList<RowIdOp.RowData>();
			try{
				String whereClause = " WorkOrderId = " + Long.toString(workOrderId) + " AND UserId = " + Long.toString(userId);
				rowDataList = RowIdOp.getRowList("TimeSheet", whereClause);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for (RowIdOp.RowData rowData : rowDataList) {
				deleteTimeSheet(rowData.getRowId());
			}
	    }
	
	/**
	 * In-memory form of one TimeSheet row, plus the travel-back minutes kept in a memo. Its
	 * private constructor means instances come only from getEmptyRow, the getRow methods and
	 * getTimeSheetData.
	 */
	public static class RowData {
		private long mRowId; 
		private Date mDate; 
		private long mWorkOrderId;
		private long mUserId;
		
		private long mReportedTravelMinutes;
		private Date mReportedTravelStart;
		private Date mReportedTravelEnd;
		
		private long mReportedWorkedMinutes;
		private Date mReportedWorkedStart;
		private Date mReportedWorkedEnd;
		
		private long mRegisteredTravelMinutes;
		public Date mRegisteredTravelStart;
		public Date mRegisteredTravelEnd;
		
		private long mRegisteredWorkedMinutes;
		public Date mRegisteredWorkedStart;
		public Date mRegisteredWorkedEnd;
		
		/**
		 * Not a table column. It is loaded from and saved to the memo under
		 * MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES, and the setter keeps it at 0 or above.
		 */
		private long mReportedTravelBackMinutes;
		
		/**
		 * The action and the four dates below are written only by updateLocalTimeSheetInformation.
		 */
		public TimeSheetAction mAction;
		private Date mUserStart;
		private Date mUserEnd;
		private Date mSimonStart;
		private Date mSimonEnd;
		
		public long getRowId() {
			return mRowId;
		}
		private void setRowId(long value) {
			mRowId = value;
		}
		
		public Date getDate() {
			return mDate;
		}
		public void setDate(Date value) {
			mDate = value;
		}
		
		public long getWorkOrderId() {
			return mWorkOrderId;
		}
		public void setWorkOrderId(long value) {
			mWorkOrderId = value;
		}
		
		public long getUserId() {
			return mUserId;
		}
		public void setUserId(long value) {
			mUserId = value;
		}
		
		public long getReportedTravelMinutes() {
			return mReportedTravelMinutes;
		}
		public void setReportedTravelMinutes(long value) {
			mReportedTravelMinutes = value;
		}
		
		/**
		 * Falls back to the registered travel start, which in turn falls back to the reported
		 * worked start. The chain ends at the current time, so the result is never null.
		 */
		public Date getReportedTravelStart() {
			return mReportedTravelStart != null ? mReportedTravelStart : getRegisteredTravelStart();
		}
		public void setReportedTravelStart(Date value) {
			mReportedTravelStart = value;
		}
		
		public Date getReportedTravelEnd() {
			return mReportedTravelEnd != null ? mReportedTravelEnd : getRegisteredTravelEnd();
		}
		public void setReportedTravelEnd(Date value) {
			mReportedTravelEnd = value;
		}
		
		public long getReportedWorkedMinutes() {
			return mReportedWorkedMinutes;
		}
		public void setReportedWorkedMinutes(long value) {
			mReportedWorkedMinutes = value;
		}
		
		/**
		 * With no stored reported start, a reported travel end later than the registered work
		 * start takes its place. For example, registered work start 09:00 and travel end 09:10
		 * give 09:10, so work does not begin before arrival.
		 */
		public Date getReportedWorkedStart() {
			Date workingRegisteredDate =  getRegisteredWorkedStart();
			
			// Check if user start working earlier than arrival time.
			if ((mReportedWorkedStart == null) && (mReportedTravelEnd != null) && getRegisteredWorkedStart().before(mReportedTravelEnd)) {
				workingRegisteredDate = mReportedTravelEnd;
			}
			
			return mReportedWorkedStart != null ? mReportedWorkedStart : workingRegisteredDate;
		}
		public void setReportedWorkedStart(Date value) {
			mReportedWorkedStart = value;
		}
		
		public Date getReportedWorkedEnd() {
			return mReportedWorkedEnd != null ? mReportedWorkedEnd : getRegisteredWorkedEnd();
		}
		public void setReportedWorkedEnd(Date value) {
			mReportedWorkedEnd = value;
		}
		
		public long getRegisteredTravelMinutes() {
			return mRegisteredTravelMinutes;
		}
		public void setRegisteredTravelMinutes(long value) {
			mRegisteredTravelMinutes = value;
		}
		
		/**
		 * Without a stored value this uses the reported worked start, so travel start and end
		 * collapse onto the start of work.
		 */
		public Date getRegisteredTravelStart() {
			return mRegisteredTravelStart != null ? mRegisteredTravelStart : getReportedWorkedStart();
		}
		public void setRegisteredTravelStart(Date value) {
			mRegisteredTravelStart = value;
		}
		
		public Date getRegisteredTravelEnd() {
			return mRegisteredTravelEnd != null ? mRegisteredTravelEnd : getReportedWorkedStart();
		}
		public void setRegisteredTravelEnd(Date value) {
			mRegisteredTravelEnd = value;
		}
		
		public long getRegisteredWorkedMinutes() {
			return mRegisteredWorkedMinutes;
		}
		public void setRegisteredWorkedMinutes(long value) {
			mRegisteredWorkedMinutes = value;
		}
		
		/**
		 * Returns the current time when nothing is stored, so callers cannot tell a missing value
		 * from now. getIsRegisteredWorkTimeCollected checks the field itself for that reason.
		 */
		public Date getRegisteredWorkedStart() {
			return mRegisteredWorkedStart != null ? mRegisteredWorkedStart : new Date();
		}
		public void setRegisteredWorkedStart(Date value) {
			mRegisteredWorkedStart = value;
		}
		
		public Date getRegisteredWorkedEnd() {
			return mRegisteredWorkedEnd != null ? mRegisteredWorkedEnd : new Date();
		}
		public void setRegisteredWorkedEnd(Date value) {
			mRegisteredWorkedEnd = value;
		}
		
		public long getReportedTravelBackMinutes() {
			return mReportedTravelBackMinutes;	
		}
		public void setReportedTravelBackMinutes(long value) {
			mReportedTravelBackMinutes = Math.max(0, value);	
		}
		/**
		 * Reported worked end plus the travel-back minutes. For example, 16:00 plus 45 gives
		 * 16:45. The minutes are narrowed to int for DateUtils.addMinutes.
		 */
		public Date getReportedTravelBackEnd() {
			Date reportedTravelBackEnd = DateUtils.addMinutes(getReportedWorkedEnd(), (int)getReportedTravelBackMinutes());
			return reportedTravelBackEnd;
		}
		/**
		 * Stores the whole minutes between the reported worked end and the given date, truncated,
		 * with a negative gap clamped to 0. For example, 16:00 to 16:50:30 gives 50, and 15:55
		 * gives 0.
		 */
		public void setReportedTravelBackEnd(Date date) {
			long diffMillis = date.getTime() - getReportedWorkedEnd().getTime();
			long minutes = TimeUnit.MILLISECONDS.toMinutes(diffMillis);
			setReportedTravelBackMinutes(minutes);
		}
		
		public TimeSheetAction getAction() {
			return mAction;
		}
		public void setAction(TimeSheetAction action) {
			mAction = action;
		}
		
		public Date getUserStart() {
			return mUserStart;
		}
		public void setUserStart(Date userStart) {
			mUserStart = userStart;
		}
		
		public Date getUserEnd() {
			return mUserEnd;
		}
		public void setUserEnd(Date userEnd) {
			mUserEnd = userEnd;
		}
		
		public Date getSimonStart() {
			return mSimonStart;
		}
		public void setSimonStart(Date simonStart) {
			mSimonStart = simonStart;
		}
		
		public Date getSimonEnd() {
			return mSimonEnd;
		}
		public void setSimonEnd(Date simonEnd) {
			mSimonEnd = simonEnd;
		}
		
		/**
		 * Row id 0 marks a row that was never read from or inserted into the table.
		 * updateLocalTimeSheetInformation and the loops above rely on this.
		 */
		public boolean getIsNew() {
			return mRowId == 0;
		}
		
		/**
		 * equals compares only row ids, so this is true exactly when the row id is 0, the same as
		 * getIsNew.
		 */
		public boolean getIsEmpty() {
			return this.equals(new RowData());
		}
		
		public boolean getIsRegisteredWorkTimeCollected() {
			return mRegisteredWorkedStart != null;
		}
		
		private RowData() {
      	}
		
		/**
		 * Identity is the row id alone: two rows with the same id are equal whatever their other
		 * fields, and all new rows equal each other.
		 */
		@Override
        public boolean equals(final Object obj)
        {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (obj.getClass() == getClass())
            {
            	RowData rhs = (RowData)obj;
                return new EqualsBuilder()
                	.append(getRowId(), rhs.getRowId())
                    .isEquals();
            }
            else
            {
            	return false;
            }
        }

        @Override
        public int hashCode()
        {
            return new HashCodeBuilder()
                .append(getRowId())
                .toHashCode();
        }
		
        /**
         * Columns requested by every getRow query. The travel-back minutes are absent because they
         * come from the memo.
         */
        private static final String[] CURSOR_COLUMNS =
        {
        	Columns.RowId.toString(), 
        	Columns.Date.toString(),
        	Columns.WorkOrderId.toString(),
        	Columns.UserId.toString(),
        	Columns.ReportedTravelMinutes.toString(), Columns.ReportedTravelStart.toString(), Columns.ReportedTravelEnd.toString(),
        	Columns.ReportedWorkedMinutes.toString(), Columns.ReportedWorkedStart.toString(), Columns.ReportedWorkedEnd.toString(),
        	Columns.RegisteredTravelMinutes.toString(), Columns.RegisteredTravelStart.toString(), Columns.RegisteredTravelEnd.toString(),
        	Columns.RegisteredWorkedMinutes.toString(), Columns.RegisteredWorkedStart.toString(), Columns.RegisteredWorkedEnd.toString(),
        	Columns.Action.toString(), Columns.UserStart.toString(), Columns.UserEnd.toString(), Columns.SimonStart.toString(), Columns.SimonEnd.toString(),
        };
        
        /**
         * Copies each requested column that the cursor has; a column missing from the cursor
         * (index -1) leaves the field at its default. Dates are parsed by DateOp.getDateValue.
         */
        private void readData(Cursor cursor)
        {
            int iCol;
            
        	iCol = cursor.getColumnIndex(Columns.RowId.toString());
            if (iCol != -1)
                setRowId(cursor.getLong(iCol));
        	
        	iCol = cursor.getColumnIndex(Columns.Date.toString());
            if (iCol != -1)
                setDate(DateOp.getDateValue(cursor.getString(iCol)));
            
        	iCol = cursor.getColumnIndex(Columns.WorkOrderId.toString());
            if (iCol != -1)
                setWorkOrderId(cursor.getLong(iCol));
            
            iCol = cursor.getColumnIndex(Columns.UserId.toString());
            if (iCol != -1)
                setUserId(cursor.getLong(iCol));
            
            // ReportedTravel Data
            iCol = cursor.getColumnIndex(Columns.ReportedTravelMinutes.toString());
            if (iCol != -1)
            	setReportedTravelMinutes(cursor.getLong(iCol));
        	
        	iCol = cursor.getColumnIndex(Columns.ReportedTravelStart.toString());
            if (iCol != -1)
                setReportedTravelStart(DateOp.getDateValue(cursor.getString(iCol)));
        	
        	iCol = cursor.getColumnIndex(Columns.ReportedTravelEnd.toString());
            if (iCol != -1)
                setReportedTravelEnd(DateOp.getDateValue(cursor.getString(iCol)));
            
            // ReportedWorking Data
            iCol = cursor.getColumnIndex(Columns.ReportedWorkedMinutes.toString());
            if (iCol != -1)
            	setReportedWorkedMinutes(cursor.getLong(iCol));
        	
        	iCol = cursor.getColumnIndex(Columns.ReportedWorkedStart.toString());
            if (iCol != -1)
                setReportedWorkedStart(DateOp.getDateValue(cursor.getString(iCol)));
        	
        	iCol = cursor.getColumnIndex(Columns.ReportedWorkedEnd.toString());
            if (iCol != -1)
                setReportedWorkedEnd(DateOp.getDateValue(cursor.getString(iCol)));
        	
            // RegisteredTravel Data
            iCol = cursor.getColumnIndex(Columns.RegisteredTravelMinutes.toString());
            if (iCol != -1)
            	setRegisteredTravelMinutes(cursor.getLong(iCol));
        	
        	iCol = cursor.getColumnIndex(Columns.RegisteredTravelStart.toString());
            if (iCol != -1)
                setRegisteredTravelStart(DateOp.getDateValue(cursor.getString(iCol)));
        	
        	iCol = cursor.getColumnIndex(Columns.RegisteredTravelEnd.toString());
            if (iCol != -1)
                setRegisteredTravelEnd(DateOp.getDateValue(cursor.getString(iCol)));
            
            // RegisteredWorking Data
            iCol = cursor.getColumnIndex(Columns.RegisteredWorkedMinutes.toString());
            if (iCol != -1)
            	setRegisteredWorkedMinutes(cursor.getLong(iCol));
        	
        	iCol = cursor.getColumnIndex(Columns.RegisteredWorkedStart.toString());
            if (iCol != -1)
                setRegisteredWorkedStart(DateOp.getDateValue(cursor.getString(iCol)));
        	
        	iCol = cursor.getColumnIndex(Columns.RegisteredWorkedEnd.toString());
            if (iCol != -1)
                setRegisteredWorkedEnd(DateOp.getDateValue(cursor.getString(iCol)));
            
            // Local action data
            iCol = cursor.getColumnIndex(Columns.Action.toString());
            if (iCol != -1) {
            	String action = cursor.getString(iCol);
            	// A blank stored action is read as Pause. A name that matches no constant makes
            	// valueOf throw, which ends the read and is caught by the calling getRow.
            	if (StringUtils.isNotBlank(action)) {
            		setAction(TimeSheetAction.valueOf(action));
            	}
            	else {
            		setAction(TimeSheetAction.Pause);
            	}
            }
            
            iCol = cursor.getColumnIndex(Columns.UserStart.toString());
            if (iCol != -1) {
                setUserStart(DateOp.getDateValue(cursor.getString(iCol)));
            }
            
            iCol = cursor.getColumnIndex(Columns.UserEnd.toString());
            if (iCol != -1) {
                setUserEnd(DateOp.getDateValue(cursor.getString(iCol)));
            }
            
            iCol = cursor.getColumnIndex(Columns.SimonStart.toString());
            if (iCol != -1) {
                setSimonStart(DateOp.getDateValue(cursor.getString(iCol)));
            }
            
            iCol = cursor.getColumnIndex(Columns.SimonEnd.toString());
            if (iCol != -1) {
                setSimonEnd(DateOp.getDateValue(cursor.getString(iCol)));
            }
            
            // ExtendedData
            if (getRowId() > 0) {
	            try {
	            	MemoOp.RowData reportedTravelBackMinutesRow = MemoOp.getRow("TimeSheet", Long.toString(getRowId()), MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES);
	            	if (reportedTravelBackMinutesRow != null && !reportedTravelBackMinutesRow.getIsNew()) {
	            		Long reportedtravelBackMinutes = Long.valueOf(reportedTravelBackMinutesRow.getMemoValue());
	            		setReportedTravelBackMinutes(reportedtravelBackMinutes);
	            	}
	            }
	            catch (Exception e) {
	            	// Ignore an unreadable memo value.
	            }
            }
        }
        
        /**
         * For the logged-in user, this builds the figures from the status memos of the planning
         * row planningRowId, found among the user's planning rows for the work order. For another
         * user with no row yet, it copies the logged-in user's row, or an empty one, and resets
         * the row id to 0 so a later save inserts it. In every other case, including an error, the
         * result is a fresh empty RowData.
         */
        public static RowData getTimeSheetData(long workOrderId, long userId, long planningRowId) {
        	TimeSheetOp.RowData result = new TimeSheetOp.RowData();
        	long loggedInUserId = 0;
        	try {
        		loggedInUserId = AppPreferences.getLoggedInUserId();
        		if (loggedInUserId == 0) {
        			loggedInUserId = AppPreferences.getLoggedInUserId();
        		}
	        	if (userId == loggedInUserId) {
	            	List<RowIdOp.RowData> planningList = PlanningOp.getRowIdList(workOrderId, userId);
	            	for (int i = 0; i < planningList.size(); i++)
	            	{
	            		// Minutes are added onto the fresh result, which starts at 0, and the
	            		// dates are copied as stored fields, so the getters' fallbacks still apply
	            		// to any null.
	            		if (planningList.get(i).getRowId() == planningRowId) {
	            			List<MemoOp.RowData> memoOpList = MemoOp.getRowList("Planning", Long.toString(planningList.get(i).getRowId()));
	            			TimeSheetOp.RowData planningData = getTimeSheetData(memoOpList);
	            			
	            			result.mWorkOrderId = workOrderId;
	            			result.mUserId = userId;
	            			
	            			result.mRegisteredTravelMinutes += planningData.getRegisteredTravelMinutes();
			    			result.mRegisteredWorkedMinutes += planningData.getRegisteredWorkedMinutes();
			    			result.mReportedWorkedMinutes += planningData.getReportedWorkedMinutes();
			    			result.mReportedTravelMinutes += planningData.getReportedTravelMinutes();
	            			
			    			result.mRegisteredTravelEnd = planningData.mRegisteredTravelEnd;
			    			result.mReportedTravelEnd = planningData.mReportedTravelEnd;
			    			
			    			result.mRegisteredTravelStart = planningData.mRegisteredTravelStart;
			    			result.mReportedTravelStart = planningData.mReportedTravelStart;
			    			
			    			result.mRegisteredWorkedEnd = planningData.mRegisteredWorkedEnd;
			    			result.mReportedWorkedEnd = planningData.mReportedWorkedEnd;
			    			
			    			result.mRegisteredWorkedStart = planningData.mRegisteredWorkedStart;
			    			result.mReportedWorkedStart = planningData.mReportedWorkedStart;
	            		}
	            	}
	        	}
	        	else if (TimeSheetOp.getRow(workOrderId, userId) == null) {
	    			TimeSheetOp.RowData loggedInUserRow = TimeSheetOp.getRow(workOrderId, loggedInUserId);
	    			if (loggedInUserRow != null) {
	    				result = loggedInUserRow;
	    			}
	    			
	    			// Row id 0 makes the copy count as new. Without it, a save would overwrite the
	    			// logged-in user's own row.
	    			result.setRowId(0);
	    			result.setUserId(userId);
	    			result.setWorkOrderId(workOrderId);
	        	}
        	}
        	catch (Exception ex) {
        		LogHelper.LogError(String.format("TimeSheetOp.getTimeSheetData exception for workOrder: %1$s | user: %2$s | loggedInUserId: %3$s", Long.toString(workOrderId), Long.toString(userId), Long.toString(loggedInUserId)), ex);
        	}

        	return result;
		}
		/**
		 * Walks the status memos in list order and turns event times into registered travel and
		 * work periods, in whole minutes, truncated. For example, StartTravel at 08:00 followed by
		 * ArrivedLocation at 08:25:40 gives 1540 seconds, which is 25 travel minutes.
		 */
		private static RowData getTimeSheetData(List<MemoOp.RowData> timeSheetData) {
			RowData oldTimeSheetData = new RowData();
			Date result = null;
			Date action = null;
			
			int itemCount = timeSheetData.size();
			for (int i = 0;  i < itemCount; i++) {
				MemoOp.RowData timeSheetItem = timeSheetData.get(i);
				
				// Only the first StartTravel sets the travel start. When it is the only memo,
				// travel is treated as still running up to now.
				if ((result == null) && (timeSheetItem.getMemoKey().equals(PlanningOp.StatusWorkOrder.StartTravel.name()))) {
					result = DateOp.getDateValue(timeSheetItem.getMemoValue());
					if (itemCount == 1) {
						Date now = new Date();
						long diff = now.getTime() - result.getTime();
						long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
						
						oldTimeSheetData.mRegisteredTravelMinutes += diffSeconds/60;
						oldTimeSheetData.mRegisteredTravelStart = result;
						oldTimeSheetData.mRegisteredTravelEnd = now;
					}
				}
				else if ((timeSheetItem.getMemoKey().equals(PlanningOp.StatusWorkOrder.AbortTravel.name())) ||
						(timeSheetItem.getMemoKey().equals(PlanningOp.StatusWorkOrder.ArrivedLocation.name()))) {
					Date travelEnd = DateOp.getDateValue(timeSheetItem.getMemoValue());
					if (travelEnd != null) {
						long diff = 0;
						if (result != null) {
							diff = travelEnd.getTime() - result.getTime();
							diff = TimeUnit.MILLISECONDS.toSeconds(diff);
						}
						oldTimeSheetData.mRegisteredTravelMinutes += diff/60;
						oldTimeSheetData.mRegisteredTravelStart = result != null ? result : travelEnd;
						oldTimeSheetData.mRegisteredTravelEnd = travelEnd;
					}
				}
				else if ((action == null) && (timeSheetItem.getMemoKey().equals(PlanningOp.StatusWorkOrder.WorkOnWorkOrder.name()))) {
					action = DateOp.getDateValue(timeSheetItem.getMemoValue());
				}
				else if ((action != null) && (timeSheetItem.getMemoKey().equals(PlanningOp.StatusWorkOrder.EndWorkingOnWorkOrder.name()))) {
					Date start = action;
					Date end = DateOp.getDateValue(timeSheetItem.getMemoValue());
					if (end != null) {
						long diff = end.getTime() - start.getTime();
						long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
						
						// Assigned rather than added, so a later end event replaces the worked
						// minutes from an earlier one, measured from the same first start.
						oldTimeSheetData.mRegisteredWorkedMinutes = diffSeconds/60;
						oldTimeSheetData.mRegisteredWorkedStart = start;
						oldTimeSheetData.mRegisteredWorkedEnd = end;
					}
				}
				else if ((action != null) && (oldTimeSheetData.mRegisteredWorkedEnd == null) && (i == itemCount - 1)) {
					Date now = new Date();
					long diff = now.getTime() - action.getTime();
					long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
					
					oldTimeSheetData.mRegisteredWorkedMinutes += diffSeconds/60;
					oldTimeSheetData.mRegisteredWorkedStart = action;
					oldTimeSheetData.mRegisteredWorkedEnd = now;
				}
			}
			
			return oldTimeSheetData;
		}
	}
	
	/**
	 * Stored by name in the Action column. A blank stored value reads back as Pause.
	 */
	public enum TimeSheetAction {
		Travel,
		Work,
		Pause,
		TravelBack
	}
	
	/**
	 * Column names of the TimeSheet table. Every constant except RowId uses its enum name as the
	 * column name, while RowId maps to "_id".
	 */
	private enum Columns {
		RowId {
			@Override
			public String toString() {
				return "_id";
			}
		},
		Date,
		WorkOrderId,
		UserId,
		ReportedTravelMinutes, ReportedTravelStart, ReportedTravelEnd,
		ReportedWorkedMinutes, ReportedWorkedStart, ReportedWorkedEnd,
		RegisteredTravelMinutes, RegisteredTravelStart, RegisteredTravelEnd,
		RegisteredWorkedMinutes, RegisteredWorkedStart, RegisteredWorkedEnd,
		Action, 
		UserStart, UserEnd,
		SimonStart, SimonEnd
	}
}
