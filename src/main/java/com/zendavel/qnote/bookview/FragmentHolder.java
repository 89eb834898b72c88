/*
 * Groups a container id, a fragment, a name and two flags into one package-visible record built by
 * its constructor.
 */
package com.zendavel.qnote.bookview;

import android.support.v4.app.Fragment;

public class FragmentHolder {
	int container;
	Fragment fragment;
	String name;
	boolean bClear;
	boolean bRoot;
	public FragmentHolder(int container, Fragment fragment, String name, boolean bClear, boolean bRoot)
	{
		this.container = container;
		this.fragment = fragment;
		this.name = name;
		this.bClear = bClear;
		this.bRoot = bRoot;
	}
}
