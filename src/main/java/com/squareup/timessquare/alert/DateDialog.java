package com.squareup.timessquare.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Puts a date picker into the given dialog; getSelectDate gives the date picked in it.
 */
public class DateDialog {

    private DatePicker datePicker;

    public DateDialog(Context context, AlertDialog alertDialog, boolean cancelable) {
        datePicker = new DatePicker(context);
        alertDialog.setView(datePicker);
        alertDialog.setCancelable(cancelable);
    }

    public Date getSelectDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return calendar.getTime();
    }
}
