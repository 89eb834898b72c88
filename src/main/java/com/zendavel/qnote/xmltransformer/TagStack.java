package com.zendavel.qnote.xmltransformer;

import java.util.ArrayList;

/**
 * The open elements, innermost last. topItem is the innermost one, or null when none is open.
 */
class TagStack {
	public TagItem topItem = null;
	private ArrayList<TagItem> items = new ArrayList<TagItem>();

	public void push(TagItem item) {
		items.add(item);
		topItem = item;
	}

	public TagItem pop() {
		if (items.isEmpty()) {
			return null;
		}
		TagItem item = items.remove(items.size() - 1);
		topItem = items.isEmpty() ? null : items.get(items.size() - 1);
		return item;
	}
}
