/*
 * Shows the firmware-update disclaimer screen with a button that opens the disclaimer file from
 * the firmware directory in an EulaDialog. It also has an optional checkbox whose state is
 * reported to an ExemptionListener. It reuses the setup_eula and eula_checkbox view ids inside its
 * own layout, so the click handling mirrors the licence screen. The host calls setShowCheckbox,
 * setChecked and setListener before the view is created. onCreateView applies those values once,
 * and later checkbox taps forward isChecked to the listener.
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

public class ExemptionFragment extends Fragment implements OnClickListener {
	/**
	 * Assigned in onCreateView; onClick dereferences it, so clicks are only expected after the
	 * view exists.
	 */
	protected CheckBox exemptionCheckBox;
	protected boolean showCheckbox; //チェックボックスの表示・非表示
	protected boolean checked = false; //チェック状態
	
	private ExemptionListener listener;
	
	public interface ExemptionListener {
		void onCheckedChanged(boolean checked);
	}
	
	public void setListener(ExemptionListener listener) {
		this.listener = listener;
	}
	
	public void setShowCheckbox(boolean show) {
		showCheckbox = show;
	}
	
	/**
	 * Stored for the next onCreateView only; an already inflated checkbox keeps its state.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
    @Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_eula: {
			EulaDialog dialog = new EulaDialog();
			dialog.setPath(AppPaths.getFwDir(getActivity()) + "/" + AppPaths.disclaimerFileName);
			dialog.setTitleResource(R.string.sensor_fwupdate_exemption_from_obligation_title);	// タイトル
			dialog.setPositiveResource(R.string.common_ok);
			dialog.showDialog(getFragmentManager());
			break;
		}

		// Only delivered when showCheckbox was true, since that is the only case that registers
		// this fragment as the box's click listener; the listener must be set first.
		case R.id.eula_checkbox:
			listener.onCheckedChanged(exemptionCheckBox.isChecked());
			break;
		}    	
    }

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, android.os.Bundle savedInstanceState) {
		// Inflate the fwupdate exemption layout
		ScrollView view = (ScrollView)inflator.inflate(R.layout.fwupdate_exemption_from_obligation, null);
		
        // 免責事項のボタンを設定する
        view.findViewById(R.id.setup_eula).setOnClickListener(this);
        exemptionCheckBox = (CheckBox) view.findViewById(R.id.eula_checkbox);
        exemptionCheckBox.setTypeface(FontUtil.getTypeface(getActivity(), FontFace.ROMAN));
        if (showCheckbox) {
        	exemptionCheckBox.setVisibility(View.VISIBLE);
        	exemptionCheckBox.setChecked(false);
        	// OnClickListener is not fired by setChecked, so applying the stored state next does
        	// not call the listener.
        	exemptionCheckBox.setOnClickListener(this);
        	exemptionCheckBox.setChecked(checked);
        } else {
        	// Hidden and without a click listener, the box can never reach the listener.
        	exemptionCheckBox.setVisibility(View.GONE);
        }
        return view;
	}
}
