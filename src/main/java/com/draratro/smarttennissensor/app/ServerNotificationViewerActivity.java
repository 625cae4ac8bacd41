/*
 * Finds one saved notice by its id among the list AriakeApplication loads. It fills the viewer
 * layout's date and text views, taking the text for the requested language from the notice's
 * summary map.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.server.api.Distribution;

/**
 * Shows one notice from the service: its date and its text in the language given by the extra
 * "ServerNotificationViewerActivity.extra.language". The extra "ServerNotificationViewerActivity.extra.id"
 * names the notice in the saved notice list.
 */
public class ServerNotificationViewerActivity extends SensorStatusBarActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.server_notification_viewer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.about_server_notification);

        String id = getIntent().getStringExtra("ServerNotificationViewerActivity.extra.id");
        String language = getIntent().getStringExtra("ServerNotificationViewerActivity.extra.language");
        // Linear search: the first item whose id equals the extra is shown and the rest are
        // skipped. When nothing matches, both views keep whatever the layout gives them.
        for (Distribution item : AriakeApplication.loadInformationItemList()) {
            // Items without an id are passed over. A missing id extra never matches, because
            // equals(null) is false. The date uses the device's short date format.
            if (item.id != null && item.id.equals(id)) {
                ((TextView) findViewById(R.id.server_notification_viewer_date))
                        .setText(DateFormat.getDateFormat(this).format(item.date));
                ((TextView) findViewById(R.id.server_notification_viewer_text)).setText(item.summary.get(language));
                break;
            }
        }
    }
}
