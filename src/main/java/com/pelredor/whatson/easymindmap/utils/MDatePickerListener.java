/*
 * Base for DatePickerDialog date callbacks that keeps the id passed at construction and leaves
 * onDateSet to subclasses.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.app.DatePickerDialog;

public abstract class MDatePickerListener implements DatePickerDialog.OnDateSetListener {
    private int id;

    public MDatePickerListener(int id) {
        this.id = id;
    }

}
