// Stand-in for com.google.android.gms.common.ConnectionResult (Play Services, not available here):
// the reason a GoogleApiClient failed to connect. The in-process loopback never fails, so it carries nothing.
package com.google.android.gms.common;

/**
 * Holds no error code or resolution, unlike the Play Services ConnectionResult.
 */
public class ConnectionResult {
}
