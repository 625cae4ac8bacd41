package com.draratro.smarttennissensor.util;

import android.bluetooth.BluetoothAdapter;

/**
 * BluetoothState.
 */
public final class BluetoothState {

	/**
	 * get state of Bluetooth status.
	 *
	 * @return 1: on, 2: off, 3: unsupported
	 */
	public static int getBluetoothState() {

		int state;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No default adapter means the device has no Bluetooth, reported as 3.
		if( adapter == null ){
			// unsupported http://developer.android.com/guide/topics/connectivity/bluetooth.html?hl=ja#SetupBluetooth
			state = 3;
		}else if( adapter.isEnabled() ){
			state = 1;
		}else{
			state = 2;
		}

		return state;
	}
}
