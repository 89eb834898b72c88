/*
 * Converts book permissions between a 4-bit client mask, AuthSetting flags and numeric server
 * codes, and reads a book's stored mask from the local database. The mask holds owner in bit 0,
 * read in bit 1, edit in bit 2 and share in bit 3, so owner plus read plus edit is 7.
 * covertAuthfromServer maps a server code to flags and packs them with getClientAuth.
 * getServerAuth goes the other way by reducing a mask to its strongest right.
 */
package com.zendavel.qnote.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.tablet.R;

public class Authority {
	//bit positions of the client side authority
	private static final int EDIT_BIT_IDX		= 2;
	private static final int OWNER_BIT_IDX		= 0;
	private static final int READ_BIT_IDX	 	= 1;
	private static final int SHARE_BIT_IDX		= 3;
	
	/**
	 * Plain flag holder unpacked from, or packed into, the client mask; every flag starts false.
	 */
	public static class AuthSetting{
		public boolean bOwner = false;
		public boolean bRead = false;
		public boolean bEdit = false;
		public boolean bShare = false;
	}
	
	/**
	 * Only the strongest of share, edit and read is reported, and the owner bit is ignored. Mask 7
	 * (owner, read, edit) gives 50002, and a mask with none of the three gives 0.
	 */
	public static int getServerAuth(int iClientAuth){
		AuthSetting auth = getAuthSetting(iClientAuth);
		
		if( auth.bShare ){
			return 50003;
		}
		else if(auth.bEdit){
			return 50002;
		}
		else if(auth.bRead){
			return 50001;
		}
		
        return 0;
	}
	/**
	 * Each flag sets its own bit, so read, edit and share pack to 2|4|8 = 14.
	 */
	public static int getClientAuth(AuthSetting auth){
		int iRet = 0;
		int iTemp = 0;
		
		iTemp = auth.bOwner ? 1 : 0;
		iRet |= iTemp<<OWNER_BIT_IDX;
		iTemp = auth.bRead ? 1 : 0;
		iRet |= iTemp<<READ_BIT_IDX;
		iTemp = auth.bEdit ? 1 : 0;
		iRet |= iTemp<<EDIT_BIT_IDX;
		iTemp = auth.bShare ? 1 : 0;
		iRet |= iTemp<<SHARE_BIT_IDX;
		
		return iRet;
	}
	
	public static AuthSetting getAuthSetting(int iAuth){
		AuthSetting auth = new AuthSetting();

		// Bits above bit 3 are ignored, so 16 unpacks to all flags false.
		auth.bOwner = (iAuth & (1<<OWNER_BIT_IDX)) >0 ? true : false;
		auth.bRead = (iAuth & (1<<READ_BIT_IDX)) >0 ? true : false;
		auth.bEdit = (iAuth & (1<<EDIT_BIT_IDX)) >0 ? true : false;
		auth.bShare = (iAuth & (1<<SHARE_BIT_IDX)) >0 ? true : false;

		return auth;
	}	
	
	public static int covertAuthfromServer(int _fromServer){
		
		AuthSetting auth = new AuthSetting();
		
		// Codes map to masks as 40001 to 15, 40002 and 50003 to 14, 40003 and 50002 to 6, 40004
		// and 50001 to 2, 40005 to 0, and 40006 to 7; unknown codes yield 0. The 5000x codes are
		// the ones getServerAuth emits, so they round-trip.
		switch( _fromServer ){
	        
			case 40001:
	        	auth.bOwner = true;
	        	auth.bRead = true;
	        	auth.bEdit = true;
	        	auth.bShare = true;
	        	break;
			case 40002:
	        case 50003:
	        	auth.bOwner = false;
	        	auth.bRead = true;
	        	auth.bEdit = true;
	        	auth.bShare = true;
	        	break;
	        case 40003:
	        case 50002:
	        	auth.bOwner = false;
	        	auth.bRead = true;
	        	auth.bEdit = true;
	        	auth.bShare = false;
	        	
	    		break;
	        case 40004:
	        case 50001:
	        	auth.bOwner = false;
	        	auth.bRead = true;
	        	auth.bEdit = false;
	        	auth.bShare = false;
	        	
	    		break;
	        case 40005:
	        	auth.bOwner = false;
	        	auth.bRead = false;
	        	auth.bEdit = false;
	        	auth.bShare = false;
	        	break;
	        case 40006:
	        	auth.bOwner = true;
	        	auth.bRead = true;
	        	auth.bEdit = true;
	        	auth.bShare = false;
	        	break;
	        default: 
	        	break;
		}
	  	
		return getClientAuth(auth);
	}
	
	public static boolean  getSharable(Context ctx, int iBookID){
		// Reads the book row's book_authority field as a client mask and closes the cursor before
		// returning the share flag.
		Cursor c = DBUtilityAP.queryBookByBookCID(ctx, iBookID);
		int iUsrAuth = DBUtilityAP.getFieldID(c, "book_authority");
		AuthSetting auth = getAuthSetting(iUsrAuth);
		c.close();
		return auth.bShare;
		
	}
	
	public static boolean  getEditable(Context ctx, int iBookID){
		// Same lookup as getSharable, returning the edit flag instead.
		Cursor c = DBUtilityAP.queryBookByBookCID(ctx, iBookID);
		int iUsrAuth = DBUtilityAP.getFieldID(c, "book_authority");
		AuthSetting auth = getAuthSetting(iUsrAuth);
		c.close();
		return auth.bEdit;
		
	}
	public static void showNoAuthDialog(Context ctx){
	    AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
	    dialog.setTitle(ctx.getResources().getString(R.string.no_auth_title));
	    dialog.setMessage(ctx.getResources().getString(R.string.no_auth_message));
	    // The OK button adds nothing beyond the dialog's own dismissal on click.
	    dialog.setPositiveButton(ctx.getResources().getString(R.string.str_ok) , 
	    		new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}				   		    	
			    } );
	    dialog.show();
		
	}
}
