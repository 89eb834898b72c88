/*
 * A list row view that shows a name, host and model icon supplied by the adapter and reports taps
 * through a Handler. Child views are looked up lazily on the first name or host setter, since they
 * exist only after inflation. That same lookup attaches the click and touch listeners, and a tap
 * sends a Message whose arg1 is the row position.
 */
package com.zendavel.login.mediacenter.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.login.servermanager.ServerIcon;
import com.zendavel.qnote.tablet.R;

public class AutoScanListItem extends LinearLayout {
	private int position;
	private TextView tv_name_autoscan;
	private TextView tv_hostip;
	private ImageView tv_modle_icon;
	private Handler mClickItemNotifyHandler;
	private View previousTouchItemView;
	
	public AutoScanListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void init() {
		tv_name_autoscan = (TextView) findViewById(R.id.tv_name_autoscan);
		tv_hostip = (TextView) findViewById(R.id.tv_hostip);
		tv_modle_icon = (ImageView) findViewById(R.id.iv_icon_autoscan);
		setOnClickListener(onClickEvent);
		setOnTouchListener(new ItemOnTouchListener());
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public void setServerName( String servername) {
		if(tv_name_autoscan == null){
			init();
		}
		tv_name_autoscan.setText(servername);
	}
	
	public void setServerHost(String serverhostip){
		if(tv_hostip == null){
			init();
		}
		tv_hostip.setText(serverhostip);
	}
	
	public void setClickItemNotifyHandler(Handler clickHandler){
		mClickItemNotifyHandler = clickHandler; 
	}
	
	/**
	 * Uses tv_modle_icon without the lazy init, so setServerName or setServerHost must be called
	 * first, as the adapter does.
	 */
	public void setServerIcon(String modlename){
		tv_modle_icon.setBackgroundResource(ServerIcon.getImageIdFromModelName(modlename));
	}

	class ItemOnTouchListener implements OnTouchListener {
    	/**
    	 * ACTION_DOWN highlights this row and remembers it; any other action, such as move, up or
    	 * cancel, restores the normal color on this row and on the last pressed one.
    	 */
    	public boolean onTouch(View v, MotionEvent event){
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN : {
					setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor_press));
					previousTouchItemView = AutoScanListItem.this;
					break;
				}
				default : {
					previousTouchItemView.setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor));
					setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor));
					break;
				}
			}
			// Returning false leaves the event unconsumed, so the click listener still runs.
			return false;
		}
	}
	
	private OnClickListener onClickEvent = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (mClickItemNotifyHandler != null){
				Message msg = Message.obtain();
				if (msg != null){
					// The handler uses arg1, the position set by the adapter, to find the tapped
					// entry.
					msg.arg1 = position;
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
		
	};
}
