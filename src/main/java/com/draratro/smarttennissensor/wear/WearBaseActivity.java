/*
 * Gives every watch screen a shared lifecycle: a count held in AriakeApplication from onCreate to
 * onDestroy, and registration with the application's single ConnectionManager only between
 * onResume and onPause. The ConnectionListener methods do nothing here, so subclasses override
 * just the events they need. Fragment display, page switching, keep-screen-on and shot vibration
 * are helpers that subclasses call.
 */
package com.draratro.smarttennissensor.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewAnimator;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.widget.ShotParser;

/**
 * Base of the watch screens. Counts itself in AriakeApplication from create to destroy, and hears
 * the phone through the ConnectionManager while resumed.
 */
public class WearBaseActivity extends Activity implements ConnectionManager.ConnectionListener {

    private static final long VIBRATE_MILLIS = 300;

    /**
     * The fragment last passed to showFragment; showPage reads it.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay paired with the release in onDestroy, or the application's count drifts.
        AriakeApplication.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getConnectionManager().addListener(this);
    }

    @Override
    protected void onPause() {
        // Removed before the subclasses drop their handlers, so no callback reaches a closed screen.
        getConnectionManager().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AriakeApplication.release();
        super.onDestroy();
    }

    public ConnectionManager getConnectionManager() {
        return ((AriakeApplication) getApplication()).getConnectionManager();
    }

    /** Connects again if the link was dropped. */
    public void checkConnection() {
        getConnectionManager().connect();
    }

    /** Keeps the screen on while the live mode runs. */
    public void setRunning(boolean running) {
        if (running) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void showFragment(Fragment fragment) {
        this.fragment = fragment;
        // commit() is asynchronous, so the fragment's view does not exist yet when this returns.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /** Shows a page of the fragment's pages once its view is made. */
    public void showPage(final int page) {
        // Posting runs the page switch after the pending fragment transaction has made the view; a
        // null fragment here would throw NullPointerException.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                View view = fragment.getView();
                // A view that is not yet made, or is not a ViewAnimator, is silently skipped.
                if (view instanceof ViewAnimator) {
                    ((ViewAnimator) view).setDisplayedChild(page);
                }
            }
        });
    }

    /** Vibrates for a shot of the swing type chosen in SwingSelectActivity (-1: every shot). */
    public void showShotData(ShotParser.ShotData2 shotData) {
        // With no stored setting the default -1 means every shot vibrates; a stored type 2
        // vibrates only for shots whose swingType is 2.
        int type = SettingsStore.getInt(this, SettingsStore.SettingKey.PreferencesVibrationSwingTypeSetting, -1);
        if (type == -1 || type == shotData.swingType) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_MILLIS);
        }
    }

    @Override
    public void onMessageReceived(String path, MessageEvent messageEvent) {
    }

    @Override
    public void onDataReceived(String path, int type, DataMap data) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }
}
