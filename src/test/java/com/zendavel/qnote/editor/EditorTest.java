/*
 * Robolectric tests of the tablet page editor. Every test starts from the logged-in main screen
 * through Editing.mainScreen, and stopSync tears down after it the service that call starts.
 * Pickers and the camera screen are not run; Editing's pickPhoto and menu helpers hand their
 * results to the editor. Contacts and Photos are content providers registered per test under the
 * authorities the editor reads, and the Mic shadow makes MediaRecorder write bytes, so a voice
 * recording exists as a file. Each test ends by checking the editor's rows or the page that
 * reached the test NAS.
 */
package com.zendavel.qnote.editor;

import static com.zendavel.qnote.editor.Editing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.NasSync;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The page editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = EditorTest.Mic.class)
public class EditorTest {

	/**
	 * Stops the sync service after each test so its static state does not leak into the next.
	 */
	@After
	public void stopSync() {
		Editing.stopSync();
	}


	/**
	 * Builds one page with every kind of row, style, media and attachment, saves it, then checks
	 * the uploaded HTML, attachment names and tag. The steps must run in this order because each
	 * button acts on the focused row at the cursor.
	 */
	@Test
	public void newPageWithRowsStylesMediaAttachmentsCalendarAndTagsIsUploaded() throws Exception {
		ActivityController<TabletMainActivity> main = mainScreen();
		// Registered so the contact lookup uri picked later is answered by Contacts and yields a
		// vCard.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		click(main.get(), R.id.book_slide_btn);
		click(main.get(), R.id.btn_new_page);
		QNoteEditorActivity editor = open(main.get(), QNoteEditorActivity.class);
		main.pause();
		((EditText) editor.findViewById(R.id.page_title)).setText("Plan");
		type(editor, "Bold italic under");
		// Offsets into "Bold italic under": 0–4 is "Bold", 5–11 "italic", 12–17 "under", matching
		// the <b>, <i> and <u> asserted below.
		style(editor, 0, 4, R.id.editor_btn_bold);
		style(editor, 5, 11, R.id.editor_btn_italic);
		style(editor, 12, 17, R.id.editor_btn_underline);
		// "\n" ends a row, so the checklist gets two task rows, Buy milk and Buy bread.
		click(editor, R.id.editor_btn_checkbox);
		type(editor, "Buy milk\n");
		type(editor, "Buy bread");
		// Row 1 is the first task row because row 0 holds the styled text, so Buy milk is checked
		// and Buy bread stays unchecked.
		editor.getQNoteEditorPageLayout().getChildAt(1).findViewById(R.id.item_checkbox).performClick();
		type(editor, "\n");
		click(editor, R.id.editor_btn_bullet);
		type(editor, "Point\n");
		// Indenting the next bullet row nests Sub point inside Point as a <ul> within its <li>.
		// toLeft then returns to the top level before the numbered list.
		click(editor, R.id.editor_btn_toRight);
		type(editor, "Sub point\n");
		click(editor, R.id.editor_btn_toLeft);
		click(editor, R.id.editor_btn_numBullet);
		type(editor, "First\n");
		type(editor, "Second\n");
		// A second numBullet tap leaves the numbered list; one toRight indents the plain row,
		// which the saved HTML shows as padding-left 60px.
		click(editor, R.id.editor_btn_numBullet);
		click(editor, R.id.editor_btn_toRight);
		type(editor, "Indented");

		pickPhoto(editor, R.id.from_gallery, new Intent().setData(Uri.fromFile(file("photo.png", "png"))));
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // in the page
		ArrayList<String> shots = new ArrayList<String>();
		shots.add(file("shot.jpg", "jpeg").getPath());
		// The same shape the camera screen returns, a picPath list of file paths, as CameraTest
		// checks.
		pickPhoto(editor, R.id.from_camera, new Intent().putExtra("picPath", shots));
		// The negative answer adds the shot as an attachment, which is why shot.jpg is the first
		// attachment name below.
		lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // as an attachment
		click(editor, R.id.editor_btn_add_voice);
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		menu(editor, R.string.tag_attached, new Intent().setData(Uri.fromFile(file("notes.txt", "some notes"))));
		menu(editor, R.string.tag_attached, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/ann/1")));
		click(editor, R.id.editor_btn_add_calendar);
		((EditText) editor.findViewById(R.id.des_edit)).setText("Meeting");
		click(editor, R.id.calendar_confirm);
		// The tag entry opens a dialog rather than a picker, so no result is passed.
		menu(editor, R.string.tag_title, null);
		((EditText) lastDialog().findViewById(R.id.tag_edittext)).setText("work");
		lastDialog().findViewById(R.id.btn_add_tag).performClick();
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(editor, R.id.editor_btn_test);
		main.newIntent(shadowOf(editor).getNextStartedActivity()).resume();

		assertTrue(TestNas.waitFor(() -> shownPage(main.get()).contains("Buy bread")));
		// Four attachments: shot.jpg, the recording, notes.txt and the contact card. The gallery
		// photo is the page's image.
		NasData.Page page = nasPage("Plan", p -> p.attachments.size() == 4 && !p.images.isEmpty());
		assertNotNull("uploaded with its attachments and image", page);
		String c = page.content;
		assertTrue(c, c.contains("<b>Bold</b> <i>italic</i> <u>under</u>"));
		assertTrue(c, c.contains("qn_task=\"checked\">Buy milk</li>") && c.contains("qn_task=\"unchecked\">Buy bread</li>"));
		assertTrue(c, c.contains("<ul><li>Point<ul><li>Sub point</li></ul></li></ul><ol><li>First</li><li>Second</li></ol>"));
		assertTrue(c, c.contains("padding-left: 60px;\">Indented"));
		assertTrue(c, c.contains("qn_calendar=\"event\"") && c.contains("Meeting"));
		// The image in the page points at the NAS base url, so the photo was uploaded and linked
		// there.
		assertTrue(c, c.contains("<img src=\"" + TestNas.nas().getBaseUrl()));
		ArrayList<String> names = new ArrayList<String>();
		for (NasData.Blob b : page.attachments) {
			// Only the .amr ending of the recording's name is compared.
			names.add(b.name.endsWith(".amr") ? ".amr" : b.name);
		}
		assertEquals(Arrays.asList("shot.jpg", ".amr", "notes.txt", "Contacts.vcf"), names);
		// The page's first tag id maps to the tag typed in the dialog.
		assertEquals("work", TestNas.nas().getData().tags.get(page.tagIds.iterator().next()).name);
	}

	/** Turning the tablet while the calendar form is open keeps the form, and its event goes in the page. */
	@Test
	public void turningTheTabletKeepsTheCalendarForm() {
		ActivityController<TabletMainActivity> main = mainScreen();
		click(main.get(), R.id.book_slide_btn);
		click(main.get(), R.id.btn_new_page);
		ActivityController<QNoteEditorActivity> controller = Robolectric.buildActivity(QNoteEditorActivity.class, TestNas.waitForStartedActivity(main.get())).setup();
		QNoteEditorActivity editor = controller.get();
		main.pause();
		click(editor, R.id.editor_btn_add_calendar);
		// After switching to portrait, assertSame shows the activity was not rebuilt, so the open
		// form and its field are still there to fill.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertSame(editor, controller.get());
		((EditText) editor.findViewById(R.id.des_edit)).setText("Checkup");
		click(editor, R.id.calendar_confirm);
		assertTrue(((QNoteEditorEditItemLayout) editor.getQNoteEditorPageLayout().getChildAt(0)).getTextContent().toString().contains("Checkup"));
	}

	/** An attachment deleted from the strip is not saved, also when a photo was taken into the page before it. */
	@Test
	public void deletedAttachmentBesideCameraPhotoInThePageIsNotSaved() throws Exception {
		ActivityController<TabletMainActivity> main = mainScreen();
		click(main.get(), R.id.book_slide_btn);
		click(main.get(), R.id.btn_new_page);
		QNoteEditorActivity editor = open(main.get(), QNoteEditorActivity.class);
		main.pause();
		((EditText) editor.findViewById(R.id.page_title)).setText("Trip");
		type(editor, "Tickets");
		ArrayList<String> shots = new ArrayList<String>();
		shots.add(file("view.jpg", "jpeg").getPath());
		// A camera photo goes into the page before the attachments are added, which is the case
		// this test covers.
		pickPhoto(editor, R.id.from_camera, new Intent().putExtra("picPath", shots));
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // in the page
		menu(editor, R.string.tag_attached, new Intent().setData(Uri.fromFile(file("old.txt", "old"))));
		menu(editor, R.string.tag_attached, new Intent().setData(Uri.fromFile(file("new.txt", "new"))));
		ViewGroup strip = (ViewGroup) editor.findViewById(R.id.editor_image_layout);
		// Waits for both thumbnails before tapping, since the strip fills after the menu returns.
		assertTrue("both thumbnails made", TestNas.waitFor(() -> strip.getChildCount() == 2));
		// Child 0 is old.txt, the first attached. Two dialogs follow: the delete choice, then the
		// confirm.
		strip.getChildAt(0).performClick();
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // delete old.txt
		TestNas.idle();
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // confirm
		TestNas.idle();
		click(editor, R.id.editor_btn_test);
		main.newIntent(shadowOf(editor).getNextStartedActivity()).resume();

		assertTrue(TestNas.waitFor(() -> shownPage(main.get()).contains("Tickets")));
		// Lets queued uploads finish so a stray upload of old.txt would show up in the count.
		NasSync.waitForQueue();
		NasData.Page page = nasPage("Trip", p -> !p.attachments.isEmpty());
		assertNotNull("uploaded with its attachment", page);
		assertEquals(1, page.attachments.size());
		assertEquals("new.txt", page.attachments.get(0).name);
	}

	/**
	 * Picked items that can't be read are not added, and the user is told: a photo from an online
	 * album without a card or with a read error, a contact whose card can't be made.
	 */
	@Test
	public void pickedItemsThatCannotBeReadAreNotAdded() throws Exception {
		ActivityController<TabletMainActivity> main = mainScreen();
		Robolectric.setupContentProvider(Photos.class, "com.google.android.apps.photos.content");
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		click(main.get(), R.id.book_slide_btn);
		click(main.get(), R.id.btn_new_page);
		QNoteEditorActivity editor = open(main.get(), QNoteEditorActivity.class);
		main.pause();
		pickOnlinePhotoThatCannotBeCopied(editor);
		assertEquals("no image row", 1, editor.getQNoteEditorPageLayout().getChildCount());

		pickContactWithoutCard(editor);
	}

	/**
	 * An open page edited on another device reaches the editor through a sync: the conflict dialog
	 * asks, "keep editing" keeps this edit, and its save goes out on the newer version (no conflict).
	 */
	@Test
	public void staleVersionAsksAndKeptEditIsSavedOnTheNewerVersion() {
		ActivityController<TabletMainActivity> main = mainScreen();
		NasData.Page page = newPage(main, "Diary", "Day one");
		editShownPage(main);
		QNoteEditorActivity editor = open(main.get(), QNoteEditorActivity.class);
		main.pause();
		// Changes the NAS copy under the same lock nasPage takes, as if another device had saved
		// it, and raises its version by one.
		synchronized (TestNas.nas().getData()) {
			page.content = "<body><div>Day one, from the phone</div></body>";
			page.ver++;
		}
		// Starts a sync for the editor, which finds the newer version while the page is open.
		QNoteSyncMachine2.addSyncAction(editor, "-1", "-1", 4096, -1, -1);
		assertTrue("conflict dialog", TestNas.waitFor(() -> lastDialog() != null && lastDialog().isShowing()
				&& editor.getString(R.string.version_update_title).equals(shadowOf(lastDialog()).getTitle().toString())));
		// The negative button of the conflict dialog chooses to edit; the next dialog's negative
		// button keeps this edit instead of taking the phone's.
		lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // edit
		TestNas.idle();
		lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // keep editing
		TestNas.idle();
		type(editor, " and two");
		click(editor, R.id.editor_btn_test);
		assertNotNull("saved on the NAS", nasPage("Diary", p -> p.content.contains("Day one and two")));
		assertEquals(3, page.ver);
		// The page stays in the user's default note.
		assertEquals(page.noteId, TestNas.nas().getData().findUser(TestNas.user()).defaultNoteId);
	}

	/** Selects text of the focused row and taps a style button. */
	private static void style(QNoteEditorActivity editor, int start, int end, int button) {
		// The selection is in characters of the focused row's text; idling before the click lets
		// anything the selection change posts run first.
		focused(editor).getEditText().setSelection(start, end);
		TestNas.idle();
		click(editor, button);
	}

	/** The contacts app: a contact picked by its lookup uri, exported as a vCard; the contact "gone" has none. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers any query with one row whose lookup key is the uri's third path segment; for
		 * .../contacts/lookup/ann/1 that is "ann".
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts.LOOKUP_KEY });
			c.addRow(new Object[] { uri.getPathSegments().get(2) });
			return c;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			// Any uri whose last segment is "gone" has no card, which pickContactWithoutCard
			// expects to end in the invalid-link dialog.
			if (uri.getLastPathSegment().equals("gone")) {
				throw new FileNotFoundException("no such contact");
			}
			try {
				// The card is written to a file so it can be served through a read-only descriptor
				// covering its full length.
				File card = file("card.tmp", "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEND:VCARD\n");
				return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
			} catch (IOException e) {
				// openAssetFile may only throw FileNotFoundException, so a write failure is passed
				// on as one.
				throw new FileNotFoundException(e.toString());
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** An online photo album: its items are JPEG photos. */
	public static class Photos extends Contacts {
		/**
		 * Returns no cursor, so there is no row of metadata for the picked item; getType reports
		 * image/jpeg for every item.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/** The microphone: a recording writes sound into the output file. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// super.start keeps the shadow's recorder state; the write then leaves a non-empty
			// file at the output path for the page to attach.
			super.start();
			try {
				FileOutputStream out = new FileOutputStream(getOutputPath());
				out.write("#!AMR\n sound".getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				// start cannot throw IOException, so a write failure is rethrown unchecked and
				// fails the test.
				throw new IllegalStateException(e);
			}
		}
	}
}
