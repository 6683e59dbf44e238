package com.dalnolia.simon.ws;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringEscapeUtils;

/*
 * Message sent to the back office over the web socket: XML without declaration, dates
 * yyyy-MM-ddTHH:mm:ss.SSS local time (as in app/messages), no whitespace between elements:
 *   <Message><Id>{long}</Id><Date>{date}</Date><Imei>{device id}</Imei><UserId>{n}</UserId>
 *   <MessageType>Sync|Confirmation</MessageType><ReceiptRequired>true|false</ReceiptRequired>
 *   <Content>{Sync: nothing | Confirmation: <ConfirmationId>{id confirmed}</ConfirmationId>
 *   <ConfirmationDate>{its Date}</ConfirmationDate><Remark>{escaped text}</Remark>}</Content></Message>
 * Sync requires a receipt: the back office answers with a Confirmation (see WsInMessage) whose
 * ConfirmationId is this Id, with SyncRequired true when the device has data to fetch. A
 * Confirmation requires none.
 */
public class WsOutMessage {

    public enum WsOutMessageType {
        Sync,
        Confirmation
    }

    /**
     * Ids increase from the start time in milliseconds, so they stay unique across restarts.
     */
    private static final AtomicLong mLastId = new AtomicLong(System.currentTimeMillis());

    private final long mId = mLastId.incrementAndGet();
    private final Date mDate = new Date();
    private final WsOutMessageType mMessageType;
    private final boolean mReceiptRequired;
    private String mContent = "";

    private WsOutMessage(WsOutMessageType messageType, boolean receiptRequired) {
        mMessageType = messageType;
        mReceiptRequired = receiptRequired;
    }

    /**
     * Tells the back office the device is connected and asks whether a sync is needed.
     */
    public static WsOutMessage NewSyncMessage() {
        return new WsOutMessage(WsOutMessageType.Sync, true);
    }

    /**
     * Confirms the received message with the given id and date.
     */
    public static WsOutMessage NewConfirmation(long id, Date date, String remark) {
        WsOutMessage message = new WsOutMessage(WsOutMessageType.Confirmation, false);
        message.mContent = "<ConfirmationId>" + id + "</ConfirmationId>"
                + "<ConfirmationDate>" + DateOp.toXmlString(date == null ? DateOp.EMPTY_DATE : date) + "</ConfirmationDate>"
                + "<Remark>" + StringEscapeUtils.escapeXml(remark == null ? "" : remark) + "</Remark>";
        return message;
    }

    public long getId() {
        return mId;
    }

    public WsOutMessageType getMessageType() {
        return mMessageType;
    }

    public boolean getReceiptRequired() {
        return mReceiptRequired;
    }

    public String ToXml() {
        // as in the WCF header, the last logged on user stands in when nobody is logged in
        long userId = AppPreferences.getLoggedInUserId();
        if (userId == 0) {
            userId = AppPreferences.getLastLoggedOnUserId();
        }
        return "<Message><Id>" + mId + "</Id>"
                + "<Date>" + DateOp.toXmlString(mDate) + "</Date>"
                + "<Imei>" + StringEscapeUtils.escapeXml(AppPreferences.DeviceId()) + "</Imei>"
                + "<UserId>" + userId + "</UserId>"
                + "<MessageType>" + mMessageType + "</MessageType>"
                + "<ReceiptRequired>" + mReceiptRequired + "</ReceiptRequired>"
                + "<Content>" + mContent + "</Content></Message>";
    }
}
