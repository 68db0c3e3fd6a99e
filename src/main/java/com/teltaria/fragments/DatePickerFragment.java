/*
 * Shows a date picker dialog that opens at January 1, 1990 and reports the chosen date to the
 * listener given through setOnDateSetListener.
 */
package com.teltaria.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    /**
     * Must be set before the dialog is created. The field isn't saved, so a recreated fragment has
     * no listener.
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // default date: January 1, 1990
        int year = 1990;
        // Calendar months count from 0, as DatePickerDialog expects.
        int month = Calendar.JANUARY;
        int day = 1;

        // return a new DatePickerDialog instance
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
}
