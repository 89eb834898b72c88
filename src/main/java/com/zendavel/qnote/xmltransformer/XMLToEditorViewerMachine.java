package com.zendavel.qnote.xmltransformer;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qnote.editor.CalendarDescSapn;
import com.zendavel.qnote.editor.CalendarEndSapn;
import com.zendavel.qnote.editor.CalendarStartSapn;
import com.zendavel.qnote.editor.QNoteEditorEditItemLayout;
import com.zendavel.qnote.editor.QNoteEditorPageLayout;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.Parameter;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns a page's client XML (a body of div/p rows, ul/ol lists, checkbox divs
 * <div><input type="checkbox">text</input></div>, calendar divs with qn_calendar="event",
 * img, and b/i/u styles) into the rows of the editor page. EditorViewerToXMLMachine writes the
 * same form back.
 */
public class XMLToEditorViewerMachine {

	// Row kinds, the same codes as QNoteEditorEditItemLayout.getEditItemType().
	private static final int ROW_TEXT = 0;
	private static final int ROW_CHECKBOX = 1;
	private static final int ROW_NUMBER = 2;
	private static final int ROW_BULLET = 3;
	private static final int ROW_IMAGE = 4;

	// Inline styles that are turned into spans.
	private static final int STYLE_BOLD = 1;
	private static final int STYLE_ITALIC = 2;
	private static final int STYLE_UNDERLINE = 3;
	private static final int STYLE_CAL_START = 4;
	private static final int STYLE_CAL_END = 5;
	private static final int STYLE_CAL_DESC = 6;

	// The colour CalendarFragment gives the parts of a calendar line.
	private static final int CALENDAR_COLOR = 0xFFCC0033;

	// One indent level of a text row is written as this many pixels of padding-left.
	static final int INDENT_PX = 30;

	private static final String[] BLOCK_TAGS = { "body", "html", "div", "p", "h1", "h2", "h3", "h4", "h5", "h6",
			"blockquote", "pre", "address", "center", "section", "article", "header", "footer", "hr", "dl", "dt", "dd" };
	private static final String[] SKIP_TAGS = { "head", "title", "style", "script", "meta", "link" };
	// Content the editor rows cannot hold. A page with it is not converted, so saving cannot drop it.
	private static final String[] UNSUPPORTED_TAGS = { "iframe", "object", "embed", "video", "audio", "table",
			"select", "textarea", "canvas", "svg" };

	private static class Row {
		int type = ROW_TEXT;
		int level = 0;
		SpannableStringBuilder text = null;
		boolean checked = false;
		String taskID = null;
		boolean calendar = false;
		String calendarID = null;
		ArrayList<AttributePair> imgAttrs = null;
		String imgSrc = null;
	}

	/**
	 * The list item or checkbox being read. Its first row takes its kind; later rows inside it
	 * are text rows on its level.
	 */
	private static class ItemContext {
		int type;
		int level;
		boolean checked = false;
		String taskID = null;
		boolean used = false;
	}

	private static class OpenStyle {
		int style;
		int start;
	}

	private ArrayList<Row> rows = new ArrayList<Row>();
	private ArrayList<OpenStyle> openStyles = new ArrayList<OpenStyle>();
	private ArrayList<Parameter.AttachTag> attachList;
	private SpannableStringBuilder current = new SpannableStringBuilder();
	private boolean pendingSpace = false;
	private ItemContext itemContext = null;
	private int listDepth = 0;
	private boolean orderedList = false;
	private int indentLevel = 0;
	private boolean inCalendar = false;
	private String calendarID = null;
	private boolean bUnsupported = false;

	private XMLToEditorViewerMachine(ArrayList<Parameter.AttachTag> attachList) {
		this.attachList = attachList;
	}

	/**
	 * Adds the rows of xml to the end of pageLayout, and each image found to attachList (as an
	 * inline image, type 1, not attached). Null or blank xml adds nothing. Returns false, adding
	 * nothing, when the xml does not parse or holds content the rows cannot keep.
	 */
	public static boolean convert(String xml, QNoteEditorPageLayout pageLayout, ArrayList<Parameter.AttachTag> attachList) {
		if (xml == null || xml.trim().equals("")) {
			return true;
		}
		DomBuilder domBuilder = new DomBuilder();
		Document doc = domBuilder.domBuildFromContent(xml);
		if (doc == null) {
			// A fragment without one root, or with HTML's &nbsp;, is read inside a body.
			doc = domBuilder.domBuildFromContent("<body>" + xml.replace("&nbsp;", "&#160;") + "</body>");
		}
		if (doc == null || doc.getDocumentElement() == null) {
			DebugLog.log("XMLToEditorViewerMachine: content does not parse");
			return false;
		}

		XMLToEditorViewerMachine machine = new XMLToEditorViewerMachine(attachList);
		machine.handleElement(doc.getDocumentElement());
		machine.flush(false);
		if (machine.bUnsupported) {
			DebugLog.log("XMLToEditorViewerMachine: content has parts the editor cannot hold");
			return false;
		}
		machine.addRows(pageLayout);
		return true;
	}

	private void addRows(QNoteEditorPageLayout pageLayout) {
		LayoutInflater inflater = LayoutInflater.from(pageLayout.getContext());
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			QNoteEditorEditItemLayout item;
			switch (row.type) {
			case ROW_IMAGE:
				item = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_img, null);
				item.setTag(R.string.img_attribute, row.imgAttrs);
				item.setTag(R.string.img_url, row.imgSrc);
				break;
			case ROW_CHECKBOX:
				item = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_checkbox, null);
				break;
			case ROW_NUMBER:
				item = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_numbullet, null);
				break;
			case ROW_BULLET:
				item = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_bullet, null);
				break;
			default:
				item = (QNoteEditorEditItemLayout) inflater.inflate(R.layout.edit_item_edittext, null);
				break;
			}
			item.itemInit();
			if (row.type != ROW_IMAGE) {
				item.setTextContent(row.text);
			}
			item.setLevel(row.level);
			if (row.calendar) {
				// The calendar mark must show before the id can be set.
				item.setCalendarEditText(true);
				item.setCalendarID(row.calendarID);
			}
			if (row.type == ROW_CHECKBOX) {
				item.setChecked(row.checked);
				item.setTaskID(row.taskID);
			}
			pageLayout.handleAddedItem(item, pageLayout.getChildCount(), -1);
		}
	}

	private void walk(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			switch (child.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				appendText(child.getNodeValue());
				break;
			case Node.ELEMENT_NODE:
				handleElement((Element) child);
				break;
			default:
				break;
			}
		}
	}

	private void handleElement(Element e) {
		String tag = e.getTagName().toLowerCase(Locale.US);
		if (isOneOf(tag, SKIP_TAGS)) {
			return;
		}
		if (isOneOf(tag, UNSUPPORTED_TAGS)) {
			bUnsupported = true;
			return;
		}
		if (tag.equals("img") || tag.equals("image")) {
			handleImage(e);
		} else if (tag.equals("br")) {
			flush(true);
		} else if (tag.equals("input")) {
			if (e.getAttribute("type").equalsIgnoreCase("checkbox")) {
				String checked = e.hasAttribute("checked") ? e.getAttribute("checked") : null;
				// As in ServerClientXmlMap: an absent attribute or "false" means unchecked.
				boolean isChecked = checked != null && !checked.equalsIgnoreCase("false");
				String taskID = e.hasAttribute("task_id") ? e.getAttribute("task_id") : null;
				handleItem(e, ROW_CHECKBOX, Math.max(listDepth, 1), isChecked, taskID);
			} else {
				bUnsupported = true;
			}
		} else if (tag.equals("ul") || tag.equals("ol")) {
			flush(false);
			boolean savedOrdered = orderedList;
			orderedList = tag.equals("ol");
			listDepth++;
			walk(e);
			flush(false);
			listDepth--;
			orderedList = savedOrdered;
		} else if (tag.equals("li")) {
			handleItem(e, orderedList ? ROW_NUMBER : ROW_BULLET, Math.max(listDepth, 1), false, null);
		} else if (isOneOf(tag, BLOCK_TAGS)) {
			handleBlock(e);
		} else {
			handleInline(e, tag);
		}
	}

	private void handleBlock(Element e) {
		flush(false);
		int before = rows.size();
		int savedIndent = indentLevel;
		indentLevel += getIndent(e.getAttribute("style"));
		boolean calendar = !inCalendar && e.getAttribute("qn_calendar").equals("event");
		if (calendar) {
			inCalendar = true;
			calendarID = e.hasAttribute("calendar_id") ? e.getAttribute("calendar_id") : null;
		}
		walk(e);
		// A block that gave no row, such as <div></div>, is an empty line; an empty body is no
		// line at all.
		String tag = e.getTagName().toLowerCase(Locale.US);
		flush(rows.size() == before && !tag.equals("body") && !tag.equals("html") && !tag.equals("hr"));
		if (calendar) {
			inCalendar = false;
			calendarID = null;
		}
		indentLevel = savedIndent;
	}

	private void handleItem(Element e, int type, int level, boolean checked, String taskID) {
		flush(false);
		ItemContext saved = itemContext;
		itemContext = new ItemContext();
		itemContext.type = type;
		itemContext.level = level;
		itemContext.checked = checked;
		itemContext.taskID = taskID;
		int before = rows.size();
		walk(e);
		// An empty item still is a row.
		flush(rows.size() == before);
		itemContext = saved;
	}

	private void handleImage(Element e) {
		String src = e.getAttribute("src");
		// The calendar icon inside a calendar line is drawn by the row itself.
		if (inCalendar && src.endsWith("qn_calendar.png")) {
			return;
		}
		flush(false);
		Row row = new Row();
		row.type = ROW_IMAGE;
		row.level = 0;
		row.imgSrc = src.equals("") ? null : src;
		row.imgAttrs = new ArrayList<AttributePair>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			AttributePair pair = new AttributePair();
			pair.name = attrs.item(i).getNodeName();
			pair.value = attrs.item(i).getNodeValue();
			row.imgAttrs.add(pair);
		}
		rows.add(row);

		if (attachList != null && row.imgSrc != null) {
			Parameter.AttachTag attach = new Parameter.AttachTag();
			attach.path = row.imgSrc;
			attach.type = 1;
			attach.bAttached = false;
			attachList.add(attach);
		}
	}

	private void handleInline(Element e, String tag) {
		ArrayList<Integer> styles = new ArrayList<Integer>();
		if (tag.equals("b") || tag.equals("strong")) {
			styles.add(STYLE_BOLD);
		} else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("dfn") || tag.equals("var")) {
			styles.add(STYLE_ITALIC);
		} else if (tag.equals("u") || tag.equals("ins")) {
			styles.add(STYLE_UNDERLINE);
		}
		String css = e.getAttribute("style").toLowerCase(Locale.US).replace(" ", "");
		if (css.contains("font-weight:bold") || css.contains("font-weight:bolder") || css.contains("font-weight:700")
				|| css.contains("font-weight:800") || css.contains("font-weight:900")) {
			styles.add(STYLE_BOLD);
		}
		if (css.contains("font-style:italic")) {
			styles.add(STYLE_ITALIC);
		}
		if (css.contains("text-decoration:underline")) {
			styles.add(STYLE_UNDERLINE);
		}
		if (inCalendar) {
			String cls = e.getAttribute("class").trim();
			if (cls.equalsIgnoreCase("qn_calendar start")) {
				styles.add(STYLE_CAL_START);
			} else if (cls.equalsIgnoreCase("qn_calendar end")) {
				styles.add(STYLE_CAL_END);
			} else if (cls.equalsIgnoreCase("qn_calendar desc")) {
				styles.add(STYLE_CAL_DESC);
			}
		}

		if (styles.size() > 0 && pendingSpace && current.length() > 0) {
			// A space before the styled text stays outside its span.
			current.append(' ');
			pendingSpace = false;
		}
		int first = openStyles.size();
		for (int i = 0; i < styles.size(); i++) {
			OpenStyle open = new OpenStyle();
			open.style = styles.get(i);
			open.start = current.length();
			openStyles.add(open);
		}
		walk(e);
		for (int i = openStyles.size() - 1; i >= first; i--) {
			OpenStyle open = openStyles.remove(i);
			applyStyle(open.style, open.start, current.length());
		}
	}

	/**
	 * Runs of white space count as one space; a row drops them at its start and end. A
	 * non-breaking space is kept as a plain space.
	 */
	private void appendText(String text) {
		if (text == null) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f') {
				pendingSpace = true;
				continue;
			}
			if (c == '\u00A0') {
				c = ' ';
			}
			if (pendingSpace && current.length() > 0) {
				current.append(' ');
			}
			pendingSpace = false;
			current.append(c);
		}
	}

	/**
	 * Ends the current row. It becomes a row when it has text or force is set.
	 */
	private void flush(boolean force) {
		if (current.length() > 0 || force) {
			for (int i = 0; i < openStyles.size(); i++) {
				OpenStyle open = openStyles.get(i);
				applyStyle(open.style, open.start, current.length());
			}
			emitRow();
		}
		for (int i = 0; i < openStyles.size(); i++) {
			openStyles.get(i).start = 0;
		}
		current = new SpannableStringBuilder();
		pendingSpace = false;
	}

	private void emitRow() {
		Row row = new Row();
		if (itemContext != null) {
			row.level = itemContext.level;
			if (!itemContext.used) {
				row.type = itemContext.type;
				row.checked = itemContext.checked;
				row.taskID = itemContext.taskID;
				itemContext.used = true;
			}
		} else {
			row.level = indentLevel;
		}
		row.text = current;
		row.calendar = inCalendar;
		row.calendarID = calendarID;
		rows.add(row);
	}

	private void applyStyle(int style, int start, int end) {
		if (end <= start) {
			return;
		}
		int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
		switch (style) {
		case STYLE_BOLD:
			current.setSpan(new QNoteEditorEditItemLayout.ChineseStyleSpan(Typeface.BOLD), start, end, flag);
			break;
		case STYLE_ITALIC:
			current.setSpan(new QNoteEditorEditItemLayout.ChineseStyleSpan(Typeface.ITALIC), start, end, flag);
			break;
		case STYLE_UNDERLINE:
			current.setSpan(new UnderlineSpan(), start, end, flag);
			break;
		case STYLE_CAL_START:
			current.setSpan(new ForegroundColorSpan(CALENDAR_COLOR), start, end, flag);
			current.setSpan(new CalendarStartSapn(), start, end, flag);
			break;
		case STYLE_CAL_END:
			current.setSpan(new ForegroundColorSpan(CALENDAR_COLOR), start, end, flag);
			current.setSpan(new CalendarEndSapn(), start, end, flag);
			break;
		case STYLE_CAL_DESC:
			current.setSpan(new UnderlineSpan(), start, end, flag);
			current.setSpan(new ForegroundColorSpan(CALENDAR_COLOR), start, end, flag);
			current.setSpan(new CalendarDescSapn(), start, end, flag);
			break;
		default:
			break;
		}
	}

	/**
	 * Indent levels of a block from its padding-left or margin-left in px: 30px a level.
	 */
	static int getIndent(String style) {
		String css = style.toLowerCase(Locale.US).replace(" ", "");
		int px = 0;
		String[] props = { "padding-left:", "margin-left:" };
		for (int p = 0; p < props.length; p++) {
			int idx = css.indexOf(props[p]);
			if (idx >= 0) {
				int i = idx + props[p].length();
				int value = 0;
				boolean digits = false;
				while (i < css.length() && Character.isDigit(css.charAt(i))) {
					value = value * 10 + (css.charAt(i) - '0');
					digits = true;
					i++;
				}
				if (digits && css.startsWith("px", i)) {
					px += value;
				}
			}
		}
		return (px + INDENT_PX / 2) / INDENT_PX;
	}

	private static boolean isOneOf(String tag, String[] tags) {
		for (int i = 0; i < tags.length; i++) {
			if (tags[i].equals(tag)) {
				return true;
			}
		}
		return false;
	}
}
