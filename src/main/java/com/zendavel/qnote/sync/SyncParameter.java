/*
 * Holds integer codes for sync actions and small holders for the arguments some actions need.
 * Codes are grouped by their leading hex digit: 0x1000 for GET and dump actions, 0x2000 for add,
 * edit, share, remove, clear, sort, move and restore, 0x4000 for page read and visibility, and
 * 0x3001 for the language setting. Each holder has only public fields and two constructors; the
 * no-argument one sets every int field to -1 and every String field to null.
 */
package com.zendavel.qnote.sync;

public class SyncParameter
{
	/**
	 * Codes from 0x1000 to 0x1008 name fetch actions; each value is distinct, so they can be
	 * matched in a switch.
	 */
	static public final int SYNC_ACTION_DUMP_META = 0x1000;
	static public final int SYNC_ACTION_GET_BOOK_LIST = 0x1001;
	static public final int SYNC_ACTION_GET_NOTE_LIST = 0x1002;
	static public final int SYNC_ACTION_GET_PAGE_LIST = 0x1003;
	static public final int SYNC_ACTION_GET_TAG_LIST = 0x1004;
	static public final int SYNC_ACTION_GET_TAG_PAGE_LIST = 0x1005;
	static public final int SYNC_ACTION_GET_CALENDAR = 0x1006;
	
	static public final int SYNC_ACTION_GET_CALENDAR_BY_MONTH = 0x1007;
	
	static public final int SYNC_ACTION_GET_TASK_LIST = 0x1008;
	
	
	/**
	 * The low byte follows the kind of item: 0x01 to 0x05 add, 0x11 to 0x17 edit or check, 0x20 to
	 * 0x24 share, remove or clear, 0x41 to 0x43 sort, 0x82 to 0x84 move or restore.
	 */
	static public final int SYNC_ACTION_ADD_BOOK     = 0x2001;
	static public final int SYNC_ACTION_ADD_NOTE     = 0x2002;
	static public final int SYNC_ACTION_ADD_PAGE     = 0x2003;
	static public final int SYNC_ACTION_ADD_TASK  = 0x2004;
	static public final int SYNC_ACTION_ADD_CALENDAR  = 0x2005;
	static public final int SYNC_ACTION_EDIT_BOOK    = 0x2011;
	static public final int SYNC_ACTION_EDIT_NOTE    = 0x2012;
	static public final int SYNC_ACTION_EDIT_PAGE    = 0x2013;
	static public final int SYNC_ACTION_CHECK_TASK   = 0x2014;
	static public final int SYNC_ACTION_EDIT_TASK   = 0x2015;
	static public final int SYNC_ACTION_EDIT_CALENDAR   = 0x2016;
	static public final int SYNC_ACTION_EDIT_TAG   = 0x2017;
	static public final int SYNC_ACTION_SHARE_BOOK   = 0x2020;
	static public final int SYNC_ACTION_REMOVE_BOOK   = 0x2021;
	static public final int SYNC_ACTION_REMOVE_NOTE   = 0x2022;
	static public final int SYNC_ACTION_REMOVE_PAGE   = 0x2023;
	static public final int SYNC_ACTION_CLEAR_TRASH   = 0x2024;
	static public final int SYNC_ACTION_SORT_BOOK   = 0x2041;
	static public final int SYNC_ACTION_SORT_NOTE   = 0x2042;
	static public final int SYNC_ACTION_SORT_PAGE   = 0x2043;
	
	
	static public final int SYNC_ACTION_MOVE_NOTE   = 0x2082;
	static public final int SYNC_ACTION_MOVE_PAGE   = 0x2083;
	static public final int SYNC_ACTION_RESTORE_PAGE   = 0x2084;
	
	/**
	 * Page actions for reading and for public or private visibility use the 0x4000 range.
	 */
	static public final int SYNC_ACTION_READ_PAGE     = 0x4001;
	static public final int SYNC_ACTION_PUBLIC_PAGE   = 0x4002;
	static public final int SYNC_ACTION_PRIVATE_PAGE  = 0x4003;
	
	
	/**
	 * Stands alone in the 0x3000 range.
	 */
	static public final int SYNC_ACTION_SET_LANG      = 0x3001;
	
	/**
	 * Arguments for EDIT_TAG by name: the tag id, its old name and sameStid, with -1 and null
	 * meaning unset.
	 */
	static public class RenameTagMeta
	{
		public int tagID;
		public String oldTagName;
		public int sameStid;
		
		public RenameTagMeta( )
		{
			this.tagID = -1;
			this.oldTagName = null;
			this.sameStid = -1;
		}
		
		public RenameTagMeta( int tagID , String oldTagName ,int sameStid )
		{
			this.tagID = tagID;
			this.oldTagName = oldTagName;		
			this.sameStid = sameStid;
		}
	}
	
	/**
	 * Pair of ids, snid and sbid, both -1 when unset.
	 */
	static public class MoveNoteMeta
	{
		public int snid;
		public int sbid;
		
		public MoveNoteMeta(){
			snid = -1;
			sbid = -1;
		}
		
		public MoveNoteMeta( int snid , int sbid  )
		{
			this.snid = snid;
			this.sbid = sbid;
		}
	}
	
	/**
	 * Pair of ids, spid and snid, both -1 when unset.
	 */
	static public class MovePageMeta
	{
		public int spid;
		public int snid;
		
		public MovePageMeta( )
		{
			spid = -1;
			snid = -1;
		}
		
		public MovePageMeta( int spid , int snid  )
		{
			this.spid = spid;
			this.snid = snid;
		}
	}
	
	/**
	 * spid with an encrypt_code string, which is null when unset.
	 */
	static public class ReadPageMeta
	{
		public int spid;
		public String encrypt_code;
		
		public ReadPageMeta( )
		{
			spid = -1;
			encrypt_code = null;
		}
		
		public ReadPageMeta( int spid , String encrypt_code )
		{
			this.spid = spid;
			this.encrypt_code = encrypt_code;
		}
	}
	
	/**
	 * Page id with current and new password strings, null when unset.
	 */
	static public class ChangePagePasswordMeta
	{
		public int spid;
		public String password;
		public String new_password;
		
		public ChangePagePasswordMeta( )
		{
			spid = -1;
			password = null;
			new_password = null;
		}
		
		public ChangePagePasswordMeta( int spid , String password ,String new_password )
		{
			this.spid = spid;
			this.password = password;
			this.new_password = new_password;
		}
	}
	
	/**
	 * cpid with an encrypted_code string; the no-argument constructor gives -1 and null.
	 */
	static public class AddPageMeta
	{
		public int cpid;
		public String encrypted_code;
		
		public AddPageMeta(){
			cpid = -1;
			encrypted_code = null;
		}
		
		public AddPageMeta( int cpid , String encrypted_code )
		{
			this.cpid = cpid;
			this.encrypted_code = encrypted_code;
		}
	}
	
	/**
	 * Year and month for SYNC_ACTION_GET_CALENDAR_BY_MONTH by name; both are -1 when unset.
	 */
	static public class CalendarSyncMeta
	{
		public int year;
		public int month;
		
		public CalendarSyncMeta( ){
			year = -1;
			month =-1;
		}
		
		public CalendarSyncMeta( int year , int month )
		{
			this.year = year;
			this.month = month;
		}
		
	}
}
