/*
 * Holds the values for one new UsedItemSheet row as a plain bean: each setter stores its argument
 * unchanged and each getter returns it, with no validation or conversion.
 */
package com.dalnolia.dao.impl.bo;

/**
 * Used to insert new rows into the UsedItemSheet table. Only the columns
 * used in this case are filled in.
 */
public class InsertUsedItemSheetRow {
	/**
	 * The fields are package-private, so code in the same package can also read and write them
	 * directly; numbers left unset stay 0 and strings left unset stay null.
	 */
	String date;
	long workOrderId;
	long itemId;
	long quantity;
	short quantityDecimals;
	String remark;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getWorkOrderId() {
		return workOrderId;
	}

	public void setWorkOrderId(long workOrderId) {
		this.workOrderId = workOrderId;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public short getQuantityDecimals() {
		return quantityDecimals;
	}

	public void setQuantityDecimals(short quantityDecimals) {
		this.quantityDecimals = quantityDecimals;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
