// Stand-in for com.google.android.gms.common.api.PendingResult (Play Services, not available here):
// the result of a loopback call, handed to the callback on the main thread as the real one is.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Offers only setResultCallback, unlike the Play Services class, which also has await() and
 * cancel().
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
