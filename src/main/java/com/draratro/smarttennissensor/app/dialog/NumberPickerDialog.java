/*
 * Shows one NumberPicker built in code and, when the positive action runs, reports the chosen
 * value together with the inherited requestCode to a listener. The arguments give the range and
 * the starting value. onAttach resolves the listener from a tagged fragment, the parent fragment
 * or the activity, and onDetach clears it.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.NumberPicker;

import java.util.EventListener;

/**
 * Number picker dialog.
 * This dialog displays a number picker.
 */
public class NumberPickerDialog extends BaseDialogFragment {
    /**
     * Event listener interface for NumberPickerDialog.
     */
    public interface NumberPickerListener extends EventListener {
        public void onNumberSelected(int requestId, int value);
    }

    /**
     * Constructor.
     */
    public NumberPickerDialog() {
    }

    private NumberPicker picker;

    private NumberPickerListener listener;

    @Override
    public String getDialogTag() {
        return "NumberPickerDialog";
    }

    @Override
    protected void onPositiveAction() {
        // Clearing focus commits a value still being typed, so getValue returns the edited number.
        this.picker.clearFocus();
        if (this.listener != null) {
            this.listener.onNumberSelected(this.requestCode, this.picker.getValue());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final String tag = this.getArguments().getString("AriakeDialogFragment_KEY_FRAGMENT_TAG", null);
        // The tagged fragment is tried first, then the parent fragment. A target that is not a
        // NumberPickerListener leaves the listener null, and the positive action then reports
        // nothing.
        if (tag != null || !(activity instanceof  NumberPickerListener)) {
            FragmentManager fragmentManager = this.getFragmentManager();
            Fragment target = fragmentManager.findFragmentByTag(tag);
            if (target == null) {
                target = this.getParentFragment();
            }
            if (target != null && target instanceof NumberPickerListener) {
                this.listener = (NumberPickerListener) target;
            }
        } else {
            this.listener = (NumberPickerListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //set Picker View
        Bundle args = this.getArguments();
        int max = args.getInt("NumberPickerDialog_KEY_PICKER_MAX");
        int min = args.getInt("NumberPickerDialog_KEY_PICKER_MIN");
        int value = args.getInt("NumberPickerDialog_KEY_PICKER_VALUE");


        // Clamps the start value into the range; with min 1 and max 10, a value of 15 becomes 10
        // and a value of -3 becomes 1.
        if (max < value) {
            value = max;
        }
        else if(value< min) {
            value = min;
        }

        this.picker = new NumberPicker(getActivity() );
        this.picker.setMaxValue(max);
        this.picker.setMinValue(min);
        this.picker.setValue(value);
        // With wrapping off, scrolling stops at the ends instead of jumping from max back to min.
        this.picker.setWrapSelectorWheel(false);

        contentView = this.picker;

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
