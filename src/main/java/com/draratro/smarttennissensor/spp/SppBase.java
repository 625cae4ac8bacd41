/*
 * Runs a Bluetooth serial link: subclasses set up a socket and call connected(), which starts a
 * ReceiveThread that reads chunks and posts them to its own HandlerThread, where onDataReceived
 * runs. Connect and disconnect events travel through handler, which handles what 1 to 3 itself and
 * passes 4 and above to handleMessage2. State is 0 when idle and 3 when connected, with 1 and 2
 * used by subclasses during setup; connect or listen needs 0, and write needs 3.
 */
package com.draratro.smarttennissensor.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SppBase {
    /**
     * The reader for the current connection, or null; replaced in connected() and cleared by
     * stop() or a disconnect message.
     */
    private ReceiveThread receiveThread = null;
    // event
    protected SppListener listener = null;
    // state
    private int state = 0;
    /**
     * Null on devices without Bluetooth; stop() then returns at once in every class here.
     */
    protected BluetoothAdapter adapter = null;

    protected SppBase() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            AppLogger.logError("SppBase", "Bluetooth is not supported.");
        }
    }

    /**
     * onConnected and onDisconnected run on handler's thread; onDataReceived runs on the
     * ReceiveThread's own HandlerThread, so they can run concurrently.
     */
    protected interface SppListener {
        void onConnected(BluetoothDevice device);
        void onDisconnected();
        void onDataReceived(byte[] data);
    }

    /**
     * Clears the listener before cancelling, so a stop never produces onDisconnected: the reader
     * sees cancelled and posts nothing, and any queued message finds no listener.
     */
    public synchronized void stop() {
        if (adapter == null) {
            AppLogger.logDebug("SppBase", "Bluetooth not supported.");
            return;
        }

        listener = null;

        if (receiveThread != null) {
            receiveThread.cancel();
            receiveThread = null;
        }

        setState(0);
    }

	protected synchronized void setState(int state) {
        AppLogger.logDebug("SppBase", "old state :" + this.state + " new state :" + state);
		this.state = state;
	}

    /**
     * Called from the connect or accept worker thread. State becomes 3 before message 1 is posted,
     * so write() already succeeds when onConnected runs; holding the lock also makes this wait for
     * a running connect() or listen().
     */
    protected synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (receiveThread != null) {
            receiveThread.cancel();
            receiveThread = null;
        }

        receiveThread = new ReceiveThread(socket);
        setState(3);
    
        handler.obtainMessage(1, device).sendToTarget();
        receiveThread.start();
    }
    private class ReceiveThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        private final Handler handler;
        private final HandlerThread handlerThread;

        private boolean cancelled = false;

        /**
         * If either stream cannot be obtained, the socket is closed and that stream stays null;
         * run() then reports a disconnect instead of reading.
         */
        public ReceiveThread(BluetoothSocket socket){
            this.socket = socket;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
            } catch (IOException e) {
              AppLogger.logError("SppBase", e.getMessage());
                try {
                    socket.close();
                } catch (IOException ee) {
                  AppLogger.logError("SppBase", ee.getMessage());
                }
            }
            // Chunks are delivered on this separate thread, in order, so a slow listener does not
            // stall the socket reads.
            handlerThread = new HandlerThread("ReceiveThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 3:
                            final SppListener l = listener;
                            if (l != null)
                                l.onDataReceived((byte[])msg.obj);
                            break;
                    }
                    return false;
                }
            });
            inputStream = in;
            outputStream = out;
        }
        public void cancel() {
            AppLogger.logDebug("SppBase", "AcceptThread cancel.");
            try {
                // Set before closing, so the read that fails because of this close is treated as a
                // cancel, not as a remote disconnect.
                cancelled = true;
                socket.close();
            } catch (IOException e) {
                AppLogger.logError("SppBase", e.getMessage());
            }
        }

        public boolean write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                AppLogger.logError("SppBase", "write Faild:" + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];

            if (socket == null || inputStream == null || outputStream == null ) {
              AppLogger.logError("SppBase", "null pointer.");
                SppBase.this.handler.obtainMessage(2).sendToTarget();
                return;
            }
            while (true) {
                final int readSize;
                try {
                    readSize = inputStream.read(buffer);
                    // A return of -1 means the remote end closed the stream; it takes the same
                    // path as a read error.
                    if (readSize < 0)
                        throw new IOException("end of stream");
                } catch (IOException e) {
                    AppLogger.logDebug("SppBase", e.getMessage());
                    if (cancelled == false) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                        }
                    }
                    handlerThread.quit();
                    // Only a disconnect not caused by cancel() posts message 2, which clears the
                    // listener and state and calls onDisconnected.
                    if (cancelled == false) {
                        SppBase.this.handler.obtainMessage(2).sendToTarget();
                    }
                    return;
                }
                // The read buffer is reused, so each chunk is copied to an exact-size array; a
                // read of 17 bytes yields a 17-byte array. One chunk need not match one sender
                // message.
                final byte buf2[] = new byte[readSize];
                for(int i=0 ; i < readSize; i++) {
                    buf2[i] = buffer[i];
                }
                Message message = handler.obtainMessage();
                message.what = 3;
                message.arg1 = readSize;
                message.obj = buf2;
                handler.sendMessage(message);
            }
        }
    }

    protected abstract boolean handleMessage2(Message msg);

    /**
     * Built during construction on the constructing thread's Looper, so that thread must have one
     * or construction throws.
     */
    protected final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what < 4) {
                final SppListener l;
                AppLogger.logDebug("SppBase", "handleMessage what:" + msg.what);
                switch (msg.what) {
                    case 1:
                        l = listener;
                        if (l != null && msg.obj instanceof BluetoothDevice)
                            l.onConnected((BluetoothDevice) msg.obj);
                        break;
                    case 2:
                        l = listener;
                    		// Clearing the listener first means onDisconnected is called once even
                    		// if another message 2 follows; state 0 allows connect or listen
                    		// again.
                    		listener = null;	
                        if (receiveThread != null) {	
                            receiveThread.cancel();	
                            receiveThread = null;
                        }	
                        setState(0);
                        if (l != null)
                            l.onDisconnected();
                        break;
                    default:
                      AppLogger.logError("SppBase", "invalid event: " + msg.what);
                        break;
                }
            } else {
                handleMessage2(msg);
            }
            return false;
        }
    });

    /**
     * The reader is taken under the lock but written outside it, so a blocking write does not hold
     * up stop() or connected().
     */
    public boolean write(byte[] data) {
        final ReceiveThread t;
        synchronized (SppBase.this) {
            if (state != 3 || receiveThread == null) {
              AppLogger.logError("SppBase", "invalid state mState:" + state);
                return false;
            }
            t = receiveThread;
        }
        return t.write(data);
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Removes only what 1 to 3; subclasses clear their own 4 and 5.
     */
    protected void cancelPendingMessages() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
    }
}
