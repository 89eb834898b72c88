/*
 * Judges whether a note's XML body is acceptable. check() accepts a null or blank string outright.
 * Otherwise it builds a DOM of the text and requires each div carrying a qn_calendar attribute to
 * pass checkCalendarvalid, then returns XMLValid's own check. A SAXException or
 * ParserConfigurationException counts as invalid.
 */
package com.zendavel.qnote.xmltransformer;

import android.util.Log;

import com.zendavel.qnote.utility.DomBuilder;

import java.text.SimpleDateFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLValidCheckMachine {
	
	public static boolean check(String xmlStr){
		boolean bResult = true;
		if (xmlStr == null || "".equals((xmlStr.trim()))) {
			//empty file is ok
		}else{
			XMLReader xmlReader;
			try {
				xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				XMLValid xmlValid = new XMLValid(xmlStr, xmlReader);
				
				DomBuilder builder = new DomBuilder();
				// If the DOM cannot be built, the calendar checks are skipped and only the
				// XMLValid result decides.
				Document doc = builder.domBuildFromContent(xmlStr);
				//check calendar tag first
				
				if (doc != null) {
					NodeList nlist = doc.getElementsByTagName("div"); 
					if (nlist != null) {
						for (int i = 0; i < nlist.getLength(); i++) {
							Node div_node = nlist.item(i);
							if (div_node.getAttributes().getNamedItem("qn_calendar") != null) {
								if(!checkCalendarvalid(div_node)){
									Log.d("XMLValidCheckMachine","Calendar format is invalid !");
									return false;
								}
								
							}
						}
					}
				}

				bResult = xmlValid.check();
			} catch (SAXException e) {
				bResult = false;
				Log.d("XMLValidCheckMachine",e.toString());
			} catch (ParserConfigurationException e) {
				bResult = false;
				Log.d("XMLValidCheckMachine",e.toString());
			}
		}
		
		return bResult;
	}
	/**
	 * Scans every span below the div by class value. A start must parse as yyyy-MM-dd hh:mm or,
	 * failing that, as yyyy-MM-dd. The date-only form also counts as the end, so a later end span
	 * is rejected as a duplicate. An end must include a time. A second start, end or desc fails
	 * the block, which passes only when both start and end were seen. DateFormat.parse needs only
	 * a leading match, so text after a valid value is accepted.
	 */
	private static boolean checkCalendarvalid(Node div_node) {
		boolean retVal = false;
		boolean isParsedStart = false;
		boolean isParsedEnd = false;
		boolean isParsedDesc = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		Element e = (Element) div_node;
		NodeList span_nodes = e.getElementsByTagName("span");
		for (int j = 0; j < span_nodes.getLength(); j++) {
			Node span_node = span_nodes.item(j);
			// Spans with no attributes or no class are ignored.
			if(null == span_node.getAttributes())
				continue;
			Node span_node_item = span_node.getAttributes().getNamedItem("class");
			if(null == span_node_item)
				continue;
			
			if(span_node_item.getTextContent().equals("qn_calendar start")) {
				if (isParsedStart) {
					return false; // duplicate
				}
				try {
					sdf.parse(span_node.getTextContent().trim());
				} catch (Exception e2) {
					try {
						sdf2.parse(span_node.getTextContent().trim());
						isParsedEnd = true;
					} catch (Exception e3) {
						return false;
					}
				}
				isParsedStart = true;
			} else if (span_node_item.getTextContent().equals("qn_calendar end")) {
				if (isParsedEnd) {
					return false; // duplicate
				}
				try {
					sdf.parse(span_node.getTextContent().trim());
				} catch (Exception e2) {
					return false;
				}
				isParsedEnd = true;
			} else if(span_node_item.getTextContent().equals("qn_calendar desc")) {
				if (isParsedDesc) {
					return false;
				}
				isParsedDesc = true;
			}
		}
		if (isParsedStart && isParsedEnd) { // Start and End are mandatory
			retVal = true;
		}
		return retVal;
	}

}
