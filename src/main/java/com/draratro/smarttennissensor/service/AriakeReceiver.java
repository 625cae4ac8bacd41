/*
 * Reacts to Bluetooth adapter state broadcasts. Turning on starts AriakeService so it searches for
 * the sensor. Turning off reaches the running instance directly so it drops the link.
 */
package com.draratro.smarttennissensor.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Bluetooth on/off: starts AriakeService with EnableBluetooth when Bluetooth turns on, and has it
 * drop the sensor link when Bluetooth turns off.
 */
public class AriakeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing extra reads as ERROR, which matches neither branch, so the broadcast is
        // ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            Intent serviceIntent = new Intent(context, AriakeService.class);
            serviceIntent.setAction("com.draratro.smarttennissensor.service.AriakeService.EnableBluetooth");
            // From Android O a background start must go through startForegroundService;
            // onStartCommand then calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            // running is null when no service instance exists, and then there is no link to drop.
            if (AriakeService.running != null) {
                AriakeService.running.onBluetoothOff();
            }
        }
    }
}
