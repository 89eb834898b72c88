/*
 * Keeps a note page as a vertical stack of QNoteEditorEditItemLayout rows and reshapes that stack
 * as the user types, indents or inserts content. Key events from each row arrive as messages on
 * the Handler built in init, which splits, merges, converts or removes rows through
 * insertNextNewItem, combinePreviousView, removeFrontView and removeEditItem. Insertions go
 * through handleAddedItem, which links the new row to same-level, same-type neighbours found by
 * handleSibling, gives it the page's handlers, renumbers type-2 chains via numBulletHandler and
 * resizes rows in handleLastItem. Most operations act on the focused child, and several lock the
 * shared mutex; handlers set after a row is added are not passed to it.
 */
package com.zendavel.qnote.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.EditorItemViewTag;
import com.zendavel.qnote.utility.ModelUtility;

import java.util.ArrayList;

public class QNoteEditorPageLayout extends LinearLayout {
	Context m_context = null;
	/**
	 * Set to this in init, so every m_layout call acts on this view itself.
	 */
	LinearLayout m_layout = null;
	Bitmap bitmapHolder = null;
	Handler m_focusHandler = null;
	Handler m_selectionHandler = null;
	Handler m_keyCodeHandler = null;
	Handler m_textHandler = null;
	/**
	 * Holds the type-4 rows added through handleAddedItem; removeEditItem takes them out again,
	 * and no other type is ever put in.
	 */
	ArrayList<QNoteEditorEditItemLayout> imgArray = null; 
	/**
	 * Lock shared by the key handler, combinePreviousView, handleAddedItem, insertCalendar and
	 * getFocusedChild; Java monitors are reentrant, so the handler can call into the other locked
	 * methods on the same thread without deadlocking.
	 */
	Object mutex = new Object();
		
	public QNoteEditorPageLayout(Context context) {
		super(context);
		init(context);
		
	}

	public QNoteEditorPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		
	}
	
	public QNoteEditorPageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		m_context = context;
		m_layout = this;
		imgArray = new ArrayList<QNoteEditorEditItemLayout>();
		
		// The no-argument Handler constructor ties this handler to the Looper of the thread
		// running init. msg.obj must be a QNoteEditorKeyCodeHandlerObj, and nothing happens unless
		// some row has focus. The branches are tested in order, so a type-4 report is handled
		// before the empty-row, ENTER and DEL cases.
		m_keyCodeHandler = new Handler() {
			public void handleMessage(Message msg) {
				synchronized(mutex) {
					super.handleMessage(msg);

					QNoteEditorKeyCodeHandlerObj keyCodeHandlerObj = (QNoteEditorKeyCodeHandlerObj)msg.obj;
					// Every child is cast to the row type, so only QNoteEditorEditItemLayout views
					// may be added to this layout.
					QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)m_layout.getFocusedChild();
					String infService = Context.LAYOUT_INFLATER_SERVICE;
					
					if (focusedItem != null) {
						// When the reporting row is type 4 and also holds focus: DEL turns it into
						// a plain text row in the same slot, while any other key moves its text
						// into a new row and empties the type-4 row. The pending trigger is
						// cancelled in both cases.
						if (keyCodeHandlerObj.editItem != null && keyCodeHandlerObj.editItem.getEditItemType() == 4) {
							if (focusedItem == keyCodeHandlerObj.editItem) {
								if (keyCodeHandlerObj != null && keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_DEL) {
									removeFrontView(keyCodeHandlerObj.editItem);
									
								} else {
									QNoteEditorEditItemLayout nextItem = (QNoteEditorEditItemLayout)((LayoutInflater)getContext().getSystemService(infService)).inflate(R.layout.edit_item_edittext, null);
									addEditItem(nextItem);
									// The text is copied into the new row first and only then
									// deleted from the source, so it is never lost in between.
									nextItem.appendText(new SpannableStringBuilder(keyCodeHandlerObj.editItem.getTextContent(), 0, keyCodeHandlerObj.editItem.getTextLength()));
									keyCodeHandlerObj.editItem.deleteText(0, keyCodeHandlerObj.editItem.getTextLength());
								}
							}
							keyCodeHandlerObj.editItem.cancelImageTextTrigger();
						}
						else if (keyCodeHandlerObj.getLen() == 0 && keyCodeHandlerObj.getStart() == 0 && keyCodeHandlerObj.getEnd() == 0 && keyCodeHandlerObj.getEditItem().getEditItemType() != 0) { //no need to copy anything.
						// If it is calendar edittext, delete the calendar todo.
					        if (focusedItem.isCalendar()) {
					            focusedItem.setCalendarEditText(false);
					        } else if (focusedItem.getEditItemType() != 0) { //other type, such as checkbox, number bullet, and bullet.
								removeFrontView(focusedItem);
							} else if (keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_DEL) { //edittext, delete.							
								if (focusedItem.getLevel() > 0)
									focusedItem.setLevel(0);
								else {					
									// A row is removed only while at least two remain, so the page
									// never becomes empty.
									if (m_layout.getChildCount() > 1) {
										int idx = m_layout.indexOfChild(focusedItem);
										removeEditItem(focusedItem);
										// Removing the row at index 3 moves focus to index 2;
										// removing index 0 focuses the row that slid into index 0.
										// The cursor goes to the end of that row.
										QNoteEditorEditItemLayout newFocusItem = (QNoteEditorEditItemLayout)m_layout.getChildAt(idx == 0 ? idx : idx-1);
										newFocusItem.setSelection(newFocusItem.getTextLength());
										newFocusItem.requestFocus();
									}
								}
					        }
						} else if (keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_ENTER) { //enter
							LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(infService);
							
							switch (focusedItem.getEditItemType()) {
							case 0:
								
								//if it is a calendar todo, we don't make calendar for sibling
								if (focusedItem.isCalendar()) {
									QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
									item_edittext.itemInit();
									
									insertNextNewItem(item_edittext);
		
								}
								else {
									QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_edittext, null);
									item_edittext.itemInit();
		
									insertNextNewItem(item_edittext);
								}
								
								break;
							case 1:
								QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_checkbox, null);
								item_edittext.itemInit();
								
								insertNextNewItem(item_edittext);
								break;
							case 2:
								item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_numbullet, null);
								item_edittext.itemInit();
								
								insertNextNewItem(item_edittext);
								break;
							case 3:
								item_edittext = (QNoteEditorEditItemLayout)inflater.inflate(R.layout.edit_item_bullet, null);
								item_edittext.itemInit();
								
								insertNextNewItem(item_edittext);
								break;
							}
						} else if (keyCodeHandlerObj.getKeycode() == KeyEvent.KEYCODE_DEL && keyCodeHandlerObj.getStart() == 0 && keyCodeHandlerObj.getEnd() == 0) {
							// If it is calendar edittext, delete the calendar todo.
					        if (focusedItem.isCalendar()) {
					            focusedItem.setCalendarEditText(false);
					        } else if (focusedItem.getEditItemType() != 0) { //other type, such as checkbox, number bullet, and bullet.
								removeFrontView(focusedItem);
							} else { //edittext, delete.
								if (focusedItem.getLevel() > 0) {
									focusedItem.setLevel(0);
								} else {
									combinePreviousView(focusedItem);
								}
							}
						}
					}
					return;
				}
			}
		};
	}
	
	/**
	 * Stored only; handleAddedItem passes it to each row at insertion time.
	 */
	public void setFocusHandler(Handler focusHandler) {
		m_focusHandler = focusHandler;
	}
	
	public void setSelectionHandler(Handler selectionHandler) {
		m_selectionHandler = selectionHandler;
	}
	
	public void setTextHandler(Handler textHandler) {
		m_textHandler = textHandler;
	}
	
	/**
	 * Direction 0 indents by one, direction 1 outdents by one down to 0; any other value leaves
	 * the level unchanged but still relinks. The item is first cut out of its old sibling chain,
	 * then its level is set, then it is linked into the chain at its new level.
	 */
	public void levelModify(int direction) {
		QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
		Siblings sibling = new Siblings();
		
		if (focusedItem != null) {
			int level = focusedItem.getLevel();
			int preLevel = level;

			switch (direction) {
			case 0:
				level = level >= 0 ? level + 1 : level;
				
				/*** handle the sibling ***/
				if (preLevel != level) {
					// At the old level, handleSibling finds the neighbours around the item. If
					// both exist and share a type they are joined directly so the chain skips the
					// indented item; otherwise both ends are cut. The next neighbour is renumbered
					// from its new position.
					handleSibling(focusedItem, sibling);
					
					if (sibling.preItem != null && sibling.nextItem != null) {
						if (sibling.preItem.getEditItemType() == sibling.nextItem.getEditItemType()) {
							sibling.preItem.setNextSblingItem(sibling.nextItem);
							sibling.nextItem.setPreSblingItem(sibling.preItem);
						} else {
							sibling.preItem.setNextSblingItem(null);
							sibling.nextItem.setPreSblingItem(null);
						}
					
						numBulletHandler(sibling.nextItem);
					} else {
						if (sibling.preItem != null)
							sibling.preItem.setNextSblingItem(null);
						if (sibling.nextItem != null) {
							sibling.nextItem.setPreSblingItem(null);

							numBulletHandler(sibling.nextItem);
						}
					}
				}
				/*** handle the sibling ***/
				break;
			case 1:
				// An outdent at level 0 leaves the level at 0, so preLevel equals level and the
				// old links stay untouched.
				level = level > 0 ? level - 1 : level;
				
				/*** handle the sibling ***/
				if (preLevel != level) {
					//make the next sibling be end, pre sibling is null
					if (focusedItem.getPreSblingItem() != null)
						focusedItem.getPreSblingItem().setNextSblingItem(null);
					
					// After an outdent, the item's former next sibling starts a new chain and is
					// renumbered from 1.
					if (focusedItem.getNextSblingItem() != null) {
						focusedItem.getNextSblingItem().setPreSblingItem(null);
							
						numBulletHandler(focusedItem.getNextSblingItem());
					}
				}
				/*** handle the sibling ***/
				break;
			}			
			
			// The new level is applied before handleSibling runs again, so that search uses the
			// new level.
			focusedItem.setLevel(level, focusedItem.getMeasuredWidth());
			
			/*** handle the sibling ***/
			handleSibling(focusedItem, sibling);
			
			// Links from the old level are cleared first, so none survive when the new neighbours
			// differ in type.
			focusedItem.setNextSblingItem(null);
			focusedItem.setPreSblingItem(null);
			
			if (sibling.preItem != null) {
				if (sibling.preItem.getEditItemType() == focusedItem.getEditItemType()) {
					sibling.preItem.setNextSblingItem(focusedItem);
					focusedItem.setPreSblingItem(sibling.preItem);
				}
			}
			
			if (sibling.nextItem != null) {
				if (sibling.nextItem.getEditItemType() == focusedItem.getEditItemType()) {
					sibling.nextItem.setPreSblingItem(focusedItem);
					focusedItem.setNextSblingItem(sibling.nextItem);					
				}
			}
			/*** handle the sibling ***/

			numBulletHandler(focusedItem);
		}
	}

	/**
	 * Splits the focused row at its selection end: text from there to the end moves into
	 * targetItem, which is placed right after it at the same level with the cursor at 0. For
	 * example "hello world" with the cursor at 5 leaves "hello" and gives " world" to the new row.
	 * Calendar rows keep all their text. A child must have focus.
	 */
	public void insertNextNewItem(QNoteEditorEditItemLayout targetItem) {
		//insert the item after current item.
		QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
		int idx = m_layout.indexOfChild(focusedItem);
		int insert_pos = idx + 1;
		
		if (!focusedItem.isCalendar()) {
			targetItem.appendText(new SpannableStringBuilder(focusedItem.getTextContent(), focusedItem.getSelectionEnd(), focusedItem.getTextLength()));
			focusedItem.deleteText(focusedItem.getSelectionEnd(), focusedItem.getTextLength());
		}

		targetItem.setLevel(focusedItem.getLevel());

		handleAddedItem(targetItem, insert_pos, 0);
	}
	
	/**
	 * Replaces targetItem, or the focused row when null, with a fresh plain row in the same slot
	 * that keeps its text, calendar flag, level and cursor position. The old row is removed before
	 * the new one is added, so idx still points at the same slot. Its text content must be a
	 * SpannableStringBuilder because of the cast.
	 */
	public void removeFrontView(QNoteEditorEditItemLayout targetItem) {
		if (targetItem == null)
			targetItem = (QNoteEditorEditItemLayout)getFocusedChild();
		
		int idx = m_layout.indexOfChild(targetItem);
		int level = targetItem.getLevel();
		int selection = targetItem.getSelectionEnd();
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;

		QNoteEditorEditItemLayout newEdittextItem = (QNoteEditorEditItemLayout)((LayoutInflater)getContext().getSystemService(infService)).inflate(R.layout.edit_item_edittext, null);
		newEdittextItem.itemInit();
		newEdittextItem.setTextContent((SpannableStringBuilder)targetItem.getTextContent());
		newEdittextItem.setCalendarEditText(targetItem.isCalendar());
		
		removeEditItem(targetItem);
		
		newEdittextItem.setLevel(level);

		handleAddedItem(newEdittextItem, idx, selection);
	}
	
	/**
	 * The reverse of removeFrontView: the focused row is swapped for targetItem, which takes over
	 * its text, level and cursor, and takes the calendar flag only when it is set.
	 */
	public void changeFrontView(QNoteEditorEditItemLayout targetItem) {		
		QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
		int idx = m_layout.indexOfChild(focusedItem);
		int level = focusedItem.getLevel();
		int selection = focusedItem.getSelectionEnd();
	
		targetItem.setTextContent((SpannableStringBuilder)focusedItem.getTextContent());
		targetItem.setLevel(level);
		if (focusedItem.isCalendar())
			targetItem.setCalendarEditText(true);
		removeEditItem(focusedItem);
		
		handleAddedItem(targetItem, idx, selection);
	}
	
	public void combinePreviousView(QNoteEditorEditItemLayout targetItem)
	{
		// Only a type-0 row that is not the first one can merge. When the row above is type 4,
		// focus just moves up and no text changes.
		synchronized(mutex) {
			final int idx = m_layout.indexOfChild(targetItem);
			
			if (idx > 0 && targetItem.getEditItemType() == 0) {
				
				final QNoteEditorEditItemLayout preItem = (QNoteEditorEditItemLayout)getChildAt(idx  - 1);
				if(preItem.getEditItemType() == 4) {
					preItem.requestFocus();
				} else {
				
					// The builder starts from the plain strings of both rows, and the spans are
					// then copied back: spans of the previous row keep their offsets, and spans of
					// this row are shifted by the previous row's length. Example: "ab" bold 0–2
					// plus "cd" underline 0–1 gives "abcd" with bold 0–2 and underline 2–3. Every
					// span gets EXCLUSIVE_EXCLUSIVE flags.
					final SpannableStringBuilder builder = new SpannableStringBuilder();
					Editable targetItemContent = targetItem.getTextContent();
					Editable preItemContent = preItem.getTextContent();

					builder.append(preItemContent.toString());
					builder.append(targetItemContent.toString());
					int start = preItem.getTextLength();
					
					Object[] spans = preItemContent.getSpans(0, preItemContent.length(), Object.class);
					for (Object o : spans) {
						builder.setSpan(o, preItemContent.getSpanStart(o), preItemContent.getSpanEnd(o), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					spans = targetItemContent.getSpans(0, targetItemContent.length(), Object.class);
					for (Object o : spans) {
						builder.setSpan(o, targetItemContent.getSpanStart(o) + start, targetItemContent.getSpanEnd(o) + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					preItem.getEditText().setText(builder);
					removeEditItem(targetItem);
					preItem.requestFocus();
					// The cursor goes to the end of the merged text, not to the join point.
					preItem.moveCursorToEnd();
				}
			}

			return;
		}
	}
	/**
	 * ViewGroup.getChildAt returns null for index -1, so this is null on an empty page.
	 */
	public QNoteEditorEditItemLayout getLastChild() {
		return (QNoteEditorEditItemLayout)getChildAt(getChildCount() - 1);
	}
	
	/**
	 * Adds the item the usual way and then records the image path and size in its tag, which must
	 * be an EditorItemViewTag.
	 */
	public void addEditItem(QNoteEditorEditItemLayout item, String imgPath, int imgWidth, int imgHeight) {
		addEditItem(item);
		
		EditorItemViewTag viewTag = (EditorItemViewTag)item.getTag();
		viewTag.imgPath = imgPath;
		viewTag.imgWidth = imgWidth;
		viewTag.imgHeight = imgHeight;
		item.setTag(viewTag);
	}
	
	/**
	 * Places a new row relative to the focused row; when the page is empty or nothing has focus,
	 * nothing is added.
	 */
	public void addEditItem(QNoteEditorEditItemLayout item) {
		QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
	
		item.itemInit();
		if (getChildCount() > 0 && focusedItem != null) {
			// Type-4 item: it takes the slot of an empty plain row whose cursor is at 0.
			// Otherwise, if the cursor is before the end, the text after the cursor is first split
			// into a new level-0 row, and the item is then inserted directly after the original
			// row, between the two halves.
			if (item.getEditItemType() == 4) {
				if ((focusedItem.getTextLength() == 0 && focusedItem.getSelectionEnd() == 0 && focusedItem.getEditItemType() == 0)) {
					// The item is added before the empty row is removed, so removeEditItem relinks
					// the item that now sits at that index.
					handleAddedItem(item, m_layout.indexOfChild(focusedItem), -1);
					removeEditItem(focusedItem);
				} else {
					if (focusedItem.getSelectionEnd() < focusedItem.getTextLength()) {
						String infService = Context.LAYOUT_INFLATER_SERVICE;
						
						QNoteEditorEditItemLayout item_edittext = (QNoteEditorEditItemLayout)((LayoutInflater)getContext().getSystemService(infService)).inflate(R.layout.edit_item_edittext, null);
						item_edittext.itemInit();	
				        
						insertNextNewItem(item_edittext);
						item_edittext.setLevel(0);
					}
					
					handleAddedItem(item, m_layout.indexOfChild(focusedItem) + 1, -1);
				}
			} else if (focusedItem.getEditItemType() != item.getEditItemType() && focusedItem.getEditItemType() != 0 && focusedItem.getEditItemType() != 4) {
				changeFrontView(item);
			} else if (focusedItem.getEditItemType() == 0) {
				if (focusedItem.getSelectionEnd() == 0)
					changeFrontView(item);
				else {
					if (focusedItem.getSelectionEnd() == focusedItem.getTextLength()) {
						if (focusedItem.getTextContent().charAt(focusedItem.getTextLength() - 1) == '\n')
							/*** remove the last char '\n' ***/
							focusedItem.replaceText(focusedItem.getTextLength() - 1, focusedItem.getTextLength(), "", 0, 0);
					}
					insertNextNewItem(item);
				}
			} else {
				insertNextNewItem(item);
			}			
		}
	}
	
	/**
	 * Every row except the last is set to wrap content; the last row, unless it is type 4, and its
	 * edit text are set to match parent so it fills the remaining height. A type-4 last row keeps
	 * its current params. Each edit text's params are cast to RelativeLayout.LayoutParams, so its
	 * parent must be a RelativeLayout.
	 */
	public void handleLastItem() {
		QNoteEditorEditItemLayout lastItem = (QNoteEditorEditItemLayout)getChildAt(getChildCount() - 1);
		
		for (int i = 0; i < getChildCount(); i++) {
			if (i == getChildCount() - 1) {
				if (lastItem != null && lastItem.getEditItemType() != 4) {
					Log.d("EditorPage",  "handle 1");
					/*** handle last item ***/				
					Log.d("EditorPage", "last item index:" + m_layout.indexOfChild(lastItem));
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lastItem.getLayoutParams();
					params.height = LinearLayout.LayoutParams.MATCH_PARENT;
					lastItem.setLayoutParams(params);
					
					EditText edittext = lastItem.getEditText();
					edittext.setGravity(Gravity.TOP);
					
					RelativeLayout.LayoutParams editTextParam = (RelativeLayout.LayoutParams)edittext.getLayoutParams();
					editTextParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
					edittext.setLayoutParams(editTextParam);
					
					lastItem.requestLayout();
					edittext.requestLayout();
					Log.d("EditorPage",  "last item height:" + lastItem.getLayoutParams().height);
					/*** handle last item ***/
				}
			} else {
				QNoteEditorEditItemLayout child = (QNoteEditorEditItemLayout)getChildAt(i);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				child.setLayoutParams(params);
				
				EditText edittext = child.getEditText();
				edittext.setGravity(Gravity.TOP);
				
				RelativeLayout.LayoutParams editTextParam = (RelativeLayout.LayoutParams)edittext.getLayoutParams();
				editTextParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				edittext.setLayoutParams(editTextParam);
				
				edittext.requestLayout();
				child.requestLayout();
			}
		}
	}
	
	/**
	 * Main insertion path: adds item at pos, links it with same-level neighbours, hands it the
	 * page handlers, focuses it, and sets the cursor unless selection is -1.
	 */
	public void handleAddedItem(QNoteEditorEditItemLayout item, int pos, int selection) {
		synchronized(mutex) {
			Siblings sibling = new Siblings();
			
			m_layout.addView(item, pos);
			
			/*** add images to imgArray ***/
			if (item.getEditItemType() == 4)
				imgArray.add(item);
			
			/*** handle the sibling ***/
			handleSibling(item, sibling);
			
			// A neighbour of the same type is linked in both directions. A neighbour of a
			// different type has its link on that side cut, and a following one is renumbered as
			// the start of its own chain.
			if (sibling.preItem != null) {
				if (sibling.preItem.getEditItemType() == item.getEditItemType()) {
					sibling.preItem.setNextSblingItem(item);
					item.setPreSblingItem(sibling.preItem);
				} else {
					sibling.preItem.setNextSblingItem(null); //make this pre item be the last one
				}
			}
			
			if (sibling.nextItem != null) {
				if (sibling.nextItem.getEditItemType() == item.getEditItemType()) {
					sibling.nextItem.setPreSblingItem(item);
					item.setNextSblingItem(sibling.nextItem);					
				} else {
					sibling.nextItem.setPreSblingItem(null); //make this next item be a new item
					numBulletHandler(sibling.nextItem);
				}
			}
			/*** handle the sibling ***/

			item.setKeyCodeHandler(m_keyCodeHandler);
			item.setFocusHandler(m_focusHandler);
			item.setSelectionHandler(m_selectionHandler);
			item.setTextHandler(m_textHandler);
			// Focus is requested before setSelection so the cursor is placed in the row that now
			// has focus.
			item.requestFocus();
			
			if (selection != -1)
				item.setSelection(selection);
			
			/*** handle the number bullet ***/
			if ("".equals(item.getTextContent().toString().trim())) {
				SpannableStringBuilder span = new SpannableStringBuilder();
				span.clear();
				item.setTextContent(span);
			}
			/*** handle the number bullet ***/
			
			numBulletHandler(item);
			handleLastItem();
			
			// When ModelUtility.isTAS() is true and the row is type 1, focus moves to its inner
			// R.id.item_editor view.
			if(ModelUtility.isTAS() && item.getEditItemType() == 1){
				QNoteEditorEditText textView = (QNoteEditorEditText)item.findViewById(R.id.item_editor);
				textView.requestFocus();
			}
		}
	}

	/**
	 * Removes a row, resizes the rows, then relinks the row that slid into the freed index with
	 * its new neighbours. Example: removing the middle row of numbered rows 1, 2, 3 links the old
	 * 1 and 3, and the old 3 is renumbered to 2.
	 */
	public void removeEditItem(QNoteEditorEditItemLayout item) {
		int idx = m_layout.indexOfChild(item);
		
		/*** remove image node from imgArray ***/
		if (item.getEditItemType() == 4)
			imgArray.remove(item);
		
		m_layout.removeView(item);
		
		handleLastItem();
		
		// When the removed row was the last one, there is nothing after it to relink.
		if (m_layout.getChildCount() > idx) {
			QNoteEditorEditItemLayout nextItem = (QNoteEditorEditItemLayout)m_layout.getChildAt(idx);

			/*** handle the sibling ***/
			Siblings sibling = new Siblings();
			
			handleSibling(nextItem, sibling);
			
			if (sibling.preItem != null) {
				if (sibling.preItem.getEditItemType() == nextItem.getEditItemType()) {
					sibling.preItem.setNextSblingItem(nextItem);
					nextItem.setPreSblingItem(sibling.preItem);
				} else {
					sibling.preItem.setNextSblingItem(null); //make this pre item be the last one
				}
			}
			
			if (sibling.nextItem != null) {
				if (sibling.nextItem.getEditItemType() == nextItem.getEditItemType()) {
					sibling.nextItem.setPreSblingItem(nextItem);
					nextItem.setNextSblingItem(sibling.nextItem);					
				} else {
					sibling.nextItem.setPreSblingItem(null); //make this next item be a new item
					numBulletHandler(sibling.nextItem);
				}
			}
			/*** handle the sibling ***/
			
			numBulletHandler(nextItem);
		}
	}	
	
	/**
	 * Type 2 only: walks forward along the next-sibling chain, numbering one past the
	 * predecessor's stored number, or from 1 when there is none. With a predecessor numbered 4,
	 * the item gets 5 and its next sibling 6. Each number is stored in the tag and shown through
	 * setNumberView.
	 */
	public void numBulletHandler(QNoteEditorEditItemLayout item) {
		/*** handle the number bullet ***/
		if (item.getEditItemType() == 2) {
			if (item.getPreSblingItem() != null) { //a middle child
				int number = ((EditorItemViewTag)item.getPreSblingItem().getTag()).number;
				
				QNoteEditorEditItemLayout tempItem = item;
				while(tempItem != null) {
					EditorItemViewTag viewTag = (EditorItemViewTag)tempItem.getTag();
					viewTag.number = ++number;
					tempItem.setTag(viewTag);
					tempItem.setNumberView(number);
					tempItem = tempItem.getNextSblingItem();
				}
			} else { // a pre child
				int number = 0;
				QNoteEditorEditItemLayout tempItem = item;
				while(tempItem != null) {
					EditorItemViewTag viewTag = (EditorItemViewTag)tempItem.getTag();
					viewTag.number = ++number;
					tempItem.setTag(viewTag);
					tempItem.setNumberView(number);
					tempItem = tempItem.getNextSblingItem();
				}
			}
		} 
		/*** handle the number bullet ***/
	}
	
	/**
	 * Scans backward for the nearest row at the same level, skipping deeper rows and stopping at a
	 * shallower row; the forward scan works the same way. With levels [0,1,1,0], the item at index
	 * 3 finds index 0 as preItem. Types are not compared here; callers check them.
	 */
	private void handleSibling(QNoteEditorEditItemLayout item, Siblings sibling) {
		int idx = m_layout.indexOfChild(item);
		int tempIdx = idx - 1;
		sibling.nextItem = null;
		sibling.preItem = null;
		
		while (tempIdx >= 0) {
			QNoteEditorEditItemLayout tempItem = (QNoteEditorEditItemLayout)m_layout.getChildAt(tempIdx);
			
			if (tempItem.getLevel() == item.getLevel()) {
				sibling.preItem = tempItem;
				break;
			}
			if (tempItem.getLevel() < item.getLevel())
				break;
			tempIdx--;
		}
		
		tempIdx = idx + 1;
		while (tempIdx < m_layout.getChildCount()) {
			QNoteEditorEditItemLayout tempItem = (QNoteEditorEditItemLayout)m_layout.getChildAt(tempIdx);
			
			if (tempItem.getLevel() == item.getLevel()) {
				sibling.nextItem = tempItem;
				break;
			}
			if (tempItem.getLevel() < item.getLevel())
				break;
			tempIdx++;
		}
	}
	
	/*** set style of text apply to the range of focused item ***/
	public void setBold(boolean bBold, int start, int end) {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
        
        if (start >=0 && end <= focusedItem.getTextLength() && start < end) {
        	focusedItem.setStyle(bBold, start, end, Typeface.BOLD); 
        }
	}
	
	/**
	 * Same range rule as setBold, applied with the italic style.
	 */
	public void setItalic(boolean bItaic, int start, int end) {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
        
        if (start >=0 && end <= focusedItem.getTextLength() && start < end) {
        	 focusedItem.setStyle(bItaic, start, end, Typeface.ITALIC);
        }
	}
	
	/**
	 * Same range rule, using UnderlineSpan instead of a Typeface style.
	 */
	public void setUnderline(boolean bUnderline, int start, int end) {
        QNoteEditorEditItemLayout focusedItem = (QNoteEditorEditItemLayout)getFocusedChild();
        
        if (start >=0 && end <= focusedItem.getTextLength() && start < end) {
        	 focusedItem.setStyle(bUnderline, start, end, UnderlineSpan.class);
        }
	}
	/*** set style of text apply to the range of focused item ***/
	
	public void insertCalendar(SpannableStringBuilder span, QNoteEditorEditItemLayout focusedItem, boolean isUpdate) {
		// Writes span into a calendar row. A blank, non-type-4 focused row is reused in place;
		// otherwise a new plain row either replaces the focused row at the same index (isUpdate)
		// or goes right after it. If the focused row is not a child, the new row is never added
		// but still receives the text. The cursor ends at the end of the text.
		synchronized(mutex) {
			QNoteEditorEditItemLayout calendarItem = focusedItem;
			int idx = m_layout.indexOfChild(focusedItem);
			
			if (focusedItem.getTextContent().toString().trim().equals("") && focusedItem.getEditItemType() != 4) {
				SpannableStringBuilder text = new SpannableStringBuilder();
				text.clear();
				focusedItem.setTextContent(text);
			} else {
				String infService = Context.LAYOUT_INFLATER_SERVICE;
				
				calendarItem = (QNoteEditorEditItemLayout)((LayoutInflater)getContext().getSystemService(infService)).inflate(R.layout.edit_item_edittext, null);
				calendarItem.itemInit();
				
				if (idx >= 0) {
					if (isUpdate) {
						removeEditItem(focusedItem);
						handleAddedItem(calendarItem, idx, 0);
					} else {
						handleAddedItem(calendarItem, idx + 1, 0);
					}	
				}
			}
			
			calendarItem.setCalendarEditText(true);
			
			calendarItem.setTextContent(span);
			calendarItem.requestFocus();
			calendarItem.setSelection(calendarItem.getTextLength());
		}
	}
	
	/**
	 * Reads the focused child under the mutex, so it is serialized with the locked edits.
	 */
	@Override
	public View getFocusedChild() {
		synchronized(mutex) {
			return super.getFocusedChild();
		}
	}
	
	/**
	 * Holds the two results of handleSibling; each stays null when no same-level neighbour is
	 * found in that direction.
	 */
	private class Siblings {
		QNoteEditorEditItemLayout preItem = null;
		QNoteEditorEditItemLayout nextItem = null;
	}
}
