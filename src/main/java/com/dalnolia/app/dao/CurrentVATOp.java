/*
 * Looks up rows of the CurrentVAT table, either by row id or as the rate in force today for a
 * given VATId, and maps each result onto a RowData. Both lookups build a where clause from Columns
 * names and run it on SQLiteDatabaseAdapter's database. They copy the first cursor row with
 * readData and then close the cursor. A missing row or a caught exception leaves a RowData with
 * row id 0. getRowIdList hands the VATId filter to RowIdOp instead of reading rows itself.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CurrentVATOp {
	/**
	 * Column names for the table; each constant's name is its column name except RowId, which maps
	 * to Android's "_id" key column.
	 */
	private static enum Columns {
		RowId {
			@Override
			public String toString() {
				return "_id";
			}
		},
		VATId,
		DateFrom,
		Percentage
	}

	/**
	 * The id is a long, so concatenating it puts only digits and a sign into the clause. When
	 * nothing matches, the returned RowData keeps row id 0, so getIsNew and getIsEmpty report
	 * true.
	 */
	public static RowData getRow(long rowId ) {
		Cursor cursor = null;
		RowData rowData = new RowData();
		String selection = Columns.RowId.toString() + " = " + rowId;
    	
        try {
            // Do the query.
            cursor = SQLiteDatabaseAdapter.getDatabase().query("CurrentVAT", RowData.CURSOR_COLUMNS, selection, null, null, null, null);
            if (cursor != null &&  cursor.moveToFirst() )
            	rowData.readData(cursor);

            cursor.close();
        } catch (Exception ex) {
        	LogHelper.LogError("Error thrown when getRow",ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
            	cursor.close();    
        }
        
        return rowData;
	}
	
	public static RowData getRowByVATId(long VATId ) {
		Cursor cursor = null;
		RowData rowData = new RowData();
		String selection = Columns.VATId.toString() + " = " + VATId;
		// The cutoff is the current date in DateOp's short format, with DATETIME applied on both
		// sides. A rate applies once its DateFrom is on or before it.
		String currentDatetime = "DATETIME('" 
				+ DateOp.toShortString(Calendar.getInstance().getTime()) + "')";
		// Only rates whose DateFrom is on or before today qualify.
		selection += " AND DATETIME(" +  Columns.DateFrom.toString()  
				+ ") <= " + currentDatetime;
		
		// Newest DateFrom comes first, so moveToFirst lands on the latest rate already in force;
		// for rows with DateFrom A < B <= today < C, the result is B, because C is filtered out
		// and A sorts after B.
		String sortOrder = Columns.DateFrom.toString() + " DESC ";
    	
        try {
            // Do the query.
            cursor = SQLiteDatabaseAdapter.getDatabase().query("CurrentVAT", RowData.CURSOR_COLUMNS, selection, null, null, null, sortOrder);
            if (cursor != null &&  cursor.moveToFirst() )
            	rowData.readData(cursor);

            cursor.close();
        } catch (Exception ex) {
        	LogHelper.LogError("Error thrown when getRowByVATId",ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
            	cursor.close();    
        }
        
        return rowData;
	}
	
	public static List<RowIdOp.RowData> getRowIdList(long VATId) {
		return RowIdOp.getRowList("CurrentVAT", Columns.VATId.toString() + " = " + Long.toString(VATId)); 
	}

    /**
     * Holds one row; the constructor and setters are private, so instances come only from this
     * class's lookups and are filled by readData.
     */
    public static class RowData {
    	private long mRowId;
    	private long mVATId;
    	private String mDateFrom;
    	private double mPercentage;
    	
    	public long getRowId() { return mRowId;}
		private void setRowId(long rowId) { this.mRowId = rowId; }
		public long getVATId() { return mVATId;}
		private void setVATId(long vatId) { this.mVATId = vatId; }
		public String getDateFrom() { return mDateFrom;}
		private void setDateFrom(String dateFrom) { this.mDateFrom = dateFrom; }
		public double getPercentage() { return mPercentage;}
		private void setPercentage(double percentage) { this.mPercentage = percentage; }

		public boolean getIsNew() {
			return mRowId == 0;
		}

		/**
		 * equals compares only row ids and a fresh RowData has id 0, so this is true exactly when
		 * getIsNew is.
		 */
		public boolean getIsEmpty() {
			RowData compareItem = new RowData();
			return  this.equals(compareItem);
		}
		
		private RowData() {
		}
		
		private static final String[] CURSOR_COLUMNS = new String[]{ Columns.RowId.toString()
				, Columns.VATId.toString()
				, Columns.DateFrom.toString()
				, Columns.Percentage.toString() };

		/**
		 * Identity is the row id alone; two rows with id 0 are equal whatever their other fields
		 * hold.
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
	    	
		/**
		 * Hashes the same single field that equals compares, so equal rows get equal hashes.
		 */
		@Override
		public int hashCode() {
			return new HashCodeBuilder()
				.append(getRowId())
				.toHashCode();
		}

		/**
		 * Finds each column by name, so it depends on CURSOR_COLUMNS having selected all four.
		 */
		private void readData( final Cursor cursor ) {
    		setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
    		setVATId(cursor.getLong(cursor.getColumnIndex(Columns.VATId.toString())));
    		setDateFrom(cursor.getString(cursor.getColumnIndex(Columns.DateFrom.toString())));
    		setPercentage(cursor.getDouble(cursor.getColumnIndex(Columns.Percentage.toString())));
    	}
    }
}
