/*
 * Shows a two-step picker, first a date page and then, unless date-only mode is set, a time page,
 * and reports the combined value to a Delegate. Both pages share the selectedDate calendar and the
 * showingTime flag, which onClick and onBackPressed read to decide the next step. A choice outside
 * lowerBound or upperBound is rejected with a toast and the date page is shown again. The delegate
 * is called only on a valid choice, just before the dialog is dismissed.
 */
package com.calrirex.airportlife.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calrirex.airportlife.R;

import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("NewApi")
public class DateTimeSelectionDialog extends Dialog implements android.view.View.OnClickListener{
    public interface Delegate { public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date dateTime); }
    
    DatePicker datePicker;
    TimePicker timePicker;
    Button btnSet;
    /**
     * True while the time layout is shown. onClick reads it to decide whether the button finishes
     * or moves on to the time page, and onBackPressed reads it to decide whether to go back or
     * dismiss.
     */
    boolean showingTime = false;
    /**
     * Starts as today at midnight. The date fields are overwritten from the date page, and the
     * hour and minute from the time page when one is shown.
     */
    GregorianCalendar selectedDate = new GregorianCalendar();
    Delegate delegate;
    boolean dateOnly;
    Date lowerBound;
    Date upperBound;
    
    
    /**
     * Turns lowerBound into the start of its own day, so any time on that day passes the picker's
     * minimum and the check in onClick. For example, 14:35:20.750 becomes 00:00:00.000 on the same
     * day: milliseconds go through the divide and multiply, the rest through the setters.
     * upperBound is kept as an exact instant.
     */
    public DateTimeSelectionDialog(Context context, Date lowerBound, Date upperBound, Delegate delegate) {
        super(context);
        selectedDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
        selectedDate.set(GregorianCalendar.MINUTE, 0);
        selectedDate.set(GregorianCalendar.SECOND, 0);
        selectedDate.set(GregorianCalendar.MILLISECOND, 0);
        dateOnly = false;
        if (lowerBound != null) {
            lowerBound = new Date(lowerBound.getTime() / 1000 * 1000);
            lowerBound.setMinutes(0);
            lowerBound.setHours(0);
            lowerBound.setSeconds(0);
        }
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.delegate = delegate;
        // Because the dialog is not cancelable, the back key goes through the onBackPressed
        // override below instead of a plain cancel.
        this.setCancelable(false);
    }
    
    /**
     * In date-only mode the time page is never shown, so timePicker stays null and the result
     * keeps the midnight time set in the first constructor.
     */
    public DateTimeSelectionDialog(Context context, Date lowerBound, Date upperBound, Delegate delegate, boolean dateOnly) {
        this(context, lowerBound, upperBound, delegate);
        this.dateOnly = dateOnly;
    }

    @Override
    protected void onStart() {
        showDate();
    }

    @Override
    public void onBackPressed() {
        // On the time page, back returns to the date page. On the date page it closes the dialog
        // without calling the delegate.
        if (showingTime) {
            showDate();
        } else {
            this.dismiss();
        }
    }
    
    @SuppressWarnings("deprecation")
    private void showDate() {
        this.showingTime = false;
        setTitle("Select a date:");
        // Replacing the content view inflates fresh widgets, so the picker and button must be
        // looked up again. The new picker does not keep an earlier choice.
        setContentView(R.layout.datepicker_date);
        datePicker = (DatePicker)findViewById(R.id.dpDate);
        
        if (lowerBound != null) {
            // setMinDate and setMaxDate need Honeycomb or later. On older versions only the checks
            // in onClick enforce the bounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePicker.setMinDate(lowerBound.getTime());
            }
        }
        if (upperBound != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePicker.setMaxDate(upperBound.getTime());
            }
        }
        btnSet = (Button)findViewById(R.id.btnSet);
        btnSet.setOnClickListener(this);
    }
    
    private void showTime() {
        showingTime = true;
        setTitle("Select a time:");
        setContentView(R.layout.datepicker_time);
        timePicker = (TimePicker)findViewById(R.id.tpTime);
        
        btnSet = (Button)findViewById(R.id.btnSet);
        btnSet.setOnClickListener(this);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        if (v == btnSet) {
            if (!showingTime) {
                // The date is copied only while the date page is showing, because datePicker is
                // not part of the time layout.
                selectedDate.set(GregorianCalendar.YEAR, datePicker.getYear());
                selectedDate.set(GregorianCalendar.MONTH, datePicker.getMonth());
                selectedDate.set(GregorianCalendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            }
            
            if (showingTime || dateOnly) {
                if (timePicker != null) {
                    // The seconds and milliseconds stay zero from the constructor, so the result
                    // is exact to the minute.
                    selectedDate.set(GregorianCalendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    selectedDate.set(GregorianCalendar.MINUTE, timePicker.getCurrentMinute());
                }
                
                if (lowerBound != null) {
                    if (lowerBound.compareTo(selectedDate.getTime()) > 0) {
                        Toast.makeText(getContext(), "Date cannot be before " + lowerBound, Toast.LENGTH_LONG).show();
                        showDate();
                        return;
                    }
                }
                
                if (upperBound != null) {
                    // The upper bound is compared exactly. If it is noon on a day, then 13:00 on
                    // that day is rejected.
                    if (selectedDate.getTime().getTime() > upperBound.getTime()) {
                        Toast.makeText(getContext(), "Date cannot be after " + upperBound, Toast.LENGTH_LONG).show();
                        showDate();
                        return;
                    }
                }
                
                // The delegate runs before dismiss, so the dialog still exists while it handles
                // the value.
                delegate.onDateTimeSelected(this, selectedDate.getTime());
                this.dismiss();
            } else {
                showTime();
            }
        }
    }
}
