/*
 * Builds the XML message strings this device sends, and reads the message type back out of a
 * received message. Most compose methods put together a `<Message>` from three parts: the header
 * from composeMessageHeader, an optional SyncInfo tag and a Content body. Most of them also catch
 * any failure, log it and return the InvalidXml message from composeInvalidXmlPreventionMessage
 * instead. composeGPSMessageHeader, composeSyncDataMessage, composeSyncInfo and the two helpers
 * that edit or parse a string have no such guard. Every header reads device preferences, license
 * data and GPS at call time, so the output depends on app state and not only on the arguments.
 */
package com.dalnolia.dao.impl;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.SyncOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.dao.WcfOp;
import com.dalnolia.app.services.gps.GPSManager;
import com.dalnolia.dao.impl.bo.InsertUsedItemSheetRow;
import com.dalnolia.simon.dao.ItemOp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Has only static members, and no method keeps state between calls; each call builds a new string
 * in its own StringBuilder.
 */
public class MASendDAO {
	
	/**
	 * Message type is contained in the returned XML message.
	 * Message type is contained in the XML-tag: XML.Message.MessageType. Example:
	 * <Message><MessageType>MAStarted</MessageType>.... Etc. </Message>
	 * @param message - XML-message
	 * @return String with the message type that was read from the XML-message parameter, or an empty
	 * string when the message type is an invalid command.
	 */
	public static String getMesssageType(String message) {
		// The method never lets an exception out: a null message, a missing closing tag or an
		// unknown name all end up as InvalidCommand.
		WcfOp.CommandType outCmdType;
		
		try {
			// For "<Message><MessageType>MAStarted</MessageType>", indexOf gives 9 and adding the
			// 13-character tag length gives start 22. The closing tag is found at 31, so
			// substring(22, 31) is "MAStarted". If the opening tag is absent, indexOf gives -1 and
			// start becomes 12, so the result depends on where a closing tag lies.
			int start = message.indexOf("<MessageType>");
			start += "<MessageType>".length();
			// The search for the closing tag starts at `start`, so an earlier closing tag is not
			// matched; if none follows, stop is -1 and substring throws.
			final int stop = message.indexOf("</MessageType>", start);
			outCmdType = WcfOp.CommandType.getCommandType(message.substring(start, stop));
		}catch (Exception e) {
			outCmdType = WcfOp.CommandType.InvalidCommand;			
		}
		
		
		// Callers get either the enum constant's name or an empty string, never null.
		return (outCmdType != WcfOp.CommandType.InvalidCommand) ? outCmdType.toString() : "";
	}

	/**
	 * Uses "InvalidXml" as the message type and the current time as the Date. exDescription goes
	 * into the content unescaped. This method has no try block, so an exception from the header
	 * propagates to the caller, even when it is called from another method's catch block.
	 */
	public static String composeInvalidXmlPreventionMessage(String exDescription) {
		StringBuilder messageSb = new StringBuilder("<Message>");
		messageSb.append( composeMessageHeader("InvalidXml", 
				DateOp.toXmlString(new Date())) );
		messageSb.append("<Content><InvalidXml>");
		messageSb.append(exDescription);
		messageSb.append("</InvalidXml></Content></Message>");
		return messageSb.toString();
	}
	
	/**
	 * The dateString is passed to the header as is; only spaces in it are turned into T there.
	 */
	public static String composeMACommandRequestXMLMessage(String dateString, String commandName) {
		final String locDebugMethodName = "composeMACommandRequestXMLMessage";
		String outMessageString = "";
		
		try {
			StringBuilder sb = new StringBuilder("<Message>");
			
			sb.append(composeMessageHeader(commandName, dateString));
			
			// An MAStarted command carries an empty <SyncInfo /> tag between the header and the content.
			if (commandName.equalsIgnoreCase("MAStarted") ) {
				sb.append("<SyncInfo />");
			}
			
			sb.append("<Content></Content></Message>");
			outMessageString = sb.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at " + locDebugMethodName, e);
			// Any exception, including one from the license check in the header, is replaced by
			// the InvalidXml message, so callers always get a string unless that fallback throws
			// too.
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	
	
	/**
	 * The message type is always "MAStartUp". With isStartId true the full SyncInfo from
	 * composeSyncInfo is added, which queries the Sync table. With false no SyncInfo tag is
	 * written at all, not even the empty one.
	 */
	public static String composeSyncRequestXMLMessage(boolean isStartId) {
		final String locDebugMethodName = "composeSyncRequestXMLMessage";
		String outMessageString = "";
		
		try {
			Date sendTime = new Date();		
			String tempTimeStamp = DateOp.toXmlString(sendTime);
			String commandName = "MAStartUp";
			
			StringBuilder sb = new StringBuilder("<Message>");
			
			sb.append(composeMessageHeader(commandName, tempTimeStamp));
			
			if (isStartId) {
				sb.append(composeSyncInfo());
			}
						
			sb.append("<Content></Content></Message>");
			outMessageString = sb.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at " + locDebugMethodName, e);
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	
		
	/**
	 * Writes the tags in a fixed order: Id, Date, license tag, Imei, UserId, CurrentGPS,
	 * MessageType, Battery, Log. A license failure aborts the header with
	 * IllegalArgumentException, while a GPS failure is logged and replaced by an empty tag. A null
	 * dateTimeString throws NullPointerException at the replace call.
	 */
	public static String composeMessageHeader(String messageTypeName, String dateTimeString) {
		StringBuilder headerSb = new StringBuilder();
		
		//Create the header
		headerSb.append("<Id>");
		
		// The Id uses the current time, not dateTimeString, so Id and Date can hold different
		// times for the same message.
		String tempTimeStamp = DateOp.toXmlString(new Date());
		String devId = AppPreferences.DeviceId();
		headerSb.append(tempTimeStamp + devId);			
		
		headerSb.append("</Id>");
		headerSb.append("<Date>");
		// A value with a space between its date and time parts gets a T in place of each space, to
		// give the ISO-style form.
		headerSb.append(dateTimeString.replace(" ", "T"));		
		headerSb.append("</Date>");
				
		/*
		 *  Ensure that we have a valid license data tag object
		 */		
		try {
			// Any failure here, including a null license object, is rethrown as
			// IllegalArgumentException with the original as its cause, so the caller's fallback
			// handles it.
			headerSb.append(AppContext.getLicenseData().toLicenseTag());
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid license data when composing message header.", e);			
		}
		
		headerSb.append("<Imei>");
		// The same device id also makes up the suffix of the Id tag above.
		headerSb.append(AppPreferences.DeviceId());
		headerSb.append("</Imei>");		

		headerSb.append("<UserId>");
		headerSb.append(AppPreferences.getLoggedInUserId());
		headerSb.append("</UserId>");		
		
		/*
		 * Current GPS
		 */
		try{
			// If the GPS tag cannot be built, the message is still sent, with `<CurrentGPS/>` in
			// its place.
			headerSb.append(GPSManager.composeCurrentGPSTag());
		} catch (Exception e) {
			//Just send current GPS tag empty:
			LogHelper.LogError("Error composing CurrentGPS tag. Decision: send empty GPS tag", e);
			headerSb.append("<CurrentGPS/>");
		}

		headerSb.append("<MessageType>");
		// The type name is written unescaped, so it must not contain XML special characters.
		headerSb.append(messageTypeName);
		headerSb.append("</MessageType>");
		
        /*
         * Battery status
         */
		headerSb.append("<Battery>");
		// A stored value of 42 gives `<Battery>42%</Battery>`. With nothing stored, the default
		// 100 gives "100%".
		headerSb.append(AppPreferences.sharedPreferences()
				.getInt(AppPreferences.KeyNames.DeviceBatteryStatus.toString(), 100));
		headerSb.append("%");
		headerSb.append("</Battery>");
		
		/*
		 * Log message
		 */
		headerSb.append("<Log>");
		// The Log tag always holds this fixed text.
		headerSb.append("log message");
		headerSb.append("</Log>");
		
		return headerSb.toString();		
	}
	
	
	/**
	 * Follows the same tag order as composeMessageHeader, but the user id comes from the argument
	 * and the type is fixed to "GPSInformation". There is no try block, so a license or GPS
	 * exception reaches the caller unchanged instead of being wrapped or replaced by
	 * `<CurrentGPS/>`.
	 */
	public static String composeGPSMessageHeader(String dateTimeString, long userId) {
		String onlineDeviceId = AppPreferences.DeviceId();
		
		String msgId = DateOp.toXmlString(new Date()) + onlineDeviceId;
		String msgType = "GPSInformation";
		
		return "<Id>" + msgId + "</Id>" + 
				"<Date>" + dateTimeString.replace(" ", "T") +
				"</Date>" +
				AppContext.getLicenseData().toLicenseTag() +			
				"<Imei>" + AppPreferences.DeviceId() + "</Imei>" + 
				"<UserId>" + userId + "</UserId>"+
				GPSManager.composeCurrentGPSTag() +
				"<MessageType>" + msgType + "</MessageType>" +
				"<Battery>" + AppPreferences.sharedPreferences()
						.getInt(AppPreferences.KeyNames.DeviceBatteryStatus.toString(), 100) + "%</Battery>" + 
				"<Log>log message</Log>";
	}
	
	
	/**
	 * Text between the SyncInfo tags contains data about the current status of the sync log table.
	 * @return String - the <SyncInfo></SyncInfo> tags, holding the sync table structure when the Sync table has rows.
	 */
	public static String composeSyncInfo()  {
		// With zero rows the result is "<SyncInfo></SyncInfo>", which is not the same text as
		// EMPTY_SYNC_INFO_TAG, although both are empty elements.
		StringBuilder sb = new StringBuilder("<SyncInfo>");	
		
		// Counting first means the table structure is built only when the Sync table has rows.
		int recordCount = SQLiteDatabaseAdapter.countTableRowsCondtioned("Sync");
		if(recordCount > 0){
			sb.append(SyncOp.getMASyncTableStructure());
		}
		sb.append("</SyncInfo>");
		
		return sb.toString();
	}

	
	/**
	 * Stamps the current time and always adds the full SyncInfo. There is no catch here, so a
	 * database or header exception propagates to the caller.
	 */
	public static String composeSyncDataMessage(){
		StringBuilder sb = new StringBuilder();
		String date = DateOp.toXmlString(new Date());

		sb.append("<Message>");
		sb.append(composeMessageHeader("SyncData", date));
		sb.append(composeSyncInfo());
		sb.append("<Content></Content>");
		sb.append("</Message>");
		
		return sb.toString();
	}
	
	
	/**
	 * The signature text is escaped so that characters such as < or & cannot break the message;
	 * the work order id is a long and needs no escaping.
	 */
	public static String composeSignatureXMLMessage(String date, long wordOrderId, String signature) { 
		String outXMLMessage = "";
		try{
			StringBuilder sb = new StringBuilder("<Message>");
			sb.append(composeMessageHeader("SignatureClient", date));
			sb.append("<SyncInfo />");
			sb.append("<Content>");
			sb.append("<WorkOrderId>" + wordOrderId + "</WorkOrderId>");
			sb.append("<Signature>" + StringEscapeUtils.escapeXml(signature) + "</Signature>");
			sb.append("</Content></Message>");
			
			outXMLMessage = sb.toString();
		}catch (Exception e){
			LogHelper.LogError("Error thrown at composeSignatureXMLMessage", e);
			outXMLMessage = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					"composeSignatureXMLMessage" + ", check log for details");
		}
		
		return outXMLMessage;
	}

	
	/**
	 * Walks every row id TimeSheetOp lists and loads each row in turn. Rows that are missing or
	 * flagged as new are skipped, so only loaded rows whose getIsNew is false are written. Each
	 * row writes its own WorkOrderId.
	 */
	public static String composeInsertTimeSheetXMLMessage(String date, long wordOrderId) {
		String outXMLMessage = "";
		try {
			StringBuilder sb = new StringBuilder("<Message>");
			sb.append(composeMessageHeader("InsertTimeSheet", date));
			sb.append("<SyncInfo />");
			sb.append("<Content><InsertTimeSheet><Columns>");
			
			// Each entry costs one getRow lookup, so the message grows and the work rises linearly
			// with the number of time-sheet rows.
			for (RowIdOp.RowData data : TimeSheetOp.getRowIdList() ) {
				long rowId = data.getRowId();
				TimeSheetOp.RowData timeSheetData = TimeSheetOp.getRow(rowId);
				if (timeSheetData != null) {
					if (!timeSheetData.getIsNew()) {
						sb.append("<TimeSheetRow>");
						sb.append("<RowDate>");
						// Date fields go through DateOp.toXmlString so that they share the
						// header's date format.
						sb.append(DateOp.toXmlString(timeSheetData.getDate()));						
						sb.append("</RowDate>");
						sb.append("<WorkOrderId>");
						sb.append(timeSheetData.getWorkOrderId());								
						sb.append("</WorkOrderId>");
						sb.append("<UserId>");
						sb.append(timeSheetData.getUserId());								
						sb.append("</UserId>");
						sb.append("<TravelMinutes>");
						sb.append(timeSheetData.getReportedTravelMinutes());								
						sb.append("</TravelMinutes>");
						sb.append("<WorkedMinutes>");
						sb.append(timeSheetData.getReportedWorkedMinutes());								
						sb.append("</WorkedMinutes>");
						sb.append("<RegisteredTravelMinutes>");
						sb.append(timeSheetData.getRegisteredTravelMinutes());								
						sb.append("</RegisteredTravelMinutes>");
						sb.append("<RegisteredWorkedMinutes>");
						sb.append(timeSheetData.getRegisteredWorkedMinutes());								
						sb.append("</RegisteredWorkedMinutes>");
						sb.append("<ReportedWorkedStart>");
						sb.append(DateOp.toXmlString(timeSheetData.getReportedWorkedStart()));								
						sb.append("</ReportedWorkedStart>");
						sb.append("<ReportedWorkedEnd>");
						sb.append(DateOp.toXmlString(timeSheetData.getReportedWorkedEnd()));								
						sb.append("</ReportedWorkedEnd>");
						sb.append("<ReportedTravelStart>");
						sb.append(DateOp.toXmlString(timeSheetData.getReportedTravelStart()));								
						sb.append("</ReportedTravelStart>");
						sb.append("<ReportedTravelEnd>");
						sb.append(DateOp.toXmlString(timeSheetData.getReportedTravelEnd()));								
						sb.append("</ReportedTravelEnd>");
						sb.append("<RegisteredWorkedStart>");
						sb.append(DateOp.toXmlString(timeSheetData.getRegisteredWorkedStart()));								
						sb.append("</RegisteredWorkedStart>");
						sb.append("<RegisteredWorkedEnd>");
						sb.append(DateOp.toXmlString(timeSheetData.getRegisteredWorkedEnd()));								
						sb.append("</RegisteredWorkedEnd>");
						sb.append("<RegisteredTravelStart>");
						sb.append(DateOp.toXmlString(timeSheetData.getRegisteredTravelStart()));								
						sb.append("</RegisteredTravelStart>");
						sb.append("<RegisteredTravelEnd>");
						sb.append(DateOp.toXmlString(timeSheetData.getRegisteredTravelEnd()));								
						sb.append("</RegisteredTravelEnd>");
						sb.append("<ReportedTravelBackStart>");
						sb.append(DateOp.toXmlString(timeSheetData.getReportedWorkedEnd()));								
						sb.append("</ReportedTravelBackStart>");
						sb.append("<ReportedTravelBackEnd>");
						sb.append(DateOp.toXmlString(timeSheetData.getReportedTravelBackEnd()));								
						sb.append("</ReportedTravelBackEnd>");
						sb.append("<TravelBackMinutes>");
						sb.append(timeSheetData.getReportedTravelBackMinutes());							
						sb.append("</TravelBackMinutes>");
						sb.append("</TimeSheetRow>");
					}
				}
			} //end foreach (RowData data : TimeSheetOp.getRowIdList())
						
			// With no rows to send, the result is still well formed: an empty Columns element.
			sb.append("</Columns></InsertTimeSheet></Content></Message>");
			
			outXMLMessage = sb.toString();
		}
		catch (Exception e) {
			LogHelper.LogError("Error thrown at composeInsertTimeSheetXMLMessage", e);
			outXMLMessage = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					"composeInsertTimeSheetXMLMessage" + ", check log for details");
		}
		
		return outXMLMessage;
	}
	

	/**
	 * Fixed type "InsertUsedItem". A null list from ItemOp gives an empty Columns element rather
	 * than an error.
	 */
	public static String composeInsertUsedItemSheetXMLMessage(String date, long wordOrderId) {
		String outXMLMessage = "";
		
		try {
			StringBuilder sb = new StringBuilder("<Message>");
			sb.append(composeMessageHeader("InsertUsedItem", date));
			sb.append("<SyncInfo />");
			sb.append("<Content><InsertUsedItemSheet><Columns>");
			
			ArrayList<InsertUsedItemSheetRow> insertUsedItemSheetRowList = ItemOp.getInsertUsedItemSheetRowList();
			
			if(insertUsedItemSheetRowList != null){
				for(int i = 0; i < insertUsedItemSheetRowList.size(); i++){
					// RowDate is appended exactly as getDate returns it, without DateOp
					// formatting. Only Remark is escaped; the other fields are written as they
					// are.
					sb.append("<UsedItemSheetRow>")
						.append("<RowDate>").append(insertUsedItemSheetRowList.get(i).getDate()).append("</RowDate>")
						.append("<WorkOrderId>").append(insertUsedItemSheetRowList.get(i).getWorkOrderId()).append("</WorkOrderId>")
						.append("<ItemId>").append(insertUsedItemSheetRowList.get(i).getItemId()).append("</ItemId>")
						.append("<Quantity>").append(insertUsedItemSheetRowList.get(i).getQuantity()).append("</Quantity>")
						.append("<QuantityDecimals>").append(insertUsedItemSheetRowList.get(i).getQuantityDecimals()).append("</QuantityDecimals>")
						.append("<Remark>").append(StringEscapeUtils.escapeXml(insertUsedItemSheetRowList.get(i).getRemark())).append("</Remark>")
					.append("</UsedItemSheetRow>");
				}
			}
						
			sb.append("</Columns></InsertUsedItemSheet></Content></Message>");
					
			outXMLMessage = sb.toString();
		}
		catch (Exception e) {
			LogHelper.LogError("Error thrown at composeInsertUsedItemSheetXMLMessage", e);
			outXMLMessage = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					"composeInsertUsedItemSheetXMLMessage" + ", check log for details");
		}
		
		return outXMLMessage;
	}
	
	
	/**
	 * The log content goes into Content raw and unescaped, so it must already be valid XML text.
	 * No SyncInfo tag is written.
	 */
	public static String composeLogFileXMLMessage(String dateString, String logContent) {
		final String locDebugMethodName = "composeLogFileXMLMessage";
		String outMessageString = "";
		
		try {
			StringBuilder sb = new StringBuilder("<Message>");
			sb.append(composeMessageHeader("LogInformation", dateString));
			
			sb.append("<Content>").append(logContent).append("</Content></Message>");
			outMessageString = sb.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at " + locDebugMethodName, e);
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	

	/**
	 * Like the log message, the forwarded payload is placed inside Content unchanged, and no
	 * SyncInfo tag is added.
	 */
	public static String composeGenericForwardXMLMessage(String dateString, String message) {
		final String locDebugMethodName = "composeGenericForwardXMLMessage";
		String outMessageString = "";
		
		try {
			StringBuilder sb = new StringBuilder("<Message>");
			sb.append(composeMessageHeader("GenericForward", dateString));
			
			sb.append("<Content>").append(message).append("</Content></Message>");
			outMessageString = sb.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at " + locDebugMethodName, e);
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	
	
	/**
	 * The header Date and the ActionStart tag both come from dateString, with spaces turned into
	 * T. Action is not escaped, and MileageAtActivityStart is always 0.
	 */
	public static String composePlanningResultInformationXMLMessage(String dateString, String action, long workOrderId, long vehicleId, long planningId, String remark) {
		final String locDebugMethodName = "composePlanningResultInformationXMLMessage";
		String outMessageString = "";
		
		try {
			StringBuilder sb = new StringBuilder("<Message>");
			sb.append(composeMessageHeader("PlanningResult", dateString));
			sb.append("<SyncInfo />");
			
			sb.append("<Content>");
			sb.append("<WorkOrderId>").append(workOrderId).append("</WorkOrderId>");
			sb.append("<PlanningId>").append(planningId).append("</PlanningId>");
			sb.append("<Action>").append(action).append("</Action>");
			sb.append("<ActionStart>").append(dateString.replace(" ", "T")).append("</ActionStart>");	
			sb.append("<VehicleId>").append(vehicleId).append("</VehicleId>");
			sb.append("<MileageAtActivityStart>").append(0).append("</MileageAtActivityStart>");
			sb.append("<RemarkMadeByUser>");
			// A remark that is exactly two single quotes passes through unescaped. Escaping would
			// turn each quote into &apos;.
			if(remark != null && remark.equals("''")){
				sb.append("''");
			} else if(remark == null){
				// A null remark gives an empty RemarkMadeByUser element instead of the text
				// "null".
				sb.append("");
			} else {
				sb.append(StringEscapeUtils.escapeXml(remark));
			}
			sb.append("</RemarkMadeByUser>");
			
			sb.append("</Content></Message>");
			outMessageString = sb.toString();
			
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at " + locDebugMethodName, e);
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	
	
	// Inserts the info about a Work Order inserted by the Mobile Worker right after the closing Action tag.
	public static String addMobileDeviceInsertedToPlanningResultMessage(String xmlMessage, String nonCoreXMLInfo){
		// Only the first "</Action>" is used. If the tag is absent, indexOf gives -1 and the
		// insert happens at offset 8, which is -1 plus the 9-character tag length. For output of
		// composePlanningResultInformationXMLMessage, the block lands between `</Action>` and
		// `<ActionStart>`.
		StringBuilder sb = new StringBuilder(xmlMessage);
		int indexOfActionTagEnd = sb.indexOf("</Action>");

		int charactersForOffSet = "</Action>".length();
		
		int indexWhereToInsertStr = indexOfActionTagEnd+charactersForOffSet;
		// nonCoreXMLInfo is inserted unescaped and must already be XML.
		StringBuilder msg = sb.insert(indexWhereToInsertStr,
				"<MobileWorkerInsertedWorkOrderInformation>" + 
				  "<NonCore>" + 
				    nonCoreXMLInfo +
				  "</NonCore>" +
				"</MobileWorkerInsertedWorkOrderInformation>");
		
		return msg.toString();
	}
	
	
	/**
	 * Each string in updateTables is appended raw, in list order, inside one UpdateTable element.
	 * A null list throws inside the try and yields the InvalidXml message.
	 */
	public static String composeUpdateTableMessage(String dateString, List<String> updateTables, String macro) {
		final String locDebugMethodName = "composeUpdateTableMessage";
		String outMessageString = "";
		
		try {
			StringBuilder sb = new StringBuilder("<Message>");
			sb.append(composeMessageHeader("UpdateTable", dateString));
			sb.append("<SyncInfo />");
			
			sb.append("<Content>");
			
			// A command may contain an embedded Macro code.
			if(macro != null && !macro.equals("")){
				sb.append("<Macro>");
				sb.append(macro);
				sb.append("</Macro>");
			}
			
			sb.append("<UpdateTable>");
			for(String tableUpdate : updateTables){
				sb.append(tableUpdate);
			}
			sb.append("</UpdateTable>");
			sb.append("</Content></Message>");
			outMessageString = sb.toString();
			
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at " + locDebugMethodName, e);
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	
	
	/**
	 * Writes no SyncInfo tag. The header is built first, and the message is put together at the
	 * end by string concatenation. A null rowId or structure id is written as the text "null",
	 * since StringBuilder appends boxed values by their string form.
	 */
	public static String composeNCColumnContentUpdateMessage(String dateString, Long rowId, Long NCTableStructureId, String recordValue) {
		final String locDebugMethodName = "composeNCColumnContentUpdateMessage";
		String outMessageString = "";
		
		try {
			StringBuilder sb = new StringBuilder(composeMessageHeader("NCColumnContentUpdate", dateString));
			
			StringBuilder sb2 = new StringBuilder();
			sb2.append("<NCTableStructureId>").append(NCTableStructureId).append("</NCTableStructureId>");
			sb2.append("<RowId>").append(rowId).append("</RowId>");
			// Only the value is escaped; both ids are numbers.
			sb2.append("<Value>").append(StringEscapeUtils.escapeXml(recordValue)).append("</Value>");
			
			outMessageString = "<Message>" + sb.toString() + "<Content>" + sb2.toString() + "</Content></Message>";			
			
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at composeMASendRequestXMLMessage", e);
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	
	
	/**
	 * The header date is formatted from the Date argument through DateOp. Content starts with the
	 * stored original request and ends with the provided information, both written raw. A null
	 * surveyResultData throws inside the try and yields the InvalidXml message.
	 */
	public static String composeAnswerToInfReqMessage(final Date date, SurveyResultOp.RowData surveyResultData, boolean isLastRow) {
		final String locDebugMethodName = "composeAnswerToInformationRequest";
		String outMessageString = "";
		
		try {
			String xmlFriendlyDateString = DateOp.toXmlString(date);
			
			StringBuilder sb = new StringBuilder("<Message>");
			
			sb.append(composeMessageHeader("AnswerToInformationRequest", xmlFriendlyDateString));
			sb.append("<SyncInfo />");
			sb.append("<Content>").append(surveyResultData.getOriginalInformationRequest());
			sb.append("<OriginalExtKey>").append(surveyResultData.getOriginalExtKey()).append("</OriginalExtKey>");
			sb.append("<OriginalSortOrder>").append(surveyResultData.getOriginalSortOrder()).append("</OriginalSortOrder>");
			sb.append("<WorkOrderSurveyId>").append(surveyResultData.getWorkOrderSurveyId()).append("</WorkOrderSurveyId>");
			sb.append("<IsLastRow>").append(isLastRow ? 1 : 0).append("</IsLastRow>"); // Last row indication: 1 for the last row, otherwise 0.
			sb.append("<AnswerDate>").append(DateOp.toXmlString(surveyResultData.getDate())).append("</AnswerDate>");
			sb.append(surveyResultData.getInformationProvided());
			sb.append("</Content></Message>");
			
			outMessageString = sb.toString();
		} catch (Exception e) {
			LogHelper.LogError("Error thrown at " + locDebugMethodName, e);
			outMessageString = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + 
					locDebugMethodName + ", check log for details");
		}
		
		return outMessageString;
	}
	
	/**
	 * Returns only an UpdateTableCommand fragment, with no Message wrapper or header. On failure,
	 * though, it returns a full InvalidXml Message. Columns follow the map's iteration order.
	 * Values are escaped, but the table name and column names are not.
	 */
	public static String composeSingleTableUpdateMessage(String tableName, long recordID, Map<String, String> columns) {
		final String methodName = "composeSingleTableUpdateMessage";
		String sendMessage = "";
		try	{
			StringBuilder sb = new StringBuilder();
			sb.append("<UpdateTableCommand>")
				.append("<TableName>").append(tableName).append("</TableName>")
				.append("<RecordId>").append(recordID).append("</RecordId>")
				.append("<Columns>");
			for (Map.Entry<String, String> entry : columns.entrySet()) {
			    sb.append("<Column>")
			    	.append("<Name>").append(entry.getKey()).append("</Name>")
			    	.append("<Value>").append(StringEscapeUtils.escapeXml(entry.getValue())).append("</Value>")
			    .append("</Column>");
			}
			sb.append("</Columns>")
			.append("</UpdateTableCommand>");
			
			sendMessage = sb.toString();
		}catch (Exception e){
			LogHelper.LogError("Error thrown at " + methodName, e);
			sendMessage = composeInvalidXmlPreventionMessage("Simon development prevented invalid xml: Error thrown at " + methodName + ", check log for details");
		}
		return sendMessage;
	}
	
	/**
	 * Same text as the "<SyncInfo />" literal that several compose methods write between the
	 * header and Content.
	 */
	public static final String EMPTY_SYNC_INFO_TAG = "<SyncInfo />";

}
