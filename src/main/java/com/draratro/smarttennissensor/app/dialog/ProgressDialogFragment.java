/*
 * Shows an indeterminate progress spinner with a message and, when the fragment is cancelable at
 * creation, a cancel button. Tapping that button or a cancel event notifies the DismissListener.
 * The message must be set before the dialog is created, since onCreateDialog reads the field once.
 * showDialog marks a show as pending, and the next onResume shows the dialog again and clears the
 * mark.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;

import java.util.EventListener;

public class ProgressDialogFragment extends AlertDialogFragment implements DialogInterface.OnClickListener {

	private String message = null;
	private DismissListener dismissListener;

	public interface DismissListener extends EventListener {
		void onDismissed();
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public void showDialog(android.support.v4.app.FragmentManager fragmentManager) {
		super.showDialog(fragmentManager);
		showPending = true;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * use setCancelable() instead
	 */
	@Deprecated
	public void setCancelableLegacy(boolean legacy) {
		setCancelable(legacy);
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		if (dismissListener != null) {
			dismissListener.onDismissed();
		}

		super.onCancel(dialog);

	}

	/**
	 * Handler for the cancel button; it reports onDismissed but does not pass through onCancel.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dismissListener != null) {
			dismissListener.onDismissed();

		}
	}

	boolean showPending = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.spinner_anime));
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage(message);

		// isCancelable is read before both cancel flags are turned off below. The button therefore
		// follows the earlier setting, while back press and outside touch never cancel this
		// dialog.
		if (isCancelable()) {
			progress.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.sensor_dialog_cancel), this);
		}
		progress.setCancelable(false);
		setCancelable(false);
		return progress;
	}

	@Override
	public void onResume() {
		super.onResume();
		// showDialog sets showPending again, so the flag has to be cleared after the call, not
		// before.
		if (showPending) {
			showDialog(getFragmentManager());
			showPending = false;
		}
	}
}
