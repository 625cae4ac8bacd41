/*
 * Shows the profile screen inside the drawer-enabled base activity and logs the visit to the
 * server. Every window-focus change is forwarded to one optional FocusListener before the default
 * handling runs.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.ProfileFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.server.ServerAccessManager;

public class ProfileActivity extends SensorStatusBarActivity {

    private ProfileActivity.FocusListener focusListener;

    /**
     * Replaces any earlier listener; null stops the forwarding.
     */
    public void setFocusListener(ProfileActivity.FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleResource(R.string.profile_title);
        ProfileFragment fragment = new ProfileFragment();
        this.setContent2(fragment);


        // Upload log
        ServerAccessManager.getInstance(getApplicationContext()).uploadCurrentPrevious("Profile", " ");
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // hasFocus is not passed on, so the listener fires both when focus is gained and when it
        // is lost.
        if (focusListener != null) {
            focusListener.onFocusChanged();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public interface FocusListener {
        void onFocusChanged();
    }

}
