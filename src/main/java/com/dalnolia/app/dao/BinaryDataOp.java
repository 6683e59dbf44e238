/*
 * Reads entries of the BinaryData SQLite table into RowData objects, looked up by row id or by an
 * owning table name plus parent row id. Both getRow overloads query the database from
 * SQLiteDatabaseAdapter.getDatabase and copy the first matching row into a fresh RowData through
 * readData. When nothing matches or the query throws, they return an empty RowData with row id 0
 * instead of null. The image is decoded only when getBinaryContent is first called, through a
 * second query keyed by the row id.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.ImageProcessing;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BinaryDataOp {

	public static class RowData {

		private long mRowId;
		private String mExtKey;
		private String mDeletionDate;
		private String mMutationDate;
		private String mTableName;
		private String mColumnName;
		private long mParentRowId;
		private Bitmap mBinaryContent;
		private boolean mBinaryContentLoaded = false;

		/**
		 * Projection shared by both getRow overloads; readData looks each column up by name, so
		 * this order does not matter to it.
		 */
		private static final String[] CURSOR_COLUMNS = new String[] {
			Columns.RowId.toString(),
			Columns.ExtKey.toString(),
			Columns.DeletionDate.toString(),
			Columns.MutationDate.toString(),
			Columns.TableName.toString(),
			Columns.ColumnName.toString(),
			Columns.ParentRowId.toString(),
			Columns.BinaryContent.toString()
		};

		public long getRowId() {
			return mRowId;
		}

		private void setRowId(long rowId) {
			mRowId = rowId;
		}

		public String getExtKey() {
			return mExtKey;
		}

		private void setExtKey(String extKey) {
			mExtKey = extKey;
		}

		public String getDeletionDate() {
			return mDeletionDate;
		}

		private void setDeletionDate(String deletionDate) {
			mDeletionDate = deletionDate;
		}

		public String getMutationDate() {
			return mMutationDate;
		}

		private void setMutationDate(String mutationDate) {
			mMutationDate = mutationDate;
		}

		public String getTableName() {
			return mTableName;
		}

		private void setTableName(String tableName) {
			mTableName = tableName;
		}

		public String getColumnName() {
			return mColumnName;
		}

		private void setColumnName(String columnName) {
			mColumnName = columnName;
		}

		public long getParentRowId() {
			return mParentRowId;
		}

		private void setParentRowId(long parentRowId) {
			mParentRowId = parentRowId;
		}

		private RowData() {}

		/**
		 * The flag is set even when readPicture returns null, so a missing or undecodable image
		 * costs one query and is not retried.
		 */
		public Bitmap getBinaryContent() {

			// Loaded lazily, only once
			if (!mBinaryContentLoaded  && mBinaryContent == null) {
				mBinaryContent = readPicture(getRowId());
				mBinaryContentLoaded = true;
			}

			return mBinaryContent;
		}

		/**
		 * Row id 0 is what a RowData keeps when getRow found no row or failed, since readData is
		 * then never called.
		 */
		public boolean getIsNew() {
			return mRowId == 0;
		}

		/**
		 * Because equals compares only the row id, this is true exactly when the row id is 0, the
		 * same test as getIsNew.
		 */
		public boolean getIsEmpty() {
			return equals(new RowData());
		}

		/**
		 * Identity is the row id alone, matching hashCode; the cached bitmap and other fields are
		 * ignored.
		 */
		@Override
		public boolean equals(Object obj) {

			if (obj == null)
				return false;

			if (obj == this)
				return true;

			if (obj.getClass() != getClass())
				return false;

			RowData rhs = (RowData) obj;
			return new EqualsBuilder()

			.append(getRowId(), rhs.getRowId())
			.isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder()
			.append(getRowId()).toHashCode();
		}

		/**
		 * Expects the cursor to be positioned on a row. BinaryContent is not copied here, leaving
		 * the image to getBinaryContent.
		 */
		private void readData(Cursor cursor) {

			setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
			setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
			setDeletionDate(cursor.getString(cursor.getColumnIndex(Columns.DeletionDate.toString())));
			setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
			setTableName(cursor.getString(cursor.getColumnIndex(Columns.TableName.toString())));
			setColumnName(cursor.getString(cursor.getColumnIndex(Columns.ColumnName.toString())));
			setParentRowId(cursor.getLong(cursor.getColumnIndex(Columns.ParentRowId.toString())));
		}

		/**
		 * Fetches the BinaryContent text for one row and tries three decodings in turn: platform
		 * Base64, the app's own Base64, then a hex string. Each attempt treats an exception as a
		 * null result and moves on to the next. The result is null when the row is missing, the
		 * column is SQL NULL, or every attempt fails.
		 */
		private static Bitmap readPicture(long rowId) {

			Bitmap result = null;
			String where = Columns.RowId.toString() + " = " + rowId;
			Cursor cursor = null;
			String column = null;

			try {
				cursor = SQLiteDatabaseAdapter.getDatabase().query(
					BINARYDATA_TABLE,
					new String[] { Columns.BinaryContent.toString() },
					where,
					null,
					null,
					null,
					null);

				if (cursor != null && cursor.moveToFirst())
					column = cursor.getString(0);
			}
			catch (Exception e) {
				LogHelper.LogError("BinaryDataOp.readPicture error.", e);
			}
			finally {
				if (cursor != null)
					cursor.close();
			}

			if (column == null)
				return null;

			// Try decode with normal Base64
			try {
				byte[] decode = Base64.decode(column, Base64.DEFAULT);
				// decodeByteArray returns null for bytes that are not an image, so valid Base64 of
				// non-image data also falls through.
				result = BitmapFactory.decodeByteArray(decode, 0, decode.length);
			}
			catch (Exception e) {
				result = null;
			}

			if (result == null) {

				// Try with the app's own Base64
				try {
					byte[] decode = com.dalnolia.util.Base64.decode(column);
					result = BitmapFactory.decodeByteArray(decode, 0, decode.length);
				}
				catch (Exception e) {
					result = null;
				}
			}

			if (result == null) {

				// Try with HexaString
				try {
					// The first two characters are dropped before parsing, so "0xFFD8" becomes
					// "FFD8". A value shorter than two characters makes substring throw, which
					// becomes null.
					byte[] decode = ImageProcessing.hexStringToByteArray(column.substring(2, column.length()).trim());
					result = BitmapFactory.decodeByteArray(decode, 0, decode.length);
				}
				catch (Exception e) {
					result = null;
				}
			}

			return result;
		}

	}

	public enum Columns {

		RowId {

			@Override
			public String toString() {
				return "_id";
			}
		},

		ExtKey,
		DeletionDate,
		MutationDate,
		TableName,
		ColumnName,
		ParentRowId,
		BinaryContent

	}

	private static final String BINARYDATA_TABLE = "BinaryData";

	public static RowData getRow(long id) {

		Cursor cursor = null;
		RowData result = new RowData();

		String where = Columns.RowId.toString() + " = " + id;

		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
				BINARYDATA_TABLE,
				RowData.CURSOR_COLUMNS,
				where,
				null,
				null,
				null,
				null);

			if (cursor != null)
				if (cursor.moveToFirst())
					result.readData(cursor);

		}
		catch (Exception e) {
			LogHelper.LogError("BinaryDataOp.getRow(id) error.", e);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * String.valueOf turns a null tableName into the text "null", which matches only rows storing
	 * that literal text, not SQL NULL. With several matches only the first returned row is read.
	 */
	public static RowData getRow(String tableName, long parentRowId) {

		Cursor cursor = null;
		RowData result = new RowData();

		String where = Columns.TableName.toString() + " = ? AND " + Columns.ParentRowId.toString() + " = ?";
		String[] whereArgs = new String[] { String.valueOf(tableName), String.valueOf(parentRowId) };

		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
				BINARYDATA_TABLE,
				RowData.CURSOR_COLUMNS,
				where,
				whereArgs,
				null,
				null,
				null);

			if (cursor != null)
				if (cursor.moveToFirst())
					result.readData(cursor);
		}
		catch (Exception e) {
			LogHelper.LogError("BinaryDataOp.getRow(tableName) error.", e);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

}
