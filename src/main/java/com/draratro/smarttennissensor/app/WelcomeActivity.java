/*
 * Welcome screen with three entries: sensor setup, sample data and a how-to-use menu. Setup goes
 * through the EULA check first (request 1), and a result of 2 from it opens SetupActivity (request
 * 2). If setup returns 0 the EULA check runs again, and a result of 100 closes this screen. Sample
 * data and how-to-use open without waiting for a result.
 */
package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

public class WelcomeActivity extends SensorStatusBarActivity implements View.OnClickListener {

    private LinearLayout howToUseButton;
    private LinearLayout setupButton;
    private LinearLayout sampleDataButton;

    @Override
    protected int getLayoutId() {
        return R.layout.setup_welcome;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 2 from the EULA check continues to setup; any other result leaves the
        // welcome screen showing.
        if (requestCode == 1 && resultCode == 2) {
            startActivityForResult(new Intent(this, SetupActivity.class), 2);
        } else if (requestCode == 2) {
            switch (resultCode) {
            case 0:
                // Result 0 from setup restarts the flow at the EULA check.
                startActivityForResult(new Intent(this, EulaCheckActivity.class), 1);
                break;
            case 100:
                // Result 100 from setup closes the welcome screen as well.
                finish();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_btn_sensor_setup:
                // Request code 1 marks the EULA check so that onActivityResult can chain to setup.
                startActivityForResult(new Intent(this, EulaCheckActivity.class), 1);
                break;
            case R.id.welcome_btn_sampledata:
                startActivity(new Intent(this, SampleDataDownloadActivity.class));
                break;
            case R.id.welcome_btn_how_to_use:
                startActivity(new Intent(this, HowToUseMenuActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupButton = (LinearLayout)findViewById(R.id.welcome_btn_sensor_setup);
        howToUseButton = (LinearLayout)findViewById(R.id.welcome_btn_how_to_use);

        setupButton.setOnClickListener(this);
        howToUseButton.setOnClickListener(this);
        
        sampleDataButton = (LinearLayout)findViewById(R.id.welcome_btn_sampledata);
        sampleDataButton.setOnClickListener(this);
    }
}
