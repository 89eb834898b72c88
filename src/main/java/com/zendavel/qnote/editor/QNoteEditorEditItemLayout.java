/*
 * Models one row of the note editor page as a RelativeLayout: a bulleted, numbered, checkbox or
 * plain text line, or an image with a caption. After inflation, itemInit must run before anything
 * that reads the tag, because it picks the child views by the layout's id and installs the
 * EditorItemViewTag that holds type, number and indent level. setLevel, getLevel and the task and
 * calendar id accessors all read or rewrite that tag. Image rows take size caps from the window
 * metrics computed in init and width and height attributes stored on the tag, then load and free
 * the bitmap through downloadImage and clearImage. Styling calls record each span applied in
 * spanList, and checkSpanEnd later uses that list to strip spans.
 */
package com.zendavel.qnote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.EditorItemViewTag;
import com.zendavel.qnote.xmltransformer.AttributePair;

import java.io.File;
import java.util.ArrayList;

public class QNoteEditorEditItemLayout extends RelativeLayout {

	/**
	 * Context passed to the constructor; later cast to Activity, FragmentActivity or
	 * QNoteEditorActivity, so the item only works inside such an activity.
	 */
	private Context m_context = null;
	/**
	 * Text field found in itemInit; null before that and for an unknown id, which the
	 * null-checking accessors treat as an empty item.
	 */
	private QNoteEditorEditText m_editText = null;
	/**
	 * Leading widget chosen by item type: bullet view, number TextView, CheckBox or ImageView;
	 * null for plain text rows.
	 */
	private View m_front_view = null;
	private View m_calendar_view = null;
	/**
	 * Present only on image rows; setProgress logs and does nothing when it is null.
	 */
	private View m_progressbar = null;

	/**
	 * Neighbour links stored for callers; this class only keeps and returns them.
	 */
	private QNoteEditorEditItemLayout m_preSblingItem = null;
	private QNoteEditorEditItemLayout m_nextSblingItem = null;

	/**
	 * Filled in by the calendar click handler from the activity, just before the calendar fragment
	 * is built.
	 */
	private QNoteEditorPageLayout editorPageLayout = null;

	/**
	 * Becomes true when the calendar fragment is opened; only setIsUpdateCalendar sets it back.
	 */
	private boolean updateCalendar = false;
	private String calendarContent = null;

	/**
	 * Each entry is {style, start, end}; style is a Typeface style, or -1 for a span applied by
	 * class, which checkSpanEnd removes as underline.
	 */
	private ArrayList<Integer[]> spanList;

	/**
	 * Orientation-free window size: init always stores the shorter side as width and the longer as
	 * height.
	 */
	private int windowWidth = -1;
	private int windowHeight = -1;
	/**
	 * Image size caps derived from the window size and IMG_RATIO in init; -1 until then.
	 */
	private int maxWidth = -1;
	private int maxHeight = -1;

	/**
	 * Replaced in init by the activity's ratio; 10 is used when that value is zero or negative.
	 */
	double IMG_RATIO = 5;

	/*****************************************************
	 * Constructor
	 ******************************************************/
	public QNoteEditorEditItemLayout(Context context) {
		super(context);
		init(context);
	}

	public QNoteEditorEditItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public QNoteEditorEditItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Example: a 1080x1920 screen with ratio 2 gives maxWidth 1080*0.4 = 432 and maxHeight
	 * 1920*0.3 = 576.
	 */
	private void init(Context context) {
		m_context = context;

		IMG_RATIO = QNoteEditorActivity.getImageIMG_RATIO();
		// A ratio of zero or below would make the divisions below infinite or negative, so a
		// default of 10 takes its place.
		if (IMG_RATIO <= 0) {
			IMG_RATIO = 10;
		}
		Log.d("getImageIMG_RATIO", "" + IMG_RATIO);
		// getContext() must be an Activity here; the cast fails otherwise.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Swapping for landscape keeps maxWidth and maxHeight the same after a rotation.
		if (dm.heightPixels > dm.widthPixels) {

			windowWidth = dm.widthPixels;
			windowHeight = dm.heightPixels;
		} else {
			windowWidth = dm.heightPixels;
			windowHeight = dm.widthPixels;
		}

		Log.d("dm", "windowHeight:" + windowHeight + " windowWidth:" + windowWidth);
		double maxWidthRatio = 0.8 / IMG_RATIO;
		double maxmaxHeight = 0.6 / IMG_RATIO;

		maxWidth = (int) (windowWidth * maxWidthRatio);
		maxHeight = (int) (windowHeight * maxmaxHeight);
		Log.d("init", "maxWidth:" + maxWidth);
		Log.d("init", "windowWidth:" + windowWidth);
		spanList = new ArrayList<Integer[]>();

	}

	public int getWindowWidth() {
		return windowWidth;
	}

	public int getWindowHeight() {
		return windowHeight;
	}

	public boolean getIsUpdateCalendar() {
		return updateCalendar;
	}

	public void setIsUpdateCalendar(boolean state) {
		updateCalendar = state;
	}

	/**
	 * Returns the live text of the field, not the calendarContent field.
	 */
	public Editable getCalendarContent() {
		return m_editText.getText();
	}

	/**
	 * Must run once after inflation and before setLevel, getLevel or any tag accessor, because it
	 * creates the EditorItemViewTag they cast from getTag().
	 */
	public void itemInit() {
		EditorItemViewTag viewTag = new EditorItemViewTag();

		// Shared by the four text row types; it does nothing unless the calendar view is visible.
		View.OnClickListener updateCalendarListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (isCalendar() == true) {
					// Focus comes first so the page layout's focused child is the row holding this
					// field when the fragment is built.
					m_editText.requestFocus();
					if (m_context instanceof QNoteEditorActivity) {
						editorPageLayout = ((QNoteEditorActivity) m_context).getQNoteEditorPageLayout();
					}
					QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout) editorPageLayout
							.getFocusedChild();

					InputMethodManager imm = (InputMethodManager) m_context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before the calendar fragment is added over the
					// editor.
					imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);

					updateCalendar = true;

					FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					CalendarFragment calendarFragment = new CalendarFragment(m_context, editorPageLayout, focusedItem);
					// The fragment is added into the activity's qnote_editor_main container and
					// gets this page and the focused row.
					fragmentTransaction.add(R.id.qnote_editor_main, calendarFragment);
					fragmentTransaction.commit();
				}
			}
		};

		// The layout's view id picks the row type. The tag codes set below (bullet 3, numbered 2,
		// checkbox 1, plain 4, image 5) are not the codes getEditItemType returns (plain 0, image
		// 4).
		switch (getId()) {
		case R.id.BulletTextItem:
			m_front_view = findViewById(R.id.item_bullet);
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}
			// We use the level to control bullet item, not the depth of layout
			viewTag.tag = 3;
			// number is 0 only for numbered bullets; every other type uses -1.
			viewTag.number = -1;
			// Bullet and numbered rows start at level 1; setLevel keeps them at 1 or above.
			viewTag.level = 1;

			break;
		case R.id.NumBulletTextItem:
			m_front_view = findViewById(R.id.item_numBullet);
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}

			// We use the level to control number bullet item, not the depth of
			// layout
			viewTag.tag = 2;
			viewTag.number = 0;
			viewTag.level = 1;

			break;
		case R.id.CheckBoxTextItem:
			m_front_view = findViewById(R.id.item_checkbox);
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}
			viewTag.tag = 1;
			viewTag.number = -1;
			viewTag.level = 0;
			break;
		case R.id.pureEditTextItem:
			m_front_view = null;
			m_calendar_view = findViewById(R.id.calendar_view);
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			if (m_calendar_view != null) {
				m_calendar_view.setOnClickListener(updateCalendarListener);
			}
			viewTag.tag = 4;
			viewTag.number = -1;
			viewTag.level = 0;
			break;
		case R.id.ImgTextItem: // image part
			m_progressbar = findViewById(R.id.item_progress);
			m_progressbar.setTag("progressbar");
			m_editText = (QNoteEditorEditText) findViewById(R.id.item_editor);
			m_front_view = findViewById(R.id.item_img);

			// Tapping the image focuses the caption and shows the keyboard; when the row is the
			// first child of its parent, a dialog offers to insert a text row above it.
			m_front_view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) ((Activity) m_context)
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(m_editText, 0);
					m_editText.requestFocus();
					if (getPos() == 0) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
						dialog.setTitle(m_context.getResources().getString(R.string.insert_text_title));
						dialog.setMessage(m_context.getResources().getString(R.string.insert_text_msg));
						dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								insertFirstText(); // if the first item is
													// image ,we insert a new
													// text
							}
						});
						dialog.setNegativeButton(R.string.add_book_cancel, null);
						dialog.show();

					}
				}
			});
			// -1 means the attribute was missing or could not be parsed; only a positive width
			// leads to size tags below.
			int width = -1;
			int height = -1;
			// For image rows, the attribute list must be on the tag before itemInit runs; the loop
			// reads it without a null check.
			@SuppressWarnings("unchecked")
			ArrayList<AttributePair> list = (ArrayList<AttributePair>) getTag(R.string.img_attribute);
			for (int i = 0; i < list.size(); i++) {
				AttributePair attr = list.get(i);
				// Width forms: "300" gives 300; "50%" splits to ["50"] and gives half the window
				// width, e.g. 540 of 1080; "300px" splits on letters to ["300"] and gives 300.
				// "50% " splits into two parts and is ignored.
				if (attr.name.equals("width")) {
					String value = attr.value;
					if (isNumeric(value)) {
						width = Integer.parseInt(value);
					} else {
						if (value.contains("%")) {
							String[] array = value.split("%");
							if (array.length == 1) {
								if (isNumeric(array[0].trim())) {

									width = (int) (windowWidth * (Integer.parseInt(array[0].trim()) / 100.0));
								}
							}
						} else {
							String[] array = value.split("[a-z]");

							if (array.length > 0) {
								if (isNumeric(array[0].trim())) {

									width = Integer.parseInt(array[0].trim());
								}
							}
						}

					}

				} else if (attr.name.equals("height")) {
					// Height has no percent form: "50%" keeps its sign after the letter split,
					// fails isNumeric and leaves height at -1.
					String value = attr.value;
					if (isNumeric(value)) {
						height = Integer.parseInt(value);
					} else {
						String[] array = value.split("[a-z]");

						if (array.length > 0) {
							if (isNumeric(array[0].trim())) {

								height = Integer.parseInt(array[0].trim());
							}
						}
					}
				}

			}
			((ImageView) m_front_view).setMaxWidth(windowWidth);
			((ImageView) m_front_view).setMaxHeight(windowHeight);
			if (windowWidth > windowHeight) {
				((ImageView) m_front_view).setTag(R.string.img_configure, 0);
			} else {
				((ImageView) m_front_view).setTag(R.string.img_configure, 1);
			}

			// Worked numbers with maxWidth 432 and IMG_RATIO 2: width 300 is stored as 300; width
			// 1000 is capped to 432 and stored as 432*2 = 864.
			if (width > 0) {// if width is set in the image attributes
				int imageViewWidth = Math.min(maxWidth, width);

				Log.d("width", "  maxWidth " + maxWidth);
				if (imageViewWidth == width) {
					Log.d("width", "186 width " + width);
					((ImageView) m_front_view).setTag(R.string.img_view_width, Math.min(maxWidth, width));

				} else // if greater than max width
				{
					imageViewWidth = (int) (imageViewWidth * IMG_RATIO);
					Log.d("width", "larger than view width maxwidth" + imageViewWidth);
					((ImageView) m_front_view).setTag(R.string.img_view_width, imageViewWidth);

				}

				// A height is recorded only when a width was also given. With width 1000 and
				// height 500, the scaled height is 500*0.432 = 216, then 216*2 = 432; with width
				// 300 and height 200, it stays 200.
				if (height > 0) {
					int adjustWidth = Math.min(maxWidth, width);
					if (width != adjustWidth) {
						int adjustHeight = (int) (height * ((double) adjustWidth / width));
						Log.d("QnoteEditorImageDownloader", "2 adjustHeight:" + adjustHeight);
						adjustHeight = (int) (adjustHeight * IMG_RATIO);
						((ImageView) m_front_view).setTag(R.string.img_view_height, adjustHeight);
					} else {
						((ImageView) m_front_view).setTag(R.string.img_view_height, height);
						Log.d("QnoteEditorImageDownloader", "2 height:" + height);
					}
				}

			}

			((ImageView) m_front_view).setTag(R.string.img_bitmap_downloaded, false);

			viewTag.tag = 5;
			viewTag.number = -1;
			viewTag.level = 0;
			// Flags the caption field as belonging to an image row.
			m_editText.bImage = true;
			break;
		default:
			break;
		}
		// setLevel then normalises the level for the type and sets the left padding.
		setTag(viewTag);
		setLevel(viewTag.level);
	}

	/**
	 * Downloads only for image rows that have a URL tag and whose ImageView is flagged as not yet
	 * loaded.
	 */
	public void downloadImage() {

		if (getEditItemType() == 4) {
			String url = (String) getTag(R.string.img_url);
			if (url != null) {
				if (((ImageView) m_front_view).getTag(R.string.img_bitmap_downloaded) != null) {
					boolean isDownload = (Boolean) ((ImageView) m_front_view).getTag(R.string.img_bitmap_downloaded);
					if (isDownload == false) {// need download

						// A saved local path wins when its file exists. If the file is missing,
						// the path goes on the ImageView's plain tag, and a thumbnail path is
						// built beside it, e.g. /a/b/img.png becomes /a/b/img.png_thumb.jpg.
						if (getTag(R.string.img_local_url) != null) {// local url
																		// saved in
																		// tag
							String filePath = (String) getTag(R.string.img_local_url);// local
																						// url
							File file = new File(filePath);

							if (file.exists()) {// the image exists locally
												// then
												// use local file
								url = file.getPath();
								((ImageView) m_front_view).setTag(null);

							} else {
								((ImageView) m_front_view).setTag(file.getPath());
								String thumbUrl = file.getParent() + "/" + file.getName() + "_thumb.jpg";
								File thumbFile = new File(thumbUrl);
								// The thumbnail path is recorded only when that file does not
								// exist yet.
								if (!thumbFile.exists()) {
									((ImageView) m_front_view).setTag(R.string.img_local_thumb_url, thumbUrl);
								}
							}
						}
						// The size caps from init are handed to the downloader as the target size.
						float imgSize[] = { maxWidth, maxHeight };
						new QnoteEditorImageDownloader().download(m_context, url, (ImageView) m_front_view, imgSize, -1);
					}
				}
			}
		}
	}

	/**
	 * Releases the bitmap of an image row that is not focused, so downloadImage will load it again
	 * later.
	 */
	public void clearImage() {
		if (getEditItemType() == 4) {
			if (isFocused() == false) {
				Boolean isDownload = (Boolean) ((ImageView) m_front_view).getTag(R.string.img_bitmap_downloaded);
				// A missing flag counts as loaded, so the image is still released.
				if ((isDownload == null) || (isDownload == true)) {
					// Fixing the current pixel size keeps the row from collapsing once the
					// drawable is removed.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(m_front_view.getWidth(),
							m_front_view.getHeight());
					((ImageView) m_front_view).setLayoutParams(params);
					((ImageView) m_front_view).setImageDrawable(null);
					((ImageView) m_front_view).setTag(R.string.img_bitmap_downloaded, false);

					String ThumbUrl = (String) ((ImageView) m_front_view).getTag(R.string.img_local_thumb_url);

					Drawable bkDrawable = ((ImageView) m_front_view).getBackground();

					// A thumbnail is used as a placeholder background only when one is recorded
					// and no background is set yet.
					if ((ThumbUrl != null) && (bkDrawable == null)) {

						File thumbFile = new File(ThumbUrl);
						// After the thumbnail is shown, its path is removed from the tag and
						// img_thumb_loaded is set, so later calls do not load it again.
						if (thumbFile.exists()) {
							((ImageView) m_front_view)
									.setBackgroundDrawable(new BitmapDrawable(getResources(), ThumbUrl));

							// thumb url is cleared so the background is not set again
							((ImageView) m_front_view).setTag(R.string.img_local_thumb_url, null);
							((ImageView) m_front_view).setTag(R.string.img_thumb_loaded, true);
						}
					}
				}
			}
		}
	}

	// when press enter to split the text, we need inform activity to handle the
	// event
	public void setKeyCodeHandler(Handler handler) {
		// Rows without a text field ignore the handler; the same holds for the three setters
		// below.
		if (m_editText != null) {
			m_editText.setKeyCodeHandler(handler);
		}
	}

	// when get focus, we need inform activity to handle the event
	public void setFocusHandler(Handler handler) {
		if (m_editText != null) {
			m_editText.setFocusHandler(handler);
		}
	}

	// when text selection is changed, we need inform activity to handle the
	// event
	public void setSelectionHandler(Handler handler) {
		if (m_editText != null) {
			m_editText.setSelectionHandler(handler);
		}
	}

	// when text is changed, we need inform activity to handle the event
	public void setTextHandler(Handler handler) {
		if (m_editText != null) {
			m_editText.setTextHandler(handler);
		}
	}

	/**
	 * Returns 3 bullet, 2 numbered, 1 checkbox, 0 plain, 4 image, or -1 for any other id.
	 */
	public int getEditItemType() {
		int type = -1;
		switch (getId()) {
		case R.id.BulletTextItem:
			type = 3;
			break;
		case R.id.NumBulletTextItem:
			type = 2;
			break;
		case R.id.CheckBoxTextItem:
			type = 1;
			break;
		case R.id.pureEditTextItem:
			type = 0;
			break;
		case R.id.ImgTextItem:
			type = 4;
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Bullet, numbered and checkbox rows are held at level 1 or above, image rows at 0, and plain
	 * rows take the value as given. Padding is level*60, plus 20 for images; e.g. a bullet passed
	 * 0 is stored as 1 with padding 60. A negative argument still stores the level but leaves
	 * padding unchanged.
	 */
	public void setLevel(int level) {
		EditorItemViewTag viewTag = (EditorItemViewTag) getTag();
		if ((getEditItemType() == 3)
				|| (getEditItemType() == 2)
				|| (getEditItemType() == 1)) { // for
												// bullet
												// item,
												// the
												// minus
												// level
												// means
												// we
												// don't
												// care
			viewTag.level = (level > 0) ? level : 1;
		} else if (getEditItemType() == 4) {
			viewTag.level = 0;
		} else {
			viewTag.level = level;
		}
		if (level >= 0) {
			int baseLeft = 0;
			int levelBase = 60;
			if (getEditItemType() == 4) {
				baseLeft = 20;
			}

			setPadding(viewTag.level * levelBase + baseLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}

		setTag(viewTag);
	}

	// overload
	// when level is set by click <- or -> button, the level could be limited by
	// editWidget
	public void setLevel(int level, int editTextWidth) {
		// Same level rules as setLevel(int), but the padding and the activity's left and right
		// indent buttons change only when the context is a QNoteEditorActivity.
		EditorItemViewTag viewTag = (EditorItemViewTag) getTag();
		if ((getEditItemType() == 3)
				|| (getEditItemType() == 2)
				|| (getEditItemType() == 1)) { // for
												// bullet
												// item,
												// the
												// minus
												// level
												// means
												// we
												// don't
												// care
			viewTag.level = (level > 0) ? level : 1;
		} else if (getEditItemType() == 4) {
			viewTag.level = 0;
		} else {
			viewTag.level = level;
		}
		if (level >= 0) {

			int baseLeft = 0;
			int levelBase = 60;
			if (getEditItemType() == 4) {
				baseLeft = 20;
			}

			int left = (baseLeft + viewTag.level * levelBase);

			// setPadding
			if (m_context instanceof QNoteEditorActivity) {
				Button btnToRight = ((QNoteEditorActivity) m_context).getBtnToRight();
				Button btnToLeft = ((QNoteEditorActivity) m_context).getBtnToLeft();

				// The left button follows the requested level, not the stored one, so a bullet
				// asked for level 0 is stored as 1 but still disables it.
				if (level == 0) {
					btnToLeft.setEnabled(false);
				} else {
					btnToLeft.setEnabled(true);
				}

				// Example with editTextWidth 600: a bullet at level 9 has left 540, and 540+60 >=
				// 600, so the level becomes 600/60-2 = 8, the padding 480, and the right button is
				// disabled.
				if ((left + levelBase) >= editTextWidth) { // restrict level
															// until scale too
															// large for
															// editText
					viewTag.level = (editTextWidth / levelBase) - 2;
					setPadding(editTextWidth - 120, getPaddingTop(), getPaddingRight(), getPaddingBottom());
					btnToRight.setEnabled(false);
				} else {
					setPadding(left, getPaddingTop(), getPaddingRight(), getPaddingBottom());
					btnToRight.setEnabled(true);
				}

			}

		}
		setTag(viewTag);
	}

	public void setTextContent(SpannableStringBuilder span) {
		if (m_editText != null) {
			m_editText.setText(span);
		}
	}

	public void setTextContent(CharSequence text, TextView.BufferType type) {
		if (m_editText != null) {
			m_editText.setText(text, type);
		}
	}

	/**
	 * An index equal to the text length is ignored, so this cannot put the cursor at the end;
	 * moveCursorToEnd does that.
	 */
	public void setSelection(int idx) {
		if ((m_editText != null) && (idx < m_editText.length())) {
			m_editText.setSelection(idx);
		}
	}

	public void moveCursorToEnd() {
		if (m_editText != null) {
			m_editText.setSelection(m_editText.getText().length());
		}
	}

	public void setPreSblingItem(QNoteEditorEditItemLayout item) {
		m_preSblingItem = item;
	}

	public void setNextSblingItem(QNoteEditorEditItemLayout item) {
		m_nextSblingItem = item;
	}

	/**
	 * Writes e.g. "3. " into the number view; rows of other types ignore the call.
	 */
	public void setNumberView(int number) {
		if (getEditItemType() == 2) {
			((TextView) m_front_view).setText(number + ". ");
		}
	}

	public void setChecked(boolean checked) {
		if (getEditItemType() == 1) {
			((CheckBox) m_front_view).setChecked(checked);
		}
	}

	/**
	 * Only checkbox rows keep a task id; other rows ignore the call, and getTaskID returns null
	 * for them.
	 */
	public void setTaskID(String taskID) {
		if (getEditItemType() == 1) {
			EditorItemViewTag tag = (EditorItemViewTag) getTag();
			tag.taskID = taskID;
			setTag(tag);
		}
	}

	/**
	 * A calendar id is stored only while the calendar view is visible; getCalendarID uses the same
	 * test.
	 */
	public void setCalendarID(String calendarID) {
		if (isCalendar() == true) {
			EditorItemViewTag tag = (EditorItemViewTag) getTag();
			tag.calendarID = calendarID;
			setTag(tag);
		}
	}

	/**
	 * Rows without a text field report 0 for both selection ends.
	 */
	public int getSelectionEnd() {
		int sel = 0;
		if (m_editText != null) {
			sel = m_editText.getSelectionEnd();
		}
		return sel;
	}

	public int getSelectionStart() {
		int sel = 0;
		if (m_editText != null) {
			sel = m_editText.getSelectionStart();
		}
		return sel;
	}

	public int getTextLength() {
		if (m_editText != null) {
			return m_editText.length();
		} else {
			return 0;
		}
	}

	public Editable getTextContent() {
		if (m_editText != null) {
			return m_editText.getText();
		} else {
			return null;
		}
	}

	/**
	 * Needs itemInit to have set the tag first; a row without the tag cannot be cast here.
	 */
	public int getLevel() {
		EditorItemViewTag viewTag = (EditorItemViewTag) getTag();
		return viewTag.level;
	}

	public boolean getChecked() {
		boolean retVal = false;
		if (getEditItemType() == 1) {
			retVal = ((CheckBox) m_front_view).isChecked();
		}
		return retVal;
	}

	public String getTaskID() {
		String taskID = null;
		if (getEditItemType() == 1) {
			EditorItemViewTag tag = (EditorItemViewTag) getTag();
			taskID = tag.taskID;
		}
		return taskID;
	}

	public String getCalendarID() {
		String calendarID = null;
		if (isCalendar() == true) {
			EditorItemViewTag tag = (EditorItemViewTag) getTag();
			calendarID = tag.calendarID;
		}
		return calendarID;
	}

	public QNoteEditorEditItemLayout getPreSblingItem() {
		return m_preSblingItem;
	}

	public QNoteEditorEditItemLayout getNextSblingItem() {
		return m_nextSblingItem;
	}

	/**
	 * This and the next three text methods use m_editText without a null check, so they need a
	 * text row that has run itemInit.
	 */
	public void appendText(Editable text) {
		m_editText.append(text);
	}

	public void replaceText(int st, int en, CharSequence source, int start, int end) {
		m_editText.getText().replace(st, en, source, start, end);
	}

	public void deleteText(int st, int en) {
		m_editText.getText().delete(st, en);
	}

	public boolean isEditTextExist() {
		boolean retVal = false;
		if (m_editText != null) {
			retVal = true;
		}
		return retVal;
	}

	public void setTextDetect(boolean bDetected) {
		m_editText.setTextDetect(bDetected);

	}

	// Set the style by type : StyleSpan or Underline
	public void setStyle(boolean bStyle, int start, int end, Class<?> ClassSpan) {
		// Negative bounds are ignored. Removing a style does not delete its spanList entry.
		if ((start >= 0) && (end >= 0)) {
			if (bStyle) {
				try {
					// With SPAN_EXCLUSIVE_INCLUSIVE text typed at the end of the range
					// takes the style too. ClassSpan needs an accessible no-argument constructor;
					// if instantiation fails, nothing is applied or recorded.
					getTextContent().setSpan(ClassSpan.newInstance(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					Integer[] spanData = { -1, start, end };// style (-1 for class span), start, end
					spanList.add(spanData);
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				}
			} else {
				Spannable text = getTextContent();

				// Moves through the range one span transition at a time. Each matching span is
				// removed and the parts outside [start, end) are added back; e.g. underline 2..10
				// with 4..6 removed leaves 2..4 and 6..10.
				for (int i = start; i < end;) {
					int next = text.nextSpanTransition(i, end, CharacterStyle.class);
					CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);

					for (int j = 0; j < style.length; j++) {
						if ((ClassSpan.isInstance(style[j]))) {
							int span_start = text.getSpanStart(style[j]);
							int span_end = text.getSpanEnd(style[j]);
							text.removeSpan(style[j]);

							if (span_start < start) {
								try {
									getTextContent().setSpan(ClassSpan.newInstance(), span_start, start,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								} catch (InstantiationException e) {
								} catch (IllegalAccessException e) {
								}
							}
							if (span_end > end) {
								try {
									getTextContent().setSpan(ClassSpan.newInstance(), end, span_end,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								} catch (InstantiationException e) {
								} catch (IllegalAccessException e) {
								}
							}
						}
					}
					i = next;
				}
			}

		}
	}

	// Set the style by type : BOLD, ITALIC, BOLD_ITALIC
	public void setStyle(boolean bStyle, int start, int end, int textStyle) {
		// Applies a ChineseStyleSpan with the given Typeface style and records {style, start, end}
		// for checkSpanEnd.
		if ((start >= 0) && (end >= 0)) {
			if (bStyle) {
				getTextContent().setSpan(new ChineseStyleSpan(textStyle), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				Integer[] spanData = { textStyle, start, end };
				spanList.add(spanData);
			} else {
				Spannable text = getTextContent();
				Log.d("msg", "text" + text);

				for (int i = start; i < end;) {
					int next = text.nextSpanTransition(i, end, CharacterStyle.class);
					CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);

					for (int j = 0; j < style.length; j++) {
						if (!(style[j] instanceof StyleSpan)) {
							continue;
						}
						int s = ((StyleSpan) style[j]).getStyle();

						// Any StyleSpan that shares a bit with textStyle is removed; the parts
						// outside the range are added back as ChineseStyleSpan(textStyle),
						// exclusive on both ends.
						if ((s & textStyle) != 0) {
							int span_start = text.getSpanStart(style[j]);
							int span_end = text.getSpanEnd(style[j]);
							text.removeSpan(style[j]);

							if (span_start < start) {
								getTextContent().setSpan(new ChineseStyleSpan(textStyle), span_start, start,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							if (span_end > end) {
								getTextContent().setSpan(new ChineseStyleSpan(textStyle), end, span_end,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}

					i = next;
				}
			}

		}
	}

	/**
	 * Runs the field's selection callback again with its current selection bounds.
	 */
	public void textSelectionChange() {
		if (m_editText != null) {
			m_editText.onSelectionChanged(getSelectionStart(), getSelectionEnd());
		}
	}

	/**
	 * The calendar view's visibility is the only state behind isCalendar, the calendar id
	 * accessors and the calendar click handler.
	 */
	public void setCalendarEditText(boolean isCalendar) {
		if (m_calendar_view != null) {
			if (isCalendar) {
				m_calendar_view.setVisibility(View.VISIBLE);
			} else {
				m_calendar_view.setVisibility(View.GONE);
			}
		}
	}

	public boolean isCalendar() {
		boolean retVal = false;
		if (m_calendar_view != null) {
			int visibility = m_calendar_view.getVisibility();

			if (visibility == View.VISIBLE) {
				retVal = true;
			}
		}
		return retVal;
	}

	public void cancelImageTextTrigger() {
		if (getEditItemType() == 4) {
			if (m_editText != null) {
				m_editText.cancelImageTextTrigger();
			}
		}
	}

	/**
	 * Accepts what Integer.parseInt accepts, including a leading sign. Null, empty text, decimals
	 * and values outside the int range return false.
	 */
	public boolean isNumeric(String str) {
		boolean result;
		try {
			Integer.parseInt(str);
			result = true;
		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Only image rows keep a thumbnail path; clearImage reads it from the ImageView.
	 */
	public void setThumbUrl(String thumbUrl) {
		if (getEditItemType() == 4) {
			((ImageView) m_front_view).setTag(R.string.img_local_thumb_url, thumbUrl);
		}
	}

	/**
	 * Needs the row to be attached to a ViewGroup parent; 0 means it is the first row.
	 */
	private int getPos() {
		return ((ViewGroup) this.getParent()).indexOfChild(this);
	}

	/**
	 * Inflates a plain text row, runs its itemInit, and hands it to the parent, which must be a
	 * QNoteEditorPageLayout.
	 */
	private void insertFirstText() {
		// insert new text edit
		QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout) LayoutInflater.from(m_context).inflate(
				R.layout.edit_item_edittext, null);
		item_edittext.itemInit();

		((QNoteEditorPageLayout) getParent()).handleAddedItem(item_edittext, 0, 0);

	}

	public EditText getEditText() {
		return m_editText;
	}

	/**
	 * Only image rows have a progress bar; for other rows the call only logs.
	 */
	public void setProgress(boolean isProgress) {
		if (m_progressbar != null) {

			if (isProgress) {
				m_progressbar.setVisibility(View.VISIBLE);
			} else {
				m_progressbar.setVisibility(View.GONE);
			}

		} else {
			Log.d("msg", "null");
		}
	}

	/**
	 * Each recorded span that starts exactly at selectionStart is removed over its recorded range;
	 * e.g. entry {BOLD, 4, 9} with selectionStart 4 drops bold from 4..9. Entries with -1 are
	 * removed as UnderlineSpan. The entries stay in the list.
	 */
	public void checkSpanEnd(int selectionStart, int selectionEnd) {

		for (int index = 0; index < spanList.size(); index++) {
			Integer[] spanDataArray = spanList.get(index);

			if (spanDataArray[1] == selectionStart) {
				if (spanDataArray[0] == -1) {
					setStyle(false, spanDataArray[1].intValue(), spanDataArray[2].intValue(), UnderlineSpan.class);
				} else {
					setStyle(false, spanDataArray[1].intValue(), spanDataArray[2].intValue(), spanDataArray[0].intValue());
				}
			}
		}
	}

	/**
	 * StyleSpan whose drawing and measuring both go through newApply instead of the inherited
	 * behaviour.
	 */
	public static class ChineseStyleSpan extends StyleSpan {

		public ChineseStyleSpan(int style) {
			super(style);
		}

		public ChineseStyleSpan(Parcel src) {
			super(src);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			newApply(ds, getStyle());
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			newApply(paint, getStyle());
		}

		/**
		 * Combines the paint's current style with the requested one, then uses fake bold and skew
		 * where needed.
		 */
		private static void newApply(Paint paint, int style) {
			int oldStyle;

			Typeface old = paint.getTypeface();
			if (old == null) {
				oldStyle = 0;
			} else {
				oldStyle = old.getStyle();
			}

			// Example: a paint with no typeface and style ITALIC gives oldStyle 0, so want is
			// ITALIC and the typeface is the default italic.
			int want = oldStyle | style;

			Typeface tf;
			if (old == null) {
				tf = Typeface.defaultFromStyle(want);
			} else {
				tf = Typeface.create(old, want);
			}

			// Holds the wanted bits the resolved typeface lacks; wanting BOLD from a typeface with
			// style 0 gives fake BOLD, which turns on fake bold.
			int fake = want & ~tf.getStyle();

			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			// The skew is applied whenever italic is wanted, even when the resolved typeface
			// already has an italic style.
			if ((want & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.2f);
			}

			paint.setTypeface(tf);
		}

	}
}
