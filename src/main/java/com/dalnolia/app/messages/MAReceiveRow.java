/*
 * Smaller holder of an MAReceive record with four string fields: id, message, date and command
 * type. The setters store values unchanged.
 */
package com.dalnolia.app.messages;

public class MAReceiveRow {

    private String MAReceiveMessageID;
    private String MAReceiveMessage;
    private String MAReceiveDate;
    /**
     * The command type is free text; no set of allowed values is enforced here.
     */
    private String MAReceiveCommandType;

    public String getMAReceiveMessageID() {
        return MAReceiveMessageID;
    }

    public void setMAReceiveMessageID(String MAReceiveMessageID) {
        this.MAReceiveMessageID = MAReceiveMessageID;
    }

    public String getMAReceiveMessage() {
        return MAReceiveMessage;
    }

    public void setMAReceiveMessage(String MAReceiveMessage) {
        this.MAReceiveMessage = MAReceiveMessage;
    }

    public String getMAReceiveDate() {
        return MAReceiveDate;
    }

    public void setMAReceiveDate(String MAReceiveDate) {
        this.MAReceiveDate = MAReceiveDate;
    }

    public String getMAReceiveCommandType() {
        return MAReceiveCommandType;
    }

    public void setMAReceiveCommandType(String MAReceiveCommandType) {
        this.MAReceiveCommandType = MAReceiveCommandType;
    }

}
