/*
 * Turns the filled-in English meeting form into an HTML note body. It looks up eleven EditText
 * fields in the given view and appends, in a fixed order, resource label strings, the trimmed and
 * HTML-escaped field text, and wrapping markup: two header divs, a labelled bullet list of seven
 * items, a heading over an unlabelled numbered list of three, and a closing labelled div.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zendavel.qnote.tablet.R;

public class TemplateMeeting_en {
	
	/**
	 * convertView must hold every one of the eleven ids; if one is missing, findViewById returns
	 * null and the following getText call throws a NullPointerException.
	 */
	public static String getXML(Context context, View convertView) {
		
		EditText et3 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_3e);
		EditText et4 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_4e);
		EditText et5 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_5e);
		EditText et6 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_6e);
		EditText et7 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_7e);
		EditText et8 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_8e);
		EditText et9 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_9e);
		EditText et11 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_11e);
		EditText et12 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_12e);
		EditText et13 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_13e);
		EditText et14 = (EditText) convertView
				.findViewById(R.id.template_meeting_en_14e);
		
		// Resource labels are appended as they are, with no escaping, so any markup inside them
		// passes into the result; only user-typed text goes through htmlEncode.
		String content = "<body>" +
						"<div>" +
						convertView.getResources().getString(R.string.template_meeting_en_1);
		content += "<br/>" +
					"</div>" +
					"<div>";
		content += convertView.getResources().getString(R.string.template_meeting_en_2);
		content += "<br/>" +
					"</div>" +
					"<ul>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_meeting_en_3);
		// Input is trimmed, then HTML-escaped, so "  a<b " becomes "a&lt;b". An empty field still
		// yields its label and an otherwise empty item.
		content += TextUtils.htmlEncode(et3.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_meeting_en_4);
		content += TextUtils.htmlEncode(et4.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_meeting_en_5);
		content += TextUtils.htmlEncode(et5.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_meeting_en_6);
		content += TextUtils.htmlEncode(et6.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_meeting_en_7);
		content += TextUtils.htmlEncode(et7.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_meeting_en_8);
		content += TextUtils.htmlEncode(et8.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_meeting_en_9);
		content += TextUtils.htmlEncode(et9.getText().toString().trim());
		content += "</li>" +
					"</ul>" +
					"<div>";
		// Label 10 heads a numbered list whose three items carry no labels, only field text, so
		// three blank fields give three empty list items.
		content += convertView.getResources().getString(R.string.template_meeting_en_10);
		content += "</div>" +
					"<ol>" +
					"<li>";
		content += TextUtils.htmlEncode(et11.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += TextUtils.htmlEncode(et12.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += TextUtils.htmlEncode(et13.getText().toString().trim());
		content += "</li>" +
					"</ol>" +
					"<div>";
		// The closing div pairs label 14 with field 14 on one line, not in a list.
		content += convertView.getResources().getString(R.string.template_meeting_en_14);
		content += TextUtils.htmlEncode(et14.getText().toString().trim());
		content += "</div>" +
					"</body>";
		
		// The result always begins with "<body>" and ends with "</body>", and holds exactly one
		// div per label 1, 2, 10 and 14.
		return content;
	}
}
