/*
 * Reads single rows of the Customer table into RowData objects and exposes the row id list for the
 * whole table through RowIdOp. getRow queries by "_id", copies the first cursor row with readData
 * and closes the cursor in finally. newRow gives an unsaved RowData with id 0. Each RowData can
 * lazily fetch and cache its ExtStorage from the CustomerExtStorage table, keyed by its own row
 * id. Columns is public, so other code can build selections from the same column names.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CustomerOp {
	/**
	 * RowId maps to "_id"; every other constant's enum name is used as the column name.
	 */
	public static enum Columns {
		RowId {
			@Override
			public String toString() {
				return "_id";
			}
		},
		ExtKey,
		MutationDate,
		Identification,
		Name,
		Address,
		Address2,
		City,
		Zipcode,
		PhoneNumber,
		EmailWorkOrderAddress,
		Region
	}
	
	/**
	 * The only public way to get a RowData that did not come from the database. Its row id is 0,
	 * so getIsNew and getIsEmpty are true. Its string fields are null, except that getMutationDate
	 * returns "".
	 */
	public static RowData newRow() {
		return new RowData();
	}
	
	/**
	 * If no customer matches or the query throws, the error is logged and the returned RowData has
	 * row id 0 rather than being null.
	 */
	public static RowData getRow(long rowId ) {
		Cursor cursor = null;
		RowData rowData = new RowData();
		String selection = Columns.RowId.toString() + " = " + rowId;
    	
        try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query("Customer", RowData.CURSOR_COLUMNS, selection, null, null, null, null);

			if (cursor != null && cursor.moveToFirst() )
            	rowData.readData(cursor);

        } catch (Exception ex) {
        	LogHelper.LogError("CustomerOp.getRow(id) error.", ex);
        } finally {
            // Closing here covers both the success and the exception paths, so the cursor does not
            // outlive the call.
            if (cursor != null)
            	cursor.close();    
        }
        
        return rowData;
	}
	
	/**
	 * Passes only the table name, so RowIdOp is asked for every Customer row without a filter.
	 */
	public static List<RowIdOp.RowData> getRowIdList() {
		return RowIdOp.getRowList("Customer"); 
	}

    public static class RowData {
    	private long mRowId;
    	private String mExtKey;
    	private String mMutationDate;
		private String mIdentification;
    	private String mName;
    	private String mAddress;
    	private String mAddress2;
    	private String mCity;
    	private String mZipcode;
    	private String mPhoneNumber;
    	private String mEmailWorkOrderAddress;
    	private String mRegion;
    	private ExtStorage mRowExtStorage;
    	
    	public long getRowId() { return mRowId;}
		private void setRowId(long rowId) { this.mRowId = rowId; }
		public String getExtKey() { return mExtKey;}
		private void setExtKey(String extKey) { this.mExtKey = extKey; }
		/**
		 * Null becomes an empty string here, while the other string getters return null for a NULL
		 * column.
		 */
		public String getMutationDate() { return mMutationDate==null?"":mMutationDate;}
		private void setMutationDate(String mutationDate) { this.mMutationDate = mutationDate; }
		public String getIdentification() { return  mIdentification; }
		private void setIdentification(String identification) { this.mIdentification = identification; }
		public String getName() { return mName;}
		private void setName(String name) { this.mName = name; }
		public String getAddress() { return mAddress;}
		private void setAddress(String address) { this.mAddress = address; }
		public String getAddress2() { return mAddress2;}
		private void setAddress2(String address2) { this.mAddress2 = address2; }
		public String getCity() { return mCity;}
		private void setCity(String city) { this.mCity = city; }
		public String getZipcode() { return mZipcode;}
		private void setZipcode(String zipcode) { this.mZipcode = zipcode; }
		public String getPhoneNumber() { return mPhoneNumber;}
		private void setPhoneNumber(String phoneNumber) { this.mPhoneNumber = phoneNumber; }
		public String getEmailWorkOrderAddress() { return mEmailWorkOrderAddress;}
		private void setEmailWorkOrderAddress(String emailWorkOrderAddress) { this.mEmailWorkOrderAddress = emailWorkOrderAddress; }
		public String getRegion() { return mRegion;}
		private void setRegion(String region) { this.mRegion = region; }
		
		/**
		 * Only the first call queries; the result is cached and reused afterwards. The id used is
		 * mRowId at that first call, which is 0 on a row from newRow.
		 */
		public ExtStorage getRowExtStorage() {
			if (mRowExtStorage == null) {
				mRowExtStorage = ExtStorage.getRow(ExtStorageTable.CustomerExtStorage, mRowId);
			}
			return mRowExtStorage;
		}

    	public boolean getIsNew() {
    		return mRowId == 0;
    	}
    	
    	/**
    	 * Only row ids are compared, so this is true exactly when the row id is 0, the same as
    	 * getIsNew.
    	 */
    	public boolean getIsEmpty() {
    		RowData compareItem = new RowData();
			return  this.equals(compareItem);
    	}
    	private RowData() {
    	}
    	
    	/**
    	 * readData finds each column by name, so the order here does not matter, but every column
    	 * readData reads must be listed.
    	 */
    	private static final String[] CURSOR_COLUMNS = new String[]{ Columns.RowId.toString()
    		, Columns.ExtKey.toString()
    		, Columns.MutationDate.toString()
    		, Columns.Identification.toString() 
    		, Columns.Name.toString() 
    		, Columns.Address.toString() 
    		, Columns.Address2.toString() 
    		, Columns.City.toString() 
    		, Columns.Zipcode.toString() 
    		, Columns.PhoneNumber.toString() 
    		, Columns.EmailWorkOrderAddress.toString() 
    		, Columns.Region.toString() };

		/**
		 * Two customers are equal when their row ids match, regardless of name, address or any
		 * other field.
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

		/**
		 * Copies all twelve selected columns by name through the private setters; this is the only
		 * place the fields are filled from the database.
		 */
		private void readData( final Cursor cursor ) {
    		setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
    		setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
    		setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
    		setIdentification(cursor.getString(cursor.getColumnIndex(Columns.Identification.toString())));
    		setName(cursor.getString(cursor.getColumnIndex(Columns.Name.toString())));
    		setAddress(cursor.getString(cursor.getColumnIndex(Columns.Address.toString())));
    		setAddress2(cursor.getString(cursor.getColumnIndex(Columns.Address2.toString())));
    		setCity(cursor.getString(cursor.getColumnIndex(Columns.City.toString())));
    		setZipcode(cursor.getString(cursor.getColumnIndex(Columns.Zipcode.toString())));
    		setPhoneNumber(cursor.getString(cursor.getColumnIndex(Columns.PhoneNumber.toString())));
    		setEmailWorkOrderAddress(cursor.getString(cursor.getColumnIndex(Columns.EmailWorkOrderAddress.toString())));
    		setRegion(cursor.getString(cursor.getColumnIndex(Columns.Region.toString())));
    	}
    }

}
