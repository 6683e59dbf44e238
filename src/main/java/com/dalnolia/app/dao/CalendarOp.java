/*
 * Builds one calendar entry from a Planning row and the WorkOrder row it points to. getRow reads
 * the planning row by id with readPlanningData, then queries WorkOrder with the work order id just
 * read and fills the same RowData through readWorkOrderData, so the second query depends on the
 * first. Failures in either query are logged and leave the affected fields at their defaults.
 * RowData also holds layout values that no query sets and callers assign through public setters,
 * and isOverlapping compares two entries' planned time ranges.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CalendarOp {

	/**
	 * Constant names double as column names through toString, with RowId mapped to "_id" in both
	 * enums.
	 */
	private enum WorkOrderColumns {

		RowId {

			@Override
			public String toString() {
				return "_id";
			}
		},

		LocationId,
		Identification,
		LocationName,
		LocationAddress,
		LocationCity,
		LocationZipCode,
		WorkDescription
	}

	private enum PlanningColumns {

		RowId {

			@Override
			public String toString() {
				return "_id";
			}
		},

		WorkOrderId,
		PlannedStart,
		PlannedEnd
	}

	/**
	 * Never returns null; an unmatched id yields a RowData whose fields are all 0 or null.
	 */
	public static RowData getRow(long id) {
		Cursor cursor = null;
		RowData result = new RowData();

		String where = PlanningColumns.RowId.toString() + " = " + id;

		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
				PLANNING_TABLE,
				RowData.CURSOR_COLUMNS_PLANNING,
				where,
				null,
				null,
				null,
				null);

			if (cursor != null)
				if (cursor.moveToFirst())
					result.readPlanningData(cursor);
		}
		catch (Exception e) {
			LogHelper.LogError("CalendarOp.getRow(id) error.", e);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		// Cleared so that, if the second query throws before assigning, the finally block below
		// does not close the first cursor a second time.
		cursor = null;

		try {
			// When the planning row was missing, the work order id is still 0, so this looks up
			// "_id = 0" in WorkOrder.
			String locationWhere = WorkOrderColumns.RowId.toString() + " = " + result.getWorkOrderId();
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
				WORKORDER_TABLE,
				RowData.CURSOR_COLUMNS_WORKORDER,
				locationWhere,
				null,
				null,
				null,
				null);

			if (cursor != null)
				if (cursor.moveToFirst())
					result.readWorkOrderData(cursor);
		}
		catch (Exception e) {
			LogHelper.LogError("CalendarOp.getRow(id) error.", e);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	public static class RowData {

		private long mPlanningId;
		private long mWorkOrderId;
		private String mWorkOrderIdentification;
		private long mLocationId;
		private String mLocationName;
		private String mLocationAddress;
		private String mLocationCity;
		private String mLocationZipCode;
		private String mWorkDescription;
		private Date mPlannedStart;
		private Date mPlannedEnd;

		/**
		 * Not read from the database; these stay 0 until a caller sets them.
		 */
		private int mOverlappingCounter;
		private int mWidthQuota;
		private int mColumnIndex;

		/**
		 * RowId is not selected because the work order id is already known from the planning row.
		 */
		private static final String[] CURSOR_COLUMNS_WORKORDER = new String[] {
			WorkOrderColumns.Identification.toString(),
			WorkOrderColumns.LocationName.toString(),
			WorkOrderColumns.LocationAddress.toString(),
			WorkOrderColumns.LocationCity.toString(),
			WorkOrderColumns.LocationZipCode.toString(),
			WorkOrderColumns.WorkDescription.toString(),
			WorkOrderColumns.LocationId.toString()
		};

		private static final String[] CURSOR_COLUMNS_PLANNING = new String[] {
			PlanningColumns.RowId.toString(),
			PlanningColumns.PlannedStart.toString(),
			PlanningColumns.WorkOrderId.toString(),
			PlanningColumns.PlannedEnd.toString()
		};

		public long getPlanningId() {
			return mPlanningId;
		}

		private void setPlanningId(long planningId) {
			mPlanningId = planningId;
		}

		public long getWorkOrderId() {
			return mWorkOrderId;
		}

		private void setWorkOrderId(long workOrderId) {
			mWorkOrderId = workOrderId;
		}

		public String getWorkOrderIdentification() {
			return mWorkOrderIdentification;
		}

		private void setWorkOrderIdentification(String workOrderIdentification) {
			mWorkOrderIdentification = workOrderIdentification;
		}

		public long getLocationId() {
			return mLocationId;
		}

		private void setLocationId(long locationId) {
			mLocationId = locationId;
		}

		public String getLocationName() {
			return mLocationName;
		}

		private void setLocationName(String locationName) {
			mLocationName = locationName;
		}

		public String getLocationAddress() {
			return mLocationAddress;
		}

		private void setLocationAddress(String locationAddress) {
			mLocationAddress = locationAddress;
		}

		public String getLocationCity() {
			return mLocationCity;
		}

		private void setLocationCity(String locationCity) {
			mLocationCity = locationCity;
		}

		public String getLocationZipCode() {
			return mLocationZipCode;
		}

		private void setLocationZipCode(String locationZip) {
			mLocationZipCode = locationZip;
		}

		public String getWorkDescription() {
			return mWorkDescription;
		}

		private void setWorkDescription(String description) {
			mWorkDescription = description;
		}

		public Date getPlannedStart() {
			return mPlannedStart;
		}

		private void setPlannedStart(Date plannedStart) {
			mPlannedStart = plannedStart;
		}

		public Date getPlannedEnd() {
			return mPlannedEnd;
		}

		private void setPlannedEnd(Date plannedEnd) {
			mPlannedEnd = plannedEnd;
		}

		public int getOverlappingCounter() {
			return mOverlappingCounter;
		}

		public void setOverlappingCounter(int overlappingCounter) {
			mOverlappingCounter = overlappingCounter;
		}

		public int getWidthQuota() {
			return mWidthQuota;
		}

		public void setWidthQuota(int widthQuota) {
			mWidthQuota = widthQuota;
		}

		public int getColumnIndex() {
			return mColumnIndex;
		}

		public void setColumnIndex(int columnIndex) {
			mColumnIndex = columnIndex;
		}

		/**
		 * Equality here covers every field except LocationId, including the layout values, so a
		 * RowData with no database data but a nonzero column index is not empty.
		 */
		public boolean getIsEmpty() {
			return equals(new CalendarOp.RowData());
		}

		private RowData() {}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj == this)
				return true;
			if (obj.getClass() != getClass())
				return false;

			CalendarOp.RowData rhs = (CalendarOp.RowData) obj;
			return new EqualsBuilder()
				.append(getPlanningId(), rhs.getPlanningId())
				.append(getWorkOrderId(), rhs.getWorkOrderId())
				.append(getWorkOrderIdentification(), rhs.getWorkOrderIdentification())
				.append(getLocationName(), rhs.getLocationName())
				.append(getLocationAddress(), rhs.getLocationAddress())
				.append(getLocationCity(), rhs.getLocationCity())
				.append(getLocationZipCode(), rhs.getLocationZipCode())
				.append(getWorkDescription(), rhs.getWorkDescription())
				.append(getPlannedStart(), rhs.getPlannedStart())
				.append(getPlannedEnd(), rhs.getPlannedEnd())
				.append(getOverlappingCounter(), rhs.getOverlappingCounter())
				.append(getWidthQuota(), rhs.getWidthQuota())
				.append(getColumnIndex(), rhs.getColumnIndex())
				.isEquals();
		}

		/**
		 * Hashes the planning id only, which stays consistent with equals because equal objects
		 * always share a planning id.
		 */
		@Override
		public int hashCode() {
			return new HashCodeBuilder()
			.append(getPlanningId()).toHashCode();
		}

		private void readWorkOrderData(Cursor cursor) {

			setWorkOrderIdentification(cursor.getString(cursor.getColumnIndex(WorkOrderColumns.Identification.toString())));
			setLocationName(cursor.getString(cursor.getColumnIndex(WorkOrderColumns.LocationName.toString())));
			setLocationAddress(cursor.getString(cursor.getColumnIndex(WorkOrderColumns.LocationAddress.toString())));
			setLocationCity(cursor.getString(cursor.getColumnIndex(WorkOrderColumns.LocationCity.toString())));
			setLocationZipCode(cursor.getString(cursor.getColumnIndex(WorkOrderColumns.LocationZipCode.toString())));
			setWorkDescription(cursor.getString(cursor.getColumnIndex(WorkOrderColumns.WorkDescription.toString())));
			setLocationId(cursor.getLong(cursor.getColumnIndex(WorkOrderColumns.LocationId.toString())));
		}

		/**
		 * getColumnIndex returns -1 when the cursor lacks a column; then DateOp.EMPTY_DATE is
		 * stored instead of failing. CURSOR_COLUMNS_PLANNING selects both date columns, so this
		 * branch matters only if that projection changes. Dates are stored as text and parsed by
		 * DateOp.getDateValue.
		 */
		private void readPlanningData(Cursor cursor) {
			setPlanningId(cursor.getLong(cursor.getColumnIndex(PlanningColumns.RowId.toString())));
			setWorkOrderId(cursor.getLong(cursor.getColumnIndex(PlanningColumns.WorkOrderId.toString())));

			int columnIndex = cursor.getColumnIndex(PlanningColumns.PlannedStart.toString());
			if (columnIndex == -1)
				setPlannedStart(DateOp.EMPTY_DATE);
			else
				setPlannedStart(DateOp.getDateValue(cursor.getString(columnIndex)));

			columnIndex = cursor.getColumnIndex(PlanningColumns.PlannedEnd.toString());
			if (columnIndex == -1)
				setPlannedEnd(DateOp.EMPTY_DATE);
			else
				setPlannedEnd(DateOp.getDateValue(cursor.getString(columnIndex)));
		}

		/**
		 * Ranges overlap when the other starts or ends strictly inside this one, encloses it, or
		 * shares its start or end. Ranges that only touch do not overlap: with this 9:00 to 10:00
		 * and other 10:00 to 11:00 every check is false. All four dates must be non-null; a
		 * RowData from an unmatched getRow has null dates and would throw here.
		 */
		public boolean isOverlapping(RowData other) {

			// 1) Other starts inside this range
			if (other.getPlannedStart().after(getPlannedStart()) && other.getPlannedStart().before(
				getPlannedEnd()))
				return true;

			// 2) Other ends inside this range
			if (other.getPlannedEnd().after(getPlannedStart()) && other.getPlannedEnd().before(
				getPlannedEnd()))
				return true;

			// 3) Other encloses this range
			if (other.getPlannedStart().before(getPlannedStart()) && other.getPlannedEnd().after(
				getPlannedEnd()))
				return true;

			// 4) Same end
			if (other.getPlannedEnd().equals(getPlannedEnd()))
				return true;

			// 5) Same start
			if (other.getPlannedStart().equals(getPlannedStart()))
				return true;

			return false;
		}

	}

	/**
	 * Tables read by getRow: the planning row first, then its work order.
	 */
	private static final String PLANNING_TABLE = "Planning";
	private static final String WORKORDER_TABLE = "WorkOrder";
}
