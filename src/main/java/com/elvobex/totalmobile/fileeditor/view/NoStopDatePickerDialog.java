/*
 * Wraps DatePickerDialog with an onStop override whose empty body skips the base class's stop
 * handling.
 */
package com.elvobex.totalmobile.fileeditor.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * DatePickerDialog whose onStop does nothing.
 */
public class NoStopDatePickerDialog extends DatePickerDialog {
    /**
     * monthOfYear goes straight to DatePickerDialog, which counts months from 0.
     */
    public NoStopDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void onStop() {}
}
