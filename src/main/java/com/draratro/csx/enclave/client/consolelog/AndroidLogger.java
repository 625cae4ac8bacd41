/*
 * Sends each ConsoleLog level to the matching android.util.Log method, passing the tag through
 * unchanged.
 */
package com.draratro.csx.enclave.client.consolelog;

import android.util.Log;

/**
 * Logging utility for Android
 */
public class AndroidLogger implements ConsoleLog {
    /**
     * Concatenating with an empty string gives a null message as the text "null", so every Log
     * call receives a non-null string.
     */
    private String toText(String message) {
        return "" + message;
    }

    @Override
    public void verbose(String tag, String message) {
        Log.v(tag, toText(message));
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, toText(message));
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, toText(message));
    }

    @Override
    public void warning(String tag, String message) {
        Log.w(tag, toText(message));
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, toText(message));
    }
}
