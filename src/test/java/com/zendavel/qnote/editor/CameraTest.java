/*
 * Drives the quick-photo flow from the tablet main screen through the camera screen and back into
 * the page editor, then checks the page saved on the test NAS. Robolectric does not move data
 * between activities, so the test builds the camera screen from the editor's started intent and
 * passes its result back by hand. The Lens shadow replaces Camera.takePicture, so each shot
 * arrives later on the main looper. For that reason the test waits on the thumbnail strip after
 * every tap.
 */
package com.zendavel.qnote.editor;

import static com.zendavel.qnote.editor.Editing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = CameraTest.Lens.class)
public class CameraTest {

	/**
	 * Runs after every test so the sync service started by mainScreen does not carry into the next
	 * one.
	 */
	@After
	public void stopSync() {
		Editing.stopSync();
	}


	/** The camera: a picture arrives after takePicture returns, as from the hardware, as a small JPEG. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		/**
		 * Robolectric fills this with the Camera the shadow belongs to, so the JPEG callback is
		 * handed that same object.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			// Posting instead of calling back at once means the picture lands after the shutter
			// click returns; waitFor has to let the main looper run before the strip grows.
			new Handler(Looper.getMainLooper()).post(() -> {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// A blank 64x48 bitmap. The test later checks that turning the first shot right
				// swaps this to 48 wide and 64 high.
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
				jpeg.onPictureTaken(out.toByteArray(), camera);
			});
		}
	}

	/**
	 * From the slide menu's quick photo: three shots, the first turned right and the second deleted
	 * in the review pager, then returned to the editor, which puts them in the page and saves it.
	 */
	@Test
	public void shotsAreTakenRotatedDeletedAndReturned() throws Exception {
		// Registers camera id 0 as back-facing so the camera screen has a camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ActivityController<TabletMainActivity> main = mainScreen();
		click(main.get(), R.id.book_slide_btn);
		click(main.get(), R.id.btn_new_photo);
		QNoteEditorActivity editor = open(main.get(), QNoteEditorActivity.class);
		main.pause();
		Intent cameraIntent = TestNas.waitForStartedActivity(editor);
		// The editor starts the camera screen itself; the test builds that activity from the
		// captured intent.
		QNoteEditorCamera camera = Robolectric.buildActivity(QNoteEditorCamera.class, cameraIntent).setup().get();
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.camera_surface);
		// There is no real surface, so the holder's callbacks are fired by hand with a 1280x700
		// size; without this the camera screen never sees its surface appear.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
			cb.surfaceChanged(surface.getHolder(), 0, 1280, 700);
		}
		LinearLayout strip = camera.getImageScrollLayout();
		// Waiting for exactly i thumbnails before the next tap keeps one shot per tap, so the
		// three paths are the three shots in order.
		for (int i = 1; i <= 3; i++) {
			click(camera, R.id.camera_take_pic);
			final int shots = i;
			assertTrue("shot " + i, TestNas.waitFor(() -> strip.getChildCount() == shots));
		}
		// Copied now so the three original paths are still known after the review removes one.
		ArrayList<String> taken = new ArrayList<String>(camera.pathArray);

		strip.getChildAt(0).performClick();
		TestNas.idle();
		click(camera, R.id.rotate_btn_right);
		((ViewPager) camera.findViewById(R.id.image_viewpager)).setCurrentItem(1);
		TestNas.idle();
		click(camera, R.id.remove_btn);
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestNas.idle();
		click(camera, R.id.edit_ok_btn);
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestNas.waitFor(() -> camera.isFinishing()));
		// The result lists the kept paths in order, shots one and three, and the removed shot's
		// file is gone from disk.
		assertEquals(Arrays.asList(taken.get(0), taken.get(2)), shadowOf(camera).getResultIntent().getSerializableExtra("picPath"));
		assertFalse(new File(taken.get(1)).exists());
		BufferedImage turned = ImageIO.read(new File(taken.get(0)));
		assertEquals(48, turned.getWidth());
		assertEquals(64, turned.getHeight());

		// The camera's result code and intent are delivered to the editor under the intent that
		// started the camera, as the system would.
		shadowOf(editor).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		TestNas.idle();
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // in the page
		TestNas.idle();
		click(editor, R.id.editor_btn_test);
		main.newIntent(shadowOf(editor).getNextStartedActivity()).resume();
		// The page was given no title, so it is found under the default page name; its two images
		// are the two kept shots.
		assertNotNull(nasPage(editor.getString(R.string.default_page_name), p -> p.images.size() == 2));
	}
}
