/*
 * Answers whether a user is licensed for the current month by reading one row of the LicenseInfo
 * table. isLicensed first checks the app-wide license data: missing data means not licensed and a
 * trial means licensed. Only otherwise does it call getCurrentRowData, which queries the row for
 * the user and the current calendar year. RowData.readData turns that row's twelve month columns
 * into a boolean array, and the flag for the current month is the result.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.LogHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LicenseInfoOp
{
	/**
	 * Column names of the LicenseInfo table. RowId maps to "_id"; every other constant is used
	 * under its own name through the default enum toString.
	 */
	public enum LicenseInfoColumns
	{
		RowId
		{
			public String toString() { return "_id"; }
		},
		DeletionDate,
		MutationDate,
		UserId,
		Year,
		Jan,
		Feb,
		Mar,
		Apr,
		May,
		Jun,
		Jul,
		Aug,
		Sep,
		Oct,
		Nov,
		Dec
	}

	/**
	 * Builds a WHERE clause from the user id and the current year, both inlined as numbers, plus
	 * the DeletionDate cutoff and the shared GENERIC_VALID_ID condition, then reads the first
	 * matching row. It never returns null: when no row matches, or the query throws and the error
	 * is logged, the fresh RowData keeps row id 0, which isLicensed treats as not licensed.
	 */
	private static RowData getCurrentRowData(long userId) {
		Cursor cursor = null;
		RowData rowData = new RowData();
		int year = GregorianCalendar.getInstance().get(Calendar.YEAR);
		StringBuilder where = new StringBuilder();
		where.append(LicenseInfoColumns.UserId.toString()).append(" = ").append(userId).append(" AND ").
				append(LicenseInfoColumns.Year.toString()).append(" = ").append(year).append(" AND ").
				append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')").append(" AND ").
				append(DatabaseUtils.GENERIC_VALID_ID);
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query("LicenseInfo",
					RowData.CURSOR_COLUMNS, where.toString(), null, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				rowData.readData(cursor);
			}
		} catch (Exception e) {
			LogHelper.LogError("LicenseInfoOp.getRow(id) error.", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return rowData;
	}

	public static class RowData
	{
		/**
		 * Columns requested by the query; DeletionDate is only filtered on, so it is not read into
		 * the row.
		 */
		private static final String[] CURSOR_COLUMNS = {
				LicenseInfoColumns.RowId.toString(),
				LicenseInfoColumns.MutationDate.toString(),
				LicenseInfoColumns.UserId.toString(),
				LicenseInfoColumns.Year.toString(),
				LicenseInfoColumns.Jan.toString(),
				LicenseInfoColumns.Feb.toString(),
				LicenseInfoColumns.Mar.toString(),
				LicenseInfoColumns.Apr.toString(),
				LicenseInfoColumns.May.toString(),
				LicenseInfoColumns.Jun.toString(),
				LicenseInfoColumns.Jul.toString(),
				LicenseInfoColumns.Aug.toString(),
				LicenseInfoColumns.Sep.toString(),
				LicenseInfoColumns.Oct.toString(),
				LicenseInfoColumns.Nov.toString(),
				LicenseInfoColumns.Dec.toString() };

		private long mRowId;
		public long getRowId() { return mRowId; }
		private void setRowId(long rowId) { mRowId = rowId; }

		private String mMutationDate;
		public String getMutationDate() { return mMutationDate; }
		private void setMutationDate(String mutationDate) { mMutationDate = mutationDate; }

		private long mUserId;
		public long getUserId() { return mUserId; }
		private void setUserId(long userId) { mUserId = userId; }

		private int mYear;
		public int getYear() { return mYear; }
		private void setYear(int year) { mYear = year; }

		/**
		 * Twelve flags indexed by month, 0 for January through 11 for December, matching the
		 * 0-based Calendar.MONTH values; an index outside 0..11 throws.
		 */
		private boolean[] mLicenseInfo;

		public boolean getLicenseInfo(int month) {
			return mLicenseInfo[month];
		}

		private void setLicenseInfo(int month, boolean licenseInfo) {
			mLicenseInfo[month] = licenseInfo;
		}

		public boolean getIsNew() { return mRowId == 0; }

		/**
		 * equals compares only the row id, so this is true exactly when mRowId is 0, the same test
		 * as getIsNew.
		 */
		public boolean getIsEmpty() { return this.equals(new RowData()); }

		private RowData() {
			mLicenseInfo = new boolean[12];
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null) { return false; }
			if (obj == this) { return true; }
			if (obj.getClass() != getClass()) {
				return false;
			}

			RowData rhs = (RowData) obj;
			return new EqualsBuilder()
					.append(this.getRowId(), rhs.getRowId())
					.isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder()
					.append(this.getRowId())
					.toHashCode();
		}

		private void readData(Cursor cursor) {
			setRowId(cursor.getLong(cursor.getColumnIndex(LicenseInfoColumns.RowId.toString())));
			setMutationDate(cursor.getString(cursor.getColumnIndex(LicenseInfoColumns.MutationDate.toString())));
			setUserId(cursor.getLong(cursor.getColumnIndex(LicenseInfoColumns.UserId.toString())));
			setYear(cursor.getInt(cursor.getColumnIndex(LicenseInfoColumns.Year.toString())));
			// Each month column counts as licensed only when its text is "Yes" in any letter case;
			// any other text gives false.
			setLicenseInfo(0, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Jan.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(1, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Feb.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(2, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Mar.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(3, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Apr.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(4, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.May.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(5, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Jun.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(6, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Jul.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(7, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Aug.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(8, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Sep.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(9, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Oct.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(10, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Nov.toString())).equalsIgnoreCase("Yes"));
			setLicenseInfo(11, cursor.getString(cursor.getColumnIndex(
					LicenseInfoColumns.Dec.toString())).equalsIgnoreCase("Yes"));
		}
	}

	/**
	 * Missing license data returns false and a trial returns true, both without touching the
	 * database.
	 */
	public static boolean isLicensed(long userId) {
		LicenseManager.LicenseData licenseData = AppContext.getLicenseData();
		if (licenseData == null)
			return false;
		else if (licenseData.getIsTrial())
			return true;
		else {
			// A row id of 0 means no row was read for this user and year, so the user is not
			// licensed.
			RowData rowData = getCurrentRowData(userId);
			if (rowData.getIsNew() || rowData.getIsEmpty())
				return false;
			// Calendar.MONTH is 0-based, so in March it yields 2 and the Mar flag decides.
			return rowData.getLicenseInfo(GregorianCalendar.getInstance().get(Calendar.MONTH));
		}
	}
}
