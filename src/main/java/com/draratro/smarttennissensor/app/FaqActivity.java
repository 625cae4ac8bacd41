/*
 * Opens the FAQ address, read from string resources, in an external viewer through ACTION_VIEW
 * with request code 1. It finishes itself as soon as any result comes back, whatever its codes.
 */
package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * FAQページを表示する。
 */
public class FaqActivity extends SensorStatusBarActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleResource(R.string.about_faq);
        lockDrawer(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED);

        String url = getResources().getString(R.string.url_faq);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Because the viewer is started in a new task, the platform returns a cancel result to
        // this activity right away. onActivityResult, and so finish, can therefore run without
        // waiting for the viewer to close.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(i, 1);
    }
}
