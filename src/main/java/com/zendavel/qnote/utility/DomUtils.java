package com.zendavel.qnote.utility;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small DOM helpers shared by the XML readers.
 */
public class DomUtils {

	/**
	 * The first child of node that is an element, skipping text and comments; null if there is
	 * none.
	 */
	public static Node getFirstElement(Node node) {
		if (node == null) {
			return null;
		}
		Node child = node.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
			child = child.getNextSibling();
		}
		return child;
	}

	/**
	 * The attribute's value, or "" when the element does not have it.
	 */
	public static String getAttributeValue(Element element, String name) {
		return element.getAttribute(name);
	}
}
