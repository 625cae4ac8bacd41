/*
 * Opens a client link to one device: connect() checks idle and Bluetooth state, posts message 4
 * for onConnecting, and starts a ConnectThread that connects an insecure RFCOMM socket to the
 * SppUuid service. On success the socket goes to connected() and state moves from 2 to 3; on
 * failure message 5 resets state to 0 and calls onConnectFailed.
 */
package com.draratro.smarttennissensor.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.BluetoothState;

import java.io.IOException;

public final class SppClient extends SppBase {
    /**
     * Non-null only while a connect attempt runs; cleared on success, by stop() or by message 5.
     */
    private ConnectThread connectThread = null;

    public interface ClientListener extends SppBase.SppListener {
        void onConnecting();
        void onConnectFailed();
    }

    public SppClient() {
        super();
    }

    /**
     * Cancels a pending connect before the base class closes any open link; nulling the listener
     * keeps queued 4 or 5 messages from reaching it.
     */
    @Override
    public synchronized void stop() {
        if (adapter == null) {
            AppLogger.logDebug("SppClient", "Bluetooth not supported.");
            return;
        }

        listener = null;

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        super.stop();
    }

    /**
     * Throws IllegalStateException unless state is 0, and returns false with nothing changed when
     * BluetoothState is not 1.
     */
    public synchronized boolean connect(BluetoothDevice device, ClientListener listener) {
        boolean result = true;
        final int oldState = getState();
        if (oldState != 0) {
            throw new IllegalStateException("already used by : " + oldState);
        }
        if (BluetoothState.getBluetoothState() != 1) {
            AppLogger.logDebug("SppClient", "Bluetooth cannot be used.");
            result = false;
        } else {
            this.listener = listener;
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            // Drops messages left from an earlier session, so an old failure or disconnect cannot
            // reach the new listener.
            cancelPendingMessages();
            handler.removeMessages(4);
            handler.removeMessages(5);
    
            // An ongoing device discovery slows an RFCOMM connect, so it is stopped first.
            adapter.cancelDiscovery();
    
            handler.obtainMessage(4).sendToTarget();

            connectThread = new ConnectThread(device);
            connectThread.start();
            // Set after start, yet in order: connected() is synchronized too, so it waits until
            // connect() returns and 3 always follows 2.
            setState(2);
        }
        return result;
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private boolean cancelled = false;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmpSocket = null;
            this.device = device;
            try {
                tmpSocket = this.device.createInsecureRfcommSocketToServiceRecord(SppUuid.uuid);
            } catch (IOException e) {
            AppLogger.logError("SppClient", e.getMessage());
            }
            socket = tmpSocket;
        }
        /**
         * Closing the socket makes a blocking connect() in run() throw; cancelled keeps that from
         * being reported as a failure.
         */
        public void cancel() {
      AppLogger.logDebug("SppClient", "ConnectThread cancel.");
            try {
                cancelled = true;
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
      AppLogger.logError("SppClient", e.getMessage());
            }
        }
        @Override
        public void run() {
            if (socket == null) {
                handler.obtainMessage(5).sendToTarget();
                return;
            }
            try {
                socket.connect();
            } catch (IOException e) {
                if (cancelled == false) {
                    try {
                        socket.close();
                    } catch (IOException e2) {
                    }
                }
                if (cancelled == false) {
                    handler.obtainMessage(5).sendToTarget();
                }
                return;
            }

            // Cleared before connected() so a later stop() cannot, through cancel(), close the
            // socket the reader now owns.
            synchronized (SppClient.this) {
                connectThread = null;
            }

            connected(socket, device);
        }
    }

    @Override
    protected boolean handleMessage2(Message msg) {
        final ClientListener l;
        AppLogger.logDebug("SppClient", "handleMessage what:" + msg.what);
        switch (msg.what) {
            case 4:
                l = (ClientListener) listener;
                if (l != null)
                    l.onConnecting();
                return true;

            case 5:
                l = (ClientListener) listener;
                listener = null;
                if (connectThread != null) {
                    connectThread.cancel();
                    connectThread = null;
                }
                setState(0);
                if (l != null)
                    l.onConnectFailed();
                return true;
            default:
                AppLogger.logError("SppClient", "invalid event: " + msg.what);
                break;
        }
        return false;
    }
};
