// Stand-in for com.google.android.gms.wearable.WearableListenerService (Play Services Wearable, not available
// here): a service that the loopback creates for each message or data event reaching its Application.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Gives the service its Context, as the system does before onCreate. */
    void attach(Context base) {
        attachBaseContext(base);
    }
}
