/*
 * Shows a form for creating or editing one calendar event: start and end date and time labels that
 * open pickers, an all-day box and a description. The two Calendar fields are the shared state.
 * The date and time listener classes write picked values into them and rewrite their labels. The
 * confirm handler reads them, checks that start is not after end and that the description is not
 * empty, then builds a Parameter.CalendarTag. It passes the tag to CalendarUtility.addCalendar or
 * editCalendar, depending on whether a calID was given. Cancel and confirm both remove the
 * fragment through the support FragmentManager, so m_context must be a FragmentActivity.
 */
package com.zendavel.qnote.qcalendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarFragment extends Fragment {

    Context m_context = null;
    /**
     * Anonymous listeners use this to remove the fragment, since this inside them is the listener.
     */
    final Fragment mFragment = this;

    TextView startDateView = null;
    TextView startTimeView = null;
    TextView endDateView   = null;
    TextView endTimeView   = null;

    EditText descEdit = null;

    /**
     * Pickers and the all-day handler change these two calendars in place; confirm reads the final
     * values from them.
     */
    Calendar startCalendar = Calendar.getInstance();
    Calendar endCalendar   = Calendar.getInstance();

    Button btnCancel  = null;
    Button btnConfirm = null;
    CheckBox allDayCheck = null;

    Date startDate = null;
    Date endDate   = null;
    String desc    = null;
    /**
     * Indexed by Calendar.DAY_OF_WEEK; filled in onCreateView.
     */
    String weekDay[];
    boolean allDay = false;

    /**
     * A null calID marks a new event; cpid is passed on only when editing.
     */
    String calID = null;
    int cpid = -1;

    /**
     * Creates an empty form; onCreateView fills in the default times.
     */
    public CalendarFragment(Context context) {
        m_context = context;
    }

    /** Used for updating calendar **/
    public CalendarFragment(Context context, Parameter.CalendarTag cTag, int cpid) {
        m_context = context;
        // startTime and endTime are epoch milliseconds, the same form confirm writes back into the
        // tag.
        startDate = new Date(cTag.startTime);
        endDate = new Date(cTag.endTime);
        desc = cTag.event;
        allDay = cTag.allDay;
        calID = cTag.calID;
        this.cpid = cpid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 is an empty placeholder and the labels
        // follow in Sunday-first order.
        String text[] = {"",
                         m_context.getResources().getString(R.string.calendar_sun),
                         m_context.getResources().getString(R.string.calendar_mon),
                         m_context.getResources().getString(R.string.calendar_tue),
                         m_context.getResources().getString(R.string.calendar_wed),
                         m_context.getResources().getString(R.string.calendar_thu),
                         m_context.getResources().getString(R.string.calendar_fri),
                         m_context.getResources().getString(R.string.calendar_sat)};
        weekDay = text;

        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        setViews(view);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        // With no start given, the new event starts now.
        if (startDate == null)
            startDate = new Date();

        startCalendar.setTime(startDate);

        if (endDate == null) {
            // endDate shares the start Date object, but only endCalendar moves one hour ahead, so
            // a 09:30 AM start shows an end of 10:30 AM.
            endDate = startDate;
            endCalendar.setTime(endDate);
            endCalendar.add(Calendar.HOUR, 1);
        } else
            endCalendar.setTime(endDate);

        String startDateText = sdf.format(startDate) + " " + weekDay[startCalendar.get(Calendar.DAY_OF_WEEK)];
        // Calendar.HOUR is 0 to 11 and is zero-padded, so 14:05 shows as 02:05 PM and noon as
        // 00:00 PM.
        String startTimeText = (startCalendar.get(Calendar.HOUR) < 10 ? "0" + startCalendar.get(Calendar.HOUR) : startCalendar.get(Calendar.HOUR)+"") + ":" +
                               (startCalendar.get(Calendar.MINUTE) < 10 ? "0" + startCalendar.get(Calendar.MINUTE) : startCalendar.get(Calendar.MINUTE)+"")+" "+
                               (startCalendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

        startDateView.setText(startDateText);
        startTimeView.setText(startTimeText);

        String endDateText = sdf.format(endCalendar.getTime()) + " " + weekDay[endCalendar.get(Calendar.DAY_OF_WEEK)];
        String endTimeText = (endCalendar.get(Calendar.HOUR) < 10 ? "0" + endCalendar.get(Calendar.HOUR) : endCalendar.get(Calendar.HOUR)+"") + ":" +
                             (endCalendar.get(Calendar.MINUTE) < 10 ? "0" + endCalendar.get(Calendar.MINUTE) : endCalendar.get(Calendar.MINUTE)+"")+" "+
                             (endCalendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

        endDateView.setText(endDateText);
        endTimeView.setText(endTimeText);

        // The description is prefilled only when editing an event.
        if (desc != null)
            descEdit.setText(desc);

        // The checkbox listener is already installed by setViews, so setting true here runs it:
        // times are clamped and the pickers disabled. Setting false on an already unchecked box
        // does nothing.
        allDayCheck.setChecked(allDay);

        return view;
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    private void setViews(View view) {

        btnCancel = (Button)view.findViewById(R.id.calendar_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel removes the form without saving anything.
                FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(mFragment);
                fragmentTransaction.commit();
            }
        });

        btnConfirm = (Button)view.findViewById(R.id.calendar_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // All-day events run from 00:00 to 23:59 on the start day; seconds and
                // milliseconds stay as they were. The box handler already did this, but it is
                // repeated because a start date picked after checking the box moves only
                // startCalendar.
                if (allDayCheck.isChecked()) {
                    endCalendar.setTime(startCalendar.getTime());
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endCalendar.set(Calendar.MINUTE, 59);
                }

                // Saving is blocked only when start is strictly after end; equal times pass.
                if (startCalendar.getTime().getTime() > endCalendar.getTime().getTime()) {

                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(m_context);
                    mBuilder.setTitle(m_context.getResources().getString(R.string.calendar_error_title));
                    mBuilder.setMessage(m_context.getResources().getString(R.string.calendar_error_msg));
                    mBuilder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), null);

                   mBuilder.create().show();

                } else {
                    // Newlines become spaces, and only an exactly empty result is rejected, so a
                    // description of spaces passes.
                    String desc = descEdit.getText().toString().replace("\n", " ");

                    if (desc.equals("")) {

                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(m_context);
                        mBuilder.setTitle(m_context.getResources().getString(R.string.calendar_error_title));
                        mBuilder.setMessage(m_context.getResources().getString(R.string.calendar_desc_error_msg));
                        mBuilder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), null);

                        mBuilder.create().show();
                    } else {
                        Parameter.CalendarTag cTag = new Parameter.CalendarTag();
                        cTag.allDay = allDayCheck.isChecked();
                        // New events get a fresh id from MD5Enc.genMD5ID; edits keep the original
                        // calID.
                        cTag.calID = (calID == null) ? MD5Enc.genMD5ID(m_context) : calID;
                        cTag.startTime = startCalendar.getTime().getTime();
                        cTag.endTime = endCalendar.getTime().getTime();
                        cTag.event = desc;

                        // remove this fragment
                        FragmentManager fragmentManager = ((FragmentActivity) m_context).getSupportFragmentManager();
                        // commit() schedules the removal instead of running it at once, so the
                        // save calls below still run with this fragment's fields.
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(mFragment);
                        fragmentTransaction.commit();

                        // Adds a new event, or edits the existing one identified by cpid.
                        if (calID == null)
                            CalendarUtility.addCalendar(m_context, cTag);
                        else
                            CalendarUtility.editCalendar(m_context, cTag, cpid);

                        // hiding soft keyboard
                        InputMethodManager imm = (InputMethodManager) btnConfirm.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard using the confirm button's window token, so it closes
                        // even after the form is gone.
                        imm.hideSoftInputFromWindow(btnConfirm.getWindowToken(), 0);
                    }
                }
            }
        });

        // Each view is assigned before its listener is built, because the listener constructors
        // copy these TextView fields; built earlier, they would hold null.
        startDateView = (TextView)view.findViewById(R.id.start_date);
        startDateView.setOnClickListener(new DateOnclickListener(true));

        startTimeView = (TextView)view.findViewById(R.id.start_time);
        startTimeView.setOnClickListener(new TimeOnclickListener(true));

        endDateView = (TextView)view.findViewById(R.id.end_date);
        endDateView.setOnClickListener(new DateOnclickListener(false));

        endTimeView = (TextView)view.findViewById(R.id.end_time);
        endTimeView.setOnClickListener(new TimeOnclickListener(false));

        descEdit = (EditText)view.findViewById(R.id.des_edit);

        allDayCheck = (CheckBox)view.findViewById(R.id.all_day_checkbox);
        allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking the box leaves only the start date editable and resets times to 00:00
                // AM and 11:59 PM. Unchecking enables all four views again but leaves the clamped
                // times in place.
                if (isChecked) {
                    startTimeView.setEnabled(false);
                    endDateView.setEnabled(false);
                    endTimeView.setEnabled(false);
                    endCalendar.setTime(startCalendar.getTime());
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endCalendar.set(Calendar.MINUTE, 59);

                    String startTimeText = (startCalendar.get(Calendar.HOUR) < 10 ? "0" + startCalendar.get(Calendar.HOUR) : startCalendar.get(Calendar.HOUR)+"") + ":" +
                                           (startCalendar.get(Calendar.MINUTE) < 10 ? "0" + startCalendar.get(Calendar.MINUTE) : startCalendar.get(Calendar.MINUTE)+"")+" "+
                                           (startCalendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

                    startTimeView.setText(startTimeText);

                    String endTimeText = (endCalendar.get(Calendar.HOUR) < 10 ? "0" + endCalendar.get(Calendar.HOUR) : endCalendar.get(Calendar.HOUR)+"") + ":" +
                                         (endCalendar.get(Calendar.MINUTE) < 10 ? "0" + endCalendar.get(Calendar.MINUTE) : endCalendar.get(Calendar.MINUTE)+"")+" "+
                                         (endCalendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

                    endTimeView.setText(endTimeText);
                } else {
                    startDateView.setEnabled(true);
                    startTimeView.setEnabled(true);
                    endDateView.setEnabled(true);
                    endTimeView.setEnabled(true);
                }
            }
        });
    }

    /**
     * Bound to either the start or the end calendar and date label when constructed; picking a
     * date changes only year, month and day.
     */
    class DateOnclickListener implements View.OnClickListener {

        Calendar calendar = null;
        TextView dateText = null;

        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {

            @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Both are set in the constructor; this guard only skips the update if a view
                // lookup returned null.
                if (dateText != null && calendar != null) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // DatePicker months are zero-based, so monthOfYear 0 is shown as 01.
                    String month = (monthOfYear+1 < 10) ? "0"+(monthOfYear+1) : (monthOfYear+1)+"";
                    String day   = (dayOfMonth < 10) ? "0"+dayOfMonth : dayOfMonth+"";
                    // The weekday is read back from the calendar after the set, so it matches the
                    // newly picked date.
                    dateText.setText(year+"/"+month+"/"+day+" "+weekDay[calendar.get(Calendar.DAY_OF_WEEK)]);
                }
            }
          };

        public DateOnclickListener(boolean bStart) {
            if (bStart) {
                calendar = startCalendar;
                dateText = startDateView;
            } else {
                calendar = endCalendar;
                dateText = endDateView;
            }
        }

        @Override
        public void onClick(View v) {

            if (calendar != null) {
                // The picker opens on the calendar's current date.
                DatePickerDialog dateDialog = new DatePickerDialog(m_context,
                                                                   callBack,
                                                                   calendar.get(Calendar.YEAR),
                                                                   calendar.get(Calendar.MONTH),
                                                                   calendar.get(Calendar.DAY_OF_MONTH));

                dateDialog.show();
            }
        }
    };

    /**
     * Time counterpart of DateOnclickListener: sets only hour and minute of the bound calendar and
     * rewrites its label.
     */
    class TimeOnclickListener implements View.OnClickListener {

        Calendar calendar = null;
        TextView timeText  = null;

        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                if(timeText != null && calendar != null) {

                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);

                    String AMPM = "AM";

                    // Converts to the same 12-hour form as the other labels: 13 becomes 01 PM, 12
                    // becomes 00 PM and 0 stays 00 AM.
                    if (hourOfDay >= 12) {
                        hourOfDay = hourOfDay - 12;
                        AMPM = "PM";
                    }

                    String hour   = (hourOfDay < 10) ? "0"+hourOfDay : hourOfDay+"";
                    String minute_str = (minute < 10) ? "0"+minute : minute+"";
                    timeText.setText(hour+":"+minute_str+" "+AMPM);
                }
            }

        };

        public TimeOnclickListener(boolean bStart) {

            if (bStart) {
                calendar = startCalendar;
                timeText = startTimeView;
            } else {
                calendar = endCalendar;
                timeText = endTimeView;
            }
        }

        @Override
        public void onClick(View v) {

            if (calendar != null) {
                // The final false asks for a 12-hour picker, matching the AM/PM labels.
                TimePickerDialog timeDialog = new TimePickerDialog(m_context,
                                                                   callBack,
                                                                   calendar.get(Calendar.HOUR_OF_DAY),
                                                                   calendar.get(Calendar.MINUTE),
                                                                   false);
                timeDialog.show();
            }
        }
    };
}
