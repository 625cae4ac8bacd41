/*
 * Collects dialog settings through chained setters and packs them into an argument Bundle for one
 * of several dialog fragments. buildArgs writes the fields that all dialogs share under
 * BaseDialogFragment keys, and each build method adds its own keys before attaching the Bundle to
 * a new fragment. The constructor decides where results go. The activity form leaves the fragment
 * tag null, so the dialog reports to the activity, while the fragment form stores the parent's tag
 * for the lookup in onAttach. Each build call makes a fresh Bundle, so one builder can produce
 * several dialogs.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class DialogBuilder {

	/**
	 * Used only to turn resource ids into strings when a setter is called, so the arguments carry
	 * text rather than ids.
	 */
	private final Resources resources;

	private String title, message, positiveLabel, negativeLabel, fragmentTag;
	private boolean cancelable = true, outsideCancelable = true;
	private int requestCode, feetMin, feetMax, feetValue, inchValue,
			contentViewId, defaultIndex = 0;
	/**
	 * Defaults sent to the date picker when setYear, setMonth or setDay are not called.
	 */
	private int year = 1994, month = 0, day = 1;
	/**
	 * Number picker defaults: the range runs from 0 to 300, and the value is 0 unless set.
	 */
	private int pickerMax = 300;
	private int pickerMin = 0;
	private int pickerValue;

	public DialogBuilder(android.support.v4.app.FragmentActivity activity,
			int requestCode) {
		this.resources = activity.getResources();
		this.requestCode = requestCode;

	}

	/**
	 * Throws when the parent has no tag, because the dialog finds its callback by that tag.
	 */
	public DialogBuilder(Fragment parentFragment, int requestCode) {
		this.resources = parentFragment.getResources();
		this.fragmentTag = parentFragment.getTag();
		if (parentFragment.getTag() == null) {
			throw new IllegalStateException("parentFragment.getTag() == null");
		}
		this.requestCode = requestCode;
	}

	public DialogBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * The list must be set before buildSingleChoiceDialog, which copies it into a new ArrayList.
	 * Changes made to the list after building do not reach the dialog.
	 */
	public DialogBuilder setItemsList(List<String> items) {
		this.items = items;
		return this;
	}

	/**
	 * The string is looked up at once through the stored Resources, and the same holds for the
	 * other Res setters.
	 */
	public DialogBuilder setTitleRes(int titleResId) {
		return setTitle(resources.getString(titleResId));
	}

	public DialogBuilder setMessage(String message) {
		this.message = message;
		return this;
	}

	public DialogBuilder setMessageRes(int messageResId) {
		return setMessage(resources.getString(messageResId));
	}

	public DialogBuilder setPositiveButtonRes(int labelResId) {
		this.positiveLabel = resources.getString(labelResId);
		return this;
	}

	public DialogBuilder setNegativeButtonRes(int labelResId) {
		this.negativeLabel = resources.getString(labelResId);
		return this;
	}

	public DialogBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public DialogBuilder setOutsideCancelable(boolean outsideCancelable) {
		this.outsideCancelable = outsideCancelable;
		return this;
	}

	private List<String> items;

	/**
	 * Adds the item list and the checked index to the shared arguments; the index is 0 unless
	 * setDefaultIndex was called.
	 */
	public SingleChoiceDialogFragment buildSingleChoiceDialog() {
		Bundle args = buildArgs();
		args.putStringArrayList(
				SingleChoiceDialogFragment.KEY_ITEMS, new ArrayList<String>(items));
		args.putInt(SingleChoiceDialogFragment.KEY_DEFAULT_INDEX, defaultIndex);
		SingleChoiceDialogFragment dialog;
		dialog = new SingleChoiceDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Sends whatever setFeetRange and setFeetInchValue left; all four values are 0 if neither was
	 * called.
	 */
	public FeetInchPickerDialog buildFeetInchPickerDialog() {
		Bundle args = buildArgs();
		args.putInt("FeetInchPickerDialog_KEY_FEET_PICKER_MAX", feetMax);
		args.putInt("FeetInchPickerDialog_KEY_FEET_PICKER_MIN", feetMin);
		args.putInt("FeetInchPickerDialog_KEY_FEET_PICKER_VALUE", feetValue);
		args.putInt("FeetInchPickerDialog_KEY_INCH_PICKER_VALUE", inchValue);
		FeetInchPickerDialog dialog;
		dialog = new FeetInchPickerDialog();
		dialog.setArguments(args);
		return dialog;
	}

	public DialogBuilder setYear(int year) {
		this.year = year;
		return this;
	}

	public DialogBuilder setMonth(int month) {
		this.month = month;
		return this;
	}

	public DialogBuilder setDay(int day) {
		this.day = day;
		return this;
	}

	public DatePickerDialog buildDatePickerDialog() {
		Bundle args = buildArgs();
		args.putInt("DatePickerDialog_KEY_YEAR", year);
		args.putInt("DatePickerDialog_KEY_MONTH", month);
		args.putInt("DatePickerDialog_KEY_DAY", day);
		DatePickerDialog dialog;
		dialog = new DatePickerDialog();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Plain BaseDialogFragment carrying only the shared arguments; buildDialogFragment produces
	 * the same.
	 */
	public BaseDialogFragment buildSimpleDialog() {
		Bundle args = buildArgs();
		BaseDialogFragment dialog;
		dialog = new BaseDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	public DialogBuilder setPickerMax(int max) {
		this.pickerMax = max;
		return this;
	}

	public DialogBuilder setPickerMin(int pickerMin) {
		this.pickerMin = pickerMin;
		return this;
	}

	public DialogBuilder setPickerValue(int pickerValue) {
		this.pickerValue = pickerValue;
		return this;
	}

	/**
	 * Must be called before setFeetInchValue, which checks and clamps against this range.
	 */
	public DialogBuilder setFeetRange(int feetMin, int feetMax) {
		this.feetMin = feetMin;
		this.feetMax = feetMax;
		return this;
	}

	/**
	 * Clamps the feet value to the range set by setFeetRange. Below feetMin it gives feetMin feet
	 * and 0 inches, above feetMax it gives feetMax feet and 11 inches, and otherwise both values
	 * are kept as given, with the inches unchecked. For example, with a range of 4 to 7, the pair
	 * (3, 5) becomes 4 ft 0 in and (8, 2) becomes 7 ft 11 in. A feetMax of 0, its value before
	 * setFeetRange is called, throws.
	 */
	public DialogBuilder setFeetInchValue(int feetValue, int inchValue) {
		if (feetMax == 0) {
			throw new IllegalStateException("[feetInchValue] mFeetMax == 0");
		}
		if (feetValue < feetMin) {
			this.feetValue = feetMin;
			this.inchValue = 0;
		} else if (feetMax < feetValue) {
			this.feetValue = feetMax;
			this.inchValue = 11;
		} else {
			this.feetValue = feetValue;
			this.inchValue = inchValue;
		}
		return this;
	}

	public DialogBuilder setDefaultIndex(int index) {
		this.defaultIndex = index;
		return this;
	}

	public NumberPickerDialog buildNumberPickerDialog() {
		Bundle args = buildArgs();
		args.putInt("NumberPickerDialog_KEY_PICKER_MAX", pickerMax);
		args.putInt("NumberPickerDialog_KEY_PICKER_MIN", pickerMin);
		args.putInt("NumberPickerDialog_KEY_PICKER_VALUE", pickerValue);
		NumberPickerDialog dialog;
		dialog = new NumberPickerDialog();
		dialog.setArguments(args);
		return dialog;
	}

	public BaseDialogFragment buildDialogFragment() {
		Bundle args = buildArgs();
		BaseDialogFragment dialog;
		dialog = new BaseDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Unset strings are stored as null, and BaseDialogFragment treats a null title, message or
	 * label as absent.
	 */
	private Bundle buildArgs() {

		Bundle args = new Bundle();

		// Null when the activity constructor was used, which makes the dialog report to the
		// activity.
		args.putString(BaseDialogFragment.KEY_FRAGMENT_TAG,
				fragmentTag);

		args.putInt(BaseDialogFragment.KEY_DIALOG_REQ_CODE,
				requestCode);
		args.putString(BaseDialogFragment.KEY_TITLE, title);
		args.putString(BaseDialogFragment.KEY_MESSAGE, message);
		args.putString(BaseDialogFragment.KEY_POSITIVE_BUTTON_LABEL,
				positiveLabel);
		args.putString(BaseDialogFragment.KEY_NEGATIVE_BUTTON_LABEL,
				negativeLabel);
		args.putBoolean(BaseDialogFragment.KEY_CANCELABLE,
				cancelable);
		args.putBoolean(
				BaseDialogFragment.KEY_OUTSIDE_CANCELABLE,
				outsideCancelable);
		args.putInt(BaseDialogFragment.KEY_CONTENT_VIEW_ID,
				contentViewId);
		return args;
	}
}
