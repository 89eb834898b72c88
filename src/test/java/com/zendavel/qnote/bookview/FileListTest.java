/*
 * Fills the external download folder with two files and a subfolder, then opens the files fragment
 * and clicks through its entries. The list fills later than the click, so every count check polls
 * with TestNas.waitFor until the adapter exists and has the expected size. position maps a file
 * name to its adapter index, so no step depends on the order in which the list sorts its entries.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.FileInfoData;
import com.zendavel.qnote.utility.ImageFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The list of downloaded files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FileListTest {

	/**
	 * The files menu lists the download folder; an image opens full screen, a text file is not
	 * supported, a folder is opened and the back button returns to the download folder.
	 */
	@Test
	public void downloadFolderIsBrowsed() throws Exception {
		// The storage must read as mounted before the app looks for the folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabletMainActivity main = TestNas.loginToMainScreen();
		// The listed folder is Qnotes/localfolder under external storage, which the path check
		// below confirms.
		File root = new File(Environment.getExternalStorageDirectory(), "Qnotes/localfolder");
		new File(root, "trips").mkdirs();
		Files.write(new File(root, "trips/inner.txt").toPath(), "x".getBytes());
		Files.write(new File(root, "photo.png").toPath(), new byte[] {1});
		Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes());

		main.slide();
		main.findViewById(R.id.fileList).performClick();
		TestNas.idle();
		FileFragment files = (FileFragment) main.getCurrentFragment(R.id.right_layout);
		final ListView list = (ListView) files.getView().findViewById(R.id.files_listView);
		// Three entries are expected: trips, photo.png and notes.txt, while inner.txt stays hidden
		// inside trips.
		assertTrue(TestNas.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
		assertTrue(((TextView) files.getView().findViewById(R.id.path_textView)).getText().toString().endsWith("Qnotes/localfolder"));
		// At the root folder the back button is disabled.
		assertFalse(files.getView().findViewById(R.id.back_imageView).isEnabled());

		// Only the position is given; a name not in the list gives -1.
		list.performItemClick(null, position(list, "photo.png"), 0);
		TestNas.idle();
		assertTrue(main.getCurrentFragment(R.id.image_layout) instanceof ImageFragment);
		// Back closes the image fragment and returns to the list.
		main.onBackPressed();
		TestNas.idle();

		list.performItemClick(null, position(list, "notes.txt"), 0);
		// A text file opens no viewer; a dialog titled file_not_support_title shows instead.
		assertEquals(main.getString(R.string.file_not_support_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		list.performItemClick(null, position(list, "trips"), 0);
		// Inside trips only inner.txt is listed.
		assertTrue(TestNas.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		assertEquals("inner.txt", ((FileInfoData) list.getAdapter().getItem(0)).getName());
		files.getView().findViewById(R.id.back_imageView).performClick();
		// Back returns to the root folder, so the count goes back to 3.
		assertTrue(TestNas.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
	}

	/**
	 * Scans the adapter items in order and returns the index of the first FileInfoData with that
	 * name, or -1 when none matches.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((FileInfoData) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
