/*
 * Constant holders: the "picPath" key, integer codes for edit-item kinds that QNoteEditorEditText
 * compares with getEditItemType, and the two indent directions.
 */
package com.zendavel.qnote.editor;

public class QNoteEditorUtility {
	public static final String picPath = "picPath";

	 public class editItemType
     {
         public final static int unknownType = -1;
        public final static  int pureEditText = 0;
        public final static  int checkboxEditText = 1;
        public final static  int numBulletEditText = 2;
        public final static  int bulletEditText = 3;
        public final static int imageEditText = 4;
     }

     public class levelDirection
     {
         public final static int dirLeft = 1;
         public final static int dirRight = 0;
     }
}
