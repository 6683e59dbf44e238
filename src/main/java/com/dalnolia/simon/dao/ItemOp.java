package com.dalnolia.simon.dao;

import android.graphics.Bitmap;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.InsertUsedItemRow;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.UsedItemOp;
import com.dalnolia.dao.impl.bo.InsertUsedItemSheetRow;
import com.dalnolia.dao.util.WorkflowUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The older interface's view of an item together with the quantity and remark the user reported
 * for it on a work order. Items come from app.dao.ItemOp; the reported quantities are the used
 * items the user added on the device and has not sent yet (see UsedItemOp).
 */
public class ItemOp
{
	private static final String REPORTED = "_id <= ? AND WorkOrderId = ? AND UserId = ?";

	/**
	 * Column names as in app.dao.ItemOp.Columns.
	 */
	public enum ItemColumns
	{
		RowId, MutationDate, ExtKey, Description, ItemGroupId, SortOrder;

		@Override
		public String toString()
		{
			return com.dalnolia.app.dao.ItemOp.Columns.valueOf(name()).toString();
		}
	}

	public static class RowData
	{
		private final com.dalnolia.app.dao.ItemOp.RowData mItem;
		private long mQuantity;
		private short mQuantityDecimals;
		private String mRemark = "";

		private RowData(com.dalnolia.app.dao.ItemOp.RowData item)
		{
			mItem = item;
		}

		public long getRowId() { return mItem.getRowId(); }
		public long getItemGroupId() { return mItem.getItemGroupId(); }
		public String getExtKey() { return StringUtils.defaultString(mItem.getExtKey()); }
		public String getDescription() { return mItem.getDescription(); }
		public Bitmap getPicture() { return mItem.getPicture(); }
		public ExtStorage getRowExtStorage() { return mItem.getRowExtStorage(); }

		public long getQuantity() { return mQuantity; }
		public short getQuantityDecimals() { return mQuantityDecimals; }
		public String getRemark() { return mRemark; }
	}

	/**
	 * Null when the item does not exist. Quantity and remark stay 0 and "" when the user reported
	 * nothing for it on this work order.
	 */
	public static RowData getRow(long itemId, long userId, long workOrderId)
	{
		com.dalnolia.app.dao.ItemOp.RowData item = com.dalnolia.app.dao.ItemOp.getRow(itemId);
		if (item.getIsNew())
			return null;

		RowData row = new RowData(item);
		for (InsertUsedItemRow usedItem : UsedItemOp.getInsertUsedItemRowList(workOrderId, userId))
		{
			if (usedItem.getItemId() == itemId)
			{
				row.mQuantity = usedItem.getQuantity();
				row.mQuantityDecimals = usedItem.getQuantityDecimals();
				row.mRemark = usedItem.getRemark();
				break;
			}
		}
		return row;
	}

	public static int getItemCount()
	{
		return com.dalnolia.app.dao.ItemOp.getItemCount();
	}

	public static List<String> getItemDescriptionList(long groupRowId)
	{
		return com.dalnolia.app.dao.ItemOp.getItemDescriptionList(groupRowId);
	}

	/**
	 * The number of items the user reported on the work order and has not sent.
	 */
	public static int getUsedItemCount(long workOrderId, long userId)
	{
		return UsedItemOp.getInsertUsedItemRowList(workOrderId, userId).size();
	}

	/**
	 * Drops the user's unsent reported items of the work order, once sent or discarded.
	 */
	public static void deleteUsedItems(long workOrderId, long userId)
	{
		try
		{
			SQLiteDatabaseAdapter.getDatabase().delete(DatabaseUtils.USED_ITEM_TABLE,
					REPORTED, new String[] { Long.toString(DatabaseUtils.NEGATIVE_START_ROWID_OFFSET), Long.toString(workOrderId), Long.toString(userId) });
		}
		catch (Exception ex)
		{
			LogHelper.LogError("ItemOp.deleteUsedItems error.", ex);
		}
	}

	/**
	 * Stores the quantity typed for an item, e.g. "3.25" or "-2,5" (whole part plus hundredths,
	 * the sign taken from the whole part). A blank or zero quantity removes the item from the
	 * report.
	 */
	public static void saveQuantityAndRemark(String quantity, String remark, long workOrderId, long userId, long itemId)
	{
		BigDecimal value = StringUtils.isBlank(quantity) ? BigDecimal.ZERO
				: new BigDecimal(quantity.trim().replace(',', '.')).setScale(2, BigDecimal.ROUND_HALF_UP);
		long whole = value.longValue();
		short hundredths = (short) value.subtract(new BigDecimal(whole)).abs().movePointRight(2).intValue();
		String[] where = { Long.toString(DatabaseUtils.NEGATIVE_START_ROWID_OFFSET), Long.toString(workOrderId), Long.toString(userId), Long.toString(itemId) };
		String now = DateOp.toDbString(new Date());

		if (value.signum() == 0)
		{
			SQLiteDatabaseAdapter.getDatabase().delete(DatabaseUtils.USED_ITEM_TABLE, REPORTED + " AND ItemId = ?", where);
			return;
		}

		String[] columns = { "Quantity", "QuantityDecimals", "Remark", "MutationDate" };
		String[] values = { Long.toString(whole), Short.toString(hundredths), StringUtils.defaultString(remark), now };
		if (SQLiteDatabaseAdapter.getDatabase().update(DatabaseUtils.USED_ITEM_TABLE, SQLiteDatabaseAdapter.createContentValues(columns, values),
				REPORTED + " AND ItemId = ?", where) == 0)
		{
			SQLiteDatabaseAdapter.insertRow(DatabaseUtils.USED_ITEM_TABLE,
					new String[] { "_id", "DeletionDate", "Date", "WorkOrderId", "UserId", "ItemId", columns[0], columns[1], columns[2], columns[3] },
					new String[] { Long.toString(SQLiteDatabaseAdapter.getNextNegativeRowId(DatabaseUtils.USED_ITEM_TABLE)), DateOp.toDbString(DateOp.EMPTY_DATE),
							now, where[1], where[2], where[3], values[0], values[1], values[2], values[3] });
		}
	}

	/**
	 * The logged-in user's unsent reported items of the current work order.
	 */
	public static ArrayList<InsertUsedItemSheetRow> getInsertUsedItemSheetRowList()
	{
		ArrayList<InsertUsedItemSheetRow> list = new ArrayList<InsertUsedItemSheetRow>();
		long workOrderId = AppPreferences.sharedPreferences().getLong(WorkflowUtils.WORKORDERID, 0);
		for (InsertUsedItemRow usedItem : UsedItemOp.getInsertUsedItemRowList(workOrderId, AppPreferences.getLoggedInUserId()))
		{
			InsertUsedItemSheetRow row = new InsertUsedItemSheetRow();
			row.setDate(usedItem.getDate());
			row.setWorkOrderId(usedItem.getWorkOrderId());
			row.setItemId(usedItem.getItemId());
			row.setQuantity(usedItem.getQuantity());
			row.setQuantityDecimals(usedItem.getQuantityDecimals());
			row.setRemark(usedItem.getRemark());
			list.add(row);
		}
		return list;
	}
}
