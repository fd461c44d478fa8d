package org.lantetor.taomobile.controllers.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker for the button whose id is given as "viewObjectId"; the picked date goes to the
 * hosting activity, which must implement DateListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public interface DateListener {
        void returnDate(Calendar date, int id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        // Opens on today's date. Calendar months are 0-based, as DatePickerDialog expects.
        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        // set leaves MILLISECOND untouched, so the date keeps the current milliseconds. The caller
        // must set arguments; a missing viewObjectId reads as 0.
        date.set(year, month, dayOfMonth, 0, 0, 0);
        ((DateListener) getActivity()).returnDate(date, getArguments().getInt("viewObjectId"));
    }
}
