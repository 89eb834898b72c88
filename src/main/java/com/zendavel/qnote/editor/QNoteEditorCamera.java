/*
 * An activity that shows a live camera preview, saves each photo the user takes to external
 * storage with a thumbnail strip, and returns the saved paths to the calling editor. Surface
 * callbacks open and release the camera. The shoot button sets the JPEG rotation from the
 * accelerometer-derived m_orientation, and the picture callback starts a TakePicture task that
 * writes the file and builds a thumbnail. That thumbnail is posted to imgHandelr, which appends
 * the path to pathArray and the view to the strip in matching order. Cancel or back deletes the
 * saved files; OK returns pathArray as the "picPath" extra.
 */
package com.zendavel.qnote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.QFragmentActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.CameraImageEditorPagerFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QNoteEditorCamera extends QFragmentActivity implements SurfaceHolder.Callback {
	private static final String TAG = "QNoteEditorCamera";
	/**
	 * Static, so the ids survive across instances; -1 means no camera of that facing was found,
	 * and getCameraId only overwrites an id when it finds a match.
	 */
	private static int FrontCameraId = -1, BackCameraId = -1, m_currentCameraId = -1;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * m_orientation holds 0–359 degrees from the accelerometer listener; m_rotation is the
	 * rotation last passed to the camera by setCameraRotation, read by TakePicture to rotate the
	 * decoded bitmap.
	 */
	private static int m_orientation = 0, m_rotation = 0;
	/**
	 * Display size recorded in init; exposed through getWidth and passed to the image editor
	 * fragment.
	 */
	static int mWidth = 0, mHeight = 0;
	private Camera camera;
	private Button btnTakePic, btnCameraCancel, btnCameraOK, btnCameraSwitch;
	private RelativeLayout touchFocus;
	private View imageScrollView;
	private RelativeLayout picShowLayout;
	private LinearLayout imageScrollLayout;
	private ToggleButton btnShowPic;
	private final String outputFileExt = ".jpg";
	private RelativeLayout cameraToolBar;
	/**
	 * Saved file paths in capture order; index i always matches child i of imageScrollLayout,
	 * which deleteImage relies on.
	 */
	ArrayList<String> pathArray;
	private Context m_context;
	/**
	 * Set in init to one twelfth of the display height; used as thumbnail side, strip height base
	 * and decode sampling target.
	 */
	private int THUMB_IMAGE_HEIGHT;
	/**
	 * True while a preview is running and a shot may be taken; cleared by takePicture and
	 * stopCamera, so a second tap cannot fire before the callback.
	 */
	private static boolean m_bPreview = false;
	int pageID = -1;
	private SensorManager m_SensorManager;
	private Sensor m_Accelerometer;
	/**
	 * True from TakePicture.onPreExecute to onPostExecute; while set, onBackPressed does nothing.
	 */
	boolean bTakingPic = false;
	/**
	 * Set when the user backs out, so a TakePicture task that has not yet started cancels itself
	 * in onPreExecute.
	 */
	boolean bBack = false;
	/**
	 * When true, captures are decoded, rotated by m_rotation and re-encoded; surfaceChanged sets
	 * it false, after which raw JPEG bytes are written unchanged.
	 */
	boolean autoRotateFile = true;
	/**
	 * Display rotation captured once in onCreate; it picks which branch of the sensor listener
	 * sets the button drawables.
	 */
	int deviceRotation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.qnote_editor_camera);
		// Sensors
		m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		m_Accelerometer = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			pageID = bundle.getInt("pageID");
		}
		// findViews must run before init: init reads surfaceView and picShowLayout, and
		// getCameraId hides btnCameraSwitch.
		findViews();
		init();
		// Uses m_context, which init assigns, so this line must stay after init.
		Display mDisplay = ((WindowManager) m_context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		deviceRotation = mDisplay.getRotation();
	}

	/**
	 * Passes the JPEG bytes to a background TakePicture; the preview itself is restarted later in
	 * TakePicture.onPostExecute.
	 */
	Camera.PictureCallback m_jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			TakePicture tp = new TakePicture(data, camera);
			tp.execute();
			m_bPreview = true;
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged1");
		// Any surface change turns off bitmap re-rotation for later captures and reopens the
		// current camera so the preview size is recomputed.
		autoRotateFile=false;
		startCamera(m_currentCameraId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerListener();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		startCamera(m_currentCameraId);
	}

	/**
	 * Scans every camera; if several share a facing, the last one found wins. With fewer than two
	 * cameras the switch button is hidden. The back camera is the default, but with exactly one
	 * camera a front one is used if that is what exists; with none both ids stay -1 and
	 * startCamera shows the error dialog.
	 */
	private void getCameraId() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
			Camera.getCameraInfo(cameraId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				FrontCameraId = cameraId;
			} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				BackCameraId = cameraId;
			}
		}
		if (cameraCount < 2) {
			btnCameraSwitch.setVisibility(View.GONE);
		}
		m_currentCameraId = BackCameraId;
		if (cameraCount == 1) {
			if (FrontCameraId != -1) {
				m_currentCameraId = FrontCameraId;
			} else {
				m_currentCameraId = BackCameraId;
			}
		}
	}

	/**
	 * Always releases any open camera first. An id of -1 shows a dialog whose button finishes the
	 * activity. Otherwise it opens the camera and configures it in order: continuous-picture focus
	 * if supported, preview size, JPEG output, zoom 0. It then attaches the surface holder, starts
	 * the preview and sets the display orientation. An IOException from attaching the holder
	 * releases the camera again.
	 */
	private void startCamera(int cameraId) {
		Log.d(TAG, "startCamera");
		if (camera != null) {
			stopCamera();
		}
		try {
			if (cameraId == -1) {
				AlertDialog.Builder aBuilder = new AlertDialog.Builder(m_context);
				aBuilder.setTitle(m_context.getResources().getString(R.string.camera)).setMessage(m_context.getResources().getString(R.string.cant_opean_camera)).setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
			} else {
				camera = Camera.open(cameraId);
				Camera.Parameters parameters = camera.getParameters();
				List<String> modesFocus = parameters.getSupportedFocusModes();
				if ((modesFocus != null) && (modesFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				setOptimalPreviewSize(parameters);
				parameters.setPictureFormat(ImageFormat.JPEG);
				parameters.setZoom(0);
				camera.setParameters(parameters);
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				m_bPreview = true;
				setCameraDisplayOrientation(this, cameraId, camera);
			}
		} catch (IOException e1) {
			stopCamera();
		}
	}

	/**
	 * Sizes the SurfaceView and picks a camera preview size near a 4:3 shape of the surface.
	 */
	private void setOptimalPreviewSize(Camera.Parameters parameters) {
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Log.d(TAG, "DisplayMetrics " + metrics.widthPixels + "/" + metrics.heightPixels);
		// Set Surface Size
		int surfaceW = surfaceView.getMeasuredWidth();
		int surfaceH = surfaceView.getMeasuredHeight();
		Log.d(TAG, "m_surfaceView " + surfaceW + "/" + surfaceH);
		double previewRatio = 4.0 / 3.0;
		double surfaceRatio = (double) surfaceH / surfaceW;
		Log.d(TAG, "previewRatio/surfaceRatio " + previewRatio + "/" + surfaceRatio);
		int previewW = surfaceW, previewH = surfaceH;
		// Example: surface 1080x1920 gives ratio 1.78 > 1.33, so previewH = 1080 × 1.333 = 1440
		// and previewW stays 1080.
		if (surfaceRatio > previewRatio) {
			previewH = (int) (previewW * previewRatio);
		} else {
			previewW = (int) (previewH / previewRatio);
		}
		Log.d(TAG, "preview " + previewW + "/" + previewH);
		int toolbarH = cameraToolBar.getMeasuredHeight();
		Log.d(TAG, "toolbarHeight " + String.valueOf(toolbarH));
		int statusbarH = 0;
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusbarH = this.getResources().getDimensionPixelSize(resourceId);
		}
		Log.d(TAG, "statusBarHeight " + String.valueOf(statusbarH));
		// The deltas cancel the preview math for layout: the view ends up display width wide and
		// display height minus toolbar and status bar tall. Example: 1920 − (1440 + 200 + 75) =
		// 205, so the height is 1440 + 205 = 1645.
		int deltaHeight = (metrics.heightPixels - (previewH + toolbarH + statusbarH));
		int deltaWidth = (metrics.widthPixels - previewW);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(previewW + deltaWidth, previewH + deltaHeight);
		surfaceView.setLayoutParams(layoutParams);
		// Camera Preview Size
		double targetRatio, targetHeight;
		// Orientation-free target: long side over short side. For 1080x1440 this is ratio 1.333,
		// with targetHeight 1080 compared against each size's height.
		int width = Math.min(previewW, previewH), height = Math.max(previewW, previewH);
		targetRatio = (double) height / width;
		targetHeight = width;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			Camera.Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				double ratio = (double) size.width / size.height;
				// Sizes whose width/height ratio is more than 0.1 from the target are skipped;
				// among the rest, the one whose height is nearest targetHeight wins, e.g.
				// 1440x1080 exactly.
				if (Math.abs(ratio - targetRatio) > 0.1) {
					continue;
				}
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
			// If no size is within the ratio tolerance, the nearest height is taken regardless of
			// shape.
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			Log.d(TAG, "setOptimalPreviewSize " + optimalSize.width + "/" + optimalSize.height);
			width = Math.min(optimalSize.width, optimalSize.height);
			height = Math.max(optimalSize.width, optimalSize.height);
			// Passed long side first, short side second, i.e. in landscape terms.
			parameters.setPreviewSize(height, width);
		}
	}

	/**
	 * Turns the preview so it appears upright for the current display rotation.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		Log.d("setCameraDisplayOrientation", "rotation ~ " + rotation);
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera: adds the display degrees, then negates to undo mirroring. Example:
			// sensor 270, display 0 gives 270, then (360 − 270) = 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			Log.d("setCameraDisplayOrientation", "back-facing ~ " + info.orientation);
			// Back camera: subtracts display degrees. Example: sensor 90, display rotation 90
			// gives (90 − 90 + 360) % 360 = 0.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
		Log.d("setCameraDisplayOrientation", "setCameraDisplayOrientation info.orientation ~ " + info.orientation);
		Log.d("setCameraDisplayOrientation", "setCameraDisplayOrientation setDisplayOrientation ~ " + result);
	}

	/**
	 * Does nothing when no camera is open, so it may be called repeatedly.
	 */
	private void stopCamera() {
		Log.d(TAG, "stopCamera");
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			m_bPreview = false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		stopCamera();
	}

	/**
	 * Ignored while a photo is being saved. If an image editor fragment is on the back stack, back
	 * only pops it and keeps the photos; otherwise every saved file is deleted before leaving.
	 */
	public void onBackPressed() {
		if (!bTakingPic) {
			if (((FragmentActivity) m_context).getSupportFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
				return;
			}
			bBack = true;
			deleteAllPic();
			super.onBackPressed();
		}
	}

	/**
	 * Told that the photo limit is reached; its button only closes the dialog.
	 */
	private void showdialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(QNoteEditorCamera.this);
		dialog.setTitle(m_context.getResources().getString(R.string.reach_camara_picture_limit));
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setCancelable(false);
		dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	private void findViews() {
		cameraToolBar = (RelativeLayout) findViewById(R.id.camera_toolbar);
		surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		// Tapping the preview hides the focus hint and runs a one-off autofocus; the callback only
		// logs.
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera != null && m_bPreview) {
					if (touchFocus.getVisibility() == View.VISIBLE) {
						fadeOut(touchFocus);
					}
					Log.d(TAG, "surfaceView");
					camera.autoFocus(autoFocusCallBack);
				}
			}
		});
		touchFocus = (RelativeLayout) findViewById(R.id.touch_focus);
		if (touchFocus != null) {
			// The focus hint hides itself three seconds after the views are found, unless a tap
			// already hid it.
			touchFocus.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (touchFocus.getVisibility() == View.VISIBLE) {
						fadeOut(touchFocus);
					}
				}
			}, 3000);
		}
		imageScrollView = findViewById(R.id.camera_image_scroll);
		imageScrollLayout = (LinearLayout) imageScrollView.findViewById(R.id.camera_image_layout);
		picShowLayout = (RelativeLayout) findViewById(R.id.pic_show_block);
		btnTakePic = (Button) findViewById(R.id.camera_take_pic);
		btnCameraSwitch = (Button) findViewById(R.id.camera_switch);
		btnTakePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// More than eight stored paths means nine already exist, so the shot is refused;
				// with eight or fewer a shot is allowed.
				if (pathArray.size() > 8) {
					Log.d("picCount", "picCount>8");
					showdialog();
				} else {
					Log.d("pathArray", "take pic when:" + pathArray.size());
					if (m_bPreview) {
						if (touchFocus.getVisibility() == View.VISIBLE) {
							fadeOut(touchFocus);
						}
						try {
							if (camera != null) {
								// The rotation must be set before takePicture so both the camera's
								// JPEG rotation and m_rotation, used later in TakePicture, match
								// the current device orientation.
								setCameraRotation(m_currentCameraId);
								camera.takePicture(shutterCallback, null, m_jpegCallback);
								m_bPreview = false;
								Camera.CameraInfo cInfo = new Camera.CameraInfo();
								android.hardware.Camera.getCameraInfo(m_currentCameraId, cInfo);
								Log.d("btnTakePic", "" + cInfo.orientation);
							}
						}catch (Exception ex) {
							stopCamera();
						} 
					}
				}
			}
		});
		btnShowPic = (ToggleButton) findViewById(R.id.show_pic);
		btnShowPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked hides the thumbnail strip; unchecked shows it and slides the block in
				// from the right.
				if (btnShowPic.isChecked()) {
					imageScrollView.setVisibility(View.GONE);
				} else {
					imageScrollView.setVisibility(View.VISIBLE);
					Animation am = AnimationUtils.loadAnimation(m_context, R.anim.in_from_right);
					picShowLayout.setAnimation(am);
					am.startNow();
				}
			}
		});
		btnCameraCancel = (Button) findViewById(R.id.camera_cancel);
		btnCameraCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes all saved files and finishes without setting a result.
				deleteAllPic();
				finish();
			}
		});
		btnCameraOK = (Button) findViewById(R.id.camera_ok);
		btnCameraOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the path list to the caller under the "picPath" extra with RESULT_OK.
				Intent intent = new Intent(m_context, QNoteEditorActivity.class);
				intent.putExtra("picPath", pathArray);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnCameraSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only acts when both facings exist and a preview is running. The camera is
				// released here first, so startCamera sees it as null and opens the other id.
				if (BackCameraId >= 0 && FrontCameraId >= 0) {
					if (camera != null && m_bPreview) {
						camera.stopPreview();
						camera.release();
						camera = null;
						m_currentCameraId = (m_currentCameraId == BackCameraId) ? FrontCameraId : BackCameraId;
						startCamera(m_currentCameraId);
					}
				}
			}
		});
	}

	/**
	 * Shows a simple alert with the given title and message; its OK button shows a fixed short
	 * toast.
	 */
	private void ShowAlertDialog(String title, String message) {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle(title);
		MyAlertDialog.setMessage(message);
		MyAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(QNoteEditorCamera.this, "\u00bc\u00d2\u00a6\u00a1\u00bdT\u00bb{", Toast.LENGTH_SHORT).show();
			}
		});
		MyAlertDialog.show();
	}

	Camera.AutoFocusCallback autoFocusCallBack = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			Log.d(TAG, "autoFocusCallBack");
		}
	};

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.d(TAG, "shutterCallback");
		}
	};

	Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			Log.d(TAG, "rawPictureCallback");
		}
	};

	/**
	 * Created on the main thread, so TakePicture can hand its thumbnail over from the background.
	 * Path and view are appended together, keeping pathArray and the strip in the same order.
	 */
	Handler imgHandelr = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageView imageView = (ImageView) msg.obj;
			final String path = (String) imageView.getTag();
			pathArray.add((String) imageView.getTag());
			imageScrollLayout.addView(imageView);
			// Tapping a thumbnail replaces the camera layout with the image pager, passing all
			// paths and this thumbnail's index. The fragment goes on the back stack, so
			// onBackPressed pops it instead of discarding photos.
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					CameraImageEditorPagerFragment cameraImageEditorPagerFragment = new CameraImageEditorPagerFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("image_widht", mWidth);
					bundle.putInt("image_height", mHeight);
					bundle.putInt("pageID", pageID);
					bundle.putStringArrayList("image_array", pathArray);
					// Finds this thumbnail's current index by path, since earlier deletions shift
					// positions; if the path is gone, no "image_pos" is put.
					for (int i = 0; i < pathArray.size(); i++) {
						String imgUrl = pathArray.get(i);
						if (imgUrl.equals(path)) {
							bundle.putInt("image_pos", i);
							break;
						}
					}
					cameraImageEditorPagerFragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.editor_camera_layout, cameraImageEditorPagerFragment, "cameraEditor");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			});
			updatePicCount();
		}

	};

	/**
	 * m_context is assigned first because later steps and listeners read it.
	 */
	private void init() {
		m_context = this;
		pathArray = new ArrayList<String>();
		updatePicCount();
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getCameraId();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		// Example: a 1920 px tall display gives thumbnails of 160 px and a strip 180 px tall,
		// anchored above the toolbar on the right.
		THUMB_IMAGE_HEIGHT = (mHeight / 12);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (THUMB_IMAGE_HEIGHT + 20));
		params.addRule(RelativeLayout.ABOVE, R.id.camera_toolbar);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		picShowLayout.setLayoutParams(params);
	}

	/**
	 * The OK button is shown only while at least one photo is stored.
	 */
	public void updatePicCount() {
		if (pathArray.size() > 0) {
			btnCameraOK.setVisibility(View.VISIBLE);
		} else {
			btnCameraOK.setVisibility(View.GONE);
		}
	}

	/**
	 * Rotates only the on-screen thumbnail of the matching path; the file on disk is not touched.
	 * The scale is THUMB_IMAGE_HEIGHT over the bitmap's current height, which is 1 for a thumbnail
	 * already that tall, so a 90° turn just swaps its sides.
	 */
	public void rotationImage(String rotatePath, int angle) {
		for (int i = 0; i < imageScrollLayout.getChildCount(); i++) {
			ImageView imageView = (ImageView) imageScrollLayout.getChildAt(i);
			String path = (String) imageView.getTag();
			if (path.equals(rotatePath)) {
				BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
				Bitmap rotationBitmap = drawable.getBitmap();
				Matrix matrix = new Matrix();
				matrix.postRotate(angle);
				float scaleHeight = THUMB_IMAGE_HEIGHT / (float) rotationBitmap.getHeight();
				matrix.postScale(scaleHeight, scaleHeight);
				rotationBitmap = Bitmap.createBitmap(rotationBitmap, 0, 0, rotationBitmap.getWidth(), rotationBitmap.getHeight(), matrix, true);
				imageView.setImageBitmap(rotationBitmap);
			}
		}
	}

	public LinearLayout getImageScrollLayout() {
		return imageScrollLayout;
	}

	/**
	 * Same result as the OK button, but with a list supplied by the caller.
	 */
	public void cameraOK(ArrayList<String> pathArray) {
		Intent intent = new Intent(m_context, QNoteEditorActivity.class);
		intent.putExtra("picPath", pathArray);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Display width recorded by the most recent init, shared through a static field.
	 */
	public static int getWidth() {
		return mWidth;
	}

	/**
	 * Removes the first thumbnail whose tag equals the path, deletes its file and drops the
	 * pathArray entry at the view's own index. This works only because both lists share the same
	 * order.
	 */
	public void deleteImage(String deletePath) {
		int i = 0;
		while (i < imageScrollLayout.getChildCount()) {
			ImageView imageView = (ImageView) imageScrollLayout.getChildAt(i);
			String path = (String) imageView.getTag();
			if (path.equals(deletePath)) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				pathArray.remove(imageScrollLayout.indexOfChild(imageView));
				imageScrollLayout.removeView(imageView);
				updatePicCount();
				break;
			}
			i++;
		}
	}

	/**
	 * Toggles shoot, show-strip, cancel and OK together while a save runs; the switch button is
	 * not part of this set.
	 */
	private void setAllBtnEnable(boolean bEnable) {
		btnTakePic.setEnabled(bEnable);
		btnShowPic.setEnabled(bEnable);
		btnCameraCancel.setEnabled(bEnable);
		btnCameraOK.setEnabled(bEnable);
	}

	/**
	 * Deletes files only; pathArray and the thumbnails stay as they are, and both callers finish
	 * the activity right after.
	 */
	private void deleteAllPic() {
		for (int i = 0; i < pathArray.size(); i++) {
			File file = new File(pathArray.get(i));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	// Begin Sensor
	private void registerListener() {
		// Registered in onResume and unregistered in onPause, so orientation updates only arrive
		// while the activity is in front.
		m_SensorManager.registerListener(m_SensorListener, m_Accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregisterListener() {
		m_SensorManager.unregisterListener(m_SensorListener);
	}

	/** AccelerometerListener Sensor Event Listener */
	public final SensorEventListener m_SensorListener = new SensorEventListener() {
		private static final int _DATA_X = 0;
		private static final int _DATA_Y = 1;
		private static final int _DATA_Z = 2;
		private static final int PIVOT_UPPER = 65;
		private static final int PIVOT_LOWER = -10;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			int orientation = -1;
			float X = event.values[_DATA_X];
			float Y = event.values[_DATA_Y];
			float Z = event.values[_DATA_Z];
			// 180/π, converting radians to degrees.
			float OneEightyOverPi = 57.29577957855f;
			float gravity = (float) Math.sqrt(X * X + Y * Y + Z * Z);
			// Tilt of the screen out of vertical. Example: lying flat, Z ≈ gravity gives about
			// 90°, above PIVOT_UPPER, so m_orientation keeps its last value.
			float zyangle = (float) Math.asin((float) Z / gravity) * OneEightyOverPi;
			if (zyangle <= PIVOT_UPPER && zyangle >= PIVOT_LOWER) {
				float xyangle = (float) Math.atan2(Y, -X) * OneEightyOverPi;
				// Example: held upright, X = 0 and Y = 9.8 give xyangle 90, so orientation 0.
				// Turned with X = 9.8 and Y = 0 gives xyangle 180, so orientation −90, wrapped to
				// 270.
				orientation = 90 - (int) Math.round(xyangle);
				while (orientation >= 360) {
					orientation -= 360;
				}
				while (orientation < 0) {
					orientation += 360;
				}
				m_orientation = orientation;
			}
			Log.v("SensorEventListener", "X:" + X + ",Y:" + Y);
			// These branches use X ≥ 5 or X ≤ −5 for sideways tilt and Y < −7 for upside down,
			// independent of m_orientation. Example: with display rotation 0, upright X ≈ 0 and Y
			// ≈ 9.8 select the default drawables and an OK rotation of 0.
			if (deviceRotation == Surface.ROTATION_270) {
				if (X >= 5) {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
						btnCameraOK.setRotation(270);
						touchFocus.setRotation(270);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
						btnCameraOK.setRotation(180);
						touchFocus.setRotation(180);
					}
				} else if (X <= -5) {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
						btnCameraOK.setRotation(270);
						touchFocus.setRotation(270);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take);
						btnCameraOK.setRotation(0);
					}
				} else {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
						btnCameraOK.setRotation(270);
						touchFocus.setRotation(270);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
						btnCameraOK.setRotation(90);
						touchFocus.setRotation(90);
					}
				}
			} else if (deviceRotation == Surface.ROTATION_90) {
				if (X >= 5) {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
						btnCameraOK.setRotation(270);
						touchFocus.setRotation(270);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take);
						btnCameraOK.setRotation(180);
						touchFocus.setRotation(180);
					}
				} else if (X <= -5) {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
						btnCameraOK.setRotation(270);
						touchFocus.setRotation(270);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
						btnCameraOK.setRotation(0);
					}
				} else {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
						btnCameraOK.setRotation(270);
						touchFocus.setRotation(270);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
						btnCameraOK.setRotation(90);
						touchFocus.setRotation(90);
					}
				}
			} else {
				if (X >= 5) {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
						btnCameraOK.setRotation(180);
						touchFocus.setRotation(180);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_l);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_l);
						btnCameraOK.setRotation(90); 
						touchFocus.setRotation(90);
					}
				} else if (X <= -5) {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
						btnCameraOK.setRotation(180);
						touchFocus.setRotation(180);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_r);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_r);
						btnCameraOK.setRotation(270);
						touchFocus.setRotation(270);
					}
				} else {
					if (Y < -7) {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch_u);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take_u);
						btnCameraOK.setRotation(180);
						touchFocus.setRotation(180);
					} else {
						btnCameraSwitch.setBackgroundResource(R.drawable.btn_camera_switch);
						btnTakePic.setBackgroundResource(R.drawable.btn_camera_take);
						btnCameraOK.setRotation(0);
					}
				}
			}
		}
	};
	// End Sensor

	public void setCameraRotation(int currentCameraId) {
		Log.d(TAG, "setCameraRotation");
		int rotation;
		Camera.CameraInfo info = new Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(currentCameraId, info);
		int tempOrientation = m_orientation;
		tempOrientation = (tempOrientation + 45) / 90 * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation - tempOrientation + 360) % 360;
		} else { // back-facing camera
			rotation = (info.orientation + tempOrientation) % 360;
		}
		Camera.Parameters params = camera.getParameters();
		params.setRotation(rotation);
		camera.setParameters(params);
		m_rotation = rotation;
		Log.i(TAG, "setCameraRotation ~ m_orientation/rotation=" + m_orientation + "/" + rotation);
	}

	/**
	 * Sets the view GONE when the fade ends, so later VISIBLE checks skip it.
	 */
	private void fadeOut(final View v) {
		Animation mAnim = AnimationUtils.loadAnimation(m_context, android.R.anim.fade_out);
		mAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		v.startAnimation(mAnim);
	}

	/**
	 * Saves one capture off the main thread. It keeps the camera that took the shot, so
	 * onPostExecute restarts the preview only if that camera is still the activity's current one.
	 */
	class TakePicture extends AsyncTask<Object, Object, Object> {
		byte[] data;
		Camera camera;
		ProgressDialog progressDialog;
		boolean bNoExternalStorage = false;

		public TakePicture(byte[] inputData, Camera inputCamera) {
			data = inputData;
			camera = inputCamera;
		}

		/**
		 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other value, or any read
		 * error, yields 0.
		 */
		private int getExifOrientation(File f) {
			try {
				ExifInterface exif = new ExifInterface(f.getPath());
				int result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				int rotate = 0;
				switch (result) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				}
				return rotate;
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Proceeds unless storage is reported removed; in that case nothing is saved and
				// no alert is raised, since bNoExternalStorage stays false.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
					String noteID = null;
					if (pageID < 0) {
						noteID = "temp";
					} else {
						noteID = String.valueOf(pageID);
					}
					File parentDirectory = Environment.getExternalStorageDirectory();
					// create folder
					String path = parentDirectory.getParent() + "/" + parentDirectory.getName() + "/" + "Qnotes" + "/" + noteID + "/" + "picture";
					File filePath = new File(path);
					if (!filePath.exists()) {
						filePath.mkdirs();
					}
					// create file
					String outputFileName = String.valueOf(new Date().getTime());
					File mediaFile = new File(filePath, outputFileName + outputFileExt);
					// Needs more than 4 MiB (4,194,304 bytes) free; otherwise bNoExternalStorage
					// triggers the space alert in onPostExecute.
					if (filePath.exists() && filePath.getFreeSpace() > 1024 * 1024 * 4) {
						// Re-rotation path: the bitmap is rotated by m_rotation and re-encoded
						// with PNG compression under the .jpg name.
						if (autoRotateFile) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							Matrix mainmatrix = new Matrix();
							mainmatrix.preRotate(m_rotation);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mainmatrix, true);
							try {
								FileOutputStream fosRotate = new FileOutputStream(mediaFile);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fosRotate);
								fosRotate.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Without re-rotation the camera's JPEG bytes are written as they are.
							FileOutputStream fosNoRotate = new FileOutputStream(mediaFile);
							fosNoRotate.write(data);
							fosNoRotate.close();
						}
						// Calculate inSampleSize
						InputStream is = new FileInputStream(mediaFile.getPath());
						InputStream tempIs = new FileInputStream(mediaFile.getPath());
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(tempIs, null, opts);
						tempIs.close();
						opts.inJustDecodeBounds = false;
						// Samples by the shorter side over the thumbnail size. Example: 3264x2448
						// with THUMB 160 gives 15, which the decoder rounds down to a power of
						// two, 8, decoding 408x306. A result of 0 is treated as 1.
						opts.inSampleSize = (opts.outWidth < opts.outHeight ? opts.outWidth : opts.outHeight) / THUMB_IMAGE_HEIGHT;
						Bitmap tempBitmap = BitmapFactory.decodeStream(is, null, opts);
						is.close();
						// Scales so the height equals THUMB_IMAGE_HEIGHT with the width in
						// proportion; 306 → 160 turns 408 into about 213.
						float scaleHeight = THUMB_IMAGE_HEIGHT / (float) tempBitmap.getHeight();
						Matrix matrix = new Matrix();
						matrix.postScale(scaleHeight, scaleHeight);
						Bitmap thumbImg = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						tempBitmap.recycle();
						ImageView imageView = new ImageView(m_context);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(THUMB_IMAGE_HEIGHT, THUMB_IMAGE_HEIGHT);
						layoutParams.setMargins(6, 12, 6, 12);
						imageView.setLayoutParams(layoutParams);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setImageBitmap(thumbImg);
						// The tag carries the file path; imgHandelr, deleteImage and rotationImage
						// all find thumbnails by it.
						imageView.setTag(mediaFile.getPath());
						Message msg = new Message();
						msg.obj = imageView;
						// The view is only built here; it is added to the layout and pathArray on
						// the main thread by imgHandelr.
						imgHandelr.sendMessage(msg);
					} else {
						bNoExternalStorage = true;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.out.println("FileNotFoundException");
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("IOException");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (camera == QNoteEditorCamera.this.camera) {
				camera.cancelAutoFocus();
				camera.startPreview();
			}
			setAllBtnEnable(true);
			bTakingPic = false;
			if (bNoExternalStorage) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle(m_context.getResources().getString(R.string.sdcard_space_not_enough_title));
				dialog.setMessage(m_context.getResources().getString(R.string.sdcard_space_not_enough));
				dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
			if (!bBack) {
				progressDialog = new ProgressDialog(m_context);
				progressDialog.setMessage(m_context.getResources().getString(R.string.waiting));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				bTakingPic = true;
				setAllBtnEnable(false);
				super.onPreExecute();
			} else {
				cancel(true);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
		}
	}
}
