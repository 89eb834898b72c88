/*
 * Turns a filled-in complete-meeting template into one HTML-like markup string. getXML finds
 * twenty text fields under the given view, then appends sections in a fixed order: label strings
 * from resources, each field's encoded text or its placeholder, and the div, list and checkbox
 * tags around them. Labels 3, 9, 12, 14, 15, 19 and 24 have no field of their own. Nothing is kept
 * between calls, so the result depends only on the view's current text and the resources.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zendavel.qnote.tablet.R;

public class TemplateCompleteMeeting {
	/**
	 * Precondition: templateView must contain an EditText for each of the twenty IDs below. If an
	 * ID is absent, findViewById returns null and the first getText call throws
	 * NullPointerException. A view of another type fails the cast with ClassCastException.
	 */
	public static String getXML (Context context, View templateView)
	{
		
		EditText temp1 = (EditText)templateView.findViewById(R.id.template_complete_meeting_1);
		EditText temp2 = (EditText)templateView.findViewById(R.id.template_complete_meeting_2);
		EditText temp4 = (EditText)templateView.findViewById(R.id.template_complete_meeting_4);
		EditText temp5 = (EditText)templateView.findViewById(R.id.template_complete_meeting_5);
		EditText temp6 = (EditText)templateView.findViewById(R.id.template_complete_meeting_6);
		EditText temp7 = (EditText)templateView.findViewById(R.id.template_complete_meeting_7);
		EditText temp8 = (EditText)templateView.findViewById(R.id.template_complete_meeting_8);
		EditText temp10 = (EditText)templateView.findViewById(R.id.template_complete_meeting_10);
		EditText temp11 = (EditText)templateView.findViewById(R.id.template_complete_meeting_11);
		EditText temp13 = (EditText)templateView.findViewById(R.id.template_complete_meeting_13);
		EditText temp16 = (EditText)templateView.findViewById(R.id.template_complete_meeting_16);
		EditText temp17 = (EditText)templateView.findViewById(R.id.template_complete_meeting_17);
		EditText temp18 = (EditText)templateView.findViewById(R.id.template_complete_meeting_18);
		EditText temp20 = (EditText)templateView.findViewById(R.id.template_complete_meeting_20);
		EditText temp21 = (EditText)templateView.findViewById(R.id.template_complete_meeting_21);
		EditText temp22 = (EditText)templateView.findViewById(R.id.template_complete_meeting_22);
		EditText temp23 = (EditText)templateView.findViewById(R.id.template_complete_meeting_23);
		EditText temp25 = (EditText)templateView.findViewById(R.id.template_complete_meeting_25);
		EditText temp26 = (EditText)templateView.findViewById(R.id.template_complete_meeting_26);
		EditText temp27 = (EditText)templateView.findViewById(R.id.template_complete_meeting_27);
		
		// The output keeps one div open at a time, because each section starts with a closing div
		// followed by a new opening div, up to the list near the end. The first field has no
		// label, and when it is empty it falls back to the plain template_complete_meeting_1
		// string rather than an e variant.
		String retXML = "<body><div>";
		
		// Every field follows the same rule. The text is trimmed, so whitespace-only input counts
		// as empty and the matching "e" placeholder string is used instead. Non-empty text is
		// HTML-encoded; for example, " a<b " becomes "a&lt;b". Labels and placeholders are
		// inserted as they are, without encoding.
		retXML = retXML + ("".equals (temp1.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_1) : 
		    	TextUtils.htmlEncode(temp1.getText().toString().trim()));
		
		// Label-then-value sections like this one append the label string and then the value in
		// the same div; for example, field 2 holding "  Room 4 " yields the
		// template_complete_meeting_2 string followed by "Room 4".
		retXML = retXML + "</div><div>" + 
		        templateView.getResources().getString(R.string.template_complete_meeting_2) +
		        ("".equals (temp2.getText().toString().trim()) ? 
		          templateView.getResources().getString(R.string.template_complete_meeting_2e) : 
		          TextUtils.htmlEncode(temp2.getText().toString().trim()));
		
		
		// Label 3 fills a div by itself with no field, and the next line closes it and opens the
		// div for field 4.
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_3);
		retXML = retXML + "</div><div>";
		// Fields 4, 5, 10 and 13 use the reverse order: the value or its placeholder comes first,
		// and the label string is appended after it as a suffix in the same div.
		retXML = retXML + ("".equals (temp4.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_4e) : 
				TextUtils.htmlEncode(temp4.getText().toString().trim()));
		retXML = retXML + templateView.getResources().getString(R.string.template_complete_meeting_4);
		
		retXML = retXML + "</div><div>";
		retXML = retXML + ("".equals (temp5.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_5e) : 
				TextUtils.htmlEncode(temp5.getText().toString().trim()));
		retXML = retXML + templateView.getResources().getString(R.string.template_complete_meeting_5);
		
		// Fields 6, 7, 8, 11, 21, 22 and 23 follow the label-then-value order shown for field 2.
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_6);
		retXML = retXML + ("".equals (temp6.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_6e) : 
				TextUtils.htmlEncode(temp6.getText().toString().trim()));
		
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_7);
		retXML = retXML + ("".equals (temp7.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_7e) : 
				TextUtils.htmlEncode(temp7.getText().toString().trim()));
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_8);
		retXML = retXML + ("".equals (temp8.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_8e) : 
				TextUtils.htmlEncode(temp8.getText().toString().trim()));
		
		// Label 9 stands alone and is followed by the value-first div of field 10.
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_9);
		retXML = retXML + "</div><div>";
		retXML = retXML + ("".equals (temp10.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_10e) : 
				TextUtils.htmlEncode(temp10.getText().toString().trim()));
		retXML = retXML + templateView.getResources().getString(R.string.template_complete_meeting_10);
		
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_11);
		retXML = retXML + ("".equals (temp11.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_11e) : 
				TextUtils.htmlEncode(temp11.getText().toString().trim()));
		
		// Label 12 stands alone, like label 9, before the value-first div of field 13.
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_12);
		retXML = retXML + "</div><div>";
		retXML = retXML + ("".equals (temp13.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_13e) : 
				TextUtils.htmlEncode(temp13.getText().toString().trim()));
		retXML = retXML + templateView.getResources().getString(R.string.template_complete_meeting_13);
		
		// Labels 14 and 15 each get their own div and no field, so they appear even when every
		// field is empty.
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_14);
		
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_15);
		
		// The current div is closed before the unordered list starts, so the list items for fields
		// 16 to 18 sit directly under body rather than inside a div. These items carry only values
		// or placeholders, with no label strings.
		retXML = retXML + "</div><ul><li>";
		retXML = retXML + ("".equals (temp16.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_16e) : 
				TextUtils.htmlEncode(temp16.getText().toString().trim()));
		retXML = retXML + "</li><li>";
		retXML = retXML + ("".equals (temp17.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_17e) : 
				TextUtils.htmlEncode(temp17.getText().toString().trim()));
		retXML = retXML + "</li><li>";
		retXML = retXML + ("".equals (temp18.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_18e) : 
				TextUtils.htmlEncode(temp18.getText().toString().trim()));
		// The list is closed and a div is reopened here, so the remaining sections return to the
		// one-open-div pattern. Label 19 is alone, and field 20 follows in its own div without a
		// label.
		retXML = retXML + "</li></ul><div>" + templateView.getResources().getString(R.string.template_complete_meeting_19); 
		retXML = retXML + "</div><div>";
		retXML = retXML + ("".equals (temp20.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_20e) : 
				TextUtils.htmlEncode(temp20.getText().toString().trim()));
		
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_21); 
		retXML = retXML + ("".equals (temp21.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_21e) : 
				TextUtils.htmlEncode(temp21.getText().toString().trim()));
		
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_22); 
		retXML = retXML + ("".equals (temp22.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_22e) : 
				TextUtils.htmlEncode(temp22.getText().toString().trim()));
		
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_23); 
		retXML = retXML + ("".equals (temp23.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_23e) : 
				TextUtils.htmlEncode(temp23.getText().toString().trim()));
		
		// Label 24 stands alone and heads the three checkbox entries that follow.
		retXML = retXML + "</div><div>" + templateView.getResources().getString(R.string.template_complete_meeting_24); 
		
		// Fields 25 to 27 each become a checkbox input, one per div, with the value or placeholder
		// placed between the opening and closing input tags. The input tag has no checked
		// attribute, so every box starts cleared in the markup.
		retXML = retXML + "</div><div><input type=\"checkbox\">";
		retXML = retXML + ("".equals (temp25.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_25e) : 
				TextUtils.htmlEncode(temp25.getText().toString().trim()));
		retXML = retXML + "</input></div><div><input type=\"checkbox\">";
		retXML = retXML + ("".equals (temp26.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_26e) : 
				TextUtils.htmlEncode(temp26.getText().toString().trim()));
		retXML = retXML + "</input></div><div><input type=\"checkbox\">";
		retXML = retXML + ("".equals (temp27.getText().toString().trim()) ? 
				templateView.getResources().getString(R.string.template_complete_meeting_27e) : 
				TextUtils.htmlEncode(temp27.getText().toString().trim()));
		// Closing the last input, div and body here balances every tag opened above. With all
		// fields empty, the output is the fixed labels and placeholders in this same structure.
		retXML = retXML + "</input></div></body>";
		
		return retXML;
	}
}
