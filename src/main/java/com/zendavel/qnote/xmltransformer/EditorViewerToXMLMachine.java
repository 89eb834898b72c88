package com.zendavel.qnote.xmltransformer;

import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.graphics.Typeface;

import com.zendavel.qnote.editor.CalendarDescSapn;
import com.zendavel.qnote.editor.CalendarEndSapn;
import com.zendavel.qnote.editor.CalendarSapn;
import com.zendavel.qnote.editor.CalendarStartSapn;
import com.zendavel.qnote.editor.QNoteEditorEditItemLayout;
import com.zendavel.qnote.editor.QNoteEditorPageLayout;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.Parameter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Writes the rows of the editor page as the page's client XML, the form that
 * XMLToEditorViewerMachine reads and ServerClientXmlMap.cXmltoSXml turns into server HTML:
 * <body>, a div per text row (indent as padding-left), lists as ul/ol with li, checkboxes as
 * <div><input type="checkbox" ...>text</input></div> inside a ul, images as <div><img .../></div>,
 * calendar lines as <div qn_calendar="event" class="qn_calendar" calendar_id="..."> with the
 * start, end and desc spans, and bold, italic and underline as b, i and u.
 */
public class EditorViewerToXMLMachine {

	private QNoteEditorPageLayout pageLayout;
	// The page's attachments. They are stored as their own rows, not in the XML.
	private ArrayList<Parameter.AttachTag> attachList;
	private ArrayList<Parameter.CalendarTag> calendarList;

	private StringBuilder xml = new StringBuilder();
	private String editorXml = "<body></body>";

	/**
	 * An open ul or ol. type is the row kind it holds (1 checkbox, 2 numbered, 3 bullet); an open
	 * item (li, or the div of a checkbox) takes the lists nested under it.
	 */
	private static class ListFrame {
		int type;
		int level;
		boolean itemOpen = false;
	}

	private ArrayList<ListFrame> lists = new ArrayList<ListFrame>();

	public EditorViewerToXMLMachine(QNoteEditorPageLayout pageLayout, ArrayList<Parameter.AttachTag> attachList,
			ArrayList<Parameter.CalendarTag> calendarList) {
		this.pageLayout = pageLayout;
		this.attachList = attachList;
		this.calendarList = calendarList;
	}

	/**
	 * Builds the XML from the rows, in their order. Every calendar line found is added to the
	 * calendar list; a calendar line without an id gets a new one.
	 */
	public void viewTraverse() {
		xml.setLength(0);
		lists.clear();
		xml.append("<body>");
		for (int i = 0; i < pageLayout.getChildCount(); i++) {
			QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) pageLayout.getChildAt(i);
			int type = item.getEditItemType();
			switch (type) {
			case 1:
			case 2:
			case 3:
				openListItem(type, Math.max(item.getLevel(), 1));
				if (type == 1) {
					xml.append("<input type=\"checkbox\" class=\"regular-checkbox big-checkbox\" disabled=\"disabled\"");
					if (item.getChecked()) {
						xml.append(" checked=\"checked\"");
					}
					if (item.getTaskID() != null) {
						xml.append(" task_id=\"").append(escape(item.getTaskID())).append("\"");
					}
					xml.append(">");
					writeContent(item, 0);
					xml.append("</input>");
				} else {
					writeContent(item, 0);
				}
				break;
			case 4:
				closeLists(0);
				xml.append("<div>");
				writeImage(item);
				writeText(item.getTextContent());
				xml.append("</div>");
				break;
			default:
				closeLists(0);
				writeContent(item, Math.max(item.getLevel(), 0));
				break;
			}
		}
		closeLists(0);
		xml.append("</body>");
		editorXml = xml.toString();
	}

	public String getEditorXml() {
		return editorXml;
	}

	/**
	 * Writes a row's text. A text row (indent given) is its own div; inside a list item the text
	 * is written as it is. A calendar line becomes its calendar div.
	 */
	private void writeContent(QNoteEditorEditItemLayout item, int indent) {
		Spanned text = item.getTextContent();
		boolean textRow = item.getEditItemType() == 0;
		String style = indent > 0 ? " style=\"padding-left: " + (indent * XMLToEditorViewerMachine.INDENT_PX) + "px;\"" : "";
		if (item.isCalendar() && text != null && addCalendar(item, text)) {
			xml.append("<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"").append(escape(item.getCalendarID())).append("\"");
			xml.append(textRow ? style : "").append(">");
			writeCalendar(text);
			xml.append("</div>");
		} else if (textRow) {
			xml.append("<div").append(style).append(">");
			if (text == null || text.length() == 0) {
				xml.append("<br/>");
			} else {
				writeText(text);
			}
			xml.append("</div>");
		} else {
			writeText(text);
		}
	}

	/**
	 * Reads the calendar line's parts back from its marker spans into a CalendarTag. Returns false,
	 * adding nothing, when the start (or, for a timed line, the end) is not a date.
	 */
	private boolean addCalendar(QNoteEditorEditItemLayout item, Spanned text) {
		String start = null;
		String end = null;
		String desc = "";
		CalendarSapn[] spans = text.getSpans(0, text.length(), CalendarSapn.class);
		for (int i = 0; i < spans.length; i++) {
			String part = text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString().trim();
			if (spans[i] instanceof CalendarStartSapn) {
				start = part;
			} else if (spans[i] instanceof CalendarEndSapn) {
				end = part;
			} else if (spans[i] instanceof CalendarDescSapn) {
				desc = part;
			}
		}
		if (start == null) {
			return false;
		}
		Parameter.CalendarTag tag = new Parameter.CalendarTag();
		Date startDate = parseDate(start, "yyyy-MM-dd HH:mm");
		if (startDate != null) {
			Date endDate = end == null ? null : parseDate(end, "yyyy-MM-dd HH:mm");
			if (endDate == null) {
				return false;
			}
			tag.startTime = startDate.getTime();
			tag.endTime = endDate.getTime();
			tag.allDay = false;
		} else {
			// A date alone is an all-day event, 00:00 to 23:59 of that day.
			startDate = parseDate(start, "yyyy-MM-dd");
			if (startDate == null) {
				return false;
			}
			tag.startTime = startDate.getTime();
			tag.endTime = startDate.getTime() + (23 * 60 + 59) * 60 * 1000L;
			tag.allDay = true;
		}
		tag.event = desc;
		if (item.getCalendarID() == null) {
			item.setCalendarID(MD5Enc.genMD5ID(pageLayout.getContext()));
		}
		tag.calID = item.getCalendarID();
		if (calendarList != null) {
			calendarList.add(tag);
		}
		return true;
	}

	/**
	 * The whole text must match the pattern.
	 */
	private static Date parseDate(String text, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(text, pos);
		if (date == null || pos.getIndex() != text.length()) {
			return null;
		}
		return date;
	}

	private void writeCalendar(Spanned text) {
		int len = text.length();
		for (int i = 0; i < len;) {
			int next = text.nextSpanTransition(i, len, CalendarSapn.class);
			String cls = null;
			CalendarSapn[] spans = text.getSpans(i, next, CalendarSapn.class);
			for (int j = 0; j < spans.length; j++) {
				if (text.getSpanStart(spans[j]) >= next || text.getSpanEnd(spans[j]) <= i) {
					continue;
				}
				if (spans[j] instanceof CalendarStartSapn) {
					cls = "qn_calendar start";
				} else if (spans[j] instanceof CalendarEndSapn) {
					cls = "qn_calendar end";
				} else if (spans[j] instanceof CalendarDescSapn) {
					cls = "qn_calendar desc";
				}
			}
			if (cls != null) {
				xml.append("<span class=\"").append(cls).append("\">");
			}
			appendEscapedText(text, i, next);
			if (cls != null) {
				xml.append("</span>");
			}
			i = next;
		}
	}

	/**
	 * Writes the text in runs of the same style, each run inside its b, i and u tags.
	 */
	private void writeText(Spanned text) {
		if (text == null) {
			return;
		}
		int len = text.length();
		for (int i = 0; i < len;) {
			int next = text.nextSpanTransition(i, len, CharacterStyle.class);
			boolean bold = false;
			boolean italic = false;
			boolean underline = false;
			CharacterStyle[] spans = text.getSpans(i, next, CharacterStyle.class);
			for (int j = 0; j < spans.length; j++) {
				// Spans outside the run and the keyboard's composing marks do not count.
				if (text.getSpanStart(spans[j]) >= next || text.getSpanEnd(spans[j]) <= i
						|| (text.getSpanFlags(spans[j]) & Spanned.SPAN_COMPOSING) != 0) {
					continue;
				}
				if (spans[j] instanceof StyleSpan) {
					int s = ((StyleSpan) spans[j]).getStyle();
					if ((s & Typeface.BOLD) != 0) {
						bold = true;
					}
					if ((s & Typeface.ITALIC) != 0) {
						italic = true;
					}
				} else if (spans[j] instanceof UnderlineSpan) {
					underline = true;
				}
			}
			xml.append(bold ? "<b>" : "").append(italic ? "<i>" : "").append(underline ? "<u>" : "");
			appendEscapedText(text, i, next);
			xml.append(underline ? "</u>" : "").append(italic ? "</i>" : "").append(bold ? "</b>" : "");
			i = next;
		}
	}

	/**
	 * Escapes text[start, end). A space that HTML would fold away (at the row's start or end, or
	 * after another space) is written as a non-breaking space, so it comes back when read.
	 */
	private void appendEscapedText(Spanned text, int start, int end) {
		int len = text.length();
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				xml.append("&amp;");
				break;
			case '<':
				xml.append("&lt;");
				break;
			case '>':
				xml.append("&gt;");
				break;
			case '"':
				xml.append("&quot;");
				break;
			case '\n':
				xml.append("<br/>");
				break;
			case ' ':
			case '\t':
				if (i == 0 || i == len - 1 || text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\t' || text.charAt(i - 1) == '\n') {
					xml.append("&#160;");
				} else {
					xml.append(' ');
				}
				break;
			default:
				// Characters XML cannot hold are left out.
				if (c >= 0x20 || c == '\r') {
					if (c != '\r') {
						xml.append(c);
					}
				}
				break;
			}
		}
	}

	/**
	 * The img with the attributes the row was read with (or given when it was added); the src
	 * falls back to the row's image url.
	 */
	private void writeImage(QNoteEditorEditItemLayout item) {
		xml.append("<img");
		boolean hasSrc = false;
		Object attrs = item.getTag(R.string.img_attribute);
		if (attrs instanceof ArrayList) {
			ArrayList<?> list = (ArrayList<?>) attrs;
			for (int i = 0; i < list.size(); i++) {
				AttributePair pair = (AttributePair) list.get(i);
				if (pair.name == null || pair.value == null) {
					continue;
				}
				if (pair.name.equals("src")) {
					hasSrc = true;
				}
				xml.append(" ").append(pair.name).append("=\"").append(escape(pair.value)).append("\"");
			}
		}
		if (!hasSrc && item.getTag(R.string.img_url) != null) {
			xml.append(" src=\"").append(escape((String) item.getTag(R.string.img_url))).append("\"");
		}
		xml.append("/>");
	}

	/**
	 * Opens the list item for a row of the given kind and level: lists deeper than the level
	 * are closed, a list of another kind on the level is closed, and new lists are opened (inside
	 * the item above, when there is one) until the level is reached.
	 */
	private void openListItem(int type, int level) {
		closeLists(level);
		ListFrame top = topList();
		if (top != null && top.level == level) {
			if (top.type == type) {
				closeItem(top);
			} else {
				closeList();
			}
		}
		top = topList();
		int base = top == null ? 0 : top.level;
		for (int l = base + 1; l <= level; l++) {
			ListFrame frame = new ListFrame();
			frame.type = type;
			frame.level = l;
			xml.append(type == 2 ? "<ol>" : "<ul>");
			lists.add(frame);
		}
		top = topList();
		xml.append(type == 1 ? "<div>" : "<li>");
		top.itemOpen = true;
	}

	/**
	 * Closes every list deeper than level; 0 closes them all.
	 */
	private void closeLists(int level) {
		while (topList() != null && topList().level > level) {
			closeList();
		}
	}

	private void closeList() {
		ListFrame top = topList();
		closeItem(top);
		xml.append(top.type == 2 ? "</ol>" : "</ul>");
		lists.remove(lists.size() - 1);
	}

	private void closeItem(ListFrame frame) {
		if (frame.itemOpen) {
			xml.append(frame.type == 1 ? "</div>" : "</li>");
			frame.itemOpen = false;
		}
	}

	private ListFrame topList() {
		return lists.isEmpty() ? null : lists.get(lists.size() - 1);
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
