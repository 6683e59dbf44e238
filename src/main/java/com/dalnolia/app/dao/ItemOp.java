/*
 * Reads Item rows from the SQLite database. Each row becomes a RowData, which readData fills from
 * a cursor. A RowData loads its picture, external storage, item group and unit of measure only
 * when first asked, then keeps them for later calls. The static queries leave out rows that fail
 * DatabaseUtils.GENERIC_VALID_ID or whose DeletionDate is not before 1925-01-01. Row ids, filters
 * and group ids are joined straight into the SQL text. RowData equality compares only the row id.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalnolia.app.common.ImageProcessing;
import com.dalnolia.app.common.LogHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ItemOp {
	// Column Definitions
	public enum Columns {
		/**
		 * RowId overrides toString so every query built from these constants uses the "_id" column
		 * name. Each other constant uses its own enum name as the column name.
		 */
		RowId {
			@Override
			public String toString() {
				return "_id";
			}
		},
		MutationDate,
		ExtKey,
		Description,
		Picture,
		ItemGroupId,
		SortOrder,
		UnitOfMeasureId,
		BarCode
	}

	/**
	 * CURSOR_COLUMNS_ITEM leaves out Picture, so getRow never loads image data. The picture is
	 * read separately by readPicture, and only when getPicture is first called.
	 */
	public static class RowData {
	    // Columns selected on normal cursor read
	    private static final String[] CURSOR_COLUMNS_ITEM = { Columns.RowId.toString(), Columns.MutationDate.toString(),
	    													  Columns.ExtKey.toString(), Columns.Description.toString(),
	    													  Columns.ItemGroupId.toString(), Columns.UnitOfMeasureId.toString(),
	    													  Columns.SortOrder.toString(),
	    													  Columns.BarCode.toString()
	    };

		private long mRowId;
		public long getRowId() {
			return mRowId;
		}
		private void setRowId(long rowId) {
			mRowId = rowId;
		}

		private long mItemGroupId;
		public long getItemGroupId() {
			return mItemGroupId;
		}
		private void setItemGroupId(long itemGroupId) {
			mItemGroupId = itemGroupId;
		}

		private long mUnitOfMeasureId;
		public long getUnitOfMeasureId() {
			return mUnitOfMeasureId;
		}
		private void setUnitOfMeasureId(long unitofMeasureId) {
			mUnitOfMeasureId = unitofMeasureId;
		}

		private String mMutationDate;
		public String getMutationDate() {
			return mMutationDate;
		}
		private void setMutationDate(String value) {
			mMutationDate = value;
		}

		private String mExtKey;
		public String getExtKey() {
			// A stored value of two single quotes counts as no key and is returned as "". A null
			// stays null. For example, "''" gives "" but "A1" gives "A1".
			if (mExtKey!=null && mExtKey.equals("''")){
				return "";
			}
			return mExtKey;
		}
		private void setExtKey(String value) {
			mExtKey = value;
		}

		private String mBarcode;
		public String getBarcode() {
			if (mBarcode!=null && mBarcode.equals("''")){
				return "";
			}
			return mBarcode;
		}
		private void setBarcode(String value) {
			mBarcode = value;
		}

		private String mDescription;
		public String getDescription() {
			return mDescription;
		}
		private void setDescription(String value) {
			mDescription = value;
		}

		private Bitmap mPicture;
		/**
		 * This flag stops a second query when readPicture has already returned null. Without it,
		 * every getPicture call on a row with no picture would hit the database again.
		 */
		private boolean mPictureLoaded = false;
		public Bitmap getPicture() {
			if(!mPictureLoaded && mPicture == null) {
				mPicture = readPicture(getRowId());
				mPictureLoaded = true;
			}
			return mPicture;
		}

		private boolean mPictureIsDefault = false;
		private boolean mPictureCheckedDefault = false;
		/**
		 * The result is worked out once and kept in mPictureCheckedDefault. A row with no
		 * decodable picture counts as default, and so does a row that is new or missing.
		 */
		public boolean getIsPictureDefault() {
			if (mPictureCheckedDefault)
				return mPictureIsDefault; // Already checked
			
			// The picture must be loaded first, or mPicture would still be null and the row would
			// wrongly count as default.
			if(!mPictureLoaded)
				getPicture();
			
			// check default image
			if (mPicture!=null) {
				//get it back as a base 64 string
				ByteArrayOutputStream baos0 = new ByteArrayOutputStream();  
				mPicture.compress(Bitmap.CompressFormat.PNG, 100, baos0);
				String outputFileBase64data0 = Base64.encodeToString(baos0.toByteArray(), Base64.DEFAULT);
				if (!outputFileBase64data0.isEmpty() && outputFileBase64data0.equals("0x"))
					mPictureIsDefault = true;
			} else {
				mPictureIsDefault = true;
			}
			mPictureCheckedDefault = true;
			return mPictureIsDefault;
		}

		private long mSortOrder;
		public long getSortOrder() {
			return mSortOrder;
		}
		private void setSortOrder(long sortOrder) {
			mSortOrder = sortOrder;
		}

		private ExtStorage mRowExtStorage;
		public ExtStorage getRowExtStorage() {
			if(mRowExtStorage == null)
			{
				mRowExtStorage = ExtStorage.getRow(ExtStorageTable.ItemExtStorage, mRowId);
			}
			return mRowExtStorage;
		}

		private ItemGroupOp.RowData mGroupRowData;
		public ItemGroupOp.RowData getItemGroup() {
			if(mGroupRowData == null)
			{
				// A group id of zero or less makes a fresh newRow instead of a database lookup.
				// Either result is kept, so the lookup runs at most once.
				if (getItemGroupId()>0)
					mGroupRowData = ItemGroupOp.getRow(getItemGroupId());
				else
					mGroupRowData = ItemGroupOp.newRow();
			}
			return mGroupRowData;
		}

		private UnitOfMeasureOp.RowData mUnitOfMeasure;
		public UnitOfMeasureOp.RowData getUnitOfMeasure() {
			if(mUnitOfMeasure == null)
			{
				if (getUnitOfMeasureId()>0)
					mUnitOfMeasure = UnitOfMeasureOp.getRow(getUnitOfMeasureId());
				else
					mUnitOfMeasure = UnitOfMeasureOp.newRow();
			}
			return mUnitOfMeasure;
		}

		
		/**
		 * A RowData that readData never filled keeps row id 0. That happens when getRow finds no
		 * match or its query fails.
		 */
		public boolean getIsNew()
		{
			return (getRowId() == 0);
		}

		/**
		 * equals compares only row ids, and a new RowData has row id 0. So this gives the same
		 * answer as getIsNew.
		 */
		public boolean getIsEmpty()
		{
			return equals(new RowData());
		}
	
		@Override
	    public boolean equals(Object other) {
	        if (other == null) { return false; }
	        if (other == this) { return true; }
	        if (other.getClass() != getClass()) {
	            return false;
	        }
	        RowData rhs = (RowData) other;
	        return new EqualsBuilder()
	                      .append(getRowId(), rhs.getRowId())
	                      .isEquals();
	    }

		@Override
	    public int hashCode() {
	        return new HashCodeBuilder()
	            .append(getRowId())
	            .toHashCode();
	    }

		/**
		 * Columns are looked up by name, so the cursor must contain every column in
		 * CURSOR_COLUMNS_ITEM. Picture is not read here.
		 */
		private void readData(Cursor cursor) {
			setRowId(        cursor.getLong(  cursor.getColumnIndex(Columns.RowId.toString())));
			setMutationDate( cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
			setDescription(  cursor.getString(cursor.getColumnIndex(Columns.Description.toString())));
			setExtKey(       cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
			setBarcode(      cursor.getString(cursor.getColumnIndex(Columns.BarCode.toString())));
			setItemGroupId(  cursor.getLong(  cursor.getColumnIndex(Columns.ItemGroupId.toString())));
			setUnitOfMeasureId(  cursor.getLong(  cursor.getColumnIndex(Columns.UnitOfMeasureId.toString())));
			setSortOrder(     cursor.getLong(  cursor.getColumnIndex(Columns.SortOrder.toString())));
		}

		

		private static final String TABLE_NAME = "Item";

		/**
		 * The constructor is private, so rows can only come from getRow or RowData itself.
		 */
		private RowData() { }

		/**
		 * Read the picture of a single row
		 * @param rowId The row to read the picture from
		 * @return The decoded picture, or null if none could be decoded
		 */
		private static Bitmap readPicture(long rowId) {
			// The Picture column is read as text. It is first decoded as base64 into bitmap bytes.
			// If that gives no bitmap, the text is treated as hex after skipping its first two
			// characters.
			Bitmap bmp=null;
			String where = Columns.RowId.toString() + " = " + rowId;
			Cursor   cursor = null;
			String outputFileBase64data0 = null;
			try {
				cursor = SQLiteDatabaseAdapter.getDatabase().query(TABLE_NAME,
						new String[] { Columns.Picture.toString() },
						where, null, null, null, null);

				// A query error is logged and leaves the text null, so the method returns null.
				// The finally block closes the cursor in every case.
				if(cursor != null) {
					if (cursor.moveToFirst()) {
						outputFileBase64data0 = cursor.getString(0);
					}
				}
			} catch(Exception ex)
			{
				LogHelper.LogError("ItemsOp.readPicture error.", ex);
			} finally
			{
				if(cursor != null)
					cursor.close();
			}
			if (outputFileBase64data0!=null) {
				try {
					// Text that is not valid base64 throws here and is caught. Bytes that are not
					// an image make decodeByteArray return null. Both cases lead on to the hex
					// attempt.
					byte[] bufferByte = Base64.decode(outputFileBase64data0, Base64.DEFAULT);
					bmp = BitmapFactory.decodeByteArray(bufferByte, 0, bufferByte.length);
				} catch(Exception ex)
				{
					bmp=null;
				} 
				if (bmp==null) {
					try {
						byte[] bufferByte = Base64.decode(outputFileBase64data0, Base64.DEFAULT);
						bmp = BitmapFactory.decodeByteArray(bufferByte, 0, bufferByte.length);
					} catch(Exception ex)
					{
					} 
				}
				if (bmp==null) {
					// Fall back to a hex string with a two-character prefix
					try {		
						// Text shorter than two characters makes substring throw. That exception
						// is caught, and the method returns null.
						byte[] bufferByte = ImageProcessing.hexStringToByteArray(outputFileBase64data0.substring(2,outputFileBase64data0.length()).trim());
						bmp = BitmapFactory.decodeByteArray(bufferByte, 0, bufferByte.length);
					} catch(Exception ex)
					{
					} 
				}
			}
			return bmp;
		}
	}

	
	/**
	 * @param rowId The rowId of the record to retrieve
	 * @return RowData representing row of data
	 */
	public static RowData getRow(long rowId) {
		Cursor cursor = null;
		// A RowData is returned even when no row matches or the query fails. Callers tell these
		// cases apart with getIsNew.
		RowData rowData = new RowData();
		String where = Columns.RowId.toString() + " = " + rowId;

		try
		{			
			cursor = SQLiteDatabaseAdapter.getDatabase().query(RowData.TABLE_NAME, RowData.CURSOR_COLUMNS_ITEM, where, null, null, null, null);
	        if(cursor != null) 
			{
	        	if(cursor.moveToFirst())
				{	
	        		rowData.readData(cursor);
				}
	        }
	        cursor.close();
	        
		} catch (Exception ex) {
			LogHelper.LogError("Error thrown when getRow", ex);
		} finally
		{
			// The cursor is normally closed inside the try block, so here it is closed only if an
			// exception skipped that step.
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return rowData;
	}

	
	/**
	 * @param groupRowId The rowId of the group to check for items. If -1 then return all 
	 * @param wildcardFilter Text to search for in item and group descriptions and keys
	 * @return The row ids of the matching items
	 */
	public static List<RowIdOp.RowData> getRowIdList(long groupRowId, String wildcardFilter) {
    	// Each single quote is doubled so the filter can sit inside the SQL string literals below.
    	// For example, O'Neil becomes O''Neil.
    	wildcardFilter = wildcardFilter.replace("'", "''");
		
		StringBuilder sql = new StringBuilder(
				"SELECT I.["+ItemOp.Columns.RowId.toString()+"], I.["+ItemOp.Columns.MutationDate.toString()+"] ")
		.append("FROM [" + ItemOp.RowData.TABLE_NAME + "] I ")
		.append("JOIN [ItemGroup] G ")
		.append("ON I.[" + ItemOp.Columns.ItemGroupId.toString() + "] = G.[_id] ");
		
		// "_id" in GENERIC_VALID_ID is rewritten to I.[_id] because ItemGroup, joined as G, also
		// has an _id column. The plain name would be ambiguous. DeletionDate gets the item alias
		// for the same reason.
		StringBuilder where = new StringBuilder(
				" WHERE " + DatabaseUtils.GENERIC_VALID_ID.replace("_id", "I.[" + ItemOp.Columns.RowId.toString() + "]"));
		
		where.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "I.[DeletionDate]"));

		// A group id of -1 means items from every group.
		if (groupRowId != -1){
			where.append(" AND " + ItemOp.Columns.ItemGroupId.toString() + " = " + Long.toString(groupRowId));
		}
		// The filter matches as a substring of the item's or the group's description or external
		// key. For example, "ab" matches a group described "Tab".
		if (wildcardFilter != null && wildcardFilter.length() > 0) {
			where.append(" AND (");
			where.append("I.["+ItemOp.Columns.Description.toString()+"] LIKE '%" + wildcardFilter + "%'");
			where.append(" OR ");
			where.append("I.["+ItemOp.Columns.ExtKey.toString()+"] LIKE '%" + wildcardFilter + "%'");
			where.append(" OR ");
			where.append("G.[Description] LIKE '%" + wildcardFilter + "%'");
			where.append(" OR ");
			where.append("G.[ExtKey] LIKE '%" + wildcardFilter + "%'");
			where.append(")");
		}		
		return RowIdOp.getRowListCustom(sql.toString() + where.toString() + " ORDER BY I.[" +ItemOp.Columns.SortOrder.toString() + "] ASC");
	}
	
	/**
	 * @return The last item of every group.
	 */
	public static List<Long> getGroupLastIdList(String wildcardFilter) {
		// The list has one row id per item group, taken in the order of the groups' own SortOrder.
		List<Long> list = new ArrayList<Long>();

		// In SQLite, when a query has a single MAX aggregate, the plain columns come from the row
		// holding that maximum. So each group yields the id of its item with the highest
		// SortOrder.
		StringBuilder sql = new StringBuilder(
				"SELECT  I.["+ItemOp.Columns.RowId.toString()+"], I.["+ItemOp.Columns.ItemGroupId.toString()+"],  MAX(I."+ItemOp.Columns.SortOrder.toString()+")");
		sql.append(" FROM [" + ItemOp.RowData.TABLE_NAME + "] I");
		sql.append(" JOIN [ItemGroup] G");
		sql.append(" ON I.[" + ItemOp.Columns.ItemGroupId.toString() + "] = G.[_id]");

		StringBuilder where = new StringBuilder(" WHERE " + DatabaseUtils.GENERIC_VALID_ID.replace("_id", "I.[" + ItemOp.Columns.RowId.toString() + "]"));
		
		where.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "I.[DeletionDate]"));

		if (wildcardFilter != null && wildcardFilter.length() > 0) {
			// Quotes are doubled only once the filter is known to be non-empty. This method,
			// unlike getRowIdList, accepts a null filter.
			wildcardFilter = wildcardFilter.replace("'", "''");
			where.append(" AND (");
			where.append("I.["+ItemOp.Columns.Description.toString()+"] LIKE '%" + wildcardFilter + "%'");
			where.append(" OR ");
			where.append("I.["+ItemOp.Columns.ExtKey.toString()+"] LIKE '%" + wildcardFilter + "%'");
			where.append(" OR ");
			where.append("G.[Description] LIKE '%" + wildcardFilter + "%'");
			where.append(" OR ");
			where.append("G.[ExtKey] LIKE '%" + wildcardFilter + "%'");
			where.append(")");
		}		
		
		sql.append(where.toString()+ " GROUP BY I.[" +ItemOp.Columns.ItemGroupId.toString() + "]");
		sql.append(" ORDER BY G.[SortOrder] ASC, I.[" +ItemOp.Columns.SortOrder.toString() + "] ASC");

		Cursor   cursor = null;
		try
		{			
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(sql.toString(),null);
			if(cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						// The selected I.[_id] column comes back under the name "_id". A missing
						// index of -1 skips the row instead of failing.
						int index = cursor.getColumnIndex(ItemOp.Columns.RowId.toString());
						if(index != -1)
							list.add(cursor.getLong(index));
					}
					while(cursor.moveToNext());
				}
			}
		} catch(Exception ex)
		{
			LogHelper.LogError("ItemOp.getGroupLastIdList error.", ex);
		} finally
		{
			if(cursor != null)
				cursor.close();
		}
		return list;
	}


	/**
	 * @return The number of items
	 */
	public static int getItemCount() {
		int ret=0;
		try {
			// Any exception leaves the count at 0.
			ret = SQLiteDatabaseAdapter.countTableRowsCondtioned(ItemOp.RowData.TABLE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static List<String> getItemDescriptionList(long groupRowId) {
		ArrayList<String> list = new ArrayList<String>();
		// The first query argument, true, asks for DISTINCT rows, so a repeated Description and
		// ExtKey pair is listed once.
		String where = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')" + " AND " + DatabaseUtils.GENERIC_VALID_ID;
		
		if (groupRowId != -1){
			where += " AND " + ItemOp.Columns.ItemGroupId.toString() + " = " + groupRowId;
		}

		Cursor   cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(true,
					ItemOp.RowData.TABLE_NAME,
					new String[] { ItemOp.Columns.Description.toString(), ItemOp.Columns.ExtKey.toString() },
					where,
					null, null, null, null, null);

			// Add every description and every non-empty external key to the list
			if(cursor != null)
			{
				if(cursor.moveToFirst()) {
					do {
						list.add(cursor.getString(cursor.getColumnIndex(ItemOp.Columns.Description.toString())));
						String extKey = cursor.getString(cursor.getColumnIndex(ItemOp.Columns.ExtKey.toString()));
						// Both an empty key and the two-quote value mean the item has no external
						// key, so neither is added.
						if (!extKey.equals("") && !extKey.equals("''"))
							list.add(extKey);
					} while(cursor.moveToNext());
				}
			}
		} catch(Exception ex)
		{
			// The cursor is closed here before logging, and the finally block only closes it if it
			// is still open.
			try {
				cursor.close();
			} catch(Exception ex2)
			{
				ex2.printStackTrace();
			}
			LogHelper.LogError("Error thrown when getItemDescriptionList", ex);
		} finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return list;
	}

	public static boolean containsExtKey(){
		int ret=0;
		try {
			// The count takes rows whose ExtKey differs from the two-quote value and whose
			// DeletionDate is before the cutoff. An empty-string key still counts as present here.
			ret = SQLiteDatabaseAdapter.countTableRows(ItemOp.RowData.TABLE_NAME, ""+ItemOp.Columns.ExtKey.toString()+" != \"''\" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		if (ret>0)
			return true;
		else 
			return false;
	}

}
