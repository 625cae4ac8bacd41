/*
 * Declares the progress callbacks for reading stored shots out of the sensor, and the Binder code
 * that delivers them between processes. Stub.asInterface gives the sender either the local Stub or
 * a Proxy2. Proxy2 writes the token and int arguments under codes 1 to 5, and Stub.onTransact
 * reads them back in the same order before calling the listener. Every argument is a plain int, so
 * only the order of writes and reads keeps the values apart, and both sides must change together.
 */
package com.draratro.smarttennissensor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for the shot sync from the sensor memory (IAriakeService.startCalibration / stopCalibration).
 */
public interface SensorSyncListener extends IInterface {

    /**
     * count is forwarded unchanged; a value of 0 is delivered like any other.
     */
    void onSyncStarted(int count) throws RemoteException;

    /**
     * total is written and read before progress; swapping the order on one side only would
     * silently swap the two values.
     */
    void onSyncProgress(int total, int progress) throws RemoteException;

    void onSyncCompleted(int count) throws RemoteException;

    /**
     * reason is an int passed through as is, with no range check on either side.
     */
    void onSyncFailed(int reason) throws RemoteException;

    /**
     * err is carried the same way as reason in onSyncFailed, under code 5.
     */
    void onSyncCancelled(int err) throws RemoteException;

    /** Callback side: subclass this and pass it to the service. */
    static abstract class Stub extends Binder implements SensorSyncListener {
        public Stub() {
            // Registering under the descriptor lets same-process callers get this object back from
            // asInterface and call it directly.
            attachInterface(this, "com.draratro.smarttennissensor.service.SensorSyncListener");
        }

        /**
         * Returns null for a null binder, the local listener when queryLocalInterface finds one,
         * and otherwise a new Proxy2 around the binder.
         */
        public static SensorSyncListener asInterface(IBinder binder) {
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.draratro.smarttennissensor.service.SensorSyncListener");
                if (queryLocalInterface != null && queryLocalInterface instanceof SensorSyncListener) {
                    return (SensorSyncListener) queryLocalInterface;
                }
                return new Proxy2(binder);
            }
            return null;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case checks the interface token before reading any arguments, calls the listener,
         * then writes the no-exception header that Proxy2 reads. Codes not listed go to Binder's
         * default handling.
         */
        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorSyncListener");
                    onSyncStarted(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorSyncListener");
                    // Java evaluates arguments left to right, so the first readInt fills total and
                    // the second fills progress, matching Proxy2's write order.
                    onSyncProgress(parcel.readInt(), parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorSyncListener");
                    onSyncCompleted(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case 4:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorSyncListener");
                    onSyncFailed(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case 5:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorSyncListener");
                    onSyncCancelled(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                // Descriptor query: replies with the interface name only.
                case 1598968902:
                    parcel2.writeString("com.draratro.smarttennissensor.service.SensorSyncListener");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Calling side for a remote listener. Flags 0 make each call synchronous, so a slow
         * listener holds up the sending thread. readException rethrows whatever the listener side
         * reported.
         */
        private static class Proxy2 implements SensorSyncListener {
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.draratro.smarttennissensor.service.SensorSyncListener
            public void onSyncStarted(int count) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorSyncListener");
                    obtain.writeInt(count);
                    // Code 1 pairs with case 1 in onTransact; renumbering one side alone would
                    // route calls to the wrong callback.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // The reply is recycled before the request, and both are recycled even when
                    // transact throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorSyncListener
            public void onSyncProgress(int total, int progress) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorSyncListener");
                    // Written in the same order that case 2 reads: total first, then progress.
                    obtain.writeInt(total);
                    obtain.writeInt(progress);
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorSyncListener
            public void onSyncCompleted(int count) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorSyncListener");
                    obtain.writeInt(count);
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorSyncListener
            public void onSyncFailed(int reason) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorSyncListener");
                    obtain.writeInt(reason);
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorSyncListener
            public void onSyncCancelled(int err) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorSyncListener");
                    // Code 5 and this single int must match case 5 in onTransact.
                    obtain.writeInt(err);
                    this.remote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
