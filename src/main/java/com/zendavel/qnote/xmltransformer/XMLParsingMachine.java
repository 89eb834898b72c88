package com.zendavel.qnote.xmltransformer;

import com.zendavel.common.debug.DebugLog;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads page XML and collects what parsingType asks for (Parameter.XML_PARSING_TYPE_* flags) into
 * lists: lists[0] gets Parameter.AttachTag images, lists[1] Parameter.CheckboxTag checkboxes,
 * lists[2] calendars. A null list is not filled.
 */
public class XMLParsingMachine {

	/**
	 * Returns true only if the whole XML parses; the lists may be partly filled when it returns
	 * false.
	 */
	@SuppressWarnings("unchecked")
	public static boolean parse(String xml, ArrayList[] lists, int parsingType) {
		if (xml == null) {
			return false;
		}
		try {
			// XMLParser matches elements on their local name, which needs namespace processing.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			XMLParser parser = new XMLParser(xml, reader, lists, parsingType);
			return parser.parser();
		} catch (ParserConfigurationException e) {
			DebugLog.log("XMLParsingMachine: " + e);
		} catch (SAXException e) {
			DebugLog.log("XMLParsingMachine: " + e);
		}
		return false;
	}
}
