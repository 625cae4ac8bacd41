// Stand-in for com.google.android.gms.common.api.Result (Play Services, not available here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
