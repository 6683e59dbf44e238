/*
 * Reads non-deleted SurveyBody rows belonging to one survey, counts them by completion kind, and
 * marks rows whose survey no longer exists as deleted. The SQL queries share one not-deleted
 * filter on DeletionDate and, when they order, sort by SortOrder and then by _id. Query results
 * are turned into RowData objects by RowData.readData, which only this class can call. Reads log
 * their exceptions and return whatever was built before the failure.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Survey body the Data Access Object.  This object contains multiple I/O operations for SurveyBody table.
 */
public class SurveyBodyOp
{	
	/**
	 * Each constant's name is used as its column name, except RowId, which overrides toString to
	 * give the SQLite row key "_id".
	 */
	public enum SurveyBodyColumns
	{
		RowId {
			@Override
			public String toString()
			{
				return "_id";
			}
		},
		ExtKey,
		SurveyId,
		InformationRequest,
		ValidInformationRequest,
		SortOrder,
		Completion;
		
		/**
		 * Prefixes the column with the table name, e.g. RowId gives "SurveyBody._id" and SortOrder
		 * gives "SurveyBody.SortOrder".
		 */
		public String getQualifiedName()
		{
			return new StringBuffer()
					.append("SurveyBody")
					.append(".")
					.append(toString())
					.toString();
		}
	}
	
	/**
	 * Returns the survey's non-deleted rows in display order; an unknown survey id gives an empty
	 * list, never null.
	 */
	public static List<RowData> getRows(long surveyId)
	{
		List<RowData> rowList = new ArrayList<RowData>();
		Cursor cursor = null;

		try
		{
			// Rows with a DeletionDate before 1925 are treated as not deleted
			String where = SurveyBodyColumns.SurveyId.toString() + " = " + Long.toString(surveyId) +
					" AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
			// Sorting by _id second keeps rows that share a SortOrder in a stable order across
			// calls.
			String order = SurveyBodyColumns.SortOrder.toString() + " ASC, " + SurveyBodyColumns.RowId.toString() + " ASC";

			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"SurveyBody",
					RowData.SELECT_COLUMNS,
					where,
					null,
					null,
					null,
					order);		

			if (cursor != null)
			{
				// moveToFirst is false when no row matched, so the loop is skipped and the list
				// stays empty.
				if (cursor.moveToFirst())
					do
					{
						RowData row = new RowData();

						row.readData(cursor);

						rowList.add(row);
					} while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			// The list already holds any rows read before the failure, and it is returned as it
			// is.
			LogHelper.LogError("SurveyBodyOp.getRows exception.", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return rowList;
	}
	
	/**
	 * When no non-deleted row has this id, or the query fails, the result keeps row id 0, so
	 * getIsNew and getIsEmpty return true for it.
	 */
	public static RowData getRow(long rowId)
	{
		RowData rowData = new RowData();
		Cursor cursor = null;
		
		try
		{
			String where = SurveyBodyColumns.RowId.toString() + " = " + Long.toString(rowId) +
					" AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";

			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"SurveyBody",
					RowData.SELECT_COLUMNS,
					where,
					null,
					null,
					null,
					null);

			if (cursor != null && cursor.moveToFirst()) 
				rowData.readData(cursor);
		}
		catch (Exception ex)
		{
			LogHelper.LogError("SurveyBodyOp.getRow exception.", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return rowData;
	}
	
	/**
	 * Uses the same filter and order as getRows, so the ids line up with that list.
	 */
	public static List<RowIdOp.RowData> getRowIdList(long surveyId)
	{
		return RowIdOp.getRowList(			
				"SurveyBody",
				SurveyBodyColumns.SurveyId.toString() + " = " + Long.toString(surveyId) + " AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')",
				SurveyBodyColumns.SortOrder.toString() + " ASC, " + SurveyBodyColumns.RowId.toString() + " ASC");
	}
	
	public static int countRows(long surveyId)
	{
		return SQLiteDatabaseAdapter.countTableRows(
				"SurveyBody",
						SurveyBodyColumns.SurveyId.toString() + " = " + Long.toString(surveyId) + " AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
	}	
	
	/**
	 * The Completion value must equal 'Conditional' exactly, case included, unlike readData, which
	 * sets its flags by a case-insensitive substring match.
	 */
	public static int countConditionalRows(long surveyId)
	{
		return SQLiteDatabaseAdapter.countTableRows(				
				"SurveyBody",
						SurveyBodyColumns.SurveyId.toString() + " = " + Long.toString(surveyId) + 
						" AND " + SurveyBodyColumns.Completion + " = '" + "Conditional" + "'" +
						" AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
	}
	
	public static int countMandatoryRows(long surveyId)
	{
		return SQLiteDatabaseAdapter.countTableRows(
				"SurveyBody",
						SurveyBodyColumns.SurveyId.toString() + " = " + Long.toString(surveyId) +
						" AND " + SurveyBodyColumns.Completion + " = '" + "Mandatory" + "'" +
						" AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
	}
	
	public static int countOptionalRows(long surveyId)
	{
		return SQLiteDatabaseAdapter.countTableRows(
				"SurveyBody",
						SurveyBodyColumns.SurveyId.toString() + " = " + Long.toString(surveyId) +
						" AND " + SurveyBodyColumns.Completion + " = '" + "Optional" + "'" +
						" AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
	}
	
	/**
	 * Marks the orphan rows in the table as deleted.
	 * @return false if the orphan rows could not be looked up, true otherwise
	 */
	public static synchronized boolean cleanUpOrphans(CountdownWatch watch)
	{
			// The lookup is the only step that can return false; stopping early when the watch
			// runs out still returns true.
			boolean isSuccess = false;
			
			List<RowIdOp.RowData> orphanList = new ArrayList<RowIdOp.RowData>();

			try
			{
				// The subquery picks rows whose SurveyId matches no _id in Survey; rows that are
				// already deleted are left out.
				String where = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND " +					 
						SurveyBodyColumns.SurveyId.toString() +  " not in (select _id from Survey)";
						
				orphanList = RowIdOp.getRowList("SurveyBody", where);
			}
			catch (Exception ex)
			{
				LogHelper.LogError("Error thrown at SurveyBodyOp.cleanUpOrphans", ex);
				return false;
			}
			
			for(RowIdOp.RowData rowData : orphanList)
			{
				// When the watch has finished, the rest of the orphans stay unmarked and are found
				// again by the next call.
				if (watch.getIsFinished())
					break;
				
				// Setting DeletionDate to the current local time puts the row outside the
				// not-deleted filter, so every read in this class skips it from then on. An
				// exception from execSQL is not caught here and reaches the caller.
				String sql = "UPDATE SurveyBody SET DeletionDate=DATETIME('now','localtime') WHERE _id = " + rowData.getRowId();
				SQLiteDatabaseAdapter.getDatabase().execSQL(sql);
			}
			
			isSuccess = true;
			
			return isSuccess;
	}
	
	/**
	 * A row id of 0 means nothing was loaded; readData fills the fields only from columns that are
	 * present in the cursor.
	 */
	public static class RowData
	{
		/**
		 * These are the columns getRows and getRow request, so readData finds an index for each of
		 * them.
		 */
		private static final String[] SELECT_COLUMNS =
			{
				SurveyBodyColumns.RowId.toString(),				
				SurveyBodyColumns.ExtKey.toString(),
				SurveyBodyColumns.SurveyId.toString(),
				SurveyBodyColumns.InformationRequest.toString(),			
				SurveyBodyColumns.ValidInformationRequest.toString(),
				SurveyBodyColumns.SortOrder.toString(),	
				SurveyBodyColumns.Completion.toString()
			};

		long mRowId = 0L;
		String mExtKey;
		long mSurveyId;
		String mInformationRequest;
		/**
		 * True only when the ValidInformationRequest text contains "yes" in any case; a null value
		 * gives false.
		 */
		boolean mIsValid;
		long mSortOrder;
		/**
		 * The three completion flags are set independently, e.g. "Mandatory" sets only
		 * mIsMandatory, and a value that matches none leaves all three false.
		 */
		boolean mIsMandatory;
		boolean mIsOptional;
		boolean mIsConditional;
		
		/**
		 * Private, so instances come only from this class's getters, each starting with row id 0.
		 */
		private RowData()
		{
		}
		
		public long getRowId()
		{
			return mRowId;
		}
		
		public String getExtKey()
		{
			return mExtKey;
		}
		
		public long getSurveyId()
		{
			return mSurveyId;
		}
		
		public String getInformationRequest()
		{
			return mInformationRequest;
		}
		
		public boolean getIsValid()
		{
			return mIsValid;
		}
		
		public long getSortOrder()
		{
			return mSortOrder;
		}
		
		public boolean getIsMandatory()
		{
			return mIsMandatory;
		}
			
		public boolean getIsOptional()
		{
			return mIsOptional;
		}
		
		public boolean getIsConditional()
		{
			return mIsConditional;
		}
		
		public boolean getIsNew()
		{
			return mRowId == 0L;
		}
		
		/**
		 * Equality compares only the row id, so this holds exactly when the row id is 0, the same
		 * as getIsNew.
		 */
		public boolean getIsEmpty()
		{
			return equals(new RowData());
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

			// Two rows with the same _id are equal even when their other fields differ; hashCode
			// uses only that id too, which keeps the two consistent.
			return new EqualsBuilder().append(this.getRowId(), rhs.getRowId()).isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder().append(getRowId()).toHashCode();
		}

		private void readData(Cursor cursor)
		{
			int index;
		
			// UInt64: _id
			index = cursor.getColumnIndex(SurveyBodyColumns.RowId.toString());
			// getColumnIndex returns -1 for a column not in the cursor, and the field then keeps
			// its default.
			if (index != -1)
				mRowId = cursor.getLong(index);				
			
			index = cursor.getColumnIndex(SurveyBodyColumns.ExtKey.toString());
			if(index != -1)
				mExtKey = cursor.getString(index);
			
			// long: SurveyId (from SurveyId field)
			index = cursor.getColumnIndex(SurveyBodyColumns.SurveyId.toString());
			if (index != -1)
				mSurveyId = cursor.getLong(index);		
			
			// string: InformationRequest
			index = cursor.getColumnIndex(SurveyBodyColumns.InformationRequest.toString());
			if (index != -1)
				mInformationRequest = cursor.getString(index);
			
			// boolean: IsValidInformationRequest
			index = cursor.getColumnIndex(SurveyBodyColumns.ValidInformationRequest.toString());
			if(index != -1)
				mIsValid = StringUtils.containsIgnoreCase(cursor.getString(index), "yes");
			
			// long: SortOrder
			index = cursor.getColumnIndex(SurveyBodyColumns.SortOrder.toString());
			if (index != -1)
				mSortOrder = cursor.getLong(index);	
			
			// string: Completion
			index = cursor.getColumnIndex(SurveyBodyColumns.Completion.toString());
			if(index != -1){
				mIsMandatory = StringUtils.containsIgnoreCase(cursor.getString(index), "mandatory");
				mIsOptional = StringUtils.containsIgnoreCase(cursor.getString(index), "optional");
				mIsConditional = StringUtils.containsIgnoreCase(cursor.getString(index), "conditional");
			}
		}	
	}
}
