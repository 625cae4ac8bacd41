// Stand-in for com.google.android.gms.common.api.Api (Play Services, not available here):
// an API that a GoogleApiClient is built with; it is told when the client connects.
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * The Play Services Api is a final class and has no onConnect hook.
 */
public abstract class Api {
    /** Called by GoogleApiClient.connect(). */
    protected abstract void onConnect(GoogleApiClient client, Context context);
}
