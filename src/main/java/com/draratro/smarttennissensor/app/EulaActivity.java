/*
 * Shows the terms-of-service page: once the base activity is created it installs a new
 * TermsOfServiceFragment as the content and sets the EULA title.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.TermsOfServiceFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * EULA（使用許諾契約）を表示するActivity
 */
public class EulaActivity extends SensorStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TermsOfServiceFragment newPage = new TermsOfServiceFragment();
        setContent2(newPage);
        setTitle(R.string.eula_title);
    }

}
