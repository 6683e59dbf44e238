package com.dalnolia.util;

import com.dalnolia.app.common.LogHelper;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XmlHelper class provides method to manage XML stuff like parse, extraction,
 * serialization etc.
 */
public final class XmlHelper {

	/**
	 * Regular expression for find ampersands.
	 */
	private static final String unescapedAmpersands = "(&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);))";
	/**
	 * Expression for replacing ampersands.
	 */
	private static final String escapedAmpersands = "&amp;";

	/**
	 * Clean XML string from disallowed symbols.
	 * 
	 * @param xmlString
	 *            The XML string.
	 */
	private static String cleanXml(String xmlString) {
		try {
			// Any & that does not start a predefined or numeric character reference becomes
			// "&amp;", so "a & b" becomes "a &amp; b" while "&lt;" is kept as is. On
			// any exception, including null input, the string is returned unchanged.
			String s = xmlString.replaceAll(unescapedAmpersands, escapedAmpersands);
			if (s != null)
				xmlString = s;
		} catch (Exception e) {
		}
		return xmlString;
	}

	/**
	 * Parse XML from string and return DOM document.
	 * 
	 * @param xmlString
	 *            The XML string.
	 * @return Success parsing result: DOM document instance. Unsuccessful
	 *         result: null.
	 */
	public static Document parseXml(String xmlString) {
		Document doc = null;
		try {
			// clean from & signs
			xmlString = cleanXml(xmlString);
			// create factory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setValidating(false);
			// do not resolve external entities where the parser supports it
			try {
				// A parser that does not support a feature throws here; that is ignored and
				// parsing continues with the parser's defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			// create builder
			DocumentBuilder db = dbf.newDocumentBuilder();
			// create stream for XML
			StringReader is = new StringReader(xmlString);
			// parse to document
			doc = db.parse(new InputSource(is));
			// close stream
			is.close();
		} catch (Exception e) {
			// Malformed XML or a null string ends up here, so the caller gets null and only a
			// stack trace is printed.
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Create new DOM document and root element with given tag name.
	 * 
	 * @param rootTagName
	 *            The tag name of root element.
	 * @return Root element.
	 */
	public static Element newDocument(String rootTagName) {
		Element documentRoot = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setValidating(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			// The root element is created but never appended, so its document has no document
			// element. Its owner document is still set, and newElement relies on that.
			documentRoot = doc.createElement(rootTagName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return documentRoot;
	}

	/**
	 * Create new XML element and append it to parent node.
	 * 
	 * @param tagName
	 *            The tag name of element.
	 * @param parent
	 *            The parent element.
	 * @return New XML element.
	 */
	public static Element newElement(String tagName, Element parent) {
		// parent must not be null; the new element is created in the parent's document.
		Element node = parent.getOwnerDocument().createElement(tagName);
		parent.appendChild(node);
		return node;
	}

	/**
	 * Find elements of XML by given tag name.
	 * 
	 * @param tagName
	 *            The tag name of element.
	 * @param current
	 *            The parent XML tree node.
	 * @return The list of elements.
	 */
	public static NodeList getElements(String tagName, Element current) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		if (current != null)
			return current.getElementsByTagName(tagName);
		return null;
	}

	/**
	 * Find XML element by given tag name. The method finds elements then
	 * returns the first found element.
	 * 
	 * @param tagName
	 *            The tag name of element.
	 * @param current
	 *            The parent XML node.
	 * @return The found XML element.
	 */
	public static Element getElement(String tagName, Element current) {
		Element result = null;
		NodeList nodes = getElements(tagName, current);
		if (nodes != null && nodes.getLength() > 0) {
			// The first match in document order, which may be a nested descendant rather than a
			// direct child.
			result = (Element) nodes.item(0);
		}
		return result;
	}

	/**
	 * Return the string data of element.
	 * 
	 * @param current
	 *            The XML element.
	 * @return String element's data.
	 */
	public static String getElementData(Element current) {
		String result = "";
		if (current != null) {
			// Only the first child is read; if it is an element, or the text is split across
			// several nodes, the rest is ignored. A leading comment or CDATA section also counts
			// as CharacterData, and its data is returned. Returns "" when nothing matches.
			Node node = current.getFirstChild();
			if (node != null && (node instanceof CharacterData)) {
				CharacterData cd = (CharacterData) node;
				try {
					result = cd.getData();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Check whether the XML string can be parsed.
	 * 
	 * @param xmlString
	 *            The XML string.
	 * @return True if the string was parsed to a DOM document.
	 */
	public static boolean isXmlValid(String xmlString) {
		// Because parseXml escapes stray ampersands first, a bare & does not make the string
		// invalid.
		Document doc = parseXml(xmlString);
		return doc != null;
	}

	/**
	 * Serialize XML tree to string.
	 * 
	 * @param previous
	 *            The XML element.
	 * @return The XML tree serialized to string.
	 */
	public static String getXmlText(Element previous) {
		try {
			// Creates the transformer for disabling xml declaration.
			Transformer transsformer = TransformerFactory.newInstance()
					.newTransformer();
			// Only the subtree of the given element is written, with no XML declaration. Null is
			// returned on failure.
			transsformer.setOutputProperty(
					OutputKeys.OMIT_XML_DECLARATION, "yes");

			// Transforms the xml to string.
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource node = new DOMSource(previous);
			transsformer.transform(node, result);
			return writer.toString();
		} catch (Exception e) {
			LogHelper.LogError("XmlHelper.getXmlText exception.", e);
			return null;
		}
	}

}
