/*
 * Listens for Wearable messages and, only when AriakeApplication.getActiveCount() returns 0, opens
 * LiveModeActivity with start type 0 for the live-mode path or 2 for the video path. Any other
 * path, and every data item change, is ignored.
 */
package com.draratro.smarttennissensor.service;

import android.content.Intent;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.draratro.smarttennissensor.wear.AriakeApplication;
import com.draratro.smarttennissensor.wear.LiveModeActivity;

/*
 * Wearable端アプリ：メッセージ受信Service
 *
 */
public class WearMsgRcvService extends WearableListenerService {

    /**
     * Paths are matched exactly. While the active count is not zero, no message starts anything.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // メッセージ受信
        if (AriakeApplication.getActiveCount() == 0) {
            if (messageEvent.getPath().equals("/MSG_LIVEMODE_START")) {
                // ライブモード開始要求
                Intent startIntent = new Intent(WearMsgRcvService.this, LiveModeActivity.class);
                // A Service context has no task of its own, so NEW_TASK is required to start an
                // activity from here. REORDER_TO_FRONT brings an existing LiveModeActivity
                // instance forward instead of stacking another.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The extra tells the activity which mode to start in: 0 here, 2 for the video
                // request below.
                startIntent.putExtra("com.draratro.smarttennissensor.app.LiveModeActivity.EXTRA_START_TYPE", 0);
                startActivity(startIntent);
            }
            if (messageEvent.getPath().equals("/MSG_LIVEMODEVIDEO_START")) {
                // 動画モード開始要求
                Intent startIntent = new Intent(WearMsgRcvService.this, LiveModeActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntent.putExtra("com.draratro.smarttennissensor.app.LiveModeActivity.EXTRA_START_TYPE", 2);
                startActivity(startIntent);
            }
        }
    }

    /**
     * No data items are handled; changes are received and dropped.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // DataItemsを受け取った場合
    }
}
