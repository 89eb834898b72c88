/*
 * Extracts calendar entries from a parsed DOM. Each div carrying a qn_calendar attribute becomes a
 * CalendarTag, filled from its spans whose class is qn_calendar start, end or desc. Start and end
 * text is parsed into a date and stored as epoch milliseconds, and desc text becomes the event.
 * getWholeTextValueIn gathers a span's text through the recursive extractAllTextIn, and tryParse
 * tries several date formats in turn.
 */
package com.zendavel.qnote.utility;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalendarDomParser
{
	private Document doc = null;

	public CalendarDomParser(Document doc_)
	{
		this.doc = doc_;
	}

	/**
	 * Divs are visited in document order, and a div's nested spans are included because
	 * getElementsByTagName searches all descendants.
	 */
	public ArrayList<Parameter.CalendarTag> getScheduleListWithDoc()
	{
		ArrayList<Parameter.CalendarTag> calendarTagList = new ArrayList<Parameter.CalendarTag>();
		NodeList divnodeList = null;
		Element div = null;

		divnodeList = doc.getElementsByTagName("div");

		for(int i = 0; i < divnodeList.getLength(); i++)
		{
			// Holds the date from the latest start or end span of this div; it stays null if the
			// div has neither.
			Date dt = null;
			// Set when a start or end span fails to parse, which drops the whole div.
			boolean b_continue = false;
			div = (Element) divnodeList.item(i);

			NamedNodeMap attrs = div.getAttributes();
			Node nodeAttr = attrs.getNamedItem("qn_calendar");

			if(nodeAttr != null)
			{
				Parameter.CalendarTag calTag = new Parameter.CalendarTag();

				NodeList spans = div.getElementsByTagName("span");
				for(int j = 0; j < spans.getLength(); j++)
				{
					Node span = spans.item(j);
					String spanClass;
					NamedNodeMap spanAttr = span.getAttributes();
					Node nodeClass = spanAttr.getNamedItem("class");
					spanClass = nodeClass.getNodeValue();

					// Class matching ignores case but needs the exact two-word value, so a span
					// with extra classes does not match.
					if(spanClass.equalsIgnoreCase("qn_calendar start"))
					{
						String m_starttime = getWholeTextValueIn((Element)span);
						dt = tryParse(m_starttime);
						if(dt != null)
						{
							long stime = dt.getTime();
							calTag.startTime = stime;
							Log.d("calen", calTag.startTime + "");
						}
						else
						{
							b_continue = true;
						}

					}
					if(spanClass.equalsIgnoreCase("qn_calendar end"))
					{
						String endtime = getWholeTextValueIn((Element)span);

						dt = tryParse(endtime);
						if(dt != null)
						{
							long etime = dt.getTime();
							calTag.endTime = etime;
						}
						else
						{
							b_continue = true;
						}
					}
					if(spanClass.equalsIgnoreCase("qn_calendar desc"))
					{
						String srcContent = getWholeTextValueIn((Element)span);
						calTag.event = srcContent;
						Log.d("calen", srcContent + "");
						Log.d("calen", calTag.endTime + "");
						Log.d("calen", "\n===============================");
					}
				}
				// A div is kept only if no start or end failed and at least one of them parsed, so
				// a div with only a desc span is dropped.
				if(!b_continue && dt != null)
				{
					calendarTagList.add(calTag);
				}
			}
		}
		return calendarTagList;
	}

	private String getWholeTextValueIn(Element elm)
	{
		// One buffer is shared through the recursion, so nested text is appended in document
		// order.
		StringBuffer textcontent = new StringBuffer();
		return extractAllTextIn(elm, textcontent);
	}

	// returns the date of the first format that parses, or null
	private Date tryParse(String dateString)
	{
		Date date = null;
		// Tried in this order with the default locale and time zone. A dash-separated year-first
		// string matches the first format, and a slash-separated month-first string matches a
		// later one.
		String[] formatStrings =
		{
				"yyyy-MM-dd", "MM/dd/yy", "MM/dd/yyyy"
		};
		for(String formatString : formatStrings)
		{
			try
			{
				// parse accepts a string whose beginning matches the format, so text after the
				// date is ignored.
				date = new SimpleDateFormat(formatString).parse(dateString);
				break;
			}
			catch(ParseException e)
			{
			}
		}


		return date;
	}


	/**
	 * Depth-first: text nodes are appended directly and other children are descended into, so a
	 * span holding a, a bold b, then c yields abc.
	 */
	private String extractAllTextIn(Element elm, StringBuffer textcontent)
	{
		NodeList childNodes = elm.getChildNodes();

		for(int i = 0; i < childNodes.getLength(); i++)
		{
			Node node = childNodes.item(i);

			if(node.getNodeType() == Node.TEXT_NODE)
			{
				textcontent.append(node.getNodeValue());
			}
			else
			{
				extractAllTextIn((Element) node, textcontent);
			}
		}
		return textcontent.toString();
	}
}
