package com.zendavel.qnote.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qnote.tablet.R;

/**
 * The complete meeting template page of TemplateFragment's pager. Its fields are read back by
 * TemplateCompleteMeeting.getXML when the template is committed.
 */
public class FragmentCompleteMeeting extends Fragment {

	public FragmentCompleteMeeting() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.template_complete_meeting, container, false);
	}
}
