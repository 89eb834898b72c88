/*
 * A multi-line text field that sits inside a QNoteEditorEditItemLayout, whose item type and
 * checkSpanEnd it reaches through getParent(). It must therefore be attached to such a layout
 * before text or key events arrive. It turns editing events into Messages for handlers the owner
 * sets: focus gain goes to the focus handler, and Enter and Delete with the selection and length
 * go to the key-code handler as a QNoteEditorKeyCodeHandlerObj. The bold, italic and underline
 * state at the caret goes to the selection handler. A text watcher shares preLength, bStyleDetect
 * and the image flags across its callbacks to report single-character deletions and the text
 * growth that follows them.
 */
package com.zendavel.qnote.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class QNoteEditorEditText extends EditText
{
	Handler m_keyCodeHandler = null;
	Handler m_focusHandler = null;
	Handler m_selectionHandler = null;
	/**
	 * Used without a null check once bStyleDetect is set, so it must be set before any
	 * single-character deletion or any call to setTextDetect(true).
	 */
	Handler m_textHandler = null;
	QNoteEditorEditText mEditText = null;
	/**
	 * Armed by a one-character deletion or by setTextDetect. While it is set, each edit that
	 * lengthens the text sends an empty message to m_textHandler, and the first edit that does not
	 * lengthen it clears the flag.
	 */
	boolean bStyleDetect = false;

	boolean bImage = false;
	/**
	 * Makes the image notice fire once: it is set when the first non-empty change is reported and
	 * cleared only by cancelImageTextTrigger.
	 */
	boolean bImageHandlerTrigger = false;
	
	public QNoteEditorEditText(Context context)
	{
		super(context);
		init();
	}

	public QNoteEditorEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public QNoteEditorEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();

	}
	
	/**
	 * Length before the current edit, captured in beforeTextChanged and compared in
	 * afterTextChanged.
	 */
	int preLength = 0;
	private void init()
	{
		mEditText = this;
		// MULTI_LINE lets Enter insert a newline rather than act as an action key; the text
		// watcher and onKeyDown below then decide what that newline means.
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setOnFocusChangeListener(new View.OnFocusChangeListener()
		{	
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					// An empty message, so the receiver learns only that a field gained focus, not
					// which one.
					Message msg = new Message();
					if(null != m_focusHandler) 
						m_focusHandler.sendMessage(msg);
				}
				
			}
		});
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				String string = s.toString();
				QNoteEditorEditItemLayout itemLayout = (QNoteEditorEditItemLayout) getParent();
				if((itemLayout.getEditItemType() == QNoteEditorUtility.editItemType.bulletEditText || 
					itemLayout.getEditItemType() == QNoteEditorUtility.editItemType.numBulletEditText ||
					itemLayout.getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText) && string.length() > 0 )
				{
					// In bullet, numbered and checkbox items a typed trailing newline is stripped
					// from the whole text, keeping its style spans, and reported as an Enter key
					// instead. setText fires this
					// watcher again, but the text then has no newline, so it does not loop.
					if(string.charAt(string.length() - 1) == '\n')
					{
						SpannableStringBuilder text = new SpannableStringBuilder(QNoteEditorEditText.this.getText());
						// Iterating from the end keeps the remaining indices valid while
						// characters are deleted.
						for(int i = text.length() - 1; i >= 0; i--)
						{
							if(text.charAt(i) == '\n')
								text.delete(i, i + 1);
						}
						QNoteEditorEditText.this.setText(text);
						// With the caret moved to the end, the Enter message reports start, end
						// and len all equal to the new length: typing a newline after "ab" sends
						// 2, 2, 2.
						QNoteEditorEditText.this.setSelection(text.length());

						if(m_keyCodeHandler != null)
						{
							int m_start = QNoteEditorEditText.this.mEditText.getSelectionStart();
							int m_end = QNoteEditorEditText.this.mEditText.getSelectionEnd();

							QNoteEditorKeyCodeHandlerObj et = new QNoteEditorKeyCodeHandlerObj();
							et.setEditItem( (QNoteEditorEditItemLayout)mEditText.getParent());
							et.setStart(m_start);
							et.setEnd(m_end);
							et.setKeycode(KeyEvent.KEYCODE_ENTER);
							et.setLen(mEditText.length());
							Message msg = new Message();
							msg.obj = et;
							m_keyCodeHandler.sendMessage(msg);
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				preLength = mEditText.length();
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				Log.d("msg", "bStyleDetect:"+bStyleDetect);
				
				// When bImage is set, the first non-empty change sends a key-code message that
				// carries only the edit item, with no key code or selection.
				if(bImage && m_keyCodeHandler != null && bImageHandlerTrigger == false)
				{
					if(s.length() > 0)
					{
						bImageHandlerTrigger = true;
						
						QNoteEditorKeyCodeHandlerObj et = new QNoteEditorKeyCodeHandlerObj();
						et.setEditItem( (QNoteEditorEditItemLayout)getParent());
						
						Message msg = new Message();
						msg.obj = et;
						m_keyCodeHandler.sendMessage(msg);
					}
				}	
				
				// This check runs before the deletion check below, so a deletion arms detection
				// only for the next edit, not for the current one.
				if(bStyleDetect)
				{	
					if(mEditText.length() > preLength)
					{
						Message msg = new Message();
						m_textHandler.sendMessage(msg);
					}
					else
					{
						bStyleDetect = false;
					}	
				}
				
				// Backspace in "abc" gives preLength 3 and length 2, so the span end is checked at
				// the new caret and the style state is sent again. Deleting two characters at once
				// gives a difference of 2 and is skipped.
				if(preLength - mEditText.length() == 1)
				{
					((QNoteEditorEditItemLayout)getParent()).checkSpanEnd(mEditText.getSelectionStart(),mEditText.getSelectionEnd());

					QNoteEditorEditText.this.onSelectionChanged(mEditText.getSelectionStart(), mEditText.getSelectionEnd());

					bStyleDetect = true;
				}
			}
		});
	}

	public void setKeyCodeHandler(Handler handler)
	{
		this.m_keyCodeHandler = handler;
	}

	public void setFocusHandler(Handler handler)
	{
		this.m_focusHandler = handler;
	}

	public void setSelectionHandler(Handler handler)
	{
		this.m_selectionHandler = handler;
	}

	public void setTextHandler(Handler handler)
	{
		this.m_textHandler = handler;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int m_start = 0;
		int m_end = 0;
		Log.d("Reynold", "event.getKeyCode() " + event.getKeyCode());
		switch(event.getKeyCode())
		{
			// Enter and delete are both forwarded to the key code handler
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DEL:
				// The message is built before super.onKeyDown applies the key, so for Delete with
				// the caret at 3 in "abc" it reports start 3, end 3 and len 3.
				if(m_keyCodeHandler != null)
				{
					m_start = QNoteEditorEditText.this.getSelectionStart();
					m_end = QNoteEditorEditText.this.getSelectionEnd();

					QNoteEditorKeyCodeHandlerObj et = new QNoteEditorKeyCodeHandlerObj();
					et.setEditItem((QNoteEditorEditItemLayout)getParent());
					et.setStart(m_start);
					et.setEnd(m_end);
					et.setKeycode(event.getKeyCode());
					et.setLen(length());
					Message msg = new Message();
					msg.obj = et;
					m_keyCodeHandler.sendMessage(msg);
					// In bullet, numbered and checkbox items Enter is consumed here, so no newline
					// reaches the text watcher, which would report it again.
					if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && isListItem())
						return true;
				}
				break;
			default:
				break;
		}
		// isKeyEventStillDelivered returns false for every key, so the default EditText handling
		// runs for every key not consumed above.
		return isKeyEventStillDelivered(keyCode) ? true : super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		super.onSelectionChanged(selStart, selEnd);		
		Spanned text = (Spanned) getText();
		if(m_selectionHandler != null)
		{
			QNoteEditorSelectionHandlerObj obj = new QNoteEditorSelectionHandlerObj();
			// Spans are read over the character just before the selection end, so selEnd 5
			// inspects [4, 5). An empty selection at 0 has no such character, so the first
			// character [0, 1) is used instead.
			int start = selEnd - 1;
			int end = selEnd;
			if(selStart == selEnd && selStart == 0)
			{
				start = 0;
				end = 1;
			}
			CharacterStyle[] style = text.getSpans(start, end, CharacterStyle.class);
			for(int j = 0; j < style.length; j++)
			{
				if(style[j] instanceof StyleSpan)
				{
					int s = ((StyleSpan) style[j]).getStyle();

					// Bit tests let a single BOLD_ITALIC span set both flags.
					if((s & Typeface.BOLD) != 0)
						obj.setBold(true);
					
					if((s & Typeface.ITALIC) != 0)
						obj.setItalic(true);
				}

				if(style[j] instanceof UnderlineSpan)
				{
					obj.setUnderline(true);
				}
			}

			Message msg = new Message();
			msg.obj = obj;
			m_selectionHandler.sendMessage(msg);
		}
	}

	/**
	 * The same three item types whose newlines the text watcher strips.
	 */
	private boolean isListItem()
	{
		QNoteEditorEditItemLayout itemLayout = (QNoteEditorEditItemLayout) getParent();
		return itemLayout.getEditItemType() == QNoteEditorUtility.editItemType.bulletEditText ||
			itemLayout.getEditItemType() == QNoteEditorUtility.editItemType.numBulletEditText ||
			itemLayout.getEditItemType() == QNoteEditorUtility.editItemType.checkboxEditText;
	}

	private boolean isKeyEventStillDelivered(int keycode)
	{
		boolean retVal = false;

		switch(keycode)
		{
			case KeyEvent.KEYCODE_ENTER:
				retVal = false;
				break;
		}

		return retVal;
	}
	
	/**
	 * True only for an empty selection at offset 0; a selection that starts at 0 but extends
	 * further gives false.
	 */
	public boolean isCursorAtBeginning() {
		boolean retVal = false;
		
		if ((this.getSelectionStart() == 0) && (this.getSelectionEnd() == 0)) {
			retVal = true;
		}
		
		return retVal;
	}
	
	public void setTextDetect(boolean bDetected)
	{
		bStyleDetect = bDetected;
	}
	
	/**
	 * Re-arms the one-shot image notice and clears the deletion state, so the next non-empty
	 * change is reported as if the field were fresh. It does nothing when bImage is false.
	 */
	public void cancelImageTextTrigger()
	{
		if(bImage)
		{
			bImageHandlerTrigger = false;
			bStyleDetect = false;
			preLength = 0;
		}
	}

}
