/*
 * Reuses the SensorStatusDialog dialog unchanged, except that it hides the link message view after
 * the base class creates the dialog.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * Dialog for Sensor Hiding.
 *
 */
public class HidingDialog extends SensorStatusDialog {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set Dialog
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		linkMessageView.setVisibility(View.GONE);

		return dialog;
	}
}
