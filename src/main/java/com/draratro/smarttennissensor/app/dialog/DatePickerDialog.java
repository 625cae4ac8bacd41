/*
 * Lets the user pick a date with spinners and reports it to a listener when the positive action
 * runs. The arguments supply the initial year, month and day and an optional fragment tag.
 * onAttach resolves the listener from that tag, the parent fragment or the activity, and onDetach
 * clears it. onCreateDialog builds the picker, limits it to 1890 through 2020, and hands the view
 * to the base class through contentView.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;

import com.draratro.smarttennissensor.R;

import java.util.Calendar;
import java.util.EventListener;
import java.util.TimeZone;

/**
 * Date picker dialog.
 * This dialog displays datepicker.
 */
public class DatePickerDialog extends BaseDialogFragment implements DatePicker.OnDateChangedListener {
    private DatePicker datePicker;
    private DateSetListener listener;

    /**
     * Event listener interface for DatePickerDialog.
     */
    public interface DateSetListener extends EventListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Constructor.
     */
    public DatePickerDialog() {
    }

    @Override
    public String getDialogTag() {
        return "DatePickerDialog";
    }

    @Override
    protected void onPositiveAction() {
        // Clearing focus commits any value still being typed into a spinner, so the getters read
        // the edited date.
        this.datePicker.clearFocus();
        if (this.listener != null) {
            this.listener.onDateSet(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth());
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        final String tag = this.getArguments().getString("AriakeDialogFragment_KEY_FRAGMENT_TAG", null);
        // A tag, or an activity that is not a listener, sends the lookup to fragments: the tagged
        // fragment first, then the parent fragment. If neither implements DateSetListener, the
        // listener stays null and the positive action reports nothing.
        if (tag != null || !(activity instanceof DateSetListener)) {
            FragmentManager fragmentManager = this.getFragmentManager();
            Fragment target = fragmentManager.findFragmentByTag(tag);
            if (target == null) {
                target = this.getParentFragment();
            }
            if (target != null && target instanceof DateSetListener) {
                this.listener = (DateSetListener) target;
            }
        } else {
            this.listener = (DateSetListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //set Picker View
        Bundle args = this.getArguments();
        int year = args.getInt("DatePickerDialog_KEY_YEAR");
        // Month uses DatePicker's zero-based numbering, 0 for January through 11 for December, and
        // onDateSet passes it back the same way.
        int month = args.getInt("DatePickerDialog_KEY_MONTH");
        int day = args.getInt("DatePickerDialog_KEY_DAY");

        // Set custom layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.birthday_dialog, null);

        this.datePicker = (DatePicker) view.findViewById(R.id.birthday_dialog_picker);
        this.datePicker.init(year, month, day, this);
        // not show calendar
        this.datePicker.setCalendarViewShown(false);
        // show spinner
        this.datePicker.setSpinnersShown(true);
        this.datePicker.setEnabled(true);
        this.datePicker.updateDate(year, month, day);

        // This must be set before super.onCreateDialog, which builds the dialog around
        // contentView.
        contentView = view;

        //set Range (1890 - 2020)
        Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Only the date fields are set, so both bounds keep the current time of day in UTC.
        startCal.set(1890,0,1);
        endCal.set(2020,11,31);
        this.datePicker.setMinDate(startCal.getTimeInMillis());
        this.datePicker.setMaxDate(endCal.getTimeInMillis());


        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
