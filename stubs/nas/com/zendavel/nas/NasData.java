// Stands in for the NAS notes server's store: users, sessions, books, notes, pages, tags, attachments and images, kept in memory.
package com.zendavel.nas;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory data of the stand-in. Every user starts with a system book (holding the trash note
 * and the conflict note) and a default book whose default note holds the default calendar page
 * (app_type 1) and the default task page (app_type 2). Tasks and calendar events are not kept
 * apart: they are read from and written into page content, as the app itself does. Callers lock
 * on this object.
 */
public class NasData {
	public static final int BOOK_TYPE_SYSTEM = 60001;
	public static final int NOTE_TYPE_NORMAL = 30001;
	public static final int NOTE_TYPE_TRASH = 30002;
	public static final int NOTE_TYPE_COLLISION = 30003;
	public static final int PAGE_TYPE_NORMAL = 10001;
	public static final int PAGE_TYPE_SYSTEM = 10007;
	public static final int APP_TYPE_CALENDAR = 1;
	public static final int APP_TYPE_TASK = 2;
	public static final int SHARE_READ = 50001, SHARE_EDIT = 50002, SHARE_ALL = 50003;
	public static final String EMPTY_CONTENT = "<html><head></head><body></body></html>";

	public static class User {
		public final int uid;
		public final String name;
		public String password;
		public String photo = "";
		public String lang = "";
		public int sysBookId, trashNoteId, collisionNoteId, defaultBookId, defaultNoteId, calendarPageId, taskPageId;

		User(int uid, String name, String password) {
			this.uid = uid;
			this.name = name;
			this.password = password;
		}
	}

	public static class Book {
		public int id, uid, type, sort, ver = 1;
		public String name = "", color = "";
		public boolean isDefault, enabled = true;
		public long created, updated;
		/** login name of a co-author to its share type (50001 read, 50002 edit, 50003 edit and share) */
		public final Map<String, Integer> coauthors = new LinkedHashMap<String, Integer>();
	}

	public static class Note {
		public int id, bookId, uid, type = NOTE_TYPE_NORMAL, sort, ver = 1;
		/** a note the server makes gets a colour too: the app draws each note's colour (#RRGGBB) */
		public String name = "", color = "#018ec4";
		public boolean isDefault, enabled = true;
		public long created, updated;
	}

	public static class Page {
		public int id, noteId, uid, pageType = PAGE_TYPE_NORMAL, sort, ver = 1, appType, publicType;
		/** the note a page in the trash came from */
		public int trashedFrom;
		public String name = "", sourceUrl = "", content = "", memo = "", lastEditor = "";
		/** null when the page is not encrypted */
		public String encryptCode;
		public String publicLink = "", passCode = "";
		public boolean enabled = true;
		public long created, updated;
		public final Set<Integer> tagIds = new LinkedHashSet<Integer>();
		public final List<Blob> attachments = new ArrayList<Blob>();
		public final Map<String, Blob> images = new LinkedHashMap<String, Blob>();
	}

	public static class Tag {
		public int id, uid;
		/** HTML-escaped, as the app sends and shows it */
		public String name;
	}

	/** An attachment or an image file of a page. */
	public static class Blob {
		public String id, name, ext, mime;
		public byte[] data;
		public long time;
	}

	/** One checklist item found in page content. */
	public static class Task {
		public String taskId, description;
		public boolean done;
	}

	/** One calendar event found in page content. */
	public static class Event {
		public String calendarId, start, end, description;
		public boolean allDay;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<String, User> sessions = new LinkedHashMap<String, User>();
	public final Map<Integer, Book> books = new LinkedHashMap<Integer, Book>();
	public final Map<Integer, Note> notes = new LinkedHashMap<Integer, Note>();
	public final Map<Integer, Page> pages = new LinkedHashMap<Integer, Page>();
	public final Map<Integer, Tag> tags = new LinkedHashMap<Integer, Tag>();
	/** false until sys/initdb runs, when the stand-in plays a server whose database is not set up */
	public boolean dbInitialized = true;

	private int nextUid = 1, nextBookId = 1, nextNoteId = 1, nextPageId = 1, nextTagId = 1, nextFileId = 1;
	private final SecureRandom random = new SecureRandom();

	public synchronized User addUser(String name, String password) {
		User u = new User(nextUid++, name, password);
		users.put(u.uid, u);
		Book sys = newBook(u, "System");
		sys.type = BOOK_TYPE_SYSTEM;
		sys.sort = -1;
		Note trash = newNote(u, sys, "Trash");
		trash.type = NOTE_TYPE_TRASH;
		Book book = newBook(u, "My Notebook");
		book.isDefault = true;
		Note note = newNote(u, book, "My Note");
		note.isDefault = true;
		Note collision = newNote(u, sys, "Conflicts");
		collision.type = NOTE_TYPE_COLLISION;
		Page calendar = newPage(u, note, "Calendar");
		calendar.appType = APP_TYPE_CALENDAR;
		calendar.pageType = PAGE_TYPE_SYSTEM;
		Page task = newPage(u, note, "To-Do");
		task.appType = APP_TYPE_TASK;
		task.pageType = PAGE_TYPE_SYSTEM;
		u.sysBookId = sys.id;
		u.trashNoteId = trash.id;
		u.collisionNoteId = collision.id;
		u.defaultBookId = book.id;
		u.defaultNoteId = note.id;
		u.calendarPageId = calendar.id;
		u.taskPageId = task.id;
		return u;
	}

	public synchronized User findUser(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	public synchronized String newSession(User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sid = new StringBuilder();
		for (byte x : b) {
			sid.append(String.format("%02x", x));
		}
		sessions.put(sid.toString(), u);
		return sid.toString();
	}

	public synchronized String newCode() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	public synchronized String newFileId() {
		return String.valueOf(nextFileId++);
	}

	Book newBook(User u, String name) {
		Book b = new Book();
		b.id = nextBookId++;
		b.uid = u.uid;
		b.name = name;
		b.created = b.updated = System.currentTimeMillis();
		int sort = 0;
		for (Book o : books.values()) {
			if (o.uid == u.uid && o.sort >= sort) {
				sort = o.sort + 1;
			}
		}
		b.sort = sort;
		books.put(b.id, b);
		return b;
	}

	Note newNote(User u, Book b, String name) {
		Note n = new Note();
		n.id = nextNoteId++;
		n.bookId = b.id;
		n.uid = u.uid;
		n.name = name;
		n.created = n.updated = System.currentTimeMillis();
		int sort = 0;
		for (Note o : notes.values()) {
			if (o.bookId == b.id && o.sort >= sort) {
				sort = o.sort + 1;
			}
		}
		n.sort = sort;
		notes.put(n.id, n);
		return n;
	}

	Page newPage(User u, Note n, String name) {
		Page p = new Page();
		p.id = nextPageId++;
		p.noteId = n.id;
		p.uid = u.uid;
		p.lastEditor = u.name;
		p.name = name;
		p.content = EMPTY_CONTENT;
		p.created = p.updated = System.currentTimeMillis();
		int sort = 0;
		for (Page o : pages.values()) {
			if (o.noteId == n.id && o.sort >= sort) {
				sort = o.sort + 1;
			}
		}
		p.sort = sort;
		pages.put(p.id, p);
		n.updated = p.created;
		return p;
	}

	/** The tag of this user with this (escaped) name, made when missing. */
	Tag tag(User u, String name) {
		for (Tag t : tags.values()) {
			if (t.uid == u.uid && t.name.equals(name)) {
				return t;
			}
		}
		Tag t = new Tag();
		t.id = nextTagId++;
		t.uid = u.uid;
		t.name = name;
		tags.put(t.id, t);
		return t;
	}

	int tagPageCount(int tagId) {
		int n = 0;
		for (Page p : pages.values()) {
			if (p.enabled && p.tagIds.contains(tagId)) {
				n++;
			}
		}
		return n;
	}

	public User user(int uid) {
		return users.get(uid);
	}

	public Note noteOf(Page p) {
		return notes.get(p.noteId);
	}

	public Book bookOf(Note n) {
		return n == null ? null : books.get(n.bookId);
	}

	public Book bookOf(Page p) {
		return bookOf(noteOf(p));
	}

	/** 0 for the owner, the share type for a co-author, -1 for anyone else. */
	public int shareType(User u, Book b) {
		if (b == null) {
			return -1;
		}
		if (b.uid == u.uid) {
			return 0;
		}
		Integer s = b.coauthors.get(u.name);
		return s == null ? -1 : s;
	}

	public boolean sees(User u, Book b) {
		return shareType(u, b) >= 0;
	}

	public boolean edits(User u, Book b) {
		int s = shareType(u, b);
		return s == 0 || s == SHARE_EDIT || s == SHARE_ALL;
	}

	/** The server's authority code of a user on a book: 40001 owner, 40002-40004 by share type. */
	public int authority(User u, Book b) {
		switch (shareType(u, b)) {
		case 0:
			return 40001;
		case SHARE_ALL:
			return 40002;
		case SHARE_EDIT:
			return 40003;
		case SHARE_READ:
			return 40004;
		default:
			return 0;
		}
	}

	/** An enabled book the user sees, or null. */
	public Book visibleBook(User u, int id) {
		Book b = books.get(id);
		return b != null && b.enabled && sees(u, b) ? b : null;
	}

	public Note visibleNote(User u, int id) {
		Note n = notes.get(id);
		return n != null && n.enabled && visibleBook(u, n.bookId) != null ? n : null;
	}

	public Page visiblePage(User u, int id) {
		Page p = pages.get(id);
		return p != null && p.enabled && visibleNote(u, p.noteId) != null ? p : null;
	}

	int pageCount(Note n) {
		int c = 0;
		for (Page p : pages.values()) {
			if (p.enabled && p.noteId == n.id) {
				c++;
			}
		}
		return c;
	}

	/** Moves a page to the user's trash note, or deletes it for good when it is already there. */
	void trash(User u, Page p, long now) {
		if (p.noteId == u.trashNoteId) {
			p.enabled = false;
		} else {
			p.trashedFrom = p.noteId;
			p.noteId = u.trashNoteId;
		}
		p.updated = now;
	}

	/** Takes a page out of the trash, back to its note when that still exists, else to the default note. */
	void restore(User u, Page p, long now) {
		Note from = notes.get(p.trashedFrom);
		p.noteId = from != null && from.enabled ? from.id : u.defaultNoteId;
		p.trashedFrom = 0;
		p.updated = now;
	}

	// ---- page content: summary, cover, checklist items, calendar events ----

	private static final Pattern IMG = Pattern.compile("<img\\b[^>]*?\\bsrc=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern LI = element("li");
	private static final Pattern DIV = element("div");

	/** An element up to its first closing tag, found by its opening tag (so one nested in another is found too). */
	private static Pattern element(String name) {
		return Pattern.compile("<" + name + "\\b([^>]*)>(?=(.*?)</" + name + ">)", Pattern.DOTALL);
	}

	/** Where the element found by element(name) ends, after its closing tag. */
	private static int end(Matcher m, String name) {
		return m.end(2) + name.length() + 3;
	}

	static String text(String html) {
		String s = html.replaceAll("(?s)<head>.*?</head>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return unescape(s);
	}

	static String summary(Page p) {
		if (p.encryptCode != null) {
			return "";
		}
		String s = text(p.content);
		return s.length() > 100 ? s.substring(0, 100) : s;
	}

	/** The first image of the content; a stand-in image URL is given relative to @@_BASE_URL_@@. */
	static String cover(Page p) {
		if (p.encryptCode != null) {
			return "";
		}
		Matcher m = IMG.matcher(p.content);
		if (!m.find()) {
			return "";
		}
		String src = unescape(m.group(1));
		int i = src.indexOf("/qnote/data/page/");
		return i >= 0 ? "@@_BASE_URL_@@" + src.substring(i + "/qnote/".length()) : src;
	}

	static String attr(String attrs, String name) {
		Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(attrs);
		return m.find() ? unescape(m.group(1)) : null;
	}

	static List<Task> tasks(String content) {
		List<Task> list = new ArrayList<Task>();
		Matcher m = LI.matcher(content);
		while (m.find()) {
			String state = attr(m.group(1), "qn_task");
			String id = attr(m.group(1), "task_id");
			if (state != null && id != null) {
				Task t = new Task();
				t.taskId = id;
				t.done = state.equals("checked");
				t.description = text(m.group(2));
				list.add(t);
			}
		}
		return list;
	}

	static String taskLi(String taskId, boolean done, String innerHtml) {
		return (done ? "<li class=\"qn_CheckItem_Selected\" qn_task=\"checked\"" : "<li class=\"qn_CheckItem_Normal\" qn_task=\"unchecked\"")
				+ " task_id=\"" + escape(taskId) + "\">" + innerHtml + "</li>";
	}

	/** Rewrites the item taskId; a null description keeps its text. Returns null when there is none. */
	static String setTask(String content, String taskId, boolean done, String description) {
		Matcher m = LI.matcher(content);
		while (m.find()) {
			if (attr(m.group(1), "qn_task") != null && taskId.equals(attr(m.group(1), "task_id"))) {
				String inner = description == null ? m.group(2) : escape(description);
				return content.substring(0, m.start()) + taskLi(taskId, done, inner) + content.substring(end(m, "li"));
			}
		}
		return null;
	}

	private static final Pattern SPAN = Pattern.compile("<span\\b([^>]*)>(.*?)</span>", Pattern.DOTALL);

	static List<Event> events(String content) {
		List<Event> list = new ArrayList<Event>();
		Matcher m = DIV.matcher(content);
		while (m.find()) {
			if (!"event".equals(attr(m.group(1), "qn_calendar"))) {
				continue;
			}
			Event e = new Event();
			e.calendarId = attr(m.group(1), "calendar_id");
			Matcher s = SPAN.matcher(m.group(2));
			while (s.find()) {
				String cls = attr(s.group(1), "class");
				String value = text(s.group(2));
				if ("qn_calendar start".equals(cls)) {
					e.start = value;
				} else if ("qn_calendar end".equals(cls)) {
					e.end = value;
				} else if ("qn_calendar desc".equals(cls)) {
					e.description = value;
				}
			}
			if (e.start != null) {
				e.allDay = e.start.length() <= 10;
				if (e.end == null) {
					e.end = e.start;
				}
				if (e.description == null) {
					e.description = "";
				}
				list.add(e);
			}
		}
		return list;
	}

	/** The event markup the app writes (CalendarUtility): an all-day event has no end span. */
	static String eventDiv(Event e) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"").append(escape(e.calendarId)).append("\">");
		sb.append("<span class=\"qn_calendar start\">").append(escape(e.start)).append("</span> - ");
		if (!e.allDay) {
			sb.append("<span class=\"qn_calendar end\">").append(escape(e.end)).append("</span> - ");
		}
		sb.append("<span class=\"qn_calendar desc\">").append(escape(e.description)).append("</span></div>");
		return sb.toString();
	}

	/** Replaces the event calendarId; returns null when the content has none. */
	static String setEvent(String content, Event e) {
		Matcher m = DIV.matcher(content);
		while (m.find()) {
			if ("event".equals(attr(m.group(1), "qn_calendar")) && e.calendarId.equals(attr(m.group(1), "calendar_id"))) {
				return content.substring(0, m.start()) + eventDiv(e) + content.substring(end(m, "div"));
			}
		}
		return null;
	}

	/** Adds markup at the end of the body. */
	static String append(String content, String markup) {
		if (content == null || content.trim().isEmpty()) {
			content = EMPTY_CONTENT;
		}
		int i = content.lastIndexOf("</body>");
		if (i < 0) {
			i = content.lastIndexOf("</html>");
		}
		return i < 0 ? content + markup : content.substring(0, i) + markup + content.substring(i);
	}

	/** HTML escaping as the app's TextUtils.htmlEncode does it. */
	public static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
	}
}
