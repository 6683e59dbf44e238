/*
 * Plain holder of one MAReceive record, every field a string. It carries an identifier, deletion
 * and mutation dates, the receive date, the message text, a response and an exception, each of the
 * last two with its own date. The setters do no conversion or checking, so dates keep whatever
 * format the caller supplies, unlike BoSendRow, which normalises its mutation date.
 */
package com.dalnolia.app.messages;

public class MAReceiveDetailsRow {
    
    /**
     * Kept as a string here, while BoSendMessage holds its message id as a long.
     */
    private String MAReceiveMessageId;
    private String MAReceiveDeletionDate;
    private String MAReceiveMutationDate;
    private String MAReceiveDate;
    private String MAReceiveMessage;
    /**
     * Response and exception each pair with a separate date field, set and read on their own.
     */
    private String MAReceiveResponse;
    private String MAReceiveResponseDate;
    private String MAReceiveException;
    private String MAReceiveExceptionDate;

    public String getMAReceiveMessageId() {
        return MAReceiveMessageId;
    }

    public void setMAReceiveMessageId(String MAReceiveMessageId) {
        this.MAReceiveMessageId = MAReceiveMessageId;
    }

    public String getMAReceiveDeletionDate() {
        return MAReceiveDeletionDate;
    }

    public void setMAReceiveDeletionDate(String MAReceiveDeletionDate) {
        this.MAReceiveDeletionDate = MAReceiveDeletionDate;
    }

    public String getMAReceiveMutationDate() {
        return MAReceiveMutationDate;
    }

    public void setMAReceiveMutationDate(String MAReceiveMutationDate) {
        this.MAReceiveMutationDate = MAReceiveMutationDate;
    }

    public String getMAReceiveDate() {
        return MAReceiveDate;
    }

    public void setMAReceiveDate(String MAReceiveDate) {
        this.MAReceiveDate = MAReceiveDate;
    }

    public String getMAReceiveMessage() {
        return MAReceiveMessage;
    }

    public void setMAReceiveMessage(String MAReceiveMessage) {
        this.MAReceiveMessage = MAReceiveMessage;
    }

    public String getMAReceiveResponse() {
        return MAReceiveResponse;
    }

    public void setMAReceiveResponse(String MAReceiveResponse) {
        this.MAReceiveResponse = MAReceiveResponse;
    }

    public String getMAReceiveResponseDate() {
        return MAReceiveResponseDate;
    }

    public void setMAReceiveResponseDate(String MAReceiveResponseDate) {
        this.MAReceiveResponseDate = MAReceiveResponseDate;
    }

    public String getMAReceiveException() {
        return MAReceiveException;
    }

    public void setMAReceiveException(String MAReceiveException) {
        this.MAReceiveException = MAReceiveException;
    }

    public String getMAReceiveExceptionDate() {
        return MAReceiveExceptionDate;
    }

    public void setMAReceiveExceptionDate(String MAReceiveExceptionDate) {
        this.MAReceiveExceptionDate = MAReceiveExceptionDate;
    }

    
}
