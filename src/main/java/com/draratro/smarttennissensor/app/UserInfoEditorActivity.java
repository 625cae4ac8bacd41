/*
 * Hosts a profile editor fragment above save and cancel buttons. On save it checks the fragment's
 * profile for required fields and shows a notice if any is missing. Otherwise it hands the profile
 * to DataAccessManager for saving and to ServerAccessManager for upload, then closes. Cancel, the
 * home button and the back key all run an empty hook first. The paused and saveErrorPending flags
 * hold back the save-error alert while the activity is paused and show it on the next resume.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.fragment.UserInfoEditorFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager.DataListener;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.server.ServerAccessManager;

public class UserInfoEditorActivity extends SensorStatusBarActivity implements View.OnClickListener
                                    ,BaseDialogFragment.DialogCallback, DataListener {

    private RelativeLayout saveButton;
    private RelativeLayout cancelButton;

    /**
     * Set in onCreate, either as a new fragment or as the one the fragment manager restored under
     * the same tag.
     */
    private UserInfoEditorFragment editorFragment = null;
    private ProgressDialogFragment progressDialog;
    /**
     * Set when the save-error alert is requested while paused, and cleared in onResume after the
     * alert is shown.
     */
    private boolean saveErrorPending = false;
	/**
	 * Starts true, so an alert requested before the first onResume is held back rather than shown.
	 */
	private boolean paused = true;

    @Override
    protected int getLayoutId() {
        return R.layout.setup_save_cancel;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.setup_save_cancel_btn_save:
            
            // The profile as currently entered in the editor fragment; it is the object that is
            // checked, saved and uploaded.
            PlayerProfile profile = editorFragment.getProfile();
            // The name must be non-empty, and birth date, gender, height, weight and residence must
            // all be set. Zero counts as "not entered" for gender, height and weight.
            if (profile != null && (profile.getLastName() == null || profile.getLastName().equals("")
                    || profile.getBirthYear() == 0
                    || profile.getGender() == PlayerProfile.GenderType.NONE
                    || profile.getHeight() == 0F
                    || profile.getWeight() == 0F
                    || profile.getAreaCode() == null)) {
                // Notice for missing fields. The return after it keeps the editor open with its
                // input, and nothing is saved or uploaded.
                BaseDialogFragment dialog = new DialogBuilder(this, 0)
                        .setMessageRes(R.string.personal_infomation_msg_no_input)
                        .setPositiveButtonRes(R.string.common_ok)
                        .buildDialogFragment();
                dialog.show(getSupportFragmentManager(), dialog.getDialogTag());
                return;
            }
            
            DataAccessManager dataAccessManager = DataAccessManager.getInstance(getApplicationContext());
            // Registers this activity as a DataListener before the save request is made.
            dataAccessManager.addListener(this);
            dataAccessManager.saveProfile(profile);
            ServerAccessManager.getInstance(getApplicationContext()).uploadProfile(profile);
            // Closes as soon as the save and upload have been started; neither is waited for.
            finish();
            break;
        case R.id.setup_save_cancel_btn_cancel:
            // The empty hook runs first, so code added to it runs before the screen closes.
            onLeftButtonClick();
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitleResource(R.string.personal_infomation_editor_title);

        // Looks up by tag so that after recreation the fragment the manager restored is reused,
        // instead of a second editor being added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.draratro.smarttennissensor.app.fragment.UserInfoEditor");
        if (fragment == null) {
            editorFragment = new UserInfoEditorFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.setup_save_cancel_content, editorFragment, "com.draratro.smarttennissensor.app.fragment.UserInfoEditor");
            ft.commit();
        } else {
            editorFragment = (UserInfoEditorFragment)fragment;
        }
        
        saveButton = (RelativeLayout)findViewById(R.id.setup_save_cancel_btn_save);
        saveButton.setOnClickListener(this);
        cancelButton = (RelativeLayout)findViewById(R.id.setup_save_cancel_btn_cancel);
        cancelButton.setOnClickListener(this);
        
        progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(getResources().getString(R.string.profile_update_dialog_msg_progress));
        // Configured as non-cancelable.
        progressDialog.setCancelableLegacy(false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hook runs on back-key release, then the key is passed on to the default handling.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            onLeftButtonClick();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            onLeftButtonClick();
            finish();
            isConsume = true;
            break;
        default:
            // Other menu items go to the base activity, whose return value is passed back.
            isConsume = super.onOptionsItemSelected(item);
            break;
        }
        return isConsume;
    }
    
    private void onLeftButtonClick() {
        // Nothing
    }
    
    /**
     * Showing a dialog while paused could fail or be lost, so the request is only recorded and
     * onResume replays it.
     */
    private void onRightButtonClick() {
        if (paused) {
            saveErrorPending = true;
        } else {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setMessageResource(R.string.setup_msg_saveerr);
            dialog.setNegativeText(getResources().getString(R.string.common_ok));
            dialog.showDialog(getSupportFragmentManager());
        }
    }
    
    @Override
    public void onPositiveClick(int requestCode) {
        // nop
    }
    
    @Override
    public void onNegativeClick(int requestCode) {
        // nop
    }
    
    @Override
    public void onCancelled(int requestCode) {
        // nop        
    }	
	
	 @Override
	protected void onPause() {
		super.onPause();
		// Set after super.onPause so that any later alert request is deferred.
		paused = true;
	}
	
	 @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	int[] grantResults) {
	// The result is passed to the base class first and then to the editor fragment, which handles
	// the permission request.
	super.onRequestPermissionsResult(requestCode, permissions,
	grantResults);
	// Let the editor fragment handle it
	editorFragment.onRequestPermissionsResult(requestCode, permissions,
	grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Replays a deferred alert once. The flag is cleared after the call; it is not set again
		// because paused is now false.
		if (saveErrorPending) {
			onRightButtonClick();
			saveErrorPending = false;
		}
	}
    
}
