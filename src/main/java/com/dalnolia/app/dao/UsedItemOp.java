package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.messages.MASendDAO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Used items of work orders (synced UsedItem table). Rows added on the device get ids at or below
 * -100000 until the back office sends them back; the quantity is a whole part plus hundredths.
 */
public class UsedItemOp
{
	private static final String TABLE_NAME = DatabaseUtils.USED_ITEM_TABLE;

	private enum Columns
	{
		RowId
		{
			@Override
			public String toString() { return "_id"; }
		},
		DeletionDate, MutationDate, Date, WorkOrderId, ItemId, UserId, Quantity, QuantityDecimals, Remark, SimonGUID
	}

	private static final String LIVE_ROWS = DatabaseUtils.GENERIC_VALID_ID + " AND " + DatabaseUtils.GENERIC_NOT_DELETED;
	private static final String LOCAL_ROWS = "_id <= " + DatabaseUtils.NEGATIVE_START_ROWID_OFFSET + " AND " + DatabaseUtils.GENERIC_NOT_DELETED;

	public static class RowData
	{
		private long mRowId, mItemId, mQuantity;
		private short mQuantityDecimals;
		private String mRemark = "";
		private Date mDate;

		private RowData()
		{
		}

		public long getRowId() { return mRowId; }
		public long getItemId() { return mItemId; }
		public long getQuantity() { return mQuantity; }
		public short getQuantityDecimals() { return mQuantityDecimals; }
		public String getRemark() { return mRemark; }
		public Date getDate() { return mDate; }

		private void readData(Cursor cursor)
		{
			mRowId = cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString()));
			mItemId = cursor.getLong(cursor.getColumnIndex(Columns.ItemId.toString()));
			mQuantity = cursor.getLong(cursor.getColumnIndex(Columns.Quantity.toString()));
			mQuantityDecimals = cursor.getShort(cursor.getColumnIndex(Columns.QuantityDecimals.toString()));
			// "''" is how an empty text arrives from the back office.
			mRemark = StringUtils.defaultString(cursor.getString(cursor.getColumnIndex(Columns.Remark.toString())));
			if (mRemark.equals("''"))
				mRemark = "";
			mDate = DateOp.getDateValue(cursor.getString(cursor.getColumnIndex(Columns.Date.toString())));
		}
	}

	public static RowData newRow()
	{
		return new RowData();
	}

	/**
	 * Never null: an unknown row gives an empty row (row id 0).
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
			LogHelper.LogError("UsedItemOp.getRow error.", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return row;
	}

	/**
	 * The live used items of a work order, oldest first.
	 */
	public static List<RowIdOp.RowData> getRowIdList(long workOrderId)
	{
		try
		{
			return RowIdOp.getRowListCustom("SELECT _id, MutationDate FROM [" + TABLE_NAME + "] WHERE " + LIVE_ROWS
					+ " AND " + Columns.WorkOrderId + " = ? ORDER BY " + Columns.Date + ", _id", Long.toString(workOrderId));
		}
		catch (Exception ex)
		{
			LogHelper.LogError("UsedItemOp.getRowIdList error.", ex);
			return new RowIdOp.ListRowData();
		}
	}

	/**
	 * Filter keys are "Table.Column.Type" (UsedItem, Item or ItemExtStorage): a TextView value must
	 * hold every word, a DateTime value matches its whole day, others match as one substring.
	 * sortOrder is the text after the column, e.g. "COLLATE NOCASE ASC"; a sort on UsedItem.Price,
	 * which is no column, is left out. Never null.
	 */
	public static List<RowIdOp.RowData> getRowIdListWithSort(long workOrderId, String sortTable, String sortColumn, String sortOrder, HashMap<String, String> filterList)
	{
		List<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("SELECT U.[_id], U.[MutationDate] FROM [" + TABLE_NAME + "] U")
				.append(" LEFT JOIN [Item] I ON I.[_id] = U.[ItemId]")
				.append(" LEFT JOIN [" + ExtStorageTable.ItemExtStorage + "] IES ON IES.[_id] = U.[ItemId]")
				.append(" WHERE ").append(LIVE_ROWS.replace("_id", "U.[_id]").replace("DeletionDate", "U.[DeletionDate]"))
				.append(" AND U.[WorkOrderId] = ?");
		args.add(Long.toString(workOrderId));

		if (filterList != null)
		{
			for (Map.Entry<String, String> entry : filterList.entrySet())
			{
				String[] key = entry.getKey().split("\\.");
				String value = entry.getValue();
				if (key.length < 2 || StringUtils.isEmpty(value))
					continue;
				String column = alias(key[0]) + ".[" + key[1].replace("]", "") + "]";
				String type = key.length > 2 ? key[2] : "";
				if (type.equals("DateTime"))
				{
					Date day = DateOp.getDateValue(value);
					if (day == null)
						continue;
					Calendar end = Calendar.getInstance();
					end.setTime(day);
					end.set(Calendar.HOUR_OF_DAY, 0);
					end.set(Calendar.MINUTE, 0);
					end.set(Calendar.SECOND, 0);
					end.set(Calendar.MILLISECOND, 0);
					day = end.getTime();
					end.set(Calendar.HOUR_OF_DAY, 23);
					end.set(Calendar.MINUTE, 59);
					end.set(Calendar.SECOND, 59);
					end.set(Calendar.MILLISECOND, 999);
					sql.append(" AND DATETIME(" + column + ") >= DATETIME(?) AND DATETIME(" + column + ") <= DATETIME(?)");
					args.add(DateOp.toDbString(day));
					args.add(DateOp.toDbString(end.getTime()));
				}
				else
				{
					for (String word : type.equals("TextView") ? value.trim().split("\\s+") : new String[] { value })
					{
						sql.append(" AND " + column + " LIKE ?");
						args.add("%" + word + "%");
					}
				}
			}
		}

		if (StringUtils.isNotEmpty(sortTable) && StringUtils.isNotEmpty(sortColumn) && !sortColumn.equals("Price"))
			sql.append(" ORDER BY " + alias(sortTable) + ".[" + sortColumn.replace("]", "") + "] " + StringUtils.defaultString(sortOrder) + ", U.[_id]");

		try
		{
			return RowIdOp.getRowListCustom(sql.toString(), args.toArray(new String[args.size()]));
		}
		catch (Exception ex)
		{
			LogHelper.LogError("UsedItemOp.getRowIdListWithSort error.", ex);
			return new RowIdOp.ListRowData();
		}
	}

	private static String alias(String table)
	{
		if (table.equals("Item"))
			return "I";
		if (table.equals(ExtStorageTable.ItemExtStorage.toString()))
			return "IES";
		return "U";
	}

	/**
	 * The rows a user added on the device to a work order and has not sent yet.
	 */
	public static List<InsertUsedItemRow> getInsertUsedItemRowList(long workOrderId, long userId)
	{
		List<InsertUsedItemRow> list = new ArrayList<InsertUsedItemRow>();
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(TABLE_NAME, null,
					LOCAL_ROWS + " AND " + Columns.WorkOrderId + " = ? AND " + Columns.UserId + " = ?",
					new String[] { Long.toString(workOrderId), Long.toString(userId) }, null, null, Columns.RowId + " DESC");
			while (cursor != null && cursor.moveToNext())
			{
				RowData data = new RowData();
				data.readData(cursor);
				InsertUsedItemRow row = new InsertUsedItemRow();
				row.setDate(DateOp.toXmlString(data.getDate()));
				row.setWorkOrderId(workOrderId);
				row.setItemId(data.getItemId());
				row.setQuantity(data.getQuantity());
				row.setQuantityDecimals(data.getQuantityDecimals());
				row.setRemark(data.getRemark());
				String guid = cursor.getString(cursor.getColumnIndex(Columns.SimonGUID.toString()));
				row.setSimonGUID(AppPreferences.isSimonGUID(guid) ? guid : "");
				list.add(row);
			}
		}
		catch (Exception ex)
		{
			LogHelper.LogError("UsedItemOp.getInsertUsedItemRowList error.", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * Stores a used item entered on the device for the logged-in user; the back office row that
	 * carries the same SimonGUID later takes its place.
	 */
	public static void insertLocalUsedItem(InsertUsedItemRow row)
	{
		String now = DateOp.toDbString(new Date());
		Date date = DateOp.getDateValue(row.getDate());
		SQLiteDatabaseAdapter.insertRow(TABLE_NAME,
				new String[] { Columns.RowId.toString(), Columns.DeletionDate.toString(), Columns.MutationDate.toString(), Columns.Date.toString(),
						Columns.WorkOrderId.toString(), Columns.ItemId.toString(), Columns.UserId.toString(), Columns.Quantity.toString(),
						Columns.QuantityDecimals.toString(), Columns.Remark.toString(), Columns.SimonGUID.toString() },
				new String[] { Long.toString(SQLiteDatabaseAdapter.getNextNegativeRowId(TABLE_NAME)), DateOp.toDbString(DateOp.EMPTY_DATE), now,
						date == null ? now : DateOp.toDbString(date), Long.toString(row.getWorkOrderId()), Long.toString(row.getItemId()),
						Long.toString(AppPreferences.getLoggedInUserId()), Long.toString(row.getQuantity()), Short.toString(row.getQuantityDecimals()),
						StringUtils.defaultString(row.getRemark()), StringUtils.defaultString(row.getSimonGUID()) });
	}

	public static boolean updateLocalUsedItemQuantity(long rowId, int quantity, short quantityDecimals, String remark, Date mutationDate)
	{
		return SQLiteDatabaseAdapter.updateRow(TABLE_NAME, rowId,
				new String[] { Columns.Quantity.toString(), Columns.QuantityDecimals.toString(), Columns.Remark.toString(), Columns.MutationDate.toString() },
				new String[] { Integer.toString(quantity), Short.toString(quantityDecimals), StringUtils.defaultString(remark), DateOp.toDbString(mutationDate) });
	}

	/**
	 * Marks the row deleted; the data cleanup removes it later.
	 */
	public static void deleteUsedItemRowLocal(long rowId)
	{
		SQLiteDatabaseAdapter.updateRow(TABLE_NAME, rowId, new String[] { Columns.DeletionDate.toString() },
				new String[] { DateOp.toDbString(new Date()) });
	}

	/**
	 * The UpdateTable command that changes quantity and remark on the back office.
	 */
	public static String composeUsedItemTableUpdateMessage(long rowId, int quantity, short quantityDecimals, String remark, Date mutationDate)
	{
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put(Columns.Quantity.toString(), Integer.toString(quantity));
		columns.put(Columns.QuantityDecimals.toString(), Short.toString(quantityDecimals));
		columns.put(Columns.Remark.toString(), StringUtils.defaultString(remark));
		columns.put(Columns.MutationDate.toString(), DateOp.toDbString(mutationDate));
		return MASendDAO.composeSingleTableUpdateMessage(TABLE_NAME, rowId, columns);
	}

	/**
	 * The UpdateTable command that deletes the row on the back office.
	 */
	public static String composeUsedItemTableUpdateMessage(long rowId, Date deletionDate)
	{
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put(Columns.DeletionDate.toString(), DateOp.toDbString(deletionDate));
		return MASendDAO.composeSingleTableUpdateMessage(TABLE_NAME, rowId, columns);
	}

	/**
	 * Marks live used items of work orders that no longer exist as deleted, until the watch runs
	 * out. False only when they cannot be listed.
	 */
	public static synchronized boolean cleanUpOrphans(CountdownWatch watch)
	{
		List<RowIdOp.RowData> orphans;
		try
		{
			orphans = RowIdOp.getRowList(TABLE_NAME, DatabaseUtils.GENERIC_NOT_DELETED + " AND " + Columns.WorkOrderId + " NOT IN (SELECT _id FROM WorkOrder)");
		}
		catch (Exception ex)
		{
			LogHelper.LogError("Error thrown at UsedItemOp.cleanUpOrphans", ex);
			return false;
		}

		for (RowIdOp.RowData orphan : orphans)
		{
			if (watch.getIsFinished())
				break;
			deleteUsedItemRowLocal(orphan.getRowId());
		}
		return true;
	}
}
