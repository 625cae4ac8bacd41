/*
 * Defines a Binder interface for a sensor service, together with the code that carries its calls
 * between processes. A client gets an IAriakeService from Stub.asInterface, which returns either
 * the service object itself or a Proxy2 that packs each call into a Parcel and sends it under a
 * numeric transaction code. On the service side, Stub.onTransact reads that code, checks the
 * interface token, reads the arguments in the order the proxy wrote them and calls the abstract
 * method a concrete service implements. Listener registrations travel as one-way calls with no
 * reply, while control and query calls block for a reply that carries an exception header and any
 * result. Proxy and stub must keep the same code and argument order for every method.
 */
package com.draratro.smarttennissensor.service;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, through the proxy, each call becomes a
 * cross-process transaction that can fail, for example when the remote process has died.
 */
public interface IAriakeService extends IInterface {

    /**
     * The add and remove listener pairs are sent one-way by the proxy, so they return before the
     * service has handled them, and any exception the service raises is not seen by the caller.
     */
    void addDataListener(SensorMonitorListener sensorMonitorListener) throws RemoteException;

    void addEventListener(SensorSyncListener sensorSyncListener) throws RemoteException;

    void addFwUpdateListener(IFWUpdateListener iFWUpdateListener) throws RemoteException;

    void addResultListener(ServerSyncListener serverSyncListener) throws RemoteException;

    void addStatusListener(SensorStateListener sensorStateListener) throws RemoteException;

    /**
     * A null device is allowed: the proxy sends a 0 marker in place of the device's fields, and
     * the stub turns that marker back into null before calling the implementation.
     */
    void connectDevice(BluetoothDevice bluetoothDevice, SensorConnectListener sensorConnectListener) throws RemoteException;

    void finish() throws RemoteException;

    /**
     * Null is a valid result: the stub sends a 0 marker with no body, and the proxy turns that
     * back into null.
     */
    SensorInfo getSensorInfo() throws RemoteException;

    int getState() throws RemoteException;

    boolean isActive() throws RemoteException;

    boolean isReady() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void pause() throws RemoteException;

    void release() throws RemoteException;

    void removeDataListener(SensorMonitorListener sensorMonitorListener) throws RemoteException;

    void removeEventListener(SensorSyncListener sensorSyncListener) throws RemoteException;

    void removeFwUpdateListener(IFWUpdateListener iFWUpdateListener) throws RemoteException;

    void removeResultListener(ServerSyncListener serverSyncListener) throws RemoteException;

    void removeStatusListener(SensorStateListener sensorStateListener) throws RemoteException;

    void reset() throws RemoteException;

    void resume() throws RemoteException;

    void sendMessage(String str) throws RemoteException;

    void start() throws RemoteException;

    void startCalibration() throws RemoteException;

    void stop() throws RemoteException;

    void stopCalibration() throws RemoteException;

    /**
     * Base class a service extends to receive calls. Because it is a Binder, other processes can
     * reach onTransact through it, and because it implements the interface, callers in the same
     * process can call it directly.
     */
    static abstract class Stub extends Binder implements IAriakeService {
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on this
            // binder returns it; asInterface depends on this to skip the proxy within one process.
            attachInterface(this, "com.draratro.smarttennissensor.service.IAriakeService");
        }

        /**
         * Turns a received binder into a usable interface. A binder from the same process answers
         * queryLocalInterface with the Stub itself, so calls run as plain method calls. A binder
         * from another process answers null, so a new Proxy2 is returned that marshals every call.
         * A null binder yields null, not a proxy.
         */
        public static IAriakeService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.draratro.smarttennissensor.service.IAriakeService");
                // The instanceof test means a local object registered under this descriptor that
                // does not implement the interface is not cast; such a binder is wrapped in a
                // proxy instead.
                if (queryLocalInterface != null && queryLocalInterface instanceof IAriakeService) {
                    return (IAriakeService) queryLocalInterface;
                }
                // A fresh proxy is built on each call; it holds only the binder, so wrapping the
                // same binder twice gives two proxies that reach the same service.
                return new Proxy2(binder);
            }
            return null;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // The stub is its own binder, so what asBinder hands out is the very object whose
            // onTransact receives the transactions.
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            boolean z = true;
            // The case numbers are the wire contract: each must equal the code the matching proxy
            // method passes to transact, or the call reaches the wrong method.
            switch (i) {
                // Cases 1 to 10 write nothing to the reply, because the proxy sends them one-way
                // with no reply parcel.
                case 1:
                    // enforceInterface reads the token the proxy wrote first and throws
                    // SecurityException if it names another interface. It also moves the read
                    // position to the first argument, so it must run before any argument is read.
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    // The listener arrives as a raw binder; the listener's own asInterface turns
                    // it back into a callable object, or into null when the caller sent null.
                    removeDataListener(com.draratro.smarttennissensor.service.SensorMonitorListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 2:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    addDataListener(com.draratro.smarttennissensor.service.SensorMonitorListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 3:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    addEventListener(com.draratro.smarttennissensor.service.SensorSyncListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 4:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    removeEventListener(com.draratro.smarttennissensor.service.SensorSyncListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 5:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    addFwUpdateListener(com.draratro.smarttennissensor.service.IFWUpdateListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 6:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    removeFwUpdateListener(com.draratro.smarttennissensor.service.IFWUpdateListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 7:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    addStatusListener(com.draratro.smarttennissensor.service.SensorStateListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 8:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    removeStatusListener(com.draratro.smarttennissensor.service.SensorStateListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 9:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    addResultListener(com.draratro.smarttennissensor.service.ServerSyncListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 10:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    removeResultListener(com.draratro.smarttennissensor.service.ServerSyncListener.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case 11:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    // Reads the presence int first, then the device fields only when that int is
                    // non-zero, then the listener binder. This mirrors the proxy's write order
                    // exactly; reading in any other order would consume the wrong bytes.
                    connectDevice(parcel.readInt() != 0 ? android.bluetooth.BluetoothDevice.CREATOR.createFromParcel(parcel) : null, com.draratro.smarttennissensor.service.SensorConnectListener.Stub.asInterface(parcel.readStrongBinder()));
                    // writeNoException must come before any result so the proxy's readException
                    // finds a clean header. If the method throws a RuntimeException instead,
                    // Binder writes that exception into the reply, and the proxy rethrows it.
                    parcel2.writeNoException();
                    break;
                case 12:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    start();
                    parcel2.writeNoException();
                    break;
                case 13:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    SensorInfo sensorInfo = getSensorInfo();
                    parcel2.writeNoException();
                    // A null result is sent as 0 with no body; otherwise a 1 is followed by the
                    // object's fields. The proxy's getSensorInfo reads these back in the same two
                    // steps.
                    if (sensorInfo != null) {
                        parcel2.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks that the
                        // object is being written as a method's return value.
                        sensorInfo.writeToParcel(parcel2, 1);
                        break;
                    } else {
                        parcel2.writeInt(0);
                        break;
                    }
                case 14:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    // The state int is written unchanged after the exception header; the proxy
                    // reads the header and then this value.
                    int state = getState();
                    parcel2.writeNoException();
                    parcel2.writeInt(state);
                    break;
                case 15:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    boolean isActive = isActive();
                    parcel2.writeNoException();
                    // Booleans cross as ints: true is written as 1 and false as 0, and the proxy
                    // treats any non-zero int as true.
                    int i3 = 0;
                    if (isActive) {
                        i3 = 1;
                    }
                    parcel2.writeInt(i3);
                    break;
                case 16:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    pause();
                    parcel2.writeNoException();
                    break;
                case 17:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    resume();
                    parcel2.writeNoException();
                    break;
                case 18:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    finish();
                    parcel2.writeNoException();
                    break;
                case 19:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    reset();
                    parcel2.writeNoException();
                    break;
                case 20:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    startCalibration();
                    parcel2.writeNoException();
                    break;
                case 21:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    stopCalibration();
                    parcel2.writeNoException();
                    break;
                case 22:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    // readString yields null when the caller sent a null string, so the
                    // implementation must accept null here.
                    sendMessage(parcel.readString());
                    parcel2.writeNoException();
                    break;
                case 23:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    stop();
                    parcel2.writeNoException();
                    break;
                case 24:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    boolean isRunning = isRunning();
                    parcel2.writeNoException();
                    parcel2.writeInt(isRunning ? 1 : 0);
                    break;
                case 25:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    boolean isReady = isReady();
                    parcel2.writeNoException();
                    parcel2.writeInt(isReady ? 1 : 0);
                    break;
                case 26:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.IAriakeService");
                    release();
                    parcel2.writeNoException();
                    break;
                // This code is the value of IBinder.INTERFACE_TRANSACTION. It has no token check,
                // and its answer is the descriptor, which lets a client ask which interface the
                // binder implements.
                case 1598968902:
                    parcel2.writeString("com.draratro.smarttennissensor.service.IAriakeService");
                    break;
                default:
                    // The result from Binder.onTransact is returned as is, so codes neither class
                    // knows report as not handled.
                    z = super.onTransact(i, parcel, parcel2, i2);
                    break;
            }
            return z;
        }

        /**
         * Client-side implementation used when the service lives in another process. Each method
         * writes the interface token and its arguments into a Parcel, then calls transact on the
         * remote binder with that method's code. For two-way calls it then reads the exception
         * header and any result from the reply.
         */
        private static class Proxy2 implements IAriakeService {
            /**
             * Binder of the remote Stub. Every call goes through it, and asBinder returns it, so
             * passing this proxy on hands over the service's own binder.
             */
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void connectDevice(BluetoothDevice bluetoothDevice, SensorConnectListener sensorConnectListener) throws RemoteException {
                // Parcels are taken from a pool by obtain and handed back by recycle in finally,
                // so they are released even when transact or readException throws. Neither parcel
                // may be used after recycle.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    // A presence int comes before the device so that null can be sent. For
                    // example, null writes just 0, while a device writes 1 followed by its fields.
                    if (bluetoothDevice != null) {
                        obtain.writeInt(1);
                        bluetoothDevice.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // A null listener is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    obtain.writeStrongBinder(sensorConnectListener != null ? sensorConnectListener.asBinder() : null);
                    // Flags 0 make this a blocking two-way call: the thread waits until the
                    // service's connectDevice has returned.
                    this.remote.transact(11, obtain, obtain2, 0);
                    // Rethrows an exception the service wrote into the reply; without this step, a
                    // failure on the service side would pass silently.
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void addDataListener(SensorMonitorListener sensorMonitorListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(sensorMonitorListener != null ? sensorMonitorListener.asBinder() : null);
                    // Flag 1 is IBinder.FLAG_ONEWAY: the call is queued and returns at once, no
                    // reply parcel is used, and nothing the service throws comes back here. Every
                    // add and remove listener method below follows this same pattern with its own
                    // code.
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void removeDataListener(SensorMonitorListener sensorMonitorListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(sensorMonitorListener != null ? sensorMonitorListener.asBinder() : null);
                    // Code 1 means removal and 2 means addition: the numbers follow the stub's
                    // switch, not the order of the interface's declarations.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void addStatusListener(SensorStateListener sensorStateListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(sensorStateListener != null ? sensorStateListener.asBinder() : null);
                    this.remote.transact(7, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void removeStatusListener(SensorStateListener sensorStateListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(sensorStateListener != null ? sensorStateListener.asBinder() : null);
                    this.remote.transact(8, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void addEventListener(SensorSyncListener sensorSyncListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(sensorSyncListener != null ? sensorSyncListener.asBinder() : null);
                    this.remote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void removeEventListener(SensorSyncListener sensorSyncListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(sensorSyncListener != null ? sensorSyncListener.asBinder() : null);
                    this.remote.transact(4, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void addResultListener(ServerSyncListener serverSyncListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(serverSyncListener != null ? serverSyncListener.asBinder() : null);
                    this.remote.transact(9, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void removeResultListener(ServerSyncListener serverSyncListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(serverSyncListener != null ? serverSyncListener.asBinder() : null);
                    this.remote.transact(10, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void addFwUpdateListener(IFWUpdateListener iFWUpdateListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(iFWUpdateListener != null ? iFWUpdateListener.asBinder() : null);
                    this.remote.transact(5, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void removeFwUpdateListener(IFWUpdateListener iFWUpdateListener) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    obtain.writeStrongBinder(iFWUpdateListener != null ? iFWUpdateListener.asBinder() : null);
                    this.remote.transact(6, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public SensorInfo getSensorInfo() throws RemoteException {
                SensorInfo sensorInfo;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    // A blocking call whose reply holds the exception header, then a presence int,
                    // then the SensorInfo fields when that int is non-zero.
                    this.remote.transact(13, obtain, obtain2, 0);
                    obtain2.readException();
                    // A 0 here means the service returned null, so no object body follows and
                    // nothing more is read.
                    if (obtain2.readInt() != 0) {
                        sensorInfo = SensorInfo.CREATOR.createFromParcel(obtain2);
                    } else {
                        sensorInfo = null;
                    }
                    return sensorInfo;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public boolean isActive() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(15, obtain, obtain2, 0);
                    obtain2.readException();
                    // Any non-zero int counts as true, matching the 1 or 0 the stub writes.
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public int getState() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(14, obtain, obtain2, 0);
                    obtain2.readException();
                    // readException runs first because the exception header sits in front of the
                    // state value in the reply.
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void start() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    // start through release below share one pattern: the token alone (or the token
                    // and a string for sendMessage), a blocking transact, then readException with
                    // no result.
                    this.remote.transact(12, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void stop() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    // Stop uses code 23, far from start's 12; these numbers must match the stub's
                    // cases, not the order of the methods in this class.
                    this.remote.transact(23, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void pause() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(16, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void resume() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(17, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void finish() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(18, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void reset() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(19, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void startCalibration() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(20, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void stopCalibration() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(21, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public boolean isRunning() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(24, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public boolean isReady() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(25, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void sendMessage(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    // writeString accepts null, and the stub's readString returns it as null.
                    obtain.writeString(str);
                    this.remote.transact(22, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IAriakeService
            public void release() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IAriakeService");
                    this.remote.transact(26, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
