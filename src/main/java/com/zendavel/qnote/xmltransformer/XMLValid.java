package com.zendavel.qnote.xmltransformer;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks that page XML is well formed by reading it through the given SAX reader.
 */
class XMLValid extends DefaultHandler {

	private XMLReader mReader;
	private String mSource;

	public XMLValid(String source, XMLReader reader) {
		mSource = source;
		mReader = reader;
	}

	/**
	 * True only if the whole source parses without an IO or SAX error.
	 */
	public boolean check() {
		mReader.setContentHandler(this);
		mReader.setErrorHandler(this);
		try {
			mReader.parse(new InputSource(new StringReader(mSource)));
			return true;
		} catch (IOException e) {
			return false;
		} catch (SAXException e) {
			return false;
		}
	}
}
