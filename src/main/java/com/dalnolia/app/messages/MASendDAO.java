/*
 * Builds the XML message strings the device sends, each as a Message element holding a header,
 * usually a SyncInfo element, and a Content element. Every message builder gets its header from
 * composeMessageHeader, which reads device preferences, license data and the current GPS tag. The
 * content comes from the arguments or from local tables read through TimeSheetOp, UsedItemOp and
 * SyncOp. Most builders catch any exception, log it, and return a fallback InvalidXml message from
 * composeInvalidXmlPreventionMessage. That fallback builds its own header, so a header failure
 * inside a catch block still reaches the caller.
 */
package com.dalnolia.app.messages;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InsertUsedItemRow;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.SyncOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.dao.UsedItemOp;
import com.dalnolia.app.services.gps.GPSManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class MASendDAO {

	/**
	 * Used where a message needs a SyncInfo element but no sync rows; composeSyncInfo builds the
	 * filled form instead.
	 */
	public static final String EMPTY_SYNC_INFO_TAG = "<SyncInfo />";

	/**
	 * The original request XML and the provided information are inserted as-is, so both must
	 * already be well-formed XML fragments. isLastRow is written as 1 or 0. Any exception while
	 * building, including a null row, yields the InvalidXml fallback.
	 */
	public static String composeAnswerToInfReqMessage(Date theDate, SurveyResultOp.RowData row, boolean isLastRow) {
		try {
			String date = DateOp.toXmlString(theDate);
			String message = "<Message>" + MASendDAO.composeMessageHeader("AnswerToInformationRequest", date)
					+ MASendDAO.EMPTY_SYNC_INFO_TAG
					+ "<Content>" + row.getOriginalInformationRequest()
					+ "<OriginalExtKey>" + row.getOriginalExtKey() + "</OriginalExtKey>"
					+ "<OriginalSortOrder>" + row.getOriginalSortOrder() + "</OriginalSortOrder>"
					+ "<WorkOrderSurveyId>" + row.getWorkOrderSurveyId() + "</WorkOrderSurveyId>"
					+ "<IsLastRow>" + (isLastRow ? 1 : 0) + "</IsLastRow>"
					+ "<AnswerDate>" + DateOp.toXmlString(row.getDate()) + "</AnswerDate>"
					+ row.getInformationProvided()
					+ "</Content>"
					+ "</Message>";
			return message;
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeAnswerToInformationRequest", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeAnswerToInformationRequest, check log for details");
		}
	}

	/**
	 * This is the only builder that always includes the real sync-table contents. It has no
	 * try/catch, so any failure, including a header failure, reaches the caller.
	 */
	public static String composeSyncDataMessage(Date theDate) {
		String date = DateOp.toXmlString(theDate);
		String message = "<Message>" + composeMessageHeader("SyncData", date) + composeSyncInfo()
				+ "<Content></Content></Message>";
		return message;
	}
	/**
	 * Unlike most builders, the date arrives as a string; the header replaces its spaces with T.
	 */
	public static String composeUpdateTableMessage(String date,
												   List<String> tables,
												   String macro) {
		try {
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(MASendDAO.composeMessageHeader("UpdateTable", date));
			b.append(MASendDAO.EMPTY_SYNC_INFO_TAG);
			b.append("<Content>");
	
			// A null or empty macro omits the Macro element entirely rather than writing an empty
			// one.
			if (macro != null && !macro.equals("")) {
				b.append("<Macro>");
				b.append(macro);
				b.append("</Macro>");
			}
	
			b.append("<UpdateTable>");
	
			// Table strings are appended verbatim in list order. An empty list gives an empty
			// UpdateTable element, and a null list throws inside the try, which yields the
			// fallback.
			for(String table:tables) {
				b.append(table);
			}
	
			b.append("</UpdateTable>");
	
			b.append("</Content></Message>");
	
			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeUpdateTableMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeUpdateTableMessage, check log for details");
		}
	}

	/**
	 * Returns a bare UpdateTableCommand fragment with no Message envelope or header.
	 * composeUpdateTableMessage appends the strings in its tables list unchanged inside
	 * UpdateTable.
	 */
	public static String composeSingleTableUpdateMessage(String tableName,
														 long recordId,
														 Map<String, String> columns) {
		try {
			StringBuilder b = new StringBuilder();
			b.append("<UpdateTableCommand>");

			b.append("<TableName>");
			b.append(tableName);
			b.append("</TableName>");

			b.append("<RecordId>");
			b.append(recordId);
			b.append("</RecordId>");

			b.append("<Columns>");
			// Columns are written in the map's iteration order. An empty map gives an empty
			// Columns element.
			for (Map.Entry<String, String> entry : columns.entrySet()) {
				b.append("<Column>");
				b.append("<Name>");
				b.append(entry.getKey());
				b.append("</Name>");
				b.append("<Value>");
				// Only the value is XML-escaped. For example, "a<b" becomes "a&lt;b", while the
				// table name and column names go in unchanged.
				b.append(StringEscapeUtils.escapeXml(entry.getValue()));
				b.append("</Value>");
				b.append("</Column>");
			}
			b.append("</Columns>");

			b.append("</UpdateTableCommand>");

			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeSingleTableUpdateMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeSingleTableUpdateMessage, check log for details");
		}
	}

	/**
	 * This message has no SyncInfo element at all, and the log text is inserted unchanged inside
	 * Content.
	 */
	public static String composeLogFileXMLMessage(String theDate, String log) {
		try {
			String message = "<Message>" + composeMessageHeader("LogInformation", theDate) + "<Content>" + log + "</Content></Message>";
			return message;
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeLogFileXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeLogFileXMLMessage, check log for details");
		}
	}
	/**
	 * theDate serves both the header Date and ActionStart, each with spaces turned into T. A date
	 * and time separated by a space therefore come out joined by T.
	 */
	public static String composePlanningResultInformationXMLMessage(String theDate, String action,
																	long workorderid, long vehicleid, long planningid, String remarkMadeByUser) {
		try {
			//Building result message
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(composeMessageHeader("PlanningResult", theDate));
			b.append(MASendDAO.EMPTY_SYNC_INFO_TAG);
			b.append("<Content>");
			b.append("<WorkOrderId>");
			b.append(workorderid);
			b.append("</WorkOrderId>");
			b.append("<PlanningId>");
			b.append(planningid);
			b.append("</PlanningId>");
			b.append("<Action>");
			b.append(action);
			b.append("</Action>");
			b.append("<ActionStart>");
			b.append(theDate.replace(" ","T"));
			b.append("</ActionStart>");
			b.append("<VehicleId>");
			b.append(vehicleid);
			b.append("</VehicleId>");
			// Mileage is always sent as 0.
			b.append("<MileageAtActivityStart>");
			b.append(0);
			b.append("</MileageAtActivityStart>");
			b.append("<RemarkMadeByUser>");
			
			// A remark that is exactly two single quotes is passed through literally, because
			// escaping would turn each quote into an entity. A null remark gives an empty element,
			// and any other remark is escaped, so "a & b" becomes "a &amp; b".
			if (remarkMadeByUser !=null && remarkMadeByUser.equals("''")) {
				b.append("''");
			}
			else if (remarkMadeByUser == null) {
				b.append("");
			}
			else {
				b.append(StringEscapeUtils.escapeXml(remarkMadeByUser));
			}
			b.append("</RemarkMadeByUser>");
			b.append("</Content></Message>");
	
			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composePlanningResultInformationXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composePlanningResultInformationXMLMessage, check log for details");
		}
	}	
	/**
	 * Only the signature file name is sent, inserted unchanged, not the signature data itself.
	 */
	public static String composeSignatureXMLMessage(String theDate, long workorderId, String signatureFileName) {
		try {
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(composeMessageHeader("SignatureClient", theDate));
			b.append(EMPTY_SYNC_INFO_TAG);
			b.append("<Content>");
			b.append("<WorkOrderId>");
			b.append(workorderId);
			b.append("</WorkOrderId>");
			b.append("<Signature>");
			b.append(signatureFileName);
			b.append("</Signature>");
			b.append("</Content></Message>");
			String message = b.toString();
			return message;
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeSignatureXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeSignatureXMLMessage, check log for details");
		}
	}

	

	/**
	 * Content covers every time-sheet row that can be loaded and is not new, not just one sheet. A
	 * table with no such rows still gives a valid message with an empty Columns element.
	 */
	public static String composeInsertTimeSheetXMLMessage(String theDate, long sheetId) {
		try {
			//Building result message
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(composeMessageHeader("InsertTimeSheet", theDate));
			b.append(EMPTY_SYNC_INFO_TAG);
			b.append("<Content><InsertTimeSheet><Columns>");
			//Retrieve info from timesheet table
			List<RowIdOp.RowData> rowids = TimeSheetOp.getRowIdList();
			for (RowIdOp.RowData rid : rowids) {
				TimeSheetOp.RowData row = TimeSheetOp.getRow(rid.getRowId());
				if (row != null && row.getIsNew() == false) { //excludes new timesheetrows
					b.append("<TimeSheetRow>");
					b.append("<RowDate>");
					b.append(DateOp.toXmlString(row.getDate()));
					b.append("</RowDate>");
					b.append("<WorkOrderId>");
					b.append(row.getWorkOrderId());
					b.append("</WorkOrderId>");
					b.append("<UserId>");
					b.append(row.getUserId());
					b.append("</UserId>");
					b.append("<TravelMinutes>");
					b.append(row.getReportedTravelMinutes()); //Sending value from reported, back to the server.
					b.append("</TravelMinutes>");
					b.append("<WorkedMinutes>");
					b.append(row.getReportedWorkedMinutes()); //Sending value from reported, back to the server.
					b.append("</WorkedMinutes>");
					// The registered values are sent alongside the reported ones, so the server
					// receives both sets.
					b.append("<RegisteredTravelMinutes>");
					b.append(row.getRegisteredTravelMinutes());
					b.append("</RegisteredTravelMinutes>");
					b.append("<RegisteredWorkedMinutes>");
					b.append(row.getRegisteredWorkedMinutes());
					b.append("</RegisteredWorkedMinutes>");
					b.append("<ReportedWorkedStart>");
					b.append(DateOp.toXmlString(row.getReportedWorkedStart()));
					b.append("</ReportedWorkedStart>");
					b.append("<ReportedWorkedEnd>");
					b.append(DateOp.toXmlString(row.getReportedWorkedEnd()));
					b.append("</ReportedWorkedEnd>");
					b.append("<ReportedTravelStart>");
					b.append(DateOp.toXmlString(row.getReportedTravelStart()));
					b.append("</ReportedTravelStart>");
					b.append("<ReportedTravelEnd>");
					b.append(DateOp.toXmlString(row.getReportedTravelEnd()));
					b.append("</ReportedTravelEnd>");
					b.append("<RegisteredWorkedStart>");
					b.append(DateOp.toXmlString(row.getRegisteredWorkedStart()));
					b.append("</RegisteredWorkedStart>");
					b.append("<RegisteredWorkedEnd>");
					b.append(DateOp.toXmlString(row.getRegisteredWorkedEnd()));
					b.append("</RegisteredWorkedEnd>");
					b.append("<RegisteredTravelStart>");
					b.append(DateOp.toXmlString(row.getRegisteredTravelStart()));
					b.append("</RegisteredTravelStart>");
					b.append("<RegisteredTravelEnd>");
					b.append(DateOp.toXmlString(row.getRegisteredTravelEnd()));
					b.append("</RegisteredTravelEnd>");
					b.append("<ReportedTravelBackStart>");
					b.append(DateOp.toXmlString(row.getReportedWorkedEnd()));
					b.append("</ReportedTravelBackStart>");
					b.append("<ReportedTravelBackEnd>");
					b.append(DateOp.toXmlString(row.getReportedTravelBackEnd()));
					b.append("</ReportedTravelBackEnd>");
					b.append("<TravelBackMinutes>");
					b.append(row.getReportedTravelBackMinutes());
					b.append("</TravelBackMinutes>");
					b.append("</TimeSheetRow>");
				}
			}
			b.append("</Columns></InsertTimeSheet></Content></Message>");
	
			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeInsertTimeSheetXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeInsertTimeSheetXMLMessage, check log for details");
		}
	}

	/**
	 * theDate is used only for the header. Every row timestamp comes from the time-sheet rows
	 * themselves.
	 */
	public static String composeInsertTimeSheetActionXMLMessage(String theDate) {
		try {
			//Building result message
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(composeMessageHeader("InsertTimeSheetAction", theDate));
			b.append(EMPTY_SYNC_INFO_TAG);
			b.append("<Content><InsertTimeSheetAction><Columns>");
	
			//Retrieve info from timesheet table
			List<RowIdOp.RowData> rowids = TimeSheetOp.getRowIdList();
			for (RowIdOp.RowData rid : rowids) {
				TimeSheetOp.RowData row = TimeSheetOp.getRow(rid.getRowId());
				if (row != null && row.getIsNew() == false) { //excludes new timesheetrows
					b.append("<TimeSheetActionRow>");
					b.append("<RowDate>");
					b.append(DateOp.toXmlString(row.getDate()));
					b.append("</RowDate>");
					b.append("<WorkOrderId>");
					b.append(row.getWorkOrderId());
					b.append("</WorkOrderId>");
					b.append("<UserId>");
					b.append(row.getUserId());
					b.append("</UserId>");
					b.append("<Action>");
					b.append(row.getAction());
					b.append("</Action>");
					b.append("<UserStart>");
					b.append(DateOp.toXmlString(row.getUserStart()));
					b.append("</UserStart>");
					b.append("<UserEnd>");
					b.append(DateOp.toXmlString(row.getUserEnd()));
					b.append("</UserEnd>");
					b.append("<SimonStart>");
					b.append(DateOp.toXmlString(row.getSimonStart()));
					b.append("</SimonStart>");
					b.append("<SimonEnd>");
					b.append(DateOp.toXmlString(row.getSimonEnd()));
					b.append("</SimonEnd>");
					
					// Minutes are the user-entered span, truncated by integer division. For
					// example, 150,000 ms becomes 150 s and then 2 minutes. A missing start or end
					// throws, which turns the whole message into the fallback.
					int minute = (int) ((row.getUserEnd().getTime() - row.getUserStart().getTime()) / 1000 / 60);
					
					// The three minute elements are always written in the order travel, worked,
					// travel-back. Each gets the computed value only when its action test passes,
					// and 0 otherwise.
					b.append("<TravelMinutes>");
					if (row.getAction().toString() == com.dalnolia.app.dao.TimeSheetOp.TimeSheetAction.Travel.toString()) 
						b.append(minute);
					else
						b.append(0);
					b.append("</TravelMinutes>");
	
					b.append("<WorkedMinutes>");
					if (row.getAction().toString() == com.dalnolia.app.dao.TimeSheetOp.TimeSheetAction.Work.toString()) 
						b.append(minute);
					else
						b.append(0);
					
					b.append("</WorkedMinutes>");

					b.append("<TravelBackMinutes>");
					if (row.getAction().toString() == com.dalnolia.app.dao.TimeSheetOp.TimeSheetAction.TravelBack.toString())
						b.append(minute);
					else
						b.append(0);
					b.append("</TravelBackMinutes>");
					
					b.append("</TimeSheetActionRow>");
				}
			}
			b.append("</Columns></InsertTimeSheetAction></Content></Message>");
			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeInsertTimeSheetActionXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeInsertTimeSheetActionXMLMessage, check log for details");
		}
	}

	/**
	 * Loads the used-item rows for the given work order and sheet, then delegates. The delegate
	 * has its own catch, so this one covers only the lookup.
	 */
	public static String composeInsertUsedItemSheetXMLMessage(String theDate, long workorderId, long usedItemSheetId) {
		try {
			List<InsertUsedItemRow> itemsInSheet = UsedItemOp.getInsertUsedItemRowList(workorderId, usedItemSheetId);
			return composeInsertUsedItemXMLMessage(theDate, itemsInSheet);
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeInsertUsedItemSheetXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeInsertUsedItemSheetXMLMessage, check log for details");
		}
	}

	/**
	 * A null list gives a message with an empty Columns element instead of failing.
	 */
	public static String composeInsertUsedItemXMLMessage(String theDate, List<InsertUsedItemRow> itemsInSheet) {
		try {
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(composeMessageHeader("InsertUsedItem", theDate));
			b.append(EMPTY_SYNC_INFO_TAG);
			b.append("<Content><InsertUsedItemSheet><Columns>");
			if (itemsInSheet != null) {
				for (int i = 0; i < itemsInSheet.size(); i++) {
					b.append("<UsedItemSheetRow><RowDate>");
					// RowDate is appended exactly as the row returns it, without DateOp
					// formatting.
					b.append(itemsInSheet.get(i).getDate());
					b.append("</RowDate><WorkOrderId>");
					b.append(itemsInSheet.get(i).getWorkOrderId());
					b.append("</WorkOrderId><ItemId>");
					b.append(itemsInSheet.get(i).getItemId());
					b.append("</ItemId><Quantity>");
					b.append(itemsInSheet.get(i).getQuantity());
					b.append("</Quantity><QuantityDecimals>");
					b.append(itemsInSheet.get(i).getQuantityDecimals());
					b.append("</QuantityDecimals><Remark>");
					// Remark is the only escaped field in a used-item row.
					b.append(StringEscapeUtils.escapeXml(itemsInSheet.get(i).getRemark()));
					b.append("</Remark>");
					// The GUID element is written only when the value is not blank. Null, empty
					// and whitespace-only values all omit it.
					if (StringUtils.isNotBlank(itemsInSheet.get(i).getSimonGUID())) {
						b.append("<SimonGUID>");
						b.append(itemsInSheet.get(i).getSimonGUID());
						b.append("</SimonGUID>");
					}
					b.append("</UsedItemSheetRow>");
				}
			}
			b.append("</Columns></InsertUsedItemSheet></Content></Message>");
			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeInsertUsedItemXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeInsertUsedItemXMLMessage, check log for details");
		}
	}

	/**
	 * Returns only the header's child elements; the caller wraps them in Message. The Id joins the
	 * current time string with the device id. Date is theDate with spaces replaced by T.
	 */
	public static String composeMessageHeader(String messageType, String theDate) {
		long userId = 0;
		StringBuilder b = new StringBuilder();
		b.append("<Id>");
                String id = DateOp.toXmlString(new Date()) + AppPreferences.DeviceId();
                b.append(id);
		b.append("</Id>");
		b.append("<Date>");
		b.append(theDate.replace(" ","T"));
		b.append("</Date>");
		b.append("<App>");
		String appVersion = String.format("%s (%s)", AppPreferences.AppVersion(), AppPreferences.OSVersion());
		b.append(appVersion);
		b.append("</App>");
		// A license failure is rethrown as IllegalArgumentException, so callers' catch blocks
		// receive it. The fallback message they then build calls this method again, so a lasting
		// license failure escapes to their caller.
		try {
			b.append(AppContext.getLicenseData().toLicenseTag());
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid license data when composing message header.", e);
		}
		// When no user is logged in (id 0), the last logged-on user is reported instead, so the
		// header still names a user. If both are 0, 0 is sent.
		userId = AppPreferences.getLoggedInUserId();
		if (userId == 0) {
			userId = AppPreferences.getLastLoggedOnUserId();
		}
		b.append("<Imei>");
		b.append(AppPreferences.DeviceId());
		b.append("</Imei>");
		b.append("<UserId>");
		b.append(userId);
		b.append("</UserId>");
		// GPS failure is tolerated: it is logged and an empty CurrentGPS tag is sent, so the
		// message still goes out.
		try {
			String currentGPS = GPSManager.composeCurrentGPSTag();
			b.append(currentGPS);
		} catch (Exception e) {
			LogHelper.LogError("Error composing CurrentGPS tag. Decision: send empty GPS tag", e);
			b.append("<CurrentGPS/>");
		}
		b.append("<MessageType>");
		b.append(messageType);
		b.append("</MessageType>");
		b.append("<Battery>");
		// The stored battery level gets a percent sign, so 57 becomes "57%". When the preference
		// is absent, the default is 100.
		b.append(AppPreferences.sharedPreferences().getInt(AppPreferences.KeyNames.DeviceBatteryStatus.toString(), 100));
		b.append("%</Battery>");
		b.append("<Log>");
		b.append("log message");
		b.append("</Log>");

		return b.toString();
	}

	/**
	 * Unlike composeMessageHeader, this header has no App element and takes the user id from the
	 * caller. It has no try/catch, so license or GPS failures reach the caller. Its MessageType is
	 * always GPSInformation.
	 */
	public static String composeGPSMessageHeader(String theDate, long userId) {
		StringBuilder b = new StringBuilder();
		String id = DateOp.toXmlString(new Date()) + AppPreferences.DeviceId();
		b.append("<Id>").append(id).append("</Id>");
		b.append("<Date>").append(theDate.replace(" ","T")).append("</Date>");
		b.append(AppContext.getLicenseData().toLicenseTag());
		b.append("<Imei>").append(AppPreferences.DeviceId()).append("</Imei>");
		b.append("<UserId>").append(userId).append("</UserId>");
		b.append(GPSManager.composeCurrentGPSTag());
		b.append("<MessageType>").append("GPSInformation").append("</MessageType>");
		b.append("<Battery>").append(AppPreferences.sharedPreferences().getInt(AppPreferences.KeyNames.DeviceBatteryStatus.toString(), 100)).append("%</Battery>");
		b.append("<Log>").append("log message").append("</Log>");
		String header = b.toString();
		return header;
	}

	public static String composeSyncInfo() {
		StringBuilder b = new StringBuilder();
		b.append("<SyncInfo>");
		// The count asks about rows of the Sync table. When it is zero, the result is an empty
		// SyncInfo pair, which is equivalent XML to EMPTY_SYNC_INFO_TAG.
		double countRows = SQLiteDatabaseAdapter.countTableRowsCondtioned("Sync");
		if (countRows > 0) {
			b.append(SyncOp.getMASyncTableStructure());
		}
		b.append("</SyncInfo>");

		return b.toString();
	}

	/**
	 * The command string doubles as the header's message type.
	 */
	public static String composeMACommandRequestXMLMessage(String theDate, String command) {
		try {
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(composeMessageHeader(command, theDate));
			// Only MAStarted, matched case-insensitively, carries the empty SyncInfo tag. Other
			// commands send no SyncInfo element.
			if (command.equalsIgnoreCase("MAStarted")) {
				b.append(EMPTY_SYNC_INFO_TAG);
			}
			b.append("<Content></Content></Message>");
			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeMACommandRequestXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeMACommandRequestXMLMessage, check log for details");
		}
	}

	/**
	 * The message is dated now and its type is always MAStartUp. isStartUp only decides whether
	 * the sync-table SyncInfo is included; without it there is no SyncInfo element.
	 */
	public static String composeSyncRequestXMLMessage(boolean isStartUp) {
		try {
			Date theDate = new Date();
			StringBuilder b = new StringBuilder();
			b.append("<Message>");
			b.append(composeMessageHeader("MAStartUp", DateOp.toXmlString(theDate)));
			if (isStartUp) {
				b.append(composeSyncInfo());
			}
			b.append("<Content></Content></Message>");
	
			return b.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeSyncRequestXMLMessage", e);
			return composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at composeSyncRequestXMLMessage, check log for details");
		}
	}

	/**
	 * Fallback for the other builders, with no try/catch of its own. errorDetails is inserted
	 * unchanged, and the message carries no SyncInfo element. Because it is called from catch
	 * blocks, any exception from its header propagates out of the calling builder.
	 */
	public static String composeInvalidXmlPreventionMessage(String errorDetails) {
		String message = "<Message>" + composeMessageHeader("InvalidXml", DateOp.toXmlString(new Date()))
				+ "<Content><InvalidXml>" + errorDetails + "</InvalidXml></Content></Message>";

		return message;
	}

}
