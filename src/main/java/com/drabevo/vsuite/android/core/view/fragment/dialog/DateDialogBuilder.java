/*
 * Stores the chosen date and listener on a DatePickerFragment, then shows it under the tag
 * DIALOG_DATE. The fragment reads these fields only when it builds its dialog, so every setter
 * must come before show().
 */
package com.drabevo.vsuite.android.core.view.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds a date picker dialog opening on a given date.
 */
public class DateDialogBuilder {

    public static final String DIALOG_DATE = "DIALOG_DATE";

    private final FragmentManager fragmentManager;
    /**
     * Each builder owns a single fragment, so one builder serves one show.
     */
    private final DatePickerFragment dialog = new DatePickerFragment();

    public DateDialogBuilder(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public DateDialogBuilder date(Date date) {
        // Null leaves the picker on today's date.
        dialog.date = date;
        return this;
    }

    public DateDialogBuilder onDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        dialog.listener = listener;
        return this;
    }

    public void show() {
        dialog.show(fragmentManager, DIALOG_DATE);
    }

    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment {

        Date date;
        DatePickerDialog.OnDateSetListener listener;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            // Calendar months start at 0, as DatePickerDialog expects, so the value passes through
            // unchanged, e.g. 15 March gives month 2.
            if (date != null)
                calendar.setTime(date);
            return new DatePickerDialog(requireContext(), listener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
