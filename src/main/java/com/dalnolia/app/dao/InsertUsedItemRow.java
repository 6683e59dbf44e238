/*
 * Serializable data holder for one used-item record: string date, remark and GUID; long work order
 * id, item id and quantity; and a short quantity-decimals value, each with a plain getter and
 * setter.
 */
package com.dalnolia.app.dao;

import java.io.Serializable;

public class InsertUsedItemRow implements Serializable
{
    /**
     * Fields stay null or zero until set, and no setter checks or converts its value.
     */
    private String date, remark, simonGUID;
    private long workOrderId, itemId, quantity;
    private short quantityDecimals;

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public long getWorkOrderId()
    {
        return workOrderId;
    }

    public void setWorkOrderId(long workOrderId)
    {
        this.workOrderId = workOrderId;
    }

    public long getItemId()
    {
        return itemId;
    }

    public void setItemId(long itemId)
    {
        this.itemId = itemId;
    }

    public long getQuantity()
    {
        return quantity;
    }

    public void setQuantity(long quantity)
    {
        this.quantity = quantity;
    }

    public short getQuantityDecimals()
    {
        return quantityDecimals;
    }

    public void setQuantityDecimals(short quantityDecimals)
    {
        this.quantityDecimals = quantityDecimals;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public String getSimonGUID()
    {
        return simonGUID;
    }

    public void setSimonGUID(String simonGUID)
    {
        this.simonGUID = simonGUID;
    }
}
