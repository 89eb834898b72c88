package com.zendavel.qnote.api.model;

/**
 * One page of tag/item-N/page.
 */
public class GetTagPageOutput extends DumpPageMetaOutput {
}
