package com.zendavel.qnote.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qnote.tablet.R;

/**
 * The English meeting template page of TemplateFragment's pager. Its fields are read back by
 * TemplateMeeting_en.getXML when the template is committed.
 */
public class FragmentMeeting_en extends Fragment {

	public FragmentMeeting_en() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.template_meeting_en, container, false);
	}
}
