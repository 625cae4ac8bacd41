/*
 * Shows the support screen with the side drawer turned on: on creation it sets the support title
 * and places a new SupportFragment as the screen's content.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.SupportFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * サポート画面を表示するためのActivityです。<br>
 */
public class AboutActivity extends SensorStatusBarActivity {

    /**
     * Returning true enables the side menu (drawer) on this support screen.
     */
    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_support);

        // A new fragment is built on every onCreate call, including re-creation, because
        // savedInstanceState is never checked.
        SupportFragment fragment = new SupportFragment();
        setContent(fragment);
    }
}
