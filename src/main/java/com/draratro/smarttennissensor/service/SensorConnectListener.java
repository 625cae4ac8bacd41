/*
 * Carries the two connect outcomes across a binder. Stub is the receiving side: its onTransact
 * turns calls 1 and 2 into onConnected and onConnectFailed. Proxy2 is the sending side, and it
 * marshals those calls when the listener lives in another process. Both sides must use the same
 * descriptor string and call numbers, or a call fails the interface check or falls to the default
 * branch.
 */
package com.draratro.smarttennissensor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for IAriakeService.connectDevice.
 */
public interface SensorConnectListener extends IInterface {

    void onConnected() throws RemoteException;

    void onConnectFailed() throws RemoteException;

    /** Callback side: subclass this and pass it to the service. */
    static abstract class Stub extends Binder implements SensorConnectListener {
        /**
         * Attaching the descriptor lets queryLocalInterface hand back this object within its own
         * process, so asInterface returns it without a proxy.
         */
        public Stub() {
            attachInterface(this, "com.draratro.smarttennissensor.service.SensorConnectListener");
        }

        /**
         * A null binder gives null, a local one is cast, and any other is wrapped in Proxy2.
         */
        public static SensorConnectListener asInterface(IBinder binder) {
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.draratro.smarttennissensor.service.SensorConnectListener");
                if (queryLocalInterface != null && queryLocalInterface instanceof SensorConnectListener) {
                    return (SensorConnectListener) queryLocalInterface;
                }
                return new Proxy2(binder);
            }
            return null;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // enforceInterface checks the token that Proxy2 writes first, and writeNoException
            // lets the caller's readException return normally. The descriptor-query code is
            // answered with the descriptor string, and unknown codes go to Binder.
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorConnectListener");
                    onConnected();
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorConnectListener");
                    onConnectFailed();
                    parcel2.writeNoException();
                    return true;
                case 1598968902:
                    parcel2.writeString("com.draratro.smarttennissensor.service.SensorConnectListener");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Forwards each call to the remote binder as a transaction numbered as in onTransact.
         */
        private static class Proxy2 implements SensorConnectListener {
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.draratro.smarttennissensor.service.SensorConnectListener
            public void onConnected() throws RemoteException {
                // Parcels come from the pool and are recycled in finally, even if transact throws.
                // Flag 0 makes the call wait for the reply, and readException rethrows an
                // exception written by the other side.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorConnectListener");
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorConnectListener
            public void onConnectFailed() throws RemoteException {
                // Same as onConnected, with call number 2.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorConnectListener");
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
