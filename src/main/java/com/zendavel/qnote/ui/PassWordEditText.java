package com.zendavel.qnote.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

// Swallows the A key instead of passing it on to the EditText.
public class PassWordEditText  extends EditText
{
	
    public PassWordEditText(Context context) {
		super(context);
	}
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        switch(keyCode){  
        
        case KeyEvent.KEYCODE_A:
        	return true;           
        default:  
        return super.onKeyDown(keyCode, event);  
        }  
        
    }  
	
}
