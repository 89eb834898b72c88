/*
 * Parses XML from a file path or an in-memory string into a Document, creates empty Documents,
 * serializes a node to a single-line string, sets attributes, and moves a list of nodes under a
 * new element. Parse and creation failures are logged or dropped and come back as null, so callers
 * must check the returned Document. The three element builders move the given nodes rather than
 * copy them, so each node leaves its old parent.
 */
package com.zendavel.qnote.utility;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DomBuilder extends DomUtils{

	private final String charsetName = "UTF-8";
	
	public DomBuilder() {
		             
	}
	/**
	 * Parses the file at the given filesystem path. A missing file, an unreadable file or
	 * malformed XML is logged under the tag domBuild and yields null, and the stream is closed in
	 * the finally block even when parsing throws.
	 */
	public Document domBuild(String xmlURL) {
		   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	       Document documentXML = null;
	       try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				File	inputFile = new File(xmlURL);
				FileInputStream read = new FileInputStream(inputFile);
				try {
					documentXML = db.parse(read);
				} finally {
					read.close();
				}
				
			} catch (SAXException e) {
				Log.d("domBuild",""+e.getMessage());
			} catch (IOException e) {
				Log.d("domBuild",""+e.getMessage());
			} catch (ParserConfigurationException e) {
				Log.d("domBuild",""+e.getMessage());
			}
	       return documentXML;
	}
	public Document domBuildFromContent(String xmlStr){
		  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	       Document documentXML = null;
	       try {
				DocumentBuilder db = dbf.newDocumentBuilder();					
				// The string is encoded as UTF-8 bytes for the parser; a null xmlStr throws
				// NullPointerException here, and no catch clause handles it.
				ByteArrayInputStream xmlStream  = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
				documentXML = db.parse(xmlStream);
			} catch (DOMException e) {
				Log.d("domBuildFromContent", e.getMessage());
			} catch (SAXException e) {
				Log.d("domBuildFromContent", e.getMessage());
			} catch (IOException e) {
				Log.d("domBuildFromContent", e.getMessage());
			} catch (ParserConfigurationException e) {
				Log.d("domBuildFromContent", e.getMessage());
			}
			return documentXML;
	}
	/**
	 * Returns an empty Document with no root element, or null if the parser configuration fails.
	 */
	public Document createNewDomDocument(){
		Document document = null;
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			document = builder.newDocument();
		} catch (ParserConfigurationException e) {

		}
		return document;
	}

	public String domtoString(Node mElement){

		Source source = new DOMSource(mElement);      
		StringWriter stringWriter = new StringWriter();
		StreamResult result = new StreamResult(stringWriter);
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			Transformer transformer = factory.newTransformer();
			// No XML declaration is written, so the result holds only the node's own markup.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
     
			e.printStackTrace();
		} catch (TransformerException e) {
   
			e.printStackTrace();
		}
   
		// Every CR and LF is removed, including those inside text content, so a text node holding
		// x, a newline and y comes back as xy; after a transform error this is whatever was
		// written before the failure, possibly empty.
		String formatString = stringWriter.getBuffer().toString().replaceAll("\n|\r", "");
		if (formatString==null){
			formatString = stringWriter.toString().replaceAll("\n|\r", "");
		}

		return formatString;
	}

	/**
	 * Replaces any existing attribute of the same name. The node must be an Element, because
	 * getAttributes returns null for other node types and the final call then throws.
	 */
	public void setAttribute(Node node, String attName, String val) {
		NamedNodeMap attributes = node.getAttributes();
		Attr attNode = node.getOwnerDocument().createAttribute(attName);
		attNode.setNodeValue(val);
		attributes.setNamedItem(attNode);
	}
	public Element createNewElementAndSet(Document document,String tagName,NodeList datas){
		
		
		Element child = document.createElement(tagName);
		if (datas!=null){
			// Walking from the end and inserting each node first keeps the original order even
			// though the live NodeList shrinks as nodes move out: for A, B, C it inserts C, then B
			// before C, then A before B. The nodes must belong to document, or insertBefore throws
			// WRONG_DOCUMENT_ERR.
			for (int i = datas.getLength() - 1; i >= 0; i--){
				child.insertBefore(datas.item(i), child.getFirstChild());
			}
			return child;
		}
		
		return child;
	}
	/**
	 * Moves the nodes the same way as createNewElementAndSet; text nodes and other nodes take the
	 * same insertBefore call, and a null datas gives an empty element.
	 */
	public Element createNewServerChkBox(Document document,String tagName,NodeList datas){
		
		
		Element child = document.createElement(tagName);
		if (datas!=null){
			// Backwards, each node put first: a live list loses the node as it moves.
			for (int i = datas.getLength() - 1; i >= 0; i--){
				Node childOfChk = datas.item(i);
				if (childOfChk.getNodeType() == Node.TEXT_NODE){
					child.insertBefore(datas.item(i), child.getFirstChild());
				}else{
					child.insertBefore(datas.item(i), child.getFirstChild());
				}
				
			}
			return child;
		}
		
		return child;
	}
	public Element createNewClientChkbox(Document document,String tagName,NodeList datas){
		
		
		Element child = document.createElement(tagName);
		if (datas!=null){
			// Backwards, each node put first: a live list loses the node as it moves.
			for (int i = datas.getLength() - 1; i >= 0; i--){
				Node childNodeOfChk = datas.item(i);
				if (childNodeOfChk.getNodeType()==Node.TEXT_NODE){
					child.insertBefore(childNodeOfChk, child.getFirstChild());
				}else{
					child.insertBefore(childNodeOfChk, child.getFirstChild());
				}
				
			}
			return child;
		}
		
		return child;
	}
	
	

}
