// Stand-in for com.google.android.gms.wearable.Wearable (Play Services Wearable, not available here):
// the Wearable API and its message, data and node parts, over the in-process loopback (see Loopback).
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Wearable {
    public static final Api API = new Api() {
        @Override
        protected void onConnect(GoogleApiClient client, Context context) {
            Loopback.connect(client, context);
        }
    };
    public static final MessageApi MessageApi = new MessageApi();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
}
