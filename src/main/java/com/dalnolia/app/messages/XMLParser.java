/*
 * Turns one XML message string into a BoSendMessage. It first collapses doubled wrapper tags, then
 * parses the text into a DOM and reads TableName and MessageType. For a SyncTable message it
 * builds one BoSendRow for each /Message/Content/Rows/Row node, with one value for each column
 * that SQLiteDatabaseAdapter reports for the table. getDataFromElement is the shared reader that
 * yields an element's text, or an empty string. An exception at any stage returns the message
 * object filled only as far as parsing got, so callers must expect missing fields rather than an
 * exception.
 */
package com.dalnolia.app.messages;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {
	/**
	 * Returns text only when the element's first child is character data, such as text or CDATA. A
	 * null element, an element with no children, or one whose first child is another element all
	 * give "", so callers compare against "" and never get null. For <Id>42</Id> it returns "42";
	 * for <Row><Id>1</Id></Row> it returns "" because the first child is an element.
	 */
	public static String getDataFromElement(Element e) {
		if(e==null) return "";
		Node child = null;
		try {
			child = e.getFirstChild();
		} catch (Exception ex) {
			LogHelper.LogDebug("XMLParser.getDataFromElement getFirstChild error.", ex);
		}

		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			try {
				if(cd.getData() == null) return "";
				return cd.getData().toString();
			} catch (Exception ex) {
				LogHelper.LogDebug("XMLParser.getDataFromElement get value error.", ex);
				return "";
			}
		}	
		return "";
	}
	
	public static BoSendMessage parseBoSendSyncXMLRowStructrure(String hardRow) {
		BoSendMessage objSendMessageOut = new BoSendMessage();

		try {
			TransformerFactory xformFactory = TransformerFactory.newInstance();
			Transformer transformer = xformFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "no");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Rejecting DOCTYPE declarations stops the parser from reading any DTD in the
				// incoming text. A parser that does not support the feature throws here, and
				// parsing then goes on with its default settings.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// The platform parser does not know this feature; its defaults stay.
			}
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			InputSource insrc = new InputSource();
			// Collapses a doubled wrapper such as
			// <InformationRequest><InformationRequest>…</InformationRequest></InformationRequest>
			// into one pair, so the raw-text scans below find one opening and one closing tag per
			// block. The Settings case matches case-insensitively through (?i). Because this is an
			// else-if, a message that contains both kinds of block only has its InformationRequest
			// wrappers collapsed.
			if (hardRow.contains("InformationRequest")) {
				hardRow = hardRow.replace("<InformationRequest><InformationRequest>", "<InformationRequest>");
				hardRow = hardRow.replace("</InformationRequest></InformationRequest>", "</InformationRequest>");
			} else if (StringUtils.containsIgnoreCase(hardRow, "<Settings><settings>")) {
				hardRow = hardRow.replaceAll("(?i)<Settings><settings>", "<Settings>");
				hardRow = hardRow.replaceAll("(?i)</Settings></settings>", "</Settings>");
			}
			insrc.setCharacterStream(new StringReader(hardRow));
			Document xmlRow = documentBuilder.parse(insrc);

			String tableName = getDataFromElement((Element) xmlRow.getElementsByTagName("TableName").item(0));
			objSendMessageOut.setTableName(tableName);

			String messageType = getDataFromElement((Element) xmlRow.getElementsByTagName("MessageType").item(0));
			objSendMessageOut.setMessageType(messageType);

			if (objSendMessageOut.getMessageType().equals("SyncTable")) {
				// The table's local column order fixes the order of values in every row, so each
				// value lines up by position with columnNames.
				String columnNames[] = SQLiteDatabaseAdapter.getColumnNames(tableName);
				objSendMessageOut.setColumnNames(columnNames);

				XPath xpath = XPathFactory.newInstance().newXPath();
				// Rows are taken by a second XPath pass over the normalised raw string, not from
				// xmlRow. A root element other than Message therefore yields no rows at all.
				NodeList xmlRows = (NodeList) xpath.evaluate("/Message/Content/Rows/Row",
						new InputSource(new StringReader(hardRow)), XPathConstants.NODESET);
				ArrayList<BoSendRow> rowsList = new ArrayList<BoSendRow>();
				// helpStr is a running copy of the raw text. The InformationRequest and Settings
				// branches cut off everything up to the block they just used, so the next row's
				// search finds the next block in document order.
				String helpStr = hardRow;

				try {
					for (int rowIndex = 0; rowIndex < xmlRows.getLength(); rowIndex++) {
						BoSendRow row = new BoSendRow();
						Element curRow = (Element) xmlRows.item(rowIndex);
						
						// Cells are joined with the :://" separator and split again before being
						// stored. For example, _id 7 followed by an empty Name gives 7:://''://
						// and then {"7", "''"}; String.split drops the trailing empty piece. A
						// cell whose own text contains :://" would split into extra cells.
						StringBuilder values = new StringBuilder();
						for (int colIndex = 0; colIndex < columnNames.length; colIndex++) {
							// _id comes from an Id element when the row has one. Otherwise it
							// comes from the row's first child node, if that node is an element.
							// An empty result is stored as the literal '' so the cell count stays
							// aligned.
							if (columnNames[colIndex].equals("_id")) {
								NodeList nl;
								Element el;
								nl = curRow.getElementsByTagName("Id");
								if (nl.getLength() > 0)
									el = (Element) nl.item(0);
								else {
									Node firstChild = curRow.getChildNodes().item(0);
									el = firstChild instanceof Element ? (Element) firstChild : null;
								}
								if (getDataFromElement(el).equals("")) {
									values.append("''");
									values.append(":://");
								} else {
									values.append(getDataFromElement(el));
									values.append(":://");
								}
							} else {
								//Makes debug easier.
								if(tableName.equals("SurveyBody")){
									System.out.println("");
								}
								if (tableName.equals("SurveyBody") && columnNames[colIndex].equals("InformationRequest")) {
									System.out.println("");
								}
								// Any other column is matched by the first element under the row
								// whose tag equals the column name exactly.
								Element el = (Element) curRow.getElementsByTagName(columnNames[colIndex]).item(0);
								if (!getDataFromElement(el).equals("")) {
									values.append(getDataFromElement(el));
									values.append(":://");
									// MutationDate and DeletionDate are also copied onto the row
									// object, but only when they are not empty.
									if (columnNames[colIndex].equals("MutationDate")) {
										row.setRowMutationDate(getDataFromElement(el));
									} else if (columnNames[colIndex].equals("DeletionDate")) {
										row.setRowDeletionDate(getDataFromElement(el));
									}
								} else {
									try {
										// Check for the InformationRequest
										// node separately.
										if (tableName.equals("SurveyBody") && columnNames[colIndex].equals("InformationRequest")) {
											try {
												int startIRTag = helpStr.indexOf("<InformationRequest>");
												int endIRTag = helpStr.indexOf("</InformationRequest>");

												values.append("<InformationRequest>" + helpStr.substring(startIRTag + 20, endIRTag)
														+ "</InformationRequest>");
												values.append(":://");

												helpStr = helpStr.substring(endIRTag + 20, helpStr.length() - 1);
											} catch(Exception ex2) {
												values.append("<InformationRequest></InformationRequest>");
												values.append(":://");
												ex2.printStackTrace();
											}
											// Each special branch ends with continue, so it skips
											// the generic '' append below and adds exactly one
											// cell.
											continue;
										}
										
										if(tableName.equals("MAHelp") && columnNames[colIndex].equals("HelpContent")) {	
											try {	
												// Splitting on <HelpInfo> puts the text after the
												// n-th opening tag at index n, so row rowIndex uses
												// piece rowIndex + 1: with two rows, row 0 reads
												// piece 1 and row 1 reads piece 2. helpStr is not
												// shortened here, so this assumes one HelpInfo block
												// per row, in order.
												String[] helpSplit =  helpStr.split("<HelpInfo>");
												int helpIndex = helpSplit[rowIndex + 1].indexOf("</HelpInfo>");
												String helpPage = helpSplit[rowIndex + 1].substring(0,helpIndex);
												values.append("<HelpInfo>" + helpPage + "</HelpInfo>");
												values.append(":://"); 
											} catch(Exception ex2) {
												values.append("<HelpInfo>" + "</HelpInfo>");
												values.append(":://"); 
												ex2.printStackTrace();
											}
											continue;
										}
										
										// Both names are compared case-insensitively. The cell
										// keeps the whole <Settings>…</Settings> block, and
										// endIRTag + 11 covers the 11-character closing tag.
										if ((tableName.equalsIgnoreCase("GeneralSettings")) && (columnNames[colIndex].equalsIgnoreCase("Settings"))) {
											try {
												int startIRTag = helpStr.indexOf("<Settings>");
												int endIRTag = helpStr.indexOf("</Settings>");
												values.append(helpStr.substring(startIRTag, endIRTag + 11));
												values.append(":://");
												helpStr = helpStr.substring(endIRTag + 11);
											} catch (Exception e2) {
												// A malformed settings block adds an empty cell.
												values.append("''");
												values.append(":://");
											}
											continue;
										}

										values.append("''");
										values.append(":://");
									} catch (Exception ex) {
										return objSendMessageOut;
									}
								}
							}
						}

						// Adding the values cell by cell to the row object
						row.setColumnValues(values.toString().split(":://"));

						rowsList.add(row);
					}
				} catch (Exception ex) {
					// An exception anywhere in the row loop returns the message with no row list
					// set, and any rows already built are dropped.
					return objSendMessageOut;
				}

				objSendMessageOut.setBoSendRowList(rowsList);

			} else {
				// A message that is not SyncTable carries only a table-level MutationDate, read
				// from the first MutationDate element in the document.
				String tableMutationDate = getDataFromElement((Element) xmlRow.getElementsByTagName("MutationDate").item(0));
				objSendMessageOut.setTableMutationDate(tableMutationDate);
				return objSendMessageOut;
			}
		} catch (Exception ef) {
			return objSendMessageOut;
		}

		return objSendMessageOut;
	}
}
