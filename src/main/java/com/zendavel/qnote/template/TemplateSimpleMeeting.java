/*
 * Turns the simple-meeting form into an HTML note body. It reads fourteen EditText fields from the
 * given view and writes each one as its trimmed, HTML-escaped text. A field that is blank after
 * trimming instead gets a matching placeholder string from resources. The output holds a title
 * div, five labelled divs, a labelled numbered list of two, an unlabelled bullet list of three,
 * and three checkbox rows. Section headings come from resources and are never escaped.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zendavel.qnote.tablet.R;

public class TemplateSimpleMeeting {

	/**
	 * Every one of the fourteen ids must exist in convertView; a missing view makes findViewById
	 * return null and the getText call then throws.
	 */
	public static String getXML(Context context, View convertView) {
		
		
		EditText et1 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_1);
		EditText et2 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_2);
		EditText et3 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_3);
		EditText et4 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_4);
		EditText et5 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_5);
		EditText et6 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_6);
		EditText et8 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_8);
		EditText et9 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_9);
		EditText et11 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_11);
		EditText et12 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_12);
		EditText et13 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_13);
		EditText et15 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_15);
		EditText et16 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_16);
		EditText et17 = (EditText) convertView
				.findViewById(R.id.template_simple_meeting_17);
		
		// The first div has no label, so the title is either field 1's text or placeholder 1
		// standing alone.
		String content = "<body>" +
						"<div>";
		// Each field is tested against "" after trim, so "   " counts as blank and gets the
		// placeholder, while " x&y " becomes "x&amp;y". Placeholders are inserted without
		// escaping.
		content += "".equals(et1.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_1) : TextUtils.htmlEncode(et1.getText().toString().trim());
		content += "</div>" +
					"<div>";
		content += convertView.getResources().getString(R.string.template_simple_meeting_2);
		content += "".equals(et2.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_2e) : TextUtils.htmlEncode(et2.getText().toString().trim());
		content += "</div>" +
					"<div>";
		content += convertView.getResources().getString(R.string.template_simple_meeting_3);
		content += "".equals(et3.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_3e) : TextUtils.htmlEncode(et3.getText().toString().trim());
		content += "</div>" +
					"<div>";
		content += convertView.getResources().getString(R.string.template_simple_meeting_4);
		content += "".equals(et4.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_4e) : TextUtils.htmlEncode(et4.getText().toString().trim());
		content += "</div>" +
					"<div>";
		content += convertView.getResources().getString(R.string.template_simple_meeting_5);
		content += "".equals(et5.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_5e) : TextUtils.htmlEncode(et5.getText().toString().trim());
		content += "</div>" +
					"<div>";
		content += convertView.getResources().getString(R.string.template_simple_meeting_6);
		content += "".equals(et6.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_6e) : TextUtils.htmlEncode(et6.getText().toString().trim());
		content += "</div>" +
					"<div>";
		// Label 7 sits in its own div and heads a numbered list whose two items each pair a label
		// with a field.
		content += convertView.getResources().getString(R.string.template_simple_meeting_7);
		content += "</div>" +
					"<ol>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_simple_meeting_8);
		content += "".equals(et8.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_8e) : TextUtils.htmlEncode(et8.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content += convertView.getResources().getString(R.string.template_simple_meeting_9);
		content +="".equals(et9.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_9e) : TextUtils.htmlEncode(et9.getText().toString().trim());
		content += "</li>" +
					"</ol>" +
					"<div>";
		// Label 10 heads a bullet list whose three items are only field text or placeholders, with
		// no labels.
		content += convertView.getResources().getString(R.string.template_simple_meeting_10);
		content += "</div>" +
					"<ul>" +
					"<li>";
		content += "".equals(et11.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_11e) : TextUtils.htmlEncode(et11.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content +="".equals(et12.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_12e) : TextUtils.htmlEncode(et12.getText().toString().trim());
		content += "</li>" +
					"<li>";
		content +="".equals(et13.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_13e) : TextUtils.htmlEncode(et13.getText().toString().trim());
		content += "</li>" +
					"</ul>" +
					"<div>";
		// Label 14 heads three rows, each a checkbox input wrapping text from field 15, 16 or 17.
		content += convertView.getResources().getString(R.string.template_simple_meeting_14);
		content += "</div>" +
					"<div>";
		// No checked attribute is written, so every box starts unchecked whatever was typed.
		content += "<input type=\"checkbox\">";
		content +="".equals(et15.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_15e) : TextUtils.htmlEncode(et15.getText().toString().trim());
		content += "</input>" +
					"</div>" +
					"<div>"+
						"<input type=\"checkbox\">";
		content +="".equals(et16.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_16e) : TextUtils.htmlEncode(et16.getText().toString().trim());
		content += "</input>" +
					"</div>" +
					"<div>" +
					"<input type=\"checkbox\">";
		content +="".equals(et17.getText().toString().trim()) ? convertView.getResources().getString(R.string.template_simple_meeting_17e) : TextUtils.htmlEncode(et17.getText().toString().trim());
		content += "</input>"+
					"</div>" +
					"</body>";
		// The markup always keeps the same shape, because a blank field is filled with its
		// placeholder rather than dropped; only the text inside each element changes.
		return content;
	}

}
