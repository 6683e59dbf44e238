/*
 * Reads and writes time sheet rows in the "TimeSheet" table, each holding reported and registered
 * travel and work times for one work order and user. RowData carries one row, and its getters fill
 * unset start and end times from related fields, so what updateTimeSheetInformation writes back
 * may be derived rather than stored. A separate travel back minutes value lives in a memo keyed by
 * the time sheet row id; readData loads it, and updateTimeSheetInformation saves or removes it.
 * For the logged in user, RowData.getTimeSheetData instead computes registered times from the
 * status memos of a planning row. The remaining static methods total, test and delete rows, and
 * deleteTimeSheet removes a row together with its memos.
 */
package com.dalnolia.simon.dao;

import android.database.Cursor;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CountdownWatch;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.time.DateUtils;

public class TimeSheetOp {

	/**
	 * Memo key for the travel back minutes of a time sheet row, with "TimeSheet" as the table and
	 * the row id as the owner; readData and updateTimeSheetInformation must use the same key.
	 */
	private static final String MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES = "REPORTED_TRAVEL_BACK_MINUTES";
	/**
	 * Each constant's name is its column name, except RowId, which maps to the "_id" column.
	 */
	private enum Columns {
		RowId {
			public String toString() {
				return "_id";
			}
		},
		Date,
		WorkOrderId,
		UserId,
		ReportedTravelMinutes,
		ReportedTravelStart,
		ReportedTravelEnd,
		ReportedWorkedMinutes,
		ReportedWorkedStart,
		ReportedWorkedEnd,
		RegisteredTravelMinutes,
		RegisteredTravelStart,
		RegisteredTravelEnd, 
		RegisteredWorkedMinutes,
		RegisteredWorkedStart,
		RegisteredWorkedEnd
	}
	
	public static class RowData {
		
		/**
		 * Projection used by both getRow queries; readData looks each column up by name, so the
		 * order here need not match any other list.
		 */
		private static final String[] CURSOR_COLUMNS = new String[]{
			Columns.RowId.toString(), 
			Columns.Date.toString(), 
			Columns.WorkOrderId.toString(),
			Columns.UserId.toString(),
			Columns.ReportedTravelMinutes.toString(),
			Columns.ReportedTravelStart.toString(),
			Columns.ReportedTravelEnd.toString(),
			Columns.ReportedWorkedMinutes.toString(),
			Columns.ReportedWorkedStart.toString(),
			Columns.ReportedWorkedEnd.toString(),
			Columns.RegisteredTravelMinutes.toString(),
			Columns.RegisteredTravelStart.toString(),
			Columns.RegisteredTravelEnd.toString(),
			Columns.RegisteredWorkedMinutes.toString(),
			Columns.RegisteredWorkedStart.toString(),
			Columns.RegisteredWorkedEnd.toString()	
		};

		public long getRowId() {
			return mRowId;
		}
		private void setRowId(long value) {
			mRowId = value;
		}
		private long mRowId;

		public Date getDate() {
			return mDate;
		}
		public void setDate(Date date) {
			mDate = date;
		}
		private Date mDate;

		public long getWorkOrderId() {
			return mWorkOrderId;
		}
		public void setWorkOrderId(long workOrderId) {
			mWorkOrderId = workOrderId;
		}
		private long mWorkOrderId;
		
		public long getUserId() {
			return mUserId;
		}
		public void setUserId(long userId) {
			mUserId = userId;
		}
		private long mUserId;

		public long getReportedTravelMinutes() {
			return mReportedTravelMinutes;
		}
		public void setReportedTravelMinutes(long value) {
			mReportedTravelMinutes = value;
		}
		private long mReportedTravelMinutes;
		
		/**
		 * An unset reported travel time falls back to the registered one, and through that getter
		 * to further fallbacks ending in the current time, so these getters never return null.
		 */
		public Date getReportedTravelStart() {
			return mReportedTravelStart == null ? getRegisteredTravelStart() : mReportedTravelStart;
		}
		public void setReportedTravelStart(Date value) {
			mReportedTravelStart = value;
		}
		private Date mReportedTravelStart;
		
		public Date getReportedTravelEnd() {
			return mReportedTravelEnd == null ? getRegisteredTravelEnd() : mReportedTravelEnd;
		}
		public void setReportedTravelEnd(Date value) {
			mReportedTravelEnd = value;
		}
		private Date mReportedTravelEnd;
		
		public long getReportedWorkedMinutes() {
			return mReportedWorkedMinutes;
		}
		public void setReportedWorkedMinutes(long value) {
			mReportedWorkedMinutes = value;
		}
		private long mReportedWorkedMinutes;
		
		/**
		 * With no reported work start, work is taken to start no earlier than the reported travel
		 * end. A registered work start of 09:00 and a reported travel end of 09:15 give 09:15,
		 * while a travel end of 08:50 gives 09:00. An unset registered work start reads as the
		 * current time.
		 */
		public Date getReportedWorkedStart() {
			Date value = mReportedWorkedStart;				
			if (value == null) {
				if (mReportedTravelEnd != null && getRegisteredWorkedStart().before(mReportedTravelEnd))
					return mReportedTravelEnd; 							
				value = getRegisteredWorkedStart();
			}
			
			return value;
		}
		public void setReportedWorkedStart(Date value) {
			mReportedWorkedStart = value;
		}
		private Date mReportedWorkedStart;
		
		public Date getReportedWorkedEnd() {
			return mReportedWorkedEnd == null ? getRegisteredWorkedEnd() : mReportedWorkedEnd;
		}
		public void setReportedWorkedEnd(Date value) {
			mReportedWorkedEnd = value;
		}
		private Date mReportedWorkedEnd;
		
		public long getRegisteredTravelMinutes() {
			return mRegisteredTravelMinutes;
		}
		public void setRegisteredTravelMinutes(long value) {
			mRegisteredTravelMinutes = value;
		}
		private long mRegisteredTravelMinutes;
		
		/**
		 * An unset registered travel start or end falls back to the reported work start, so travel
		 * with neither time set shows as a zero length span ending where work starts.
		 */
		public Date getRegisteredTravelStart() {
			return mRegisteredTravelStart == null ? getReportedWorkedStart() : mRegisteredTravelStart;
		}
		public void setRegisteredTravelStart(Date value) {
			mRegisteredTravelStart = value;
		}
		public Date mRegisteredTravelStart;
		
		public Date getRegisteredTravelEnd() {
			return mRegisteredTravelEnd == null ? getReportedWorkedStart() : mRegisteredTravelEnd;
		}
		public void setRegisteredTravelEnd(Date value) {
			mRegisteredTravelEnd = value;
		}
		public Date mRegisteredTravelEnd;
		
		public long getRegisteredWorkedMinutes() {
			return mRegisteredWorkedMinutes;
		}
		public void setRegisteredWorkedMinutes(long value) {
			mRegisteredWorkedMinutes = value;
		}
		private long mRegisteredWorkedMinutes;
		
		/**
		 * Unset registered work start and end read as the current time, a new Date on each call,
		 * so two calls can differ; getIsRegisteredWorkTimeCollected checks the field itself to
		 * tell this case apart.
		 */
		public Date getRegisteredWorkedStart() {
			return mRegisteredWorkedStart == null ? new Date() : mRegisteredWorkedStart;
		}
		public void setRegisteredWorkedStart(Date value) {
			mRegisteredWorkedStart = value;
		}
		public Date mRegisteredWorkedStart;
		
		public Date getRegisteredWorkedEnd() {
			return mRegisteredWorkedEnd == null ? new Date() : mRegisteredWorkedEnd; 
		}
		public void setRegisteredWorkedEnd(Date value) {
			mRegisteredWorkedEnd = value;
		}
		public Date mRegisteredWorkedEnd;

		public long getReportedTravelBackMinutes() {
			return mReportedTravelBackMinutes;
		}
		/**
		 * Negative values are stored as zero, so a travel back end before the reported work end
		 * counts as no travel back.
		 */
		public void setReportedTravelBackMinutes(long value) {
			mReportedTravelBackMinutes = Math.max(0l, value);
		}
		private long mReportedTravelBackMinutes;
		
		/**
		 * Derived from the reported work end plus the travel back minutes; the minutes are cast to
		 * int for DateUtils.addMinutes.
		 */
		public Date getReportedTravelBackEnd() {
			return DateUtils.addMinutes(getReportedWorkedEnd(), (int)getReportedTravelBackMinutes());
		}
		/**
		 * Stores the gap to the reported work end in whole, truncated minutes. An end of 16:40:30
		 * after a work end of 16:00 gives 40, and an end before the work end gives 0 through the
		 * setter's clamp.
		 */
		public void setReportedTravelBackEnd(Date value) {
			long diffInMillis = value.getTime() - getReportedWorkedEnd().getTime();
			setReportedTravelBackMinutes(TimeUnit.MILLISECONDS.toMinutes(diffInMillis));
		}
		
		/**
		 * Row id 0 marks a row not read from the table; getTimeSheetData also leaves or resets ids
		 * to 0 for rows it builds.
		 */
		public boolean getIsNew() {
			return mRowId == 0;
		}

		/**
		 * Equality compares only the row id, and a fresh RowData has row id 0, so this is true for
		 * any row with id 0, whatever its times hold.
		 */
		public boolean getIsEmpty() {
			return this.equals(new RowData());				
		}

		/**
		 * True only when a registered work start was actually read or set, unlike
		 * getRegisteredWorkedStart, which substitutes the current time.
		 */
		public boolean getIsRegisteredWorkTimeCollected() {
			return mRegisteredWorkedStart != null;
		}
		
		/**
		 * Private, so rows come only from readData, getTimeSheetData or getEmptyRow.
		 */
		private RowData() {}

		/**
		 * Rows are equal when their row ids match; all other fields are ignored, which keeps this
		 * consistent with hashCode.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean result = true;

			if (obj == null)
				return false;

			if (obj == this)
				return true;

			if (obj.getClass() != getClass())
				return false;
			
			RowData rhs = (RowData) obj;
			result = new EqualsBuilder()
				.append(this.getRowId(), rhs.getRowId())
				.isEquals();

			return result;
		}

		@Override
		public int hashCode() {
			int result = new HashCodeBuilder()
				.append(this.getRowId())
				.toHashCode();
			
			return result;
		}

		/**
		 * Copies every column the cursor holds into this row and skips any it lacks
		 * (getColumnIndex gives -1), then loads the travel back minutes memo.
		 */
		private void readData(Cursor c) {
			int columnIndex = c.getColumnIndex(Columns.RowId.toString());
			if (columnIndex != -1)
				setRowId(c.getLong(columnIndex));

			columnIndex = c.getColumnIndex(Columns.Date.toString());
			if (columnIndex != -1)
				this.setDate(DateOp.getDateValue(c.getString(columnIndex)));

			columnIndex = c.getColumnIndex(Columns.WorkOrderId.toString());
			if (columnIndex != -1)
				this.setWorkOrderId(c.getLong(columnIndex));

			columnIndex = c.getColumnIndex(Columns.UserId.toString());
			if (columnIndex != -1)
				this.setUserId(c.getLong(columnIndex));

			columnIndex = c.getColumnIndex(Columns.ReportedTravelMinutes.toString());
			if (columnIndex != -1)
				this.setReportedTravelMinutes(c.getLong(columnIndex));

			columnIndex = c.getColumnIndex(Columns.ReportedTravelStart.toString());
			if (columnIndex != -1)
				this.setReportedTravelStart(DateOp.getDateValue(c.getString(columnIndex)));

			columnIndex = c.getColumnIndex(Columns.ReportedTravelEnd.toString());
			if (columnIndex != -1)
				this.setReportedTravelEnd(DateOp.getDateValue(c.getString(columnIndex)));

			columnIndex = c.getColumnIndex(Columns.ReportedWorkedMinutes.toString());
			if (columnIndex != -1)
				this.setReportedWorkedMinutes(c.getLong(columnIndex));

			columnIndex = c.getColumnIndex(Columns.ReportedWorkedStart.toString());
			if (columnIndex != -1) {
				Date value = DateOp.getDateValue(c.getString(columnIndex));
				// Date.getYear counts from 1900, so dates in 1900 or earlier are skipped and the
				// field stays null, letting the getter's fallback apply.
				if (value.getYear() > 0)
					this.setReportedWorkedStart(value);
			}
			
			columnIndex = c.getColumnIndex(Columns.ReportedWorkedEnd.toString());
			if (columnIndex != -1) {
				Date value = DateOp.getDateValue(c.getString(columnIndex));
				if (value.getYear() > 0)
					this.setReportedWorkedEnd(value);
			}

			columnIndex = c.getColumnIndex(Columns.RegisteredTravelMinutes.toString());
			if (columnIndex != -1)
				this.setRegisteredTravelMinutes(c.getLong(columnIndex));

			columnIndex = c.getColumnIndex(Columns.RegisteredTravelStart.toString());
			if (columnIndex != -1)
				this.setRegisteredTravelStart(DateOp.getDateValue(c.getString(columnIndex)));
			
			columnIndex = c.getColumnIndex(Columns.RegisteredTravelEnd.toString());
			if (columnIndex != -1)
				this.setRegisteredTravelEnd(DateOp.getDateValue(c.getString(columnIndex)));
			
			columnIndex = c.getColumnIndex(Columns.RegisteredWorkedMinutes.toString());
			if (columnIndex != -1)
				this.setRegisteredWorkedMinutes(c.getLong(columnIndex));

			columnIndex = c.getColumnIndex(Columns.RegisteredWorkedStart.toString());
			if (columnIndex != -1) {
				Date value = DateOp.getDateValue(c.getString(columnIndex));
				if (value.getYear() > 0)
					this.setRegisteredWorkedStart(value);
			}

			columnIndex = c.getColumnIndex(Columns.RegisteredWorkedEnd.toString());
			if (columnIndex != -1) {
				Date value = DateOp.getDateValue(c.getString(columnIndex));
				if (value.getYear() > 0)
					this.setRegisteredWorkedEnd(value);
			}
			
			// Only rows with a positive id can own a memo; the memo value is parsed with
			// Long.valueOf and clamped at 0 by the setter.
			if (getRowId() > 0) {
				
				try {
					MemoOp.RowData memoData  = MemoOp.getRow("TimeSheet", Long.toString(this.getRowId()), MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES);					
					if (memoData != null && !memoData.getIsNew())
						this.setReportedTravelBackMinutes(Long.valueOf(memoData.getMemoValue()));							
				} catch (Exception e) {
					//A missing or unreadable travel back memo is ignored.
				}
				
			}
			

		}

		/**
		 * Builds the time sheet view for a work order and user. For the logged in user, the
		 * planning row whose id equals planningRowId has its "Planning" memos turned into times by
		 * the private overload; the result keeps row id 0, so it reads as new. For another user,
		 * that user's stored row is returned, or else the logged in user's row (or an empty one)
		 * relabelled with this user and row id 0. An exception is logged, and the result built so
		 * far is returned, never null.
		 */
		public static RowData getTimeSheetData(long workOrderId, long userId, long planningRowId) {
			RowData result = new RowData();
			
			long loggedInUserId = 0;
			try {
				loggedInUserId = AppPreferences.getLoggedInUserId();
				
				if (loggedInUserId == 0){
					// Retry once when no logged in user id was returned.
					loggedInUserId = AppPreferences.getLoggedInUserId();
				}
				
				
				if(userId == loggedInUserId){

					// Only the matching planning row contributes; its minutes are added to zeros
					// and its start and end fields are copied as they are, so null stays null and
					// the getters' fallbacks apply.
					List<RowIdOp.RowData> dataOnDb = PlanningOp.getRowIdList(workOrderId, userId);
					for (int i = 0; i < dataOnDb.size(); i++) {
						if(dataOnDb.get(i).getRowId() == planningRowId){
							RowData computedRowData = RowData.getTimeSheetData(MemoOp.getRowList(
								"Planning",
								Long.toString(dataOnDb.get(i).getRowId())));
							
							result.mWorkOrderId = workOrderId;
							result.mUserId = userId;
							
							result.mRegisteredTravelMinutes += computedRowData.getRegisteredTravelMinutes();
							result.mRegisteredWorkedMinutes += computedRowData.getRegisteredWorkedMinutes();
							result.mReportedWorkedMinutes += computedRowData.getReportedWorkedMinutes();
							result.mReportedTravelMinutes += computedRowData.getReportedTravelMinutes();
							
							result.mRegisteredTravelEnd = computedRowData.mRegisteredTravelEnd;
							result.mReportedTravelEnd = computedRowData.mReportedTravelEnd;
							result.mRegisteredTravelStart = computedRowData.mRegisteredTravelStart;
							result.mReportedTravelStart = computedRowData.mReportedTravelStart;
							
							result.mRegisteredWorkedEnd = computedRowData.mRegisteredWorkedEnd;
							result.mReportedWorkedEnd = computedRowData.mReportedWorkedEnd;
							result.mRegisteredWorkedStart = computedRowData.mRegisteredWorkedStart;
							result.mReportedWorkedStart = computedRowData.mReportedWorkedStart;
						}
					}
				} else {
					
					RowData tsRowData =TimeSheetOp.getRow(workOrderId, userId);
					if(tsRowData == null){
						// No row for this user: the logged in user's times are copied, and the id
						// is reset to 0 so getIsNew reports the copy as not stored.
						result = TimeSheetOp.getRow(workOrderId, loggedInUserId);
						if (result == null) result = new RowData();
						
						result.setRowId(0);
						result.setUserId(userId);
						result.setWorkOrderId(workOrderId);
					} else {
						result = tsRowData;
					}
				}
			}catch (Exception e) {
				LogHelper.LogError(String.format
						("TimeSheetOp.getTimeSheetData exception for workOrder: %1$s | user: %2$s | loggedInUserId: %3$s", 
						Long.toString(workOrderId), 
						Long.toString(userId),
						Long.toString(loggedInUserId)),
						e);
			}
			
			return result;
			
		}
		
		/**
		 * Removes the "Planning" memos of every planning row for this work order and user; the
		 * TimeSheet table itself is not touched.
		 */
		public static void deleteTimeSheetData(long workOrderId, long userId) {
			List<RowIdOp.RowData> dataOnDb = PlanningOp.getRowIdList(workOrderId, userId);
			for (int i = 0; i < dataOnDb.size(); i++) {
				MemoOp.deleteRowList("Planning", Long.toString(dataOnDb.get(i).getRowId()));
			}
			
		}
		
		/**
		 * Walks the status memos in list order and derives registered travel and work times.
		 * Travel starts at the first StartTravel memo, and each AbortTravel or ArrivedLocation
		 * memo adds the minutes since that start and sets the travel end. Work starts at the first
		 * WorkOnWorkOrder memo and ends at an EndWorkingOnWorkOrder memo. Minutes are whole
		 * seconds divided by 60, truncated: 08:00:00 to 08:25:50 is 1550 seconds, giving 25.
		 */
		private static RowData getTimeSheetData(List<MemoOp.RowData> memos) {
			
			RowData result = new RowData();
			
			int memoCount = memos.size();
			Date startDate = null;
			Date workStartDate = null;
			
			for (int i = 0; i < memoCount; i++) {
				
				MemoOp.RowData memo = memos.get(i);
				
				//The first start travel memo sets the start datetime of the travel
				if (startDate == null 
					&& memo.getMemoKey().equals(PlanningOp.StatusWorkOrder.StartTravel.name())) {
					
					startDate = DateOp.getDateValue(memo.getMemoValue());
					
					//Only the start memo exists: the travel is still ongoing, count up to now
					if (memoCount == 1) {
						Date now = new Date();						
						result.mRegisteredTravelMinutes += TimeUnit.MILLISECONDS.toSeconds(now.getTime() - startDate.getTime()) / 60;
						result.mRegisteredTravelStart = startDate;
						result.mRegisteredTravelEnd = now;
					}
				}					
				
				else if (memo.getMemoKey().equals(PlanningOp.StatusWorkOrder.AbortTravel.name())
						|| memo.getMemoKey().equals(PlanningOp.StatusWorkOrder.ArrivedLocation.name())){
					Date endDate = DateOp.getDateValue(memo.getMemoValue());
					if (endDate != null) {
						// Without an earlier StartTravel this adds 0, and the travel span
						// collapses to the end time.
						result.mRegisteredTravelMinutes += startDate == null ? 0 : TimeUnit.MILLISECONDS.toSeconds(endDate.getTime() - startDate.getTime()) / 60;
						result.mRegisteredTravelStart = startDate != null ? startDate : endDate;
						result.mRegisteredTravelEnd = endDate;				
					}
				}
				//Work times
				else if (workStartDate == null && memo.getMemoKey().equals(PlanningOp.StatusWorkOrder.WorkOnWorkOrder.name())){
					workStartDate = DateOp.getDateValue(memo.getMemoValue());
					//Work start is the last memo: the work is still ongoing, count up to now
					if (workStartDate != null && i == memoCount - 1) {
						Date now = new Date();
						result.mRegisteredWorkedMinutes += TimeUnit.MILLISECONDS.toSeconds(now.getTime() - workStartDate.getTime()) / 60;
						result.mRegisteredWorkedStart = workStartDate;
						result.mRegisteredWorkedEnd = now;
					}
				}
				else if (workStartDate != null && memo.getMemoKey().equals(PlanningOp.StatusWorkOrder.EndWorkingOnWorkOrder.name())){
					Date endDate = DateOp.getDateValue(memo.getMemoValue());
					if (endDate != null) {
						// Assigned rather than added, so an end memo replaces any minutes counted
						// so far; a later end memo measures again from the same first work start.
						result.mRegisteredWorkedMinutes = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime() - workStartDate.getTime()) / 60;
						result.mRegisteredWorkedStart = workStartDate;
						result.mRegisteredWorkedEnd = endDate;
					}					
				}
				//Work started but not ended by the last memo: count up to now
				else if (workStartDate != null && result.mRegisteredWorkedEnd == null && i == memoCount - 1) {
					Date now = new Date();						
					result.mRegisteredWorkedMinutes += TimeUnit.MILLISECONDS.toSeconds(now.getTime() - workStartDate.getTime()) / 60;
					result.mRegisteredWorkedStart = workStartDate;
					result.mRegisteredWorkedEnd = now;
				}
			}		
		
			return result;
		}
	
	}
	
	/**
	 * Returns the first stored row for the work order and user, read through readData, or null
	 * when none exists or the query fails; the failure is logged and the cursor is closed either
	 * way.
	 */
	public static RowData getRow(long workOrderId, long userId) {
		RowData result = null;
		
		String selection = Columns.WorkOrderId.toString() + "=" + workOrderId
	    		 + " AND " + Columns.UserId.toString() + "=" + userId;
		
		Cursor c = null;
		try {		
	    	c = SQLiteDatabaseAdapter
	            .getDatabase()
	            .query("TimeSheet", RowData.CURSOR_COLUMNS,
	            		selection, null, null, null, null);
			
			if (c != null && c.moveToFirst()) {
				result = new RowData();
				result.readData(c);
			}
		} 
		catch(Exception ex){
			LogHelper.LogError("TimeSheetOp.getRow exception.", ex);
		}
		finally {
        	if (c != null && !c.isClosed()){
        		c.close();
        	}
		}
		
		return result;
		
	}
	
	/**
	 * Same lookup as above but by row id; returns null when the id is not found.
	 */
	public static RowData getRow(long rowId) {
		RowData result = null;
		
		String selection = Columns.RowId.toString() + "=" + rowId;
		
		Cursor c = null;
		try {
			c = SQLiteDatabaseAdapter
					.getDatabase()
					.query("TimeSheet",
							RowData.CURSOR_COLUMNS, selection, null, null, null,
							null);
			
			if (c != null && c.moveToFirst()) {
				result = new RowData();
				result.readData(c);
			}
		} catch (Exception ex) {
			LogHelper.LogError("TimeSheetOp.getRow exception.", ex);
		} finally {
			if (c != null)
				c.close();
		}
		
		return result;
	}
	
	/**
	 * Returns a row with id 0, which getIsNew and getIsEmpty both report as true, and whose unset
	 * times follow the getters' fallbacks.
	 */
	public static RowData getEmptyRow() {
		return new RowData();
	}
	
	
	/**
	 * Row ids of all rows in the "TimeSheet" table, as listed by RowIdOp.
	 */
	public static List<RowIdOp.RowData> getRowIdList() {
		return RowIdOp.getRowList("TimeSheet");
	}

	/**
	 * Loads each row in turn and returns true at the first one with positive reported travel, work
	 * or travel back minutes; rows that fail to load are skipped. Each row checked costs one query
	 * plus one memo lookup.
	 */
	public static boolean isSomethingReported() {
		List<RowIdOp.RowData> rowIdList = getRowIdList();
		for (RowIdOp.RowData rowData : rowIdList) {
			RowData data = getRow(rowData.getRowId());
			if (data == null || data.getIsNew())
				continue;

			if (data.getReportedTravelMinutes() > 0)
				return true;

			if (data.getReportedWorkedMinutes() > 0)
				return true;
			
			if (data.getReportedTravelBackMinutes() > 0)
				return true;
		}

		return false;
	}


	/**
	 * Sums reported travel minutes plus travel back minutes over the work order's stored rows, so
	 * rows of 30+15 and 20+0 give 65. An error is logged and the sum reached so far is returned.
	 */
	public static long getTotalReportedTravelTimeMinValue(long workOrderId){
		long result = 0;
		try{
			
			List<RowIdOp.RowData> rowIdList = RowIdOp.getRowList("TimeSheet","WorkOrderId = "+workOrderId);
			if(rowIdList != null){
				for (RowIdOp.RowData rowData : rowIdList) {
					RowData data = getRow(rowData.getRowId());
					if (data == null || data.getIsNew())
						continue;					
					result += (data.getReportedTravelMinutes() + data.getReportedTravelBackMinutes());					
				}
			}

		}catch(Exception ex){
			LogHelper.LogError("Error thrown when getTotalReportedTravelTimeMinValue", ex);
		}
		return result;
	}

	/**
	 * Sums only reported work minutes, without travel back, over the work order's rows, with the
	 * same error handling as the travel total.
	 */
	public static long getTotalReportedWorkTimeMinValue(long workOrderId){
		
		long result = 0;
		try{
			List<RowIdOp.RowData> rowIdList = RowIdOp.getRowList("TimeSheet","WorkOrderId = "+workOrderId);
			if(rowIdList != null){
				for (RowIdOp.RowData rowData : rowIdList) {
					RowData data = getRow(rowData.getRowId());
					if (data == null || data.getIsNew())
						continue;
					result += data.getReportedWorkedMinutes();					
				}
			}
			
		}catch(Exception ex){
			LogHelper.LogError("Error thrown when getTotalReportedWorkTimeMinValue", ex);
		}
		
		
		return result;
	}

	/**
	 * Inserts or updates the row for this work order and user from rowData and sets the Date
	 * column to now. Values come through the getters, so unset times are written as their
	 * fallbacks. When collectRegisteredWorkTimes is false, the four work start and end columns are
	 * written as DateOp.EMPTY_DATE and the travel back memo is left untouched.
	 */
	public static void updateTimeSheetInformation(long workOrderId, long userId, RowData rowData, boolean collectRegisteredWorkTimes){
		Date now = new Date();
		
		RowData currentData = getRow(workOrderId, userId);
		// -1 means no row exists yet and an insert is needed; the row id inside rowData is not
		// used.
		long rowId = currentData != null ? currentData.getRowId() : -1;
		
		// Negative registered minutes are clamped to 0 on rowData itself, so the caller's object
		// changes too.
		if (rowData.getRegisteredWorkedMinutes() < 0)
			rowData.setRegisteredWorkedMinutes(0);

		if (rowData.getRegisteredTravelMinutes() < 0)
			rowData.setRegisteredTravelMinutes(0);

		// The column order must match both value arrays built below; RowId is not written.
		String[] columnNames = new String[]
			{
				Columns.Date.toString(),
				Columns.WorkOrderId.toString(),
				Columns.UserId.toString(),
				Columns.ReportedTravelMinutes.toString(),
				Columns.ReportedTravelStart.toString(),
				Columns.ReportedTravelEnd.toString(),
				Columns.ReportedWorkedMinutes.toString(),
				Columns.ReportedWorkedStart.toString(),
				Columns.ReportedWorkedEnd.toString(),
				Columns.RegisteredTravelMinutes.toString(),
				Columns.RegisteredTravelStart.toString(),
				Columns.RegisteredTravelEnd.toString(),
				Columns.RegisteredWorkedMinutes.toString(),
				Columns.RegisteredWorkedStart.toString(),
				Columns.RegisteredWorkedEnd.toString()
			};

		// The id returned by the insert is the owner used for the travel back memo below.
		if (rowId == -1)
			rowId = SQLiteDatabaseAdapter
				.insertRow(
					"TimeSheet", columnNames, 
					new String[]
						{ 
							DateOp.toDbString(now),
							Long.toString(workOrderId),
							Long.toString(userId),
							Long.toString(rowData.getReportedTravelMinutes()),
							DateOp.toDbString(rowData.getReportedTravelStart()),
							DateOp.toDbString(rowData.getReportedTravelEnd()),
							Long.toString(rowData.getReportedWorkedMinutes()),
							DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getReportedWorkedStart() : DateOp.EMPTY_DATE),
							DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getReportedWorkedEnd() : DateOp.EMPTY_DATE),
							Long.toString(rowData.getRegisteredTravelMinutes()),
							DateOp.toDbString(rowData.getRegisteredTravelStart()),
							DateOp.toDbString(rowData.getRegisteredTravelEnd()), 
							Long.toString(rowData.getRegisteredWorkedMinutes()),
							DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getRegisteredWorkedStart() : DateOp.EMPTY_DATE),
							DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getRegisteredWorkedEnd() : DateOp.EMPTY_DATE)
						});

		else
			SQLiteDatabaseAdapter.updateRow(
				"TimeSheet", 
				rowId, columnNames,
				new String[]
					{ 
						DateOp.toDbString(now),
						Long.toString(workOrderId),
						Long.toString(userId),
						Long.toString(rowData.getReportedTravelMinutes()),
						DateOp.toDbString(rowData.getReportedTravelStart()),
						DateOp.toDbString(rowData.getReportedTravelEnd()),
						Long.toString(rowData.getReportedWorkedMinutes()),
						DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getReportedWorkedStart() : DateOp.EMPTY_DATE),
						DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getReportedWorkedEnd() : DateOp.EMPTY_DATE),
						Long.toString(rowData.getRegisteredTravelMinutes()),
						DateOp.toDbString(rowData.getRegisteredTravelStart()),
						DateOp.toDbString(rowData.getRegisteredTravelEnd()), 
						Long.toString(rowData.getRegisteredWorkedMinutes()),
						DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getRegisteredWorkedStart() : DateOp.EMPTY_DATE),
						DateOp.toDbString(collectRegisteredWorkTimes ? rowData.getRegisteredWorkedEnd() : DateOp.EMPTY_DATE)
					});

		//Manage the memo for the travel back minutes
		if (rowId != -1 && collectRegisteredWorkTimes) {

			// Keeps the memo in step with the travel back minutes: positive minutes update the
			// existing memo or add a new one, then save it, while zero minutes remove an existing
			// memo.
			MemoOp.RowData memo = MemoOp.
					getRow("TimeSheet", Long.toString(rowId), MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES);

			if (rowData.getReportedTravelBackMinutes() > 0) {
					
				if (memo != null && !memo.getIsNew())
					memo.setMemoValue(Long.toString(rowData.getReportedTravelBackMinutes()));
				else
					memo = MemoOp.addRow(
							"TimeSheet", 
							Long.toString(rowId), MEMO_KEY_REPORTED_TRAVEL_BACK_MINUTES, Long.toString(rowData.getReportedTravelBackMinutes()));
				memo.save();
			}
			else if (memo != null && !memo.getIsNew())
				MemoOp.deleteRow(memo.getRowId());
		}
	}


	/**
	 * Deletes every row of this work order together with its memos; if listing the rows fails, the
	 * error is printed and nothing is deleted.
	 */
	public static void deleteTimesheets(long workOrderId){
		List<RowIdOp.RowData> rowIdList = new ArrayList<RowIdOp.RowData>();
		try {
			rowIdList = RowIdOp.getRowList(
					"TimeSheet"," WorkOrderId = "+Long.toString(workOrderId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (RowIdOp.RowData rowData : rowIdList) {
			deleteTimeSheet(rowData.getRowId());
		}
	}
	
	/**
	 * Same as deleteTimesheets with the condition inverted: deletes the rows of every other work
	 * order.
	 */
	public static void deleteLeftoverTimesheets(long workOrderId) {

		List<RowIdOp.RowData> rowIdList = new ArrayList<RowIdOp.RowData>();

		try {
			rowIdList = RowIdOp.getRowList(
					"TimeSheet",
					" WorkOrderId <> " + Long.toString(workOrderId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (RowIdOp.RowData rowData : rowIdList) {
			deleteTimeSheet(rowData.getRowId());
		}
	}
		
	/**
	 * Counts this work order's rows directly in the table, without reading them.
	 */
	public static int getCount(long workOrderId){
		
		return SQLiteDatabaseAdapter.countTableRows("TimeSheet", " WorkOrderId = "+workOrderId);
	}
	/**
	 * Deletes rows whose DeletionDate is before the cutoff in the query and whose WorkOrderId
	 * matches no WorkOrder row id, and stops once the watch reports finished. Returns false only
	 * when the listing query fails; stopping early still returns true. Synchronized, so two
	 * cleanups never run at once.
	 */
	public static synchronized boolean cleanUpOrphans(CountdownWatch countdownWatch) {
		boolean result = true;
		
		List<RowIdOp.RowData> rowIdList = new ArrayList<RowIdOp.RowData>();
		try {
			
			rowIdList = RowIdOp.getRowList(
					"TimeSheet", 
					"DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND "
					+ Columns.WorkOrderId.toString() + " not in (select " + Columns.RowId.toString() 
					+ " from WorkOrder)");
		}
		catch (Exception e) {
			LogHelper.LogError("Error thrown at TimeSheetOp.cleanUpOrphans", e);
			result = false;
		}
		
		for(RowIdOp.RowData rowData : rowIdList) {
			if(countdownWatch.getIsFinished() == true)
				break;
			
			deleteTimeSheet(rowData.getRowId());
		}
		return result;
	}
	
	/**
	 * Ids of 0 or less are ignored. The row is deleted before its "TimeSheet" memos, so an
	 * exception from the row deletion is printed and the memos are left in place.
	 */
	public static void deleteTimeSheet(long rowId) {
		if (rowId > 0) {
			try {
				SQLiteDatabaseAdapter.deleteRow(
						"TimeSheet", rowId);
				
				MemoOp.deleteRowList("TimeSheet", 
						Long.toString(rowId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

}
