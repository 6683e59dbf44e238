/*
 * Holds one parsed sync message: header fields, the table it targets, an ordered array of column
 * names and a list of rows. Each row's value array lines up index for index with the column names.
 * getColumnIndex maps a name to that shared index, and getSimonGUID uses it to read one row's
 * value.
 */
package com.dalnolia.app.messages;

import com.dalnolia.app.dao.DateOp;

import java.util.ArrayList;
import java.util.Date;

public class BoSendMessage {
    private long messageId;
    private String imei;
    private String date;
    private String messageType;
    private String tableName;
    private String tableMutationDate;
    private String[] columnNames;
    private ArrayList<BoSendRow>BoSendRowList;
    
    public String getTableMutationDate() {
        return tableMutationDate;
    }

    /**
     * Normalises the incoming text through DateOp, so the getter returns the DB string form. Input
     * DateOp cannot parse is stored as the DB string of EMPTY_DATE instead of null.
     */
    public void setTableMutationDate(String tableMutationDate) {
        Date tmd = DateOp.getDateValue(tableMutationDate);       
        this.tableMutationDate = (tmd == null ? DateOp.toDbString(DateOp.EMPTY_DATE) : DateOp.toDbString(tmd));
    }
// Get the SimonGUID value for the row, or "" if there is no such column
    public String getSimonGUID(int rowNumber){
        // The lookup ignores case, so a column named simonguid also matches. rowNumber must lie
        // within the row list.
        int indexOfSimonGUID = getColumnIndex("SimonGUID");
        String simonGUIDValue = ""; // default value
        if (indexOfSimonGUID != -1) { // SimonGUID found
            simonGUIDValue = getBoSendRowList().get(rowNumber).getColumnValues()[indexOfSimonGUID];
        }
        return simonGUIDValue;
    }
    //  Get the Columns Name Values from all columns returned by message 
    public String[] getColumnNames() {
        return columnNames;
    }
    // Get the Column Name Index of a Specified Column 
    public int getColumnIndex(String columnName){
        int columnIndex = -1;// Not found
        // A linear scan that returns the first match, ignoring case; for example, names
        // {"Id","SimonGUID"} and "simonguid" give 1. setColumnNames must have run first, since
        // columnNames.length is read.
        for(int i = 0; i < this.columnNames.length; i++){
            if (this.columnNames[i].equalsIgnoreCase(columnName)) {
                    columnIndex = i;
                    break;
                }
        }
        return columnIndex;
    }
    
    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }
    public ArrayList<BoSendRow> getBoSendRowList() {
        return BoSendRowList;
    }
    public void setBoSendRowList(ArrayList<BoSendRow> BoSendRowList) {
        this.BoSendRowList = BoSendRowList;
    }
    public long getMessageId() {
        return messageId;
    }
    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
    public String getImei() {
        return imei;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public String getMessageType() {
        return messageType;
    }
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
