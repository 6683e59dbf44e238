package com.dalnolia.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalnolia.app.common.ImageProcessing;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.util.SmartHash;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Users of the synced User table, also filled from the REST user list. Besides RowId and Name the
 * table has Type (BackOffice or a mobile type), Address, Language, Picture (Base64, or hex with a
 * 0x prefix), Password (a SmartHash salted hash) and IsLicenseManager (1 = yes).
 */
public class UserOp
{
	public enum Columns
	{
		RowId
		{
			@Override
			public String toString() { return "_id"; }
		},
		Name
	}

	public enum UserType
	{
		BackOffice
	}

	private static final String TABLE_NAME = DatabaseUtils.USER_TABLE;

	public static class RowData
	{
		private long mRowId;
		private String mName = "", mType = "", mAddress = "", mLanguage = "", mPictureData = "";
		private boolean mLicenseManager;
		private Bitmap mPicture;

		private RowData()
		{
		}

		public long getRowId() { return mRowId; }
		public String getName() { return mName; }
		public String getType() { return mType; }
		public String getAddress() { return mAddress; }
		public String getLanguage() { return mLanguage; }
		public boolean getIsEmpty() { return mRowId == 0; }

		public boolean isBackOfficeUser() { return mType.equalsIgnoreCase(UserType.BackOffice.toString()); }
		public boolean isMobileUser() { return !isBackOfficeUser(); }
		public boolean isLicenseManager() { return mLicenseManager; }

		/**
		 * Decoded on first use; null when there is no readable picture.
		 */
		public Bitmap getPicture()
		{
			if (mPicture == null && StringUtils.isNotBlank(mPictureData) && !mPictureData.equals("''"))
			{
				try
				{
					byte[] bytes = mPictureData.startsWith("0x")
							? ImageProcessing.hexStringToByteArray(mPictureData.substring(2).trim())
							: Base64.decode(mPictureData, Base64.DEFAULT);
					mPicture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				catch (Exception ex)
				{
					LogHelper.LogError("UserOp.getPicture error.", ex);
				}
				if (mPicture == null)
					mPictureData = "";
			}
			return mPicture;
		}

		/**
		 * Columns the table lacks keep their defaults.
		 */
		private void readData(Cursor cursor)
		{
			mRowId = cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString()));
			mName = getString(cursor, Columns.Name.toString());
			mType = getString(cursor, "Type");
			mAddress = getString(cursor, "Address");
			mLanguage = getString(cursor, "Language");
			mPictureData = getString(cursor, "Picture");
			mLicenseManager = getString(cursor, "IsLicenseManager").trim().equals("1");
		}

		private static String getString(Cursor cursor, String column)
		{
			int index = cursor.getColumnIndex(column);
			return index == -1 ? "" : StringUtils.defaultString(cursor.getString(index));
		}
	}

	/**
	 * Never null: an unknown user gives an empty row (row id 0).
	 */
	public static RowData getRow(long rowId)
	{
		RowData row = new RowData();
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(TABLE_NAME, null, Columns.RowId + " = ?",
					new String[] { Long.toString(rowId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				row.readData(cursor);
		}
		catch (Exception ex)
		{
			LogHelper.LogError("UserOp.getRow error.", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return row;
	}

	/**
	 * Live users of the older interface, which has no back-office users, by name.
	 */
	public static RowIdOp.ListRowData getRowIdList()
	{
		return getUserList(" AND Type <> ? COLLATE NOCASE", UserType.BackOffice.toString());
	}

	/**
	 * All live users, back-office users and license managers included, by name.
	 */
	public static RowIdOp.ListRowData getRowIdListWithAdmin()
	{
		return getUserList("");
	}

	private static RowIdOp.ListRowData getUserList(String condition, String... args)
	{
		try
		{
			return RowIdOp.getRowListCustom("SELECT _id, MutationDate FROM [" + TABLE_NAME + "] WHERE " + DatabaseUtils.GENERIC_VALID_ID
					+ " AND " + DatabaseUtils.GENERIC_NOT_DELETED + condition + " ORDER BY " + Columns.Name + " COLLATE NOCASE", args);
		}
		catch (Exception ex)
		{
			LogHelper.LogError("UserOp.getRowIdList error.", ex);
			return new RowIdOp.ListRowData();
		}
	}

	/**
	 * False for an unknown user, a user without a stored hash, or an empty password.
	 */
	public static boolean checkPassword(long userId, String password)
	{
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(TABLE_NAME, new String[] { "Password" }, Columns.RowId + " = ?",
					new String[] { Long.toString(userId) }, null, null, null);
			return cursor != null && cursor.moveToFirst() && SmartHash.validateHash(password, cursor.getString(0));
		}
		catch (Exception ex)
		{
			LogHelper.LogError("UserOp.checkPassword error.", ex);
			return false;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Stores one user of the REST user list. Its keys name User columns, in any case, with "Id"
	 * for the row id, as in synced rows; keys without a column are skipped and booleans become 1
	 * or 0. An existing row is updated, a new one inserted as not deleted.
	 */
	public static void importRestUser(JSONObject user)
	{
		List<String> columns = SQLiteDatabaseAdapter.getPragmaColumnNames(TABLE_NAME);
		ContentValues values = new ContentValues();
		Iterator<String> keys = user.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = user.opt(key);
			if (value == null || value == JSONObject.NULL)
				continue;
			if (value instanceof Boolean)
				value = ((Boolean) value) ? "1" : "0";
			for (String column : columns)
			{
				if (column.equalsIgnoreCase(key) || (key.equalsIgnoreCase("Id") && column.equals(Columns.RowId.toString())))
				{
					values.put(column, String.valueOf(value));
					break;
				}
			}
		}

		String rowId = values.getAsString(Columns.RowId.toString());
		if (StringUtils.isBlank(rowId))
		{
			LogHelper.LogError("UserOp.importRestUser: user without id skipped.");
			return;
		}

		if (SQLiteDatabaseAdapter.getDatabase().update(TABLE_NAME, values, Columns.RowId + " = ?", new String[] { rowId }) == 0)
		{
			if (!values.containsKey("DeletionDate") && columns.contains("DeletionDate"))
				values.put("DeletionDate", DateOp.toDbString(DateOp.EMPTY_DATE));
			SQLiteDatabaseAdapter.getDatabase().insertOrThrow(TABLE_NAME, null, values);
		}
	}
}
