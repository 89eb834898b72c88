/*
 * Walks an XML note body with SAX, collecting image attachments and checkbox entries into
 * caller-supplied lists while collapsing element text into a buffer. parser() registers this
 * object as the reader's content handler and parses the source string. startElement and endElement
 * forward to handleStartTag and handleEndTag, and characters appends whitespace-collapsed text.
 * The buffer is cleared at every tag boundary except while a checkbox input is open, so a
 * checkbox's content is the text gathered since the previous boundary. A stack holds one TagItem
 * per open element, so the end of a calendar block can reset the flags that decide which images
 * are kept.
 */
package com.zendavel.qnote.xmltransformer;

import android.text.SpannableStringBuilder;

import com.zendavel.qnote.utility.Parameter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class XMLParser implements ContentHandler{
	
	private XMLReader mReader;
	
	private ArrayList<Object> imgList;
	private ArrayList<Object> checkboxList;
	private ArrayList<Object> calendarList;
	
	private TagStack stack;
	private SpannableStringBuilder mSpannableStringBuilder;
	private String mSource;
	
	/**
	 * Bit set tested against Parameter's XML_PARSING_TYPE flags; a cleared bit turns off
	 * collecting that kind of entry.
	 */
	private int parsingType = -1;
	/**
	 * While true, tag boundaries leave the text buffer alone; it is set at a checkbox input's
	 * start and cleared at its end.
	 */
	private boolean bReserveText = false;
	/**
	 * bCalendar marks being inside a block with qn_calendar=event; bAddCalendarImg records that
	 * the first calendar icon in that block was already skipped.
	 */
	private boolean bCalendar = false;
	private boolean bAddCalendarImg = false;
	
	/**
	 * attachList must hold at least three entries, taken as the image, checkbox and calendar lists
	 * in that order; a null image or checkbox list turns off collecting that kind.
	 */
	public XMLParser(String source, XMLReader reader, ArrayList<Object> attachList[], int _parsingType) {
		mSource = source;
		this.mReader = reader;
		imgList = attachList[0];
		checkboxList = attachList[1];
		calendarList = attachList[2];
		mSpannableStringBuilder = new SpannableStringBuilder();
		stack = new TagStack();
		parsingType = _parsingType;
	}
	
	/**
	 * Returns true only when parsing ends without an IOException or SAXException; entries added to
	 * the lists before a failure stay there.
	 */
	public boolean parser(){
		boolean result = false;
		mReader.setContentHandler(this);
		try {
	      mReader.parse(new InputSource(new StringReader(mSource)));
	      result = true;
	   }catch (IOException e) {
	      return result;
	   }catch (SAXException e) { 
	      return result;
	   }
		return result;
	}
	
	
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		
	}
	
	private void handleStartTag(String tag, Attributes atts){
		TagItem item = new TagItem();
		if (tag.equalsIgnoreCase("div")
    			|| tag.equalsIgnoreCase("p")
    			|| tag.equalsIgnoreCase("h1")
    			|| tag.equalsIgnoreCase("h2")
    			|| tag.equalsIgnoreCase("h3")
    			|| tag.equalsIgnoreCase("h4")
    			|| tag.equalsIgnoreCase("h5")
    			|| tag.equalsIgnoreCase("h6")){
			// Only a block tag whose qn_calendar value is exactly event opens a calendar block;
			// its stack item gets tag 6 so the matching end tag can reset the flags.
			if (atts.getValue("qn_calendar") != null) {
    			String name = atts.getValue("qn_calendar");
    			if (name.equals("event")) {
       				bCalendar = true;
    				item.tag = 6;
    			}
    		}
    	}else if(tag.equalsIgnoreCase("ol")) {
    		
    	}else if(tag.equalsIgnoreCase("ul")){
    		
    	}else if(tag.equalsIgnoreCase("li")){
    		
    	}else if(tag.equalsIgnoreCase("a")){
    		
    	}else if((tag.equalsIgnoreCase("b")) ||
				(tag.equalsIgnoreCase("strong")) ||
				(tag.equalsIgnoreCase("em")) ||
				(tag.equalsIgnoreCase("cite")) ||
				(tag.equalsIgnoreCase("dfn")) ||
				(tag.equalsIgnoreCase("i")) ||
				(tag.equalsIgnoreCase("var")) ||
				(tag.equalsIgnoreCase("u")) ||
				(tag.equalsIgnoreCase("ins"))){
				
    	}else if (tag.equalsIgnoreCase("span")){
    		
    	}else if (tag.equalsIgnoreCase("input")){
    		// Every input element adds an entry, but bCheck is set only when type is checkbox, and
    		// it depends only on whether a checked attribute is present, whatever its value.
    		if ((parsingType & Parameter.XML_PARSING_TYPE_GET_CHECKBOX) > 0) {
    			if (checkboxList != null) {
    				Parameter.CheckboxTag checkboxTag = new Parameter.CheckboxTag();
    				String checked = atts.getValue("checked");
    				String type = atts.getValue("type");
    				if(type.equals("checkbox")){
        				if (checked != null) {
        					checkboxTag.bCheck = true;
        				}else{
        					checkboxTag.bCheck = false;
        				}
        			}
    				checkboxList.add(checkboxTag);
    				// Keeps the buffered text for the end tag. Tracing <div>Buy<input
    				// type="checkbox"/></div>: the div start clears the buffer and Buy is
    				// appended. The input start keeps it, and the input end stores Buy as the
    				// entry's content.
    				bReserveText = true;
    			}
    		}
    	}else if (tag.equalsIgnoreCase("br")){
    		
    	}else if(tag.equalsIgnoreCase("img") || tag.equalsIgnoreCase("image")){
    		if((parsingType & Parameter.XML_PARSING_TYPE_GET_IMAGE) > 0 && imgList != null){
    			if (atts.getValue("src") != null) {
    				// Each image with a src is added as an unattached entry of type 1. The
    				// exception is the first qn_calendar.png icon inside a calendar block, which
    				// only sets bAddCalendarImg; a second icon in that block is added.
    				if (!bCalendar || bAddCalendarImg || !atts.getValue("src").equals("file:///android_asset/qn_calendar.png")) {
	    				Parameter.AttachTag attach = new Parameter.AttachTag();
						attach.path = atts.getValue("src");
						attach.type = 1;
						attach.bAttached=false;
						imgList.add(attach);
    				}else if(bCalendar && !bAddCalendarImg && atts.getValue("src").equals("file:///android_asset/qn_calendar.png")){
    					bAddCalendarImg = true;
    				}
    			}
    		}
    	}
		
		// Any tag start ends the current text run unless a checkbox is collecting.
		if (bReserveText == false) {
			mSpannableStringBuilder.clear();
		}
		// One item is pushed per start tag, so each end tag pops exactly one.
		stack.push(item);
	}
	
	private void handleEndTag(String tag){
		TagItem item;
		if (tag.equalsIgnoreCase("div")
    			|| tag.equalsIgnoreCase("p")
    			|| tag.equalsIgnoreCase("h1")
    			|| tag.equalsIgnoreCase("h2")
    			|| tag.equalsIgnoreCase("h3")
    			|| tag.equalsIgnoreCase("h4")
    			|| tag.equalsIgnoreCase("h5")
    			|| tag.equalsIgnoreCase("h6")){
				
    	}else if(tag.equalsIgnoreCase("ol")) {
    		
    	}else if(tag.equalsIgnoreCase("ul")){
    		
    	}else if(tag.equalsIgnoreCase("li")){
    		
    	}else if(tag.equalsIgnoreCase("a")){
    		
    	}else if((tag.equalsIgnoreCase("b")) ||
				(tag.equalsIgnoreCase("strong")) ||
				(tag.equalsIgnoreCase("em")) ||
				(tag.equalsIgnoreCase("cite")) ||
				(tag.equalsIgnoreCase("dfn")) ||
				(tag.equalsIgnoreCase("i")) ||
				(tag.equalsIgnoreCase("var")) ||
				(tag.equalsIgnoreCase("u")) ||
				(tag.equalsIgnoreCase("ins"))){

    	}else if (tag.equalsIgnoreCase("span")){
    		
    	}else if (tag.equalsIgnoreCase("input")){
    		if ((parsingType & Parameter.XML_PARSING_TYPE_GET_CHECKBOX) > 0) {
    			if (checkboxList != null) {
    				// The content goes to the last entry in the list, which is the one this
    				// input's start tag added when inputs do not nest.
    				Parameter.CheckboxTag checkboxTag = (Parameter.CheckboxTag) checkboxList.get(checkboxList.size()-1);
    				if (checkboxTag != null) {
    					checkboxTag.content = mSpannableStringBuilder.toString();
					}
    				bReserveText = false;
    			}
    		}
    	}else if (tag.equalsIgnoreCase("br")){
    		
    	}
		if (bReserveText == false) {
			mSpannableStringBuilder.clear();
		}
		// topItem is the item pushed by this element's start, so only the calendar block's own
		// end, not that of an element nested in it, resets the flags.
		item = stack.topItem;
		
		if (item.tag == 6) {
			bAddCalendarImg = false;
			bCalendar = false;
		}
		
		stack.pop();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Tags are matched on localName; qName is not consulted.
		handleStartTag(localName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		handleEndTag(localName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Collapses each run of spaces and newlines to one space, and drops that space when the
		// text before it is empty or already ends in a space or newline. For buffer "ab" and chunk
		// "  c\n\nd", the first space is kept and the second dropped. The newline pair becomes one
		// space, giving "ab c d". Tabs and other whitespace pass through unchanged.
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char newline = ch[i + start];
			if((newline == ' ') || (newline == '\n') ){
				
				if(out.length() == 0){
					int length1 = mSpannableStringBuilder.length();
					newline = '\n';
					if (length1 != 0) {
						newline = mSpannableStringBuilder.charAt(length1 - 1);
					}
					
				}else{
					newline = out.charAt(out.length()-1);
				
				}
				if ((newline != ' ') && (newline != '\n'))
					out.append(' ');

			}else{
				out.append(newline);
			}
		}
		mSpannableStringBuilder.append(out);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// Whitespace the document marks as ignorable carries no text, so it is dropped.
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

}
