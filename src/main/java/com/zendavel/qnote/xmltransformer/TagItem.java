package com.zendavel.qnote.xmltransformer;

/**
 * One open element while XMLParser walks the XML. tag is 0 for an ordinary element and 6 for a
 * qn_calendar="event" block.
 */
class TagItem {
	public int tag = 0;
}
