// Stand-in for com.google.android.gms.common.api.Status (Play Services, not available here):
// the outcome of a call; code 0 is success.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Only 0 counts here. Play Services also counts negative codes such as SUCCESS_CACHE.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
