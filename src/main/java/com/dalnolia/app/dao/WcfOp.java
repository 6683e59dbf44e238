/*
 * Sends XML messages to the web service over HTTP and turns the replies into response objects.
 * isOnline does a GET on the online endpoint. sendStartupMessage and sendCommandMessage escape a
 * raw XML message, wrap it in a RequestData/XmlMessage envelope, post it as the requestData
 * parameter and pass the ResponseData to a response constructor. Response checks the HTTP status
 * and the reply XML for an Error element, or else for Content and SyncRequired elements, and its
 * subclasses add their own validity rule or parse the startup content into Row and Column lists.
 * The base address for every call comes from the license data in AppContext.
 */
package com.dalnolia.app.dao;

import android.app.ProgressDialog;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.RestClient;
import com.dalnolia.app.common.RestClient.MethodType;
import com.dalnolia.app.common.RestClient.ResponseData;
import com.dalnolia.util.XmlHelper;
import com.dalnolia.app.messages.Column;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.messages.Row;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static or nested types, so callers use the class without an instance.
 */
public class WcfOp {

    ///
    /// Private const.
    ///
    private static final String WCF_STARTUP_URL = "/SmartWorkServices/MARequestWS/startup";
    /**
     * The command type is appended after ct= by its constant name, not its number, so
     * CommandType.SyncData produces ...command?ct=SyncData.
     */
    private static final String WCF_COMMAND_URL = "/SmartWorkServices/MARequestWS/command?ct=";
    private static final String WCF_ONLINE_URL = "/SmartWorkServices/MARequestWS/online";
    /**
     * Opening and closing tags of the envelope; the escaped message goes between them, so the
     * inner XML reaches the server as the text content of XmlMessage.
     */
    private static final String WCF_REQUEST_START = "<RequestData xmlns=\"http://simple-simon.net\"><XmlMessage>";
    private static final String WCF_REQUEST_END = "</XmlMessage></RequestData>";

    ///
    /// Public methods (support methods)
    ///
    public static boolean isOnline() {
        // Stays false when the request throws, fails or returns an empty body, so any error reads
        // as offline.
        boolean online = false;
        try {
            String smartWorkWebServiceUrl = AppContext.getLicenseData().getWcfUrl() + WCF_ONLINE_URL;
            RestClient client = new RestClient(smartWorkWebServiceUrl,
                    MethodType.HTTP_GET_JSON);
            ResponseData response = client.Execute();
            if ((response != null)
                    && response.getResponseOk()
                    && (!StringUtils.isEmpty(response.getResponse()))) {
                // Any body that contains true in any letter case, such as TRUE, counts as online;
                // the body is not otherwise parsed.
                online = StringUtils.containsIgnoreCase(response.getResponse(),
                        "true");
            }
        } catch (Exception exc) {
            LogHelper.LogCommError("WcfOp.isOnline: exception.", exc);
        }
        return online;
    }

    ///
    /// Public methods (message transport methods)
    ///
    public static StartupResponse sendStartupMessage() {
        // Left null if building or sending the request throws; StartupResponse then records the
        // no/empty response error.
        ResponseData response = null;
        try {
            String smartWorkWebServiceUrl = AppContext.getLicenseData().getWcfUrl() + WCF_STARTUP_URL;
            String xmlRawMsg = MASendDAO.composeSyncRequestXMLMessage(true);
            // Escaping is needed because the raw message is itself XML; for example "<A>" is sent
            // as "&lt;A&gt;" inside XmlMessage.
            String escapedXmlMsg = StringEscapeUtils.escapeXml(xmlRawMsg);
            RestClient client = new RestClient(smartWorkWebServiceUrl,
                    MethodType.HTTP_POST_XML);
            String content = WCF_REQUEST_START.concat(escapedXmlMsg)
                    .concat(WCF_REQUEST_END);
            // The whole envelope travels as the single requestData parameter of the POST.
            client.AddParam("requestData", content);
            response = client.Execute();
        } catch (Exception exc) {
            LogHelper.LogCommError("WcfOp.sendStartupMessage: exception.", exc);
        }
        // Always returns an object, never null; callers check IsValid before reading the parsed
        // lists.
        return new StartupResponse(response);
    }

    /**
     * Updates the dialog text by posting a Runnable to the handler from AppContext rather than
     * calling setMessage on the current thread. A null dialog or an empty message is ignored, and
     * every exception is swallowed, so progress reporting never interrupts the caller.
     */
    private static void reportProgress(final ProgressDialog pd, final String message) {
        try {
            if ((pd != null) && (!StringUtils.isEmpty(message))) {
                AppContext.getUIHandler().post(new Runnable() {
                    public void run() {
                        try {
                            if (pd != null) {
                                pd.setMessage(message);
                            }
                        } catch (Exception exc) {
                        }
                    }
                });
            }
        } catch (Exception exc) {
        }
    }

    public static CommandResponse sendCommandMessage(String xmlRawMsg, CommandType commandType) {
        CommandResponse response = null;
        try {
            // The literal placeholder <SyncInfo /> (exact spelling, with the space) is replaced
            // once by the fragment from composeSyncInfo; if the placeholder is absent or the
            // fragment is empty, the message is sent unchanged.
            if (StringUtils.contains(xmlRawMsg, "<SyncInfo />")) {
                String syncInfoFragment = MASendDAO.composeSyncInfo();
                if (!StringUtils.isEmpty(syncInfoFragment)) {
                    xmlRawMsg = StringUtils.replaceOnce(xmlRawMsg, "<SyncInfo />", syncInfoFragment);
                }
            }
        } catch (Exception exc) {

            // A failure here is only logged; the message is still sent without the sync data.
            LogHelper.LogCommError("WcfOp.sendCommandMessage: error adding syncInfo to the WCF message.", exc);
        }

        try {
            String smartWorkWebServiceUrl = AppContext.getLicenseData().getWcfUrl().concat(WCF_COMMAND_URL).concat(commandType.toString());
            String escapedXmlMsg = StringEscapeUtils.escapeXml(xmlRawMsg);
            RestClient client = new RestClient(smartWorkWebServiceUrl,
                    MethodType.HTTP_POST_XML);
            String content = WCF_REQUEST_START.concat(escapedXmlMsg)
                    .concat(WCF_REQUEST_END);
            client.AddParam("requestData", content);
            // HTTP failures become errors inside CommandResponse; only exceptions thrown in this
            // block reach the catch below.
            response = new CommandResponse(client.Execute());
        } catch (Exception exc) {
            // Wraps the exception so the caller still gets a non-null, invalid response.
            response = new CommandResponse(exc);
            LogHelper.LogCommError("WcfOp.sendCommandMessage: exception.", exc);
        }
        return response;
    }

    ///
    /// enums
    ///
    public static enum CommandType {
        MAStarted(0),
        UpdateTable(1),
        MAExit(3),
        GPSInformation(5),
        PlanningResult(6),
        InsertTimeSheet(7),
        InsertUsedItem(8),
        AnswerToInformationRequest(10),
        LogInformation(11),
        SignatureClient(12),
        NCColumnContentUpdate(13),
        GenericForward(14),
        SyncData(15),
        InsertTimeSheetAction(16),
        InvalidCommand(99);

        ///
        /// Private attributes
        ///
        private int mValue;

        ///
        /// Properties
        ///
        public int getValue() {
            return mValue;
        }

        ///
        /// Constructor
        ///
        CommandType(int value) {
            this.mValue = value;
        }

        ///
        /// Public methods
        ///
        public static CommandType getCommandType(String value) {
            // Matches the constant name exactly and case-sensitively, so SyncData maps to
            // SyncData, while 15 or syncdata map to InvalidCommand.
            try {
                return valueOf(value);
            } catch (Exception exc) {
                return InvalidCommand;
            }
        }

        public static CommandType getCommandType(int value) {
            // Linear search over the numeric codes; a code with no constant, such as 2 or 4, falls
            // back to InvalidCommand (99).
            CommandType commandType = InvalidCommand;
            for (CommandType ct : CommandType.values()) {
                if (ct.getValue() == value) {
                    commandType = ct;
                    break;
                }
            }
            return commandType;
        }
    }

    ///
    /// Nested class (response)
    ///
    public static class Response {

        /// private attributes
        private String mError = null;
        /**
         * Content element of the reply root; stays null when the reply carries an Error element or
         * processing fails earlier.
         */
        private Element mContent = null;
        /**
         * Full response text, kept so StartupResponse can slice TableStructure blocks out of it as
         * raw text.
         */
        private String mRawData = null;
        /**
         * Holds a fixed translated message, not the exception text; any non-null value makes
         * IsValid false.
         */
        private String mException = null;
        private boolean mSyncRequired = false;

        ///
        /// properties (read-only)
        ///
        public boolean IsValid() {
            // Valid means no error and no exception recorded; a reply without a Content element
            // still counts as valid here.
            return (getError() == null) && (getException() == null);
        }

        public String getError() {
            return mError;
        }

        public String getException() {
            return mException;
        }

        public Element getContentElem() {
            return mContent;
        }

        public boolean getSyncRequired() {
            return mSyncRequired;
        }

        public String getRawData() {
            return mRawData;
        }

        ///
        /// constructor
        ///
        private Response(ResponseData response) {
            // Checks run in this order: null response, HTTP status, parseable XML, then an Error
            // element versus Content. The first failure sets mError, and the later steps are
            // skipped.
            if (null != response) {
                try {
                    if (!response.getResponseOk()) {
                        // Each of the three known status codes gets its own translated text; any
                        // other non-OK code uses the generic one.
                        if (response.getResponseCode() == 503) {
                            mError = AppPreferences
                                    .getTranslation("WCF or License Server is not available.");
                        } else if (response.getResponseCode() == 408) {
                            mError = AppPreferences.getTranslation("No connection at this moment.");
                        } else if (response.getResponseCode() == 404) {
                            mError = AppPreferences
                                    .getTranslation("The server has not found anything matching the Request-URL. Please contact SimpleSimon help desk.");
                        } else {
                            mError = AppPreferences.getTranslation("The request failed for an unknown reason.");
                        }
                        // Prefixes the code, so a 503 becomes (503) followed by the translated
                        // unavailable message.
                        mError = "(" + Integer.toString(response.getResponseCode()) + ") " + mError;
                        LogHelper.LogCommDebug(mError);
                    } else {
                        // The raw text is stored before XML parsing, so it is kept even when the
                        // XML turns out to be invalid.
                        mRawData = response.getResponse();
                        //
                        // get xml response.
                        //
                        Document document = response.getXmlResponse();
                        if (null == document) {
                            mError = AppPreferences.getTranslation("Response data contains invalid xml.");
                        } else {
                            //
                            // perform basic content check.
                            //
                            Element rootElem = document.getDocumentElement();
                            Element errorElem = XmlHelper.getElement("Error",
                                    rootElem);
                            // A server-side Error element wins: its Message text becomes mError,
                            // and Content is not read.
                            if (null != errorElem) {
                                Element messageElem = XmlHelper.getElement(
                                        "Message", errorElem);
                                mError = XmlHelper.getElementData(messageElem);
                            } else {
                                mContent = XmlHelper.getElement("Content",
                                        rootElem);
                                Element syncRequiredElem = XmlHelper.getElement(
                                        "SyncRequired", rootElem);
                                if (null != syncRequiredElem) {
                                    // Boolean.valueOf gives true only for the text true in any
                                    // case; anything else, including 1, gives false.
                                    mSyncRequired = Boolean
                                            .valueOf(XmlHelper
                                                    .getElementData(syncRequiredElem));
                                }
                            }
                        }
                    }

                } catch (Exception exc) {
                    // Fields set before the exception stay in place, and the response becomes
                    // invalid through mException.
                    RegisterException(exc);
                    LogHelper.LogCommError("WcfOp.Response: Exception while processing WCF response data.", exc);
                }
            } else {
                mError = AppPreferences
                        .getTranslation("No/empty response received. Not a timeout.");
                LogHelper.LogCommDebug(mError);
            }
        }

        /**
         * Ignores the exception itself and stores the same translated text used for a missing
         * response; the subclasses call it after their own failures.
         */
        protected void RegisterException(Exception exc) {
            mException = AppPreferences.getTranslation("No/empty response received. Not a timeout.");
        }
    }

    public static class CommandResponse extends Response {

        @Override
        public boolean IsValid() {
            // Additionally rejects an OK reply whose response text was null, since only a
            // successful HTTP reply sets mRawData.
            return (getError() == null) && (getException() == null) && (getRawData() != null);
        }

        private CommandResponse(ResponseData response) {
            super(response);
        }

        private CommandResponse(Exception exc) {
            // super(null) already sets the no/empty response error; RegisterException then also
            // sets the exception text, so both getters return text.
            super(null);
            RegisterException(exc);
        }
    }

    public static class StartupResponse extends Response {

        /**
         * Rows parsed from MobileDataBaseStructure; stays null when the base response is invalid
         * or parsing fails before it.
         */
        private ArrayList<Row> mMobileDbStructure = null;
        private ArrayList<Row> mSyncTableContent = null;
        /**
         * Text of the IsOnSimon2Interface element, kept as a string without interpretation.
         */
        private String mIsOnSimon2Interface = null;

        public ArrayList<Row> getMobileDbStructure() {
            return mMobileDbStructure;
        }

        public ArrayList<Row> getSyncTableContent() {
            return mSyncTableContent;
        }

        public String getIsOnSimon2Interface() {
            return mIsOnSimon2Interface;
        }

        /// constructor
        private StartupResponse(ResponseData response) {
            super(response);
            try {
                // Parsing runs only when the base constructor recorded no error or exception, so
                // the lookups below search the reply's Content element.
                if (IsValid()) {
                    Element elem = XmlHelper.getElement("MobileDataBaseStructure",
                            super.getContentElem());
                    // Each section is parsed by loadStartupTag, which searches the raw text from
                    // that section's opening tag onward.
                    mMobileDbStructure = loadStartupTag(elem);
                    elem = XmlHelper.getElement("SyncTableContent",
                            super.getContentElem());
                    mSyncTableContent = loadStartupTag(elem);

                    elem = XmlHelper.getElement("IsOnSimon2Interface",
                            super.getContentElem());

                    mIsOnSimon2Interface = XmlHelper.getElementData(elem);

                }
            } catch (Exception exc) {
                RegisterException(exc);
                LogHelper.LogCommError("WcfOp.StartupResponse: Exception parsing the Startup response data.", exc);

            }
        }

        /**
         * Builds one Row per Row element under the section from optional child values.
         * TableStructure is copied as raw text from mRawData instead of from the DOM, and the
         * Column elements become the row's column list. A non-numeric Id or sort order throws
         * NumberFormatException, which the constructor catches.
         */
        private ArrayList<Row> loadStartupTag(Element startupTag) {
            ArrayList<Row> rows = new ArrayList<Row>();
            Row row;
            // Starting offset for the text search: the first occurrence of the section's opening
            // tag, or 0 when indexOf returns -1, so structure blocks of an earlier section are not
            // picked up.
            int searchFrom = Math.max(0, StringUtils.indexOf(super.getRawData(), "<" + startupTag.getTagName()));
            // getElementsByTagName returns Row elements at any depth under the section, in
            // document order.
            NodeList rowsList = startupTag.getElementsByTagName("Row");
            for (int index = 0; index < rowsList.getLength(); index++) {
                row = new Row();
                Element rowElem = (Element) rowsList.item(index);
                Element elem = XmlHelper.getElement("Id", rowElem);
                if (null != elem) {
                    row.setId(Long.parseLong(XmlHelper.getElementData(elem)));
                }
                elem = XmlHelper.getElement("ExtKey", rowElem);
                if (null != elem) {
                    row.setExtKey(XmlHelper.getElementData(elem));
                }
                elem = XmlHelper.getElement("DeletionDate", rowElem);
                if (null != elem) {
                    row.setDeletionDate(XmlHelper.getElementData(elem));
                }
                elem = XmlHelper.getElement("MutationDate", rowElem);
                if (null != elem) {
                    row.setMutationDate(XmlHelper.getElementData(elem));
                }
                elem = XmlHelper.getElement("TableName", rowElem);
                if (null != elem) {
                    row.setTableName(XmlHelper.getElementData(elem));
                }
                // A missing sort order defaults to 0 and a missing condition to an empty string,
                // so neither is left unset.
                elem = XmlHelper.getElement("SortOrderToExecuteInSyncProcess", rowElem);
                if (null != elem) {
                    row.setSortOrderToCreateStructure(Long.parseLong(XmlHelper.getElementData(elem)));
                } else {
                    row.setSortOrderToCreateStructure(0);
                }
                elem = XmlHelper.getElement("Condition", rowElem);
                if (null != elem) {
                    row.setCondition(XmlHelper.getElementData(elem));
                } else {
                    row.setCondition("");
                }

                //
                // grab table definition xml, we need to do some basic xml parsing here
                //
                if (super.getRawData().contains("<TableStructure>")
                        && rowElem.getElementsByTagName("TableStructure").getLength() > 0) {
                    // The n-th row that has a TableStructure element takes the n-th
                    // <TableStructure> text block after searchFrom. Skipping 16 characters, the
                    // length of <TableStructure>, leaves only the inner text, which is kept as
                    // unescaped XML.
                    int tableStart = super.getRawData().indexOf("<TableStructure>", searchFrom);
                    tableStart = tableStart + 16;
                    int tableEnd = super.getRawData().indexOf("</TableStructure>", tableStart);
                    String tableXML = super.getRawData().substring(tableStart, tableEnd);
                    // Moving searchFrom to the end tag makes the next row find the following
                    // block.
                    searchFrom = tableEnd;

                    row.setTableStructureXML(tableXML);
                }

                //
                // now read columns
                //
                NodeList columnsList = XmlHelper.getElements("Column", rowElem);
                ArrayList<Column> columns = new ArrayList<Column>();
                for (int columnIndex = 0; columnIndex < columnsList.getLength(); columnIndex++) {
                    Column column = new Column();
                    Element colElem = (Element) columnsList.item(columnIndex);
                    elem = XmlHelper.getElement("Name", colElem);
                    if (null != elem) {
                        column.setName(XmlHelper.getElementData(elem));
                    }
                    elem = XmlHelper.getElement("DataType", colElem);
                    if (null != elem) {
                        column.setDataType(XmlHelper.getElementData(elem));
                    }
                    elem = XmlHelper.getElement("Default", colElem);
                    if (null != elem) {
                        // The default is converted with the data type read just above, so DataType
                        // must be read before Default.
                        column.setDefaultValue(XmlHelper.getElementData(elem), column.getDataType());
                    }
                    elem = XmlHelper.getElement("IsIdentity", colElem);
                    if (null != elem) {
                        // Only the text 1 sets the flag; 0, true or unparseable text all give
                        // false.
                        int iResult = 0;
                        try {
                            iResult = Integer.parseInt(XmlHelper.getElementData(elem));
                        } catch (Exception exc) {
                            iResult = 0;
                        }
                        column.setIsIdentity(iResult == 1);
                    } else {
                        column.setIsIdentity(false);
                    }
                    elem = XmlHelper.getElement("IsPrimaryKey", colElem);
                    if (null != elem) {
                        int iResult = 0;
                        try {
                            iResult = Integer.parseInt(XmlHelper.getElementData(elem));
                        } catch (Exception exc) {
                            iResult = 0;
                        }
                        column.setIsPrimaryKey(iResult == 1);
                    } else {
                        column.setIsPrimaryKey(false);
                    }
                    columns.add(column);
                }
                row.setTableStructure(columns);
                // Add row to collection
                rows.add(row);
            }
            return rows;
        }
    }
}
