/*
 * Wraps an inflated template layout in a RelativeLayout and keeps its layout resource ID.
 * getTemplateXML uses that ID to pick the builder that reads this view's fields into markup.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zendavel.qnote.tablet.R;

public class Template extends RelativeLayout
{
	int templateID = -1;
	Context m_context = null;

    public Template (Context context, int id)
    {
    	super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root means the layout's own root layout parameters are not applied, so addView
        // gives it default ones.
        View templateView = inflater.inflate (id, null);
        addView (templateView);
        templateID = id;
        m_context = context;
    }
    
    public String getTemplateXML ()
    {
    	String retXML = "";
        // A layout ID that matches neither case leaves the empty string as the result.
        switch (templateID) {
            case R.layout.template_simple_meeting:
            	retXML = TemplateSimpleMeeting.getXML (m_context, this);
                break;
            case R.layout.template_complete_meeting:
            	retXML = TemplateCompleteMeeting.getXML (m_context, this);
                break;
        }
    	return retXML;
    }
}
