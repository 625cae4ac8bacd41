/*
 * Shows the service's notices by placing a ServerInformationFragment as the screen content under
 * the server-notification title.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.ServerInformationFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * List of the notices from the service: hosts ServerInformationFragment, which reads the extra "OS_Notification".
 */
public class ServerNotificationActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.about_server_notification);
        // savedInstanceState is non-null only when the activity is recreated, so a new fragment is
        // set just once per fresh launch.
        if (savedInstanceState == null) {
            setContent(new ServerInformationFragment());
        }
    }
}
