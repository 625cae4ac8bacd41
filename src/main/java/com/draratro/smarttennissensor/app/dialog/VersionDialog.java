/*
 * Shows the app_version_dialog layout with one line of text: the copy_right_version string
 * followed by a space and the installed package's versionName.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

public class VersionDialog extends AlertDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The layout must be set before getCustomView is used and before super builds the dialog.
		setCustomLayout(R.layout.app_version_dialog);
		AriakeTextView version = (AriakeTextView) getCustomView().findViewById(
				R.id.app_version_ver);

		String versionMessage = getString(R.string.copy_right_version);
		String longVersion = versionMessage;

		PackageInfo packageInfo;
		try {
			packageInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
			longVersion = longVersion + " " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(longVersion);

		return super.onCreateDialog(savedInstanceState);
	}

}
