/*
 * Row view for one server. On first use it finds its child views, then reports taps, long presses
 * and edit-area taps as messages whose arg1 is the row position. Each event goes to its own
 * handler, and an event whose handler is null sends nothing. The adapter sets the position and
 * handlers after inflation.
 */
package com.zendavel.login.servermanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.login.vo.Server;
import com.zendavel.qnote.tablet.R;

public class ServerListItem extends RelativeLayout{

	private TextView mTextViewServerName;
	private TextView mTextViewHostIp;
	private TextView mTextViewUserName;
	private Server mServerData;
	private Button mServerMoreEdit;
	private RelativeLayout mServerMoreEditLayout;
	private Handler mServerMoreEditNotifyHandler;
	private Handler mClickItemNotifyHandler;
	private Handler mLongClickItemNotifyHandler;
	public int position;
	private ImageView mServerModelIcon;
	
	public ServerListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ServerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ServerListItem(Context context) {
		super(context);
	}
	
	/**
	 * Runs on the first setter call rather than in a constructor, so the inflated children exist
	 * by then. The edit button may be absent, but the edit-area layout is used without a null
	 * check and must be in the layout.
	 */
	private void init()
	{
		mTextViewServerName = (TextView)findViewById(R.id.textview_servername);
		mTextViewHostIp = (TextView)findViewById(R.id.textview_hostip);
		mTextViewUserName = (TextView)findViewById(R.id.textview_username);
		mServerMoreEdit = (Button)findViewById(R.id.button_ServerMoreEdit);
		mServerMoreEditLayout = (RelativeLayout)findViewById(R.id.layout_ServerMoreEdit);
		if(mServerMoreEdit != null){
			mServerMoreEdit.setOnClickListener(serverMoreEditEvent);
		}
		
		mServerMoreEditLayout.setOnClickListener(serverMoreEditEvent);
		
		this.setOnClickListener( onClickEvent);
		this.setOnLongClickListener(onLongClickEvent);
		
		mServerModelIcon = (ImageView) findViewById(R.id.img_serverlogin_server);
	}
	
	public void setServerName(String servername)
	{
		// Each setter checks the field it uses and calls init when that field is null, so any of
		// these setters can run first.
		if(mTextViewServerName == null)
			init();
		
		mTextViewServerName.setText(servername);
	}
	
	public void setServerHostIP(String serverhostip)
	{
		if(mTextViewHostIp == null)
			init();
		
		mTextViewHostIp.setText(serverhostip);
	}
	
	public void setServerUsername(String serverusername)
	{
		if(mTextViewUserName == null)
			init();
		
		mTextViewUserName.setText(serverusername);
	}
	
	public void setServerData(Server mServerData) {
		this.mServerData = mServerData;
	}
	
	public void showEditButton(boolean show)
	{
		if(mServerMoreEdit == null)
			init();
		
		// INVISIBLE hides the button but keeps its space in the row.
		if(show)
			mServerMoreEdit.setVisibility(View.VISIBLE);
			
		else
			mServerMoreEdit.setVisibility(View.INVISIBLE);
	}
	
	public Server getServerData()
	{
		return mServerData;
	}
	
	public void setServerMoreEditNotifyHandler(Handler handler)
	{
		mServerMoreEditNotifyHandler = handler;
	}

	private OnClickListener serverMoreEditEvent = new OnClickListener(){

		@Override
		public void onClick(View v) {
		
			if(mServerMoreEditNotifyHandler != null)
			{
				Message msg = Message.obtain();
				if(msg != null)
				{
					// Same message shape as a row tap; only the receiving handler tells the two
					// events apart.
					msg.arg1 = position;
					mServerMoreEditNotifyHandler.sendMessage(msg);
				}
			}
		}
	};
	
	private OnClickListener onClickEvent = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(mClickItemNotifyHandler != null ){
				
				Message msg = Message.obtain();
				if(msg != null){
					msg.arg1 = position;
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
	};
	
	private OnLongClickListener onLongClickEvent = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			
			if(mLongClickItemNotifyHandler != null ){
				
				Message msg = Message.obtain();
				if(msg != null){
					msg.arg1 = position;
					mLongClickItemNotifyHandler.sendMessage(msg);
					// Returning true consumes the long press. Returning false when no handler is
					// set leaves the press unconsumed, so the framework may still deliver a normal
					// click.
					return true;
				}
			}
			
			return false;
		}
	};
	
	public void setClickItemNotifyHandler(Handler clickHandler){
		mClickItemNotifyHandler = clickHandler;
	}
	
	public void setLongClickItemNotifyHandler( Handler longClickHandler){
		mLongClickItemNotifyHandler = longClickHandler;
	}
	
	public void setServerModelIcon(String modelName){
		// Uses the icon view found by init without calling init itself, so a text or edit setter
		// must run first, or this call fails on a null view.
		mServerModelIcon.setBackgroundResource(ServerIcon.getImageIdFromModelName(modelName));
	}
}
