package com.zendavel.qnote.api.model;

/**
 * One page of note/item-N/page.
 */
public class GetPageListOutput extends DumpPageMetaOutput {
}
