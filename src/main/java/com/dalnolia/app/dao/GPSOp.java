/*
 * Stores device location fixes in the GPS table and supports sending them in rounds.
 * insertRowInGPSTable stores one row per Location, and getRowIdList and getLastGPSRow find rows
 * whose SentDate still holds the default value. markSentRowsFromGPSTable stamps SentDate on rows
 * timestamped before a given moment. deleteSentRowsFromGPSTable then removes rows whose SentDate
 * differs from the DateOp.EMPTY_DATE value. getRow and RowData read a single row back through a
 * cursor.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.services.gps.GPSManager;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 
 * Operation class for usage with the GPS table.
 */
public class GPSOp 
{
	/*********************************************************************************************/

	  private static final String TABLE_NAME = "GPS";

	  /*********************************************************************************************/
	  /*********************************************************************************************/

	  /**
	  * @category Properties
	  */

	  public enum Columns 
	  {
		  /**
		   * Column names match the constant names, except RowId, which maps to _id.
		   */
		  RowId 
		  {
			  @Override public String toString() {
				  return "_id";	
			  } 
		  },
		  ExtKey,
		  MutationDate,	  
		  /************************************************/
		  /*GPS properties*/
		  GPS, 
		  GPSAltitude,
		  Date,
		  GPSSource,
		  AccuracyInCentimeters,
		  UserId
	  };

	/*********************************************************************************************/
	
	/**
	 * @category Row
	 */
	
	public static RowData getRow(long rowId)
	{
		Cursor cursor = null;

		// Returned in every case. If no row has this id or the query fails, it keeps its defaults
		// and getIsEmpty is true.
		RowData GPS_rd = new RowData();				
		
		// The id is a long, so the text holds only digits and an optional sign, as in "_id = 15".
		String selection = Columns.RowId.toString() + " = " + rowId;

		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(TABLE_NAME, RowData.CURSOR_COLUMNS, selection, 
					          null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) 
			{
				GPS_rd.readData(cursor);
			}
		}
		catch (Exception err)
		{
			LogHelper.LogError("GPSOp.getRow(id) error." , err);
		}
		finally
		{
			// Closes the cursor on both the success and the error path.
			if (cursor != null)
				cursor.close();
		}

		return GPS_rd;
	}
	/*********************************************************************************************/
	
	/*Return all RowIds of GPS records, that was not synced.
	 *"Not sync" means the SentDate has a default date value (1900). */
	public static List<RowIdOp.RowData> getRowIdList() {
		// Delegates to RowIdOp with a fixed default-date condition on SentDate; the list comes
		// back in the order RowIdOp returns it.
		String whereClause = "DATETIME(SentDate) = DATETIME('1900-01-01T00:00:00.000')";
		return RowIdOp.getRowList(TABLE_NAME, whereClause);
	}

	/*********************************************************************************************/

	public static class RowData 
	{			
		/**
		 * Columns copied by readData; SentDate is not fetched, so a RowData cannot tell whether
		 * its row was sent.
		 */
		private static final String[] CURSOR_COLUMNS = new String[] {
			Columns.RowId.toString(), Columns.ExtKey.toString(), Columns.MutationDate.toString(),
			Columns.GPS.toString(), Columns.GPSAltitude.toString(), Columns.Date.toString(),
			Columns.GPSSource.toString(), Columns.AccuracyInCentimeters.toString(), Columns.UserId.toString()
		};

		private long   mRowId;	  
		private String mExtKey;
		private String mMutationDate;
		private String mGPS;
		/**
		 * readData fills the Integer fields from getInt, so after a read they are never null; a
		 * RowData that was never read leaves them null.
		 */
		private Integer mGPSAltitude;
		private Date   mDate;
		private String mGPSSource;
		private Integer mAccuracyInCentimeters;
		private long	mUserId;

		/*Properties*/
		public long    	 		 getRowId() { return mRowId; }
		private void   	 		 setRowId(long pValue) { mRowId = pValue; }

		public String  			 getExtKey() { return mExtKey; }
		private void   			 setExtKey(String pValue) { mExtKey = pValue; }

		public String  			 getMutationDate() { return mMutationDate; }
		private void   			 setMutationDate(String pValue) { mMutationDate = pValue; }

		public String 			 getGPS() { return mGPS; }
		private void   			 setGPS(String pValue) { mGPS = pValue; }

		public Integer  			 getGPSAltitude() { return mGPSAltitude; }
		private void   			 setGPSAltitude(Integer pValue) { mGPSAltitude = pValue; }

		public Date    			 getDate() { return mDate; }
		private void   			 setDate(Date pValue) { mDate = pValue; }
		
		public String    			 getGPSSource() { return mGPSSource; }
		private void   			 setGPSSource(String pValue) { mGPSSource = pValue; }

		public Integer  			 getAccuracyInCentimeters() { return mAccuracyInCentimeters; }
		private void   			 setAccuracyInCentimeters(Integer pValue) { mAccuracyInCentimeters = pValue; }

		public long				 getUserId() { return mUserId; }
		private void    		 setUserId(long pUserId) { mUserId = pUserId; }

		/*********************************************************************************************/

		public boolean getIsEmpty() { return this.equals(new RowData());	}

		/*********************************************************************************************/
		/**
		 * @category Constructor
		 */

		private RowData() 
		{
		}

		/**
		 * Equality and hashCode both use only the row id, which keeps them consistent for use in
		 * sets and maps.
		 */
		@Override
		public boolean equals(final Object pObj) 
		{
			if (pObj == null) 
				return false;
			
			if (pObj == this) 
				  return true;
			
			if (pObj.getClass() != getClass()) 
			  return false;    
		
			RowData rhs = (RowData) pObj;
			
			return new EqualsBuilder().append(this.getRowId(), 
					                          rhs.getRowId()).isEquals();
		}

		@Override
		public int hashCode() {
			
		  return new HashCodeBuilder().append(this.getRowId()).toHashCode();	
		}	
		
		/*********************************************************************************************/

		private void readData(final Cursor cursor)
		{
			String temp;
			
			setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
			setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
			setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
			
			setGPS(cursor.getString(cursor.getColumnIndex(Columns.GPS.toString())));
			
			// Holds altitude in centimetres, as scaled by insertRowInGPSTable.
			setGPSAltitude(cursor.getInt(cursor.getColumnIndex(Columns.GPSAltitude.toString())));
			
			temp = cursor.getString(cursor.getColumnIndex(Columns.Date.toString()));		
			setDate(DateOp.getDateValue(temp));
			
			setGPSSource(cursor.getString(cursor.getColumnIndex(Columns.GPSSource.toString())));
			
			setAccuracyInCentimeters(cursor.getInt(cursor.getColumnIndex(Columns.AccuracyInCentimeters.toString())));
			
			setUserId(cursor.getLong(cursor.getColumnIndex(Columns.UserId.toString())));
		}
	}
	
	/*
	 * @category DB Operations
	 */
	
	public static void insertRowInGPSTable(final Location location){
		
		// A null location writes nothing. Any exception, including one from the provider name or
		// the coordinate formatting, is logged and no row is written.
		try {
			if (location != null) {
				
				// One timestamp fills both MutationDate and Date, so the Date cutoff in
				// markSentRowsFromGPSTable compares against insert time, not the fix's own time.
				String mutationDate = DateOp.toDbString(new Date());
				
				long userId = AppPreferences.getLoggedInUserId();
				
				// Provider names are compared lower-cased: "network" or "NETWORK" give Network,
				// and any other provider gives GPSAntenna.
				String locationSource = location.getProvider().toLowerCase().equals("network")
						? "Network" : "GPSAntenna";
				
				String[] columns = new String[] {
						Columns.MutationDate.toString(),
						Columns.GPS.toString(),
						Columns.GPSAltitude.toString(),
						Columns.Date.toString(),
						Columns.GPSSource.toString(),
						Columns.AccuracyInCentimeters.toString(),
						Columns.UserId.toString()
				};
						
				// Longitude is passed to formatCoordinates before latitude. Altitude and accuracy,
				// in metres on Location, are scaled by 100 and truncated toward zero: 12.345 m
				// becomes 1234 and 3.25 m becomes 325.
				String[] values = new String[] {
						mutationDate,
						GPSManager.formatCoordinates(location.getLongitude(), location.getLatitude()),
						Long.toString((long) (location.getAltitude() * 100)),
						mutationDate,
						locationSource,
						Long.toString((long) (location.getAccuracy() * 100)),
						Long.toString(userId)					
				};				  
						
				SQLiteDatabaseAdapter.insertRow(TABLE_NAME, columns, values);				
			}
		}
		catch (Exception e) {
			LogHelper.LogError("Error [GPSOp.insertRowInGPSTable] method.", e);
		}
	}
	
	public static void deleteSentRowsFromGPSTable(){
		
		try {
						
			// Rows whose SentDate differs from the formatted empty date count as sent. A NULL
			// SentDate does not satisfy <>, so those rows are kept.
			String defaultDate = DateOp.toDbString(DateOp.EMPTY_DATE);
			
			String selection = "SentDate <> '" + defaultDate + "'";
			
			String deleteQuery = "DELETE FROM " + TABLE_NAME + " WHERE " + selection;
			
			// Only SQLException is caught; other exceptions reach the caller.
			SQLiteDatabaseAdapter.getDatabase().execSQL(deleteQuery);
		}
		catch (SQLException e) {
			LogHelper.LogError("Error [GPSOp.deleteSentRowsFromGPSTable] method.", e);
		}
	}
	
	public static void markSentRowsFromGPSTable(Date composedAt) {
	
		String currentDatetimeString = DateOp.toDbString(new Date());
		
		// Rows saved before composedAt, which the caller takes before it reads the unsent list, get
		// the current time as SentDate and MutationDate. A later row stays unsent for the next round.
		String updateQuery = "UPDATE " + TABLE_NAME + " SET " + 
				"SentDate = '" + currentDatetimeString + "'" +
				", " + Columns.MutationDate.toString() + " = " + "'" + currentDatetimeString + "'" +
				" WHERE " + Columns.Date.toString() + " < ?";
		
		// composedAt is bound as a parameter and formatted by the same DateOp.toDbString used for
		// stored Date values. A row whose Date equals composedAt exactly is not marked, and
		// earlier rows already marked are stamped again.
		try {
			SQLiteDatabaseAdapter.getDatabase().execSQL(updateQuery, new Object[] { DateOp.toDbString(composedAt) });
		} 
		catch (SQLException e) {
			LogHelper.LogError("Error [GPSOp.markSentRowsFromGPSTable].", e);
		}
	}
	
	public static RowData getLastGPSRow() {
		
		// Builds the whole unsent id list to take its last element, then reads that row through
		// getRow.
		List<RowIdOp.RowData> listRowIdGPSRowData = getRowIdList();
		
		if (listRowIdGPSRowData.isEmpty()) {	
			
			// null means there are no unsent rows; a row deleted between the two queries gives an
			// empty RowData instead.
			return null;
		}
		
		int lastIndex = listRowIdGPSRowData.size() - 1;
		
		RowIdOp.RowData lastRowIdRowData = listRowIdGPSRowData.get(lastIndex);
		
		long lastRowId = lastRowIdRowData.getRowId();
		
		RowData lastRowData = getRow(lastRowId);
		
		return lastRowData;
	}
}
