package com.zendavel.qnote.xmltransformer;

/**
 * One attribute of an editor element, e.g. an image's src or width.
 */
public class AttributePair {
	public String name;
	public String value;
}
