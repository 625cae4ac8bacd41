/*
 * Waits for one incoming link: listen() posts message 4 for onConnecting and starts an
 * AcceptThread that publishes an insecure RFCOMM service named "ARIAKE" with SppUuid. The first
 * accepted socket closes the server socket, so only one client connects, and is passed to
 * connected(), moving state from 1 to 3. A failure to listen or accept posts message 5, which
 * resets state to 0 and calls onConnectFailed.
 */
package com.draratro.smarttennissensor.spp;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.BluetoothState;

import java.io.IOException;

public final class SppServer extends SppBase {
    /**
     * Non-null only while listening; cleared on accept, by stop() or by message 5.
     */
    private AcceptThread acceptThread = null;

    public interface ServerListener extends SppBase.SppListener {
        void onConnecting();
        void onConnectFailed();
    }

    public SppServer() {
        super();
    }

    @Override
    public synchronized void stop() {
        if (adapter == null) {
            AppLogger.logDebug("SppServer", "Bluetooth not supported.");
            return;
        }

        listener = null;

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        super.stop();
    }

    /**
     * Throws IllegalStateException unless state is 0. The listener is set before the Bluetooth
     * check and cleared again when it fails, so a false result leaves nothing changed.
     */
    public synchronized boolean listen(ServerListener listener) {
        boolean result = true;
        final int oldState = getState();
        if (oldState != 0) {
            throw new IllegalStateException("already used by : " + oldState);
        }
        this.listener = listener;
        if (BluetoothState.getBluetoothState() != 1) {
            AppLogger.logDebug("SppServer", "Bluetooth cannot be used.");
            this.listener = null;
            result = false;
        } else {
            if (acceptThread != null) {
                acceptThread.cancel();
                acceptThread = null;
            }
    
            cancelPendingMessages();
            handler.removeMessages(4);
            handler.removeMessages(5);

            handler.obtainMessage(4).sendToTarget();
    
            acceptThread = new AcceptThread();
            acceptThread.start();
            // connected() is synchronized, so an accept finishing early still waits for this to
            // return, and state 1 is always followed by 3.
            setState(1);
        }
        return result;
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        private boolean cancelled = false;
        /**
         * Runs on the thread calling listen(); if the service cannot be published, the server
         * socket stays null and run() reports a failure.
         */
        public AcceptThread() {
            BluetoothServerSocket tmpSocket = null;
            try {
                AppLogger.logDebug("SppServer",  "listen Server Name:ARIAKE UUID:" + SppUuid.uuid);
                tmpSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("ARIAKE", SppUuid.uuid);
            } catch (IOException e) {
                AppLogger.logError("SppServer",  e.getMessage());
            }
            serverSocket = tmpSocket;
        }
        /**
         * Closing the server socket makes a blocking accept() throw; cancelled keeps that from
         * being reported as a failure.
         */
        public void cancel() {
            AppLogger.logDebug("SppServer",  "AcceptThread cancel.");
            try {
                cancelled = true;
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e) {
                AppLogger.logError("SppServer",  e.getMessage());
            }
        }
        @Override
        public void run() {
            BluetoothSocket socket;
            if (serverSocket == null) {
                AppLogger.logError("SppServer",  "server listen failed");
                handler.obtainMessage(5).sendToTarget();
                return;
            }
            // connected() sets state 3 before returning, so the loop ends after one accepted
            // connection.
            while (SppServer.this.getState() != 3) {
                try {
                    AppLogger.logDebug("SppServer",  "server accept...");
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    AppLogger.logDebug("SppServer",  e.getMessage());
                    if (cancelled == false) {
                        try {
                            serverSocket.close();
                        } catch (IOException e2) {
                            AppLogger.logDebug("SppServer",  e2.getMessage());
                        }
                    }
                    if (cancelled == false) {
                        handler.obtainMessage(5).sendToTarget();
                    }
                    return;
                }
                if (socket != null) {
                    try {
                        // Closing the server socket stops further clients; cancel() then closes it
                        // again and sets cancelled, so no failure is reported for it.
                        serverSocket.close();
                    } catch (IOException e) {
                        AppLogger.logError("SppServer",  e.getMessage());
                    }
    
                    // call callback.
                    cancel();
                    synchronized (SppServer.this) {
                        // Clears the field only if it still points to this thread, so a newer
                        // AcceptThread stored by a later listen() is kept.
                        if (acceptThread == AcceptThread.this)
                            acceptThread = null;
                    }
    
                    connected(socket, socket.getRemoteDevice());
                }
            }
        }
    };
  /**
   * Message 4 calls onConnecting; message 5 clears the listener, cancels the accept, sets state 0
   * and then calls onConnectFailed once. SppBase does not use the return value.
   */
  @Override
    protected boolean handleMessage2(Message msg) {
        final ServerListener l;
        AppLogger.logDebug("SppServer", "handleMessage what:" + msg.what);
        switch (msg.what) {
            case 4:
                l = (ServerListener) listener;
                if (l != null)
                    l.onConnecting();
                break;

            case 5:
                l = (ServerListener) listener;
                listener = null;
                if (acceptThread != null) {
                    acceptThread.cancel();
                    acceptThread = null;
                }
                setState(0);
                if (l != null)
                    l.onConnectFailed();
                break;
            default:
                AppLogger.logError("SppServer", "invalid event: " + msg.what);
                break;
        }
        return false;
    }
};
