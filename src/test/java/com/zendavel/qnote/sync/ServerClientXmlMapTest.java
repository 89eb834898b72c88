package com.zendavel.qnote.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checklist rule of a page's trip to the server (cXmltoSXml) and back (sXmltoCXml), on the JVM's live DOM lists. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientXmlMapTest {

	/** Every item of a checklist and every part of an item's text make the trip both ways. */
	@Test
	public void checklistKeepsEveryItemAndItsWholeTextBothWays() {
		String client = "<body><ul>"
				+ "<div><input type=\"checkbox\" checked=\"checked\">Buy <b>fresh</b> milk</input></div>"
				+ "<div><input type=\"checkbox\">Buy bread</input></div></ul></body>";
		String server = ServerClientXmlMap.cXmltoSXml(client);
		assertEquals("<body><ul>"
				+ "<li class=\"qn_CheckItem_Selected\" qn_task=\"checked\">Buy <b>fresh</b> milk</li>"
				+ "<li class=\"qn_CheckItem_Normal\" qn_task=\"unchecked\">Buy bread</li></ul></body>", server);
		String check = "class=\"regular-checkbox big-checkbox\" disabled=\"disabled\" type=\"checkbox\"";
		assertEquals("<body><ul>"
				+ "<div><input checked=\"checked\" " + check + ">Buy <b>fresh</b> milk</input></div>"
				+ "<div><input " + check + ">Buy bread</input></div></ul></body>", ServerClientXmlMap.sXmltoCXml(server));
	}
}
