package com.dalnolia.simon.ws;

import com.dalnolia.app.dao.DateOp;
import com.dalnolia.util.XmlHelper;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Message received from the back office over the web socket, same form as WsOutMessage:
 *   <Message><Id>{long}</Id><Date>{yyyy-MM-ddTHH:mm:ss.SSS}</Date>
 *   <MessageType>Confirmation|SyncRequest|Command|{other}</MessageType>
 *   <ReceiptRequired>true|false</ReceiptRequired><SyncRequired>true|false</SyncRequired>
 *   <Content>{Confirmation: <ConfirmationId>{Id of the confirmed WsOutMessage}</ConfirmationId>
 *   | Command: <CommandName>Disconnect</CommandName> | other: nothing}</Content></Message>
 * Elements are found by tag name (first match, header before Content). ReceiptRequired and
 * SyncRequired are optional (false); true is "true" or "1". A message is valid when it parses,
 * has a numeric Id and, for a Confirmation, a numeric ConfirmationId. A SyncRequest with
 * ReceiptRequired true is answered by a Confirmation carrying its Id.
 */
public class WsInMessage {

    public enum WsInMessageType {
        Confirmation,
        SyncRequest,
        Command,
        /**
         * Any other MessageType; only its SyncRequired flag is used.
         */
        Unknown
    }

    private boolean mIsValid = false;
    private long mId = 0;
    private Date mDate = DateOp.EMPTY_DATE;
    private WsInMessageType mMessageType = WsInMessageType.Unknown;
    private boolean mReceiptRequired = false;
    private boolean mSyncRequired = false;
    private WsConfirmation mConfirmation = null;
    private WsCommand mCommand = null;

    private WsInMessage() {
    }

    /**
     * Parses the XML text. Never returns null: unreadable text gives a message that is not valid.
     */
    public static WsInMessage NewMessage(String xml) {
        WsInMessage message = new WsInMessage();
        try {
            Document doc = XmlHelper.parseXml(xml);
            if (doc == null) {
                return message;
            }
            Element root = doc.getDocumentElement();
            message.mId = Long.parseLong(getText("Id", root));
            Date date = DateOp.getDateValue(getText("Date", root));
            if (date != null) {
                message.mDate = date;
            }
            String type = getText("MessageType", root);
            for (WsInMessageType t : WsInMessageType.values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    message.mMessageType = t;
                }
            }
            message.mReceiptRequired = getFlag("ReceiptRequired", root);
            message.mSyncRequired = getFlag("SyncRequired", root);
            if (message.mMessageType == WsInMessageType.Confirmation) {
                message.mConfirmation = new WsConfirmation(Long.parseLong(getText("ConfirmationId", root)));
            } else if (message.mMessageType == WsInMessageType.Command) {
                String name = getText("CommandName", root);
                for (WsCommand.WsCommandType t : WsCommand.WsCommandType.values()) {
                    if (t.name().equalsIgnoreCase(name)) {
                        message.mCommand = new WsCommand(t);
                    }
                }
            }
            message.mIsValid = true;
        } catch (Exception e) {
            message.mIsValid = false;
        }
        return message;
    }

    private static String getText(String tagName, Element root) {
        return XmlHelper.getElementData(XmlHelper.getElement(tagName, root)).trim();
    }

    private static boolean getFlag(String tagName, Element root) {
        String value = getText(tagName, root);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public boolean getIsValid() {
        return mIsValid;
    }

    public long getId() {
        return mId;
    }

    public Date getDate() {
        return mDate;
    }

    public WsInMessageType getMessageType() {
        return mMessageType;
    }

    public boolean getReceiptRequired() {
        return mReceiptRequired;
    }

    public boolean getSyncRequired() {
        return mSyncRequired;
    }

    public boolean getIsConfirmation() {
        return mMessageType == WsInMessageType.Confirmation;
    }

    public WsConfirmation getConfirmation() {
        return mConfirmation;
    }

    /**
     * The command of a Command message, or null when the name is not known.
     */
    public WsCommand getCommand() {
        return mCommand;
    }
}
