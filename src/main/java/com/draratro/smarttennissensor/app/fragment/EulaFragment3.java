/*
 * Shows the firmware-update licence screen. A button opens the licence file from the firmware
 * directory in an EulaDialog, and an optional checkbox records acceptance. The host sets the
 * visibility, the initial check state and the listener before the view is created. onCreateView
 * reads those fields once. After that, taps on the checkbox are passed to the listener with the
 * box's current state.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.EulaDialog;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.FontUtil.FontFace;

public class EulaFragment3 extends Fragment implements OnClickListener {
	/**
	 * Bound in onCreateView and null before it, so onClick only works once the view exists.
	 */
	protected CheckBox eulaCheckBox;
	protected boolean showCheckbox; //チェックボックスの表示・非表示
	protected boolean checked = false; //チェック状態
	
	private EulaListener listener;
	
	public interface EulaListener {
		void onCheckedChanged(boolean checked);
	}
	
	public void setListener(EulaListener listener) {
		this.listener = listener;
	}
	
	public void setShowCheckbox(boolean show) {
		showCheckbox = show;
	}
	
	/**
	 * Only stored here. It takes effect at the next onCreateView and does not change a checkbox
	 * already on screen.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
    @Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_eula: {
			EulaDialog dialog = new EulaDialog();
			dialog.setPath(AppPaths.getFwDir(getActivity()) + "/" + AppPaths.eulaFileName);
			dialog.setTitleResource(R.string.sensor_fwupdate_eula_title);	// タイトル
			dialog.setPositiveResource(R.string.common_ok);
			dialog.showDialog(getFragmentManager());
			break;
		}
		// Reached only when the checkbox is visible, because its click listener is attached only
		// in that case; setListener must have been called by then.
		case R.id.eula_checkbox:
			listener.onCheckedChanged(eulaCheckBox.isChecked());
			break;
		}    	
    }

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, android.os.Bundle savedInstanceState) {
		// Inflate the fwupdate EULA layout
		ScrollView view = (ScrollView)inflator.inflate(R.layout.fwupdate_eula, null);
		
        // 使用許諾書のボタンを設定する
        view.findViewById(R.id.setup_eula).setOnClickListener(this);
        eulaCheckBox = (CheckBox) view.findViewById(R.id.eula_checkbox);
        eulaCheckBox.setTypeface(FontUtil.getTypeface(getActivity(), FontFace.ROMAN));
        if (showCheckbox) {
        	eulaCheckBox.setVisibility(View.VISIBLE);
        	eulaCheckBox.setChecked(false);
            // setChecked does not trigger OnClickListener, so restoring the stored state on the
            // next line does not notify the listener.
            eulaCheckBox.setOnClickListener(this);
        	eulaCheckBox.setChecked(checked);
        } else {
        	// GONE also removes the box from layout, and no click listener is attached, so the
        	// listener is never called.
        	eulaCheckBox.setVisibility(View.GONE);
        }
        return view;
	}
}
