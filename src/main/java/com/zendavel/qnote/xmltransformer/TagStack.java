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

	public void pop() {
		if (!items.isEmpty()) {
			items.remove(items.size() - 1);
		}
		topItem = items.isEmpty() ? null : items.get(items.size() - 1);
	}
}
