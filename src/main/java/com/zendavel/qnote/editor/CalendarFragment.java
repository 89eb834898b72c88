/*
 * Runs a dialog-like fragment where the user picks a start and end date and time, an all-day flag
 * and a description for a calendar entry in a note page. On creation it either defaults to now and
 * one hour later, or, when the focused item is in update mode, parses that item's existing
 * calendar spans through getCalendarPos to prefill the fields. startCalendar and endCalendar are
 * the shared state: the date and time picker listeners, the all-day checkbox and the confirm
 * button all mutate them. Confirm checks the input, builds a styled span string and passes it to
 * pageLayout.insertCalendar, then removes the fragment; onDestroyView clears the item's update
 * flag.
 */
package com.zendavel.qnote.editor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zendavel.qnote.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarFragment extends Fragment {
	/**
	 * Used for resource strings, toasts and dialogs, and cast to FragmentActivity to remove this
	 * fragment, so it must be a FragmentActivity.
	 */
	Context m_context = null;
	Fragment mFragment = this;
	QNoteEditorPageLayout pageLayout = null;
	TextView startDateView = null;
	TextView startTimeView = null;
	TextView endDateView = null;
	TextView endTimeView = null;
	EditText descEdit = null;
	
	/**
	 * Both calendars are read and written by the picker listeners, the all-day checkbox and
	 * confirm, so a change made in one place shows in all of them.
	 */
	Calendar startCalendar = Calendar.getInstance();
	Calendar endCalendar = Calendar.getInstance();
	
	String[] weekDay;
	
	Button btnCancel = null;
	Button btnConfirm = null;
	CheckBox allDayCheck = null;
	
	/**
	 * Supplies the existing calendar content and the update flag, and is passed back to
	 * insertCalendar on confirm.
	 */
	QNoteEditorEditItemLayout focusedItem = null;
	
	public CalendarFragment(Context context, QNoteEditorPageLayout pageLayout, QNoteEditorEditItemLayout focusedItem ){
		this.m_context = context;
		this.pageLayout = pageLayout;
		this.focusedItem = focusedItem;
		// Index 0 is blank so Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for
		// Saturday, indexes the names directly.
		String[] text = {"",
						 m_context.getResources().getString(R.string.calendar_sun), 
						 m_context.getResources().getString(R.string.calendar_mon),
						 m_context.getResources().getString(R.string.calendar_tue),
						 m_context.getResources().getString(R.string.calendar_wed),
						 m_context.getResources().getString(R.string.calendar_thu),
						 m_context.getResources().getString(R.string.calendar_fri),
						 m_context.getResources().getString(R.string.calendar_sat)
						};
		weekDay = text;
	}
	
	/**
	 * Offsets of each span run found in a calendar string; -1 means that part was not found, and
	 * the string fields hold the matching text.
	 */
	static class CalendarPos {
		public int startTimeStart = -1;
		public int startTimeEnd = -1;
		public int endTimeStart = -1;
		public int endTimeEnd = -1;
		public int descStart = -1;
		public int descEnd = -1;
		
		String startTime = null;
		String endTime = null;
		String desc = null;
		public boolean isAllDay = false;

		public CalendarPos() {}
	}
	
	/**
	 * Walks the range run by run at each CalendarSapn boundary and records start, end and
	 * description parts. It returns null when a start run parses in neither format or an end run
	 * has no time, so the result must be checked before use.
	 */
	private static CalendarPos getCalendarPos(Spanned s, int start, int end) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		CalendarPos pos = new CalendarPos();
				
		int i, next ;
		for ( i = start; i < end; i = next) {
			next = s.nextSpanTransition(i, end, CalendarSapn.class); //so next is start of next span
			CalendarSapn[] style = s.getSpans(i, next, CalendarSapn.class);	
			// One run may carry several CalendarSapn objects, so each is tested by subclass rather
			// than assuming one per run.
			for ( int j = 0; j < style.length; j++) {
				if ( style[j] instanceof CalendarStartSapn ) {
					String calStart = s.subSequence(i, next).toString();
					try {
						sdf.parse(calStart);
					}
					catch( Exception e ) {
						// A start with only the yyyy-MM-dd part fails the time pattern and lands
						// here, which is how an all-day entry is recognised.
						try {
							sdf2.parse(calStart.trim());
							pos.isAllDay = true;
						}
						catch( Exception ee ) {
							return null;
						}
					}
					pos.startTime = calStart.trim();
					pos.startTimeStart = i;
					pos.startTimeEnd = next;
				}
				if ( style[j] instanceof CalendarEndSapn ) {
					String calEnd = s.subSequence(i, next).toString();
					try {
						sdf.parse(calEnd);
					} catch( Exception e ) {
						return null;
					}
					pos.endTime = calEnd.trim();
					pos.endTimeStart = i;
					pos.endTimeEnd = next;
				}
				if ( style[j] instanceof CalendarDescSapn ) {
					// The description is taken up to the end of the whole range, not the run end,
					// so it must be the last part of the string.
					String calDesc = s.subSequence(i, end).toString();
					pos.desc = calDesc;
					pos.descStart = i;
					pos.descEnd = end;
				}
			}
		}
				
		return pos;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calendar_fragment, container, false);
		setViews(view);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date();
        // New entry: start is now and end is one hour later.
        if (!focusedItem.getIsUpdateCalendar()) {
			startCalendar.setTime(date);
	        endCalendar.setTime(date);
	        setStartCalendar(sdf, date);
			// Calendar.HOUR adds one hour of elapsed time, so 23:30 becomes 00:30 on the next day;
			// setEndCalendar then shows the next date.
			endCalendar.add(Calendar.HOUR, 1);
			setEndCalendar(sdf, date);        	
        }
        else {
        	try {
	        	Spanned s = focusedItem.getCalendarContent();
	        	// A null pos, a missing span or a parse failure all throw here and end in the
	        	// catch below, which resets to the defaults.
	        	CalendarPos pos = getCalendarPos(s, 0, s.length());  
	        	if ( !pos.isAllDay ) {
		        	SimpleDateFormat updateSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		        	date = updateSdf.parse(pos.startTime);
					startCalendar.setTime(date);
					setStartCalendar(sdf, date);	
					date = updateSdf.parse(pos.endTime);
					endCalendar.setTime(date);
					setEndCalendar(sdf, date);
					if ( pos.desc != null ) {
						descEdit.setText(pos.desc);
					}
	        	} else {
	        		SimpleDateFormat alldaySdf = new SimpleDateFormat("yyyy-MM-dd");
	        		date = alldaySdf.parse(pos.startTime);
	        		startCalendar.setTime(date);
	        		// An all-day entry keeps only a date, so both calendars start at that day's
	        		// midnight.
	        		endCalendar.setTime(startCalendar.getTime());

					String s1 = sdf.format(date) + " " + weekDay[startCalendar.get(Calendar.DAY_OF_WEEK)];
					String s2 = s1;
					startDateView.setText(s1);
					endDateView.setText(s2);
		        	// setChecked fires the checkbox listener attached in setViews, which moves end
		        	// to 23:59, disables the time fields and fills both time texts.
		        	allDayCheck.setChecked(true);	
			        String description = pos.desc;
					if ( description != null ) {
						descEdit.setText(description);
					}
	        	}
        	}
        	catch( Exception e ) {
        		e.printStackTrace();
        		// date holds the last value parsed without error, or now if none was, so the
        		// fallback starts there.
        		startCalendar.setTime(date);
    	        endCalendar.setTime(date);
    	        setStartCalendar(sdf, date);
    			endCalendar.add(Calendar.HOUR, 1);
    			setEndCalendar(sdf, date);
        	}
        }

		return view;
	}
	
	private void setStartCalendar(SimpleDateFormat sdf, Date date) {
		
		// The date text comes from the date argument and the weekday from startCalendar; every
		// caller first sets startCalendar to that same date.
		String s = sdf.format(date) + " " + weekDay[startCalendar.get(Calendar.DAY_OF_WEEK)];
		// Calendar.HOUR is 0 to 11, so 15:05 shows "03:05 PM"; noon shows "12:00 PM" as in the picker callback.
		String s2 = hourText(startCalendar)
				+ ":" + ( startCalendar.get( Calendar.MINUTE ) < 10 ? ("0" + startCalendar.get( Calendar.MINUTE ) ) : startCalendar.get( Calendar.MINUTE ) ) 
				+ " " + ( startCalendar.get( Calendar.AM_PM ) == Calendar.AM ? "AM" : "PM" );
		startDateView.setText(s);
		startTimeView.setText(s2);
	}
	
	/**
	 * Turns Calendar.HOUR, 0 to 11, into a two-digit 12-hour value. An hour of 0 in PM becomes 12,
	 * while midnight stays 00, so 00:30 shows as "00:30 AM". Single digits get a leading zero, so
	 * 9 becomes "09".
	 */
	private static String hourText(Calendar c) {
		int h = c.get(Calendar.HOUR);
		if (h == 0 && c.get(Calendar.AM_PM) == Calendar.PM)
			h = 12;
		return h < 10 ? "0" + h : String.valueOf(h);
	}
	
	private void setEndCalendar(SimpleDateFormat sdf, Date date) {
		// Formats from endCalendar itself rather than from date, so an end moved past midnight
		// shows its own date and weekday.
		String s = sdf.format(endCalendar.getTime()) + " " + weekDay[endCalendar.get(Calendar.DAY_OF_WEEK)];
		String s2 = hourText(endCalendar)
				+ ":" + ( endCalendar.get( Calendar.MINUTE ) < 10 ? ("0" + endCalendar.get( Calendar.MINUTE ) ) : endCalendar.get( Calendar.MINUTE ) ) 
				+ " " + ( endCalendar.get( Calendar.AM_PM ) == Calendar.AM ? "AM" : "PM" );
		endDateView.setText(s);
		endTimeView.setText(s2);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs whether the user cancelled or confirmed, so the next opening starts as a new entry
		// unless the flag is set again.
		focusedItem.setIsUpdateCalendar(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void setViews(View view){
		btnCancel = (Button)view.findViewById(R.id.calendar_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing only removes this fragment; nothing from the form is saved.
				FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(mFragment);
				fragmentTransaction.commit();
			}
		});
		btnConfirm = (Button)view.findViewById(R.id.calendar_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// No description, calendar add fail
				if(descEdit != null)
				{
					// A blank or whitespace-only description shows a toast and keeps the fragment
					// open.
					if(descEdit.getText().toString().trim().equals(""))
					{
						Toast.makeText(m_context, getResources().getString(R.string.des_empty_msg), Toast.LENGTH_LONG).show();
						return;
					}
				}

				if(pageLayout != null){
					SimpleDateFormat calendarFormater;
					// The start date may have changed since the box was ticked, so end is derived
					// from start again: the same day from 00:00 to 23:59, written as dates only.
					if (allDayCheck.isChecked()) {
						endCalendar.setTime(startCalendar.getTime());
						startCalendar.set(Calendar.HOUR_OF_DAY, 0);
						startCalendar.set(Calendar.MINUTE, 0);
						endCalendar.set(Calendar.HOUR_OF_DAY, 23);
						endCalendar.set(Calendar.MINUTE, 59);
						calendarFormater = new SimpleDateFormat("yyyy-MM-dd");
					} else {
						calendarFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					}
					
					// A rejected range shows an error dialog and returns without closing. An
					// all-day range always passes, since both times fall on the same day.
					if (startCalendar.getTime().getTime() > endCalendar.getTime().getTime()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
						builder.setTitle(m_context.getResources().getString(R.string.calendar_error_title));
						builder.setMessage(m_context.getResources().getString(R.string.calendar_error_msg));
						builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), null);
						builder.create().show();
						return;
					}
					String startDate = calendarFormater.format(startCalendar.getTime() );
					String endDate = calendarFormater.format( endCalendar.getTime() );
					String des = descEdit.getText().toString();
					
					// Newlines become spaces so the description stays on a single line.
					des = des.replace("\n", " ");
					
					SpannableStringBuilder span = new SpannableStringBuilder();
	
					SpannableString startSpan = new SpannableString(startDate);
					// The colour span is for display, while CalendarStartSapn marks the run that
					// getCalendarPos later reads back as the start.
					startSpan.setSpan(new ForegroundColorSpan(0xFFCC0033), 0, startSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
					startSpan.setSpan(new CalendarStartSapn(), 0, startSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
					span.append(startSpan);
					// Separators carry no CalendarSapn, so getCalendarPos sees them as gaps
					// between runs. The result is "start - end - desc", or "start - desc" for
					// all-day.
					span.append(" - ");				
					
					if ( !allDayCheck.isChecked() ) {
						SpannableString endSpan = new SpannableString(endDate);
						endSpan.setSpan(new ForegroundColorSpan(0xFFCC0033), 0, endSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						endSpan.setSpan(new CalendarEndSapn(), 0, endSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						span.append(endSpan);
						span.append(" - ");	
					}
					
					// The description must come last because getCalendarPos reads it to the end of
					// the range.
					SpannableString desSpan = new SpannableString(des);		
					desSpan.setSpan(new UnderlineSpan(), 0, desSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					desSpan.setSpan(new ForegroundColorSpan(0xFFCC0033), 0, desSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
					desSpan.setSpan(new CalendarDescSapn(), 0, desSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.append(desSpan);
					// The update flag is read here, before onDestroyView clears it, so the item is
					// updated rather than given a new entry.
					pageLayout.insertCalendar(span, focusedItem, focusedItem.getIsUpdateCalendar());
				}
				
				//close this.
				FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(mFragment);
				fragmentTransaction.commit();
			}
		});
		// Each listener copies the view reference in its constructor, so a view must be looked up
		// before its listener is built.
		startDateView = (TextView)view.findViewById(R.id.start_date);
		startDateView.setOnClickListener(new DateOnclickListener(true));
		startTimeView = (TextView)view.findViewById(R.id.start_time);
		startTimeView.setOnClickListener(new TimeOnclickListener(true));
		endDateView = (TextView)view.findViewById(R.id.end_date);
		endDateView.setOnClickListener(new DateOnclickListener(false));
		endTimeView = (TextView)view.findViewById(R.id.end_time);
		endTimeView.setOnClickListener(new TimeOnclickListener(false));
		descEdit = (EditText)view.findViewById(R.id.des_edit);
		allDayCheck = (CheckBox) view.findViewById(R.id.all_day_checkbox);
		allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Only the start date stays editable; end date and both times follow from it.
					startTimeView.setEnabled(false);
					endDateView.setEnabled(false);
					endTimeView.setEnabled(false);
					endCalendar.setTime(startCalendar.getTime());
					startCalendar.set(Calendar.HOUR_OF_DAY, 0);
					startCalendar.set(Calendar.MINUTE, 0);
					endCalendar.set(Calendar.HOUR_OF_DAY, 23);
					endCalendar.set(Calendar.MINUTE, 59);
					// Uses raw Calendar.HOUR, so 00:00 shows "00:00 AM" and 23:59 (HOUR 11, PM)
					// shows "11:59 PM".
					String s3 = (startCalendar.get( Calendar.HOUR ) < 10 ? "0" + startCalendar.get( Calendar.HOUR ) : startCalendar.get( Calendar.HOUR ) )
							+ ":" + ( startCalendar.get( Calendar.MINUTE ) < 10 ? ("0" + startCalendar.get( Calendar.MINUTE ) ) : startCalendar.get( Calendar.MINUTE ) ) 
							+ " " + ( startCalendar.get( Calendar.AM_PM ) == Calendar.AM ? "AM" : "PM" );
					startTimeView.setText(s3);
					
					String s4 = (endCalendar.get( Calendar.HOUR ) < 10 ? "0" + endCalendar.get( Calendar.HOUR ) : endCalendar.get( Calendar.HOUR ) )
							+ ":" + ( endCalendar.get( Calendar.MINUTE ) < 10 ? ("0" + endCalendar.get( Calendar.MINUTE ) ) : endCalendar.get( Calendar.MINUTE ) ) 
							+ " " + ( endCalendar.get( Calendar.AM_PM ) == Calendar.AM ? "AM" : "PM" );
					endTimeView.setText(s4);
				}
				else {
					// Unticking re-enables the fields, but the calendars keep their 00:00 and
					// 23:59 values until the user changes them.
					startDateView.setEnabled(true);
					startTimeView.setEnabled(true);
					endDateView.setEnabled(true);
					endTimeView.setEnabled(true);					
				}				
			}
			
		});
	}
	
	/**
	 * Opens a date picker for the start or end calendar and writes the chosen date into the
	 * calendar and into its text view.
	 */
	class DateOnclickListener implements View.OnClickListener{
		Calendar calendar = null;
		TextView dateText = null;

		public DateOnclickListener(boolean bStart){
			if(bStart){
				calendar = startCalendar;
				dateText = startDateView;
			}else{
				calendar = endCalendar;
				dateText = endDateView;
			}
		}
		
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if(dateText == null || calendar == null)
					return;
				// MONTH is 0-based as the picker gives it; only the date fields change and the
				// time of day is kept.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DATE, dayOfMonth);
				String month;
				String day;
				if((monthOfYear + 1) < 10)
					month = "0" + (monthOfYear + 1);
				else
					month = String.valueOf(monthOfYear + 1);
				if(dayOfMonth < 10)
					day = "0" + dayOfMonth;
				else
					day = String.valueOf(dayOfMonth);
				
				
				// Matches the yyyy/MM/dd layout of setStartCalendar; the weekday is read after the
				// set, so it reflects the new date.
				String s = year + "/" + month + "/" + day + " " + weekDay[calendar.get(Calendar.DAY_OF_WEEK)];
				dateText.setText(s);
				
			}
		};
		
		@Override
		public void onClick(View v) {
			if(calendar != null){
				// The picker opens at the calendar's current date, with the 0-based month it
				// expects.
				DatePickerDialog dialog = new DatePickerDialog(m_context, callBack, 
																calendar.get(Calendar.YEAR), 
																calendar.get(Calendar.MONTH), 
																calendar.get(Calendar.DATE));
				dialog.show();
			}
		}
		
	}
	
	/**
	 * Opens a 12-hour time picker for the start or end calendar and writes the chosen time into it
	 * as hh:mm AM/PM.
	 */
	class TimeOnclickListener implements View.OnClickListener{
		Calendar calendar = null;
		TextView timeText = null;

		public TimeOnclickListener(boolean bStart){
			if(bStart){
				calendar = startCalendar;
				timeText = startTimeView;
			}else{
				calendar = endCalendar;
				timeText = endTimeView;
			}
		}
		
		TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if(timeText == null || calendar == null)
					return;
				// Only hour and minute change; the date part is kept.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				String min = "AM";
				// Converts 0 to 23 into 12-hour form: 0 stays "00 AM", 12 is "12 PM" and 13
				// becomes "01 PM", the same as hourText.
				if(hourOfDay >= 12){
					min = "PM";
					if(hourOfDay > 12)
						hourOfDay = hourOfDay - 12;
				}
				
				String h;
				String m;
				if(hourOfDay < 10)
					h = "0" + hourOfDay;
				else
					h = String.valueOf(hourOfDay);
				if(minute < 10)
					m = "0" + minute;
				else
					m = String.valueOf(minute);
				String s = h + ":" + m + " " + min;
				timeText.setText(s);
			}
		};
		
		@Override
		public void onClick(View v) {
			if(calendar != null){
				// The last argument false selects the 12-hour picker view.
				TimePickerDialog dialog = new TimePickerDialog(m_context, callBack,
																calendar.get(Calendar.HOUR_OF_DAY),
																calendar.get(Calendar.MINUTE), false);
				dialog.show();
			}
		}
		
	}

}
