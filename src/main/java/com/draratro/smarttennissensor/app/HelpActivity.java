package com.draratro.smarttennissensor.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Help画面を表示するActivity。
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HelpActivity extends SensorStatusBarActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result closes this screen, including an immediate cancel from the NEW_TASK launch.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleResource(R.string.about_help);
        lockDrawer(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED);

        // インテントの取得
        int type = getIntent().getIntExtra(
                "com.draratro.sprots.ariake.helpkind", 0);

        // 表示するページのURLを選択
        int result;
        // The extra "com.draratro.sprots.ariake.helpkind" picks the page. Values 1 to 12 map to topic
        // URLs. 0, a missing extra or any other value opens url_help_top.
        switch (type) {
        case 1:
            result = R.string.url_stg_top;
            break;
        case 2:
            result = R.string.url_add_sensor;
            break;
        case 3:
            result = R.string.url_camera_mode;
            break;
        case 4:
            result = R.string.url_account;
            break;
        case 5:
            result = R.string.url_profile;
            break;
        case 6:
            result = R.string.url_cradle;
            break;
        case 7:
            result = R.string.url_data;
            break;
        case 8:
            result = R.string.url_led_state;
            break;
        case 9:
            result = R.string.url_livemode;
            break;
        case 10:
            result = R.string.url_memorymode;
            break;
        case 11:
            result = R.string.url_connect_app_to_sensor;
            break;
        case 12:
            result = R.string.url_fwupdate_cover_level1_10;
            break;
        default:
            result = R.string.url_help_top;
            break;
        }

        String url = getResources().getString(result);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK opens the page in the viewer's own task instead of on top of this one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(i, 1);
    }
}
