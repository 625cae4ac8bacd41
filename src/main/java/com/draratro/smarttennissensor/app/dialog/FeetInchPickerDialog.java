/*
 * Lets the user choose a height as feet and inches and reports both to a listener when the
 * positive action runs. The arguments set the feet range and the starting feet and inch values.
 * onAttach resolves the listener from a tagged fragment, the parent fragment or the activity, and
 * onDetach clears it. The dialog listens to its feet picker so that the inch range shrinks to 0–10
 * at the top feet value and is 0–11 otherwise.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.NumberPicker;

import com.draratro.smarttennissensor.R;

import java.util.EventListener;

/**
 * Feet's digits and inches picker dialog Class.
 * This dialog displays Feet and Inches number picker .
 */
public class FeetInchPickerDialog extends BaseDialogFragment implements NumberPicker.OnValueChangeListener {
    /**
     * Event listener interface for FeetInchPicker.
     */
    public interface FeetInchListener extends EventListener {
        void onFeetInchSelected(int feet, int inch);
    }

    /**
     * Constructor.
     */
    public FeetInchPickerDialog() {
    }

    private NumberPicker feetPicker;
    private NumberPicker inchPicker;
    private FeetInchListener listener;


    private int defaultFeet;

    @Override
    public String getDialogTag() {
        return "FeetInchPickerDialog";
    }

    @Override
    protected void onPositiveAction() {
        // Clearing focus on both pickers commits any value still being typed, so getValue returns
        // what the user sees.
        this.feetPicker.clearFocus();
        this.inchPicker.clearFocus();
        if (this.listener != null) {
            this.listener.onFeetInchSelected(this.feetPicker.getValue(), this.inchPicker.getValue());;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        final String tag = this.getArguments().getString("AriakeDialogFragment_KEY_FRAGMENT_TAG", null);
        // With a tag, or an activity that is not a listener, the tagged fragment is tried first
        // and then the parent fragment. A target that is not a FeetInchListener leaves the
        // listener null, so nothing is reported.
        if (tag != null || !(activity instanceof FeetInchListener)) {
            FragmentManager fragmentManager = this.getFragmentManager();
            Fragment target = fragmentManager.findFragmentByTag(tag);
            if (target == null) {
                target = this.getParentFragment();
            }
            if (target != null && target instanceof FeetInchListener) {
                this.listener = (FeetInchListener) target;
            }
        } else {
            this.listener = (FeetInchListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        int maxMeter = args.getInt("FeetInchPickerDialog_KEY_FEET_PICKER_MAX");
        int minMeter = args.getInt("FeetInchPickerDialog_KEY_FEET_PICKER_MIN");
        int valueMeter = args.getInt("FeetInchPickerDialog_KEY_FEET_PICKER_VALUE");

        int valueMilliMeter = args.getInt("FeetInchPickerDialog_KEY_INCH_PICKER_VALUE");

        // Set custom layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_height_en, null);

        this.feetPicker = (NumberPicker) view.findViewById(R.id.dialog_height_ft);
        this.inchPicker = (NumberPicker) view.findViewById(R.id.dialog_height_in);

        this.feetPicker.setOnValueChangedListener(this);

        this.feetPicker.setMaxValue(maxMeter);
        this.feetPicker.setMinValue(minMeter);
        this.feetPicker.setValue(valueMeter);

        // For example, with a feet range of 4 to 7 and a starting value of 7, the inch maximum is
        // 10, so the tallest choice is 7 ft 10 in.
        if (valueMeter == maxMeter) {
            this.inchPicker.setMaxValue(10);
        } else {
            this.inchPicker.setMaxValue(11);
        }
        this.inchPicker.setMinValue(0);
        this.inchPicker.setValue(valueMilliMeter);

        contentView = view;

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // At the maximum feet value the inch range is limited
        if (newVal == picker.getMaxValue()) {
            this.inchPicker.setMaxValue(10);
        } else {
            this.inchPicker.setMaxValue(11);
        }
    }

}
