package com.zendavel.qnote.api.model;

/**
 * One note of book/item-N/note.
 */
public class GetNoteListOutput extends DumpNoteMetaOutput {
}
