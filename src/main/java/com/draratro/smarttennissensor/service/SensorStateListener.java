/*
 * Declares the callbacks for link state, sensor status and SensorInfo updates, together with the
 * Binder code that carries them. A sender obtains a listener with Stub.asInterface and gets either
 * the local Stub or a Proxy2 that packs each call into a Parcel under codes 1 to 3. The receiving
 * Stub unpacks the call in onTransact and runs the matching abstract method. SensorInfo crosses
 * the boundary whole, through its own writeToParcel and CREATOR.
 */
package com.draratro.smarttennissensor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for the sensor link state (IAriakeService.getState values), sensor status events and SensorInfo updates.
 */
public interface SensorStateListener extends IInterface {

    /**
     * The state int is delivered as the sender wrote it; neither side validates it.
     */
    void onStateChanged(int state) throws RemoteException;

    void onStatusChanged(int status) throws RemoteException;

    /**
     * info may be null; it then travels as a single 0 marker.
     */
    void onSensorInfoUpdated(SensorInfo info) throws RemoteException;

    /** Callback side: subclass this and pass it to the service. */
    static abstract class Stub extends Binder implements SensorStateListener {
        public Stub() {
            // Registering under the descriptor is what lets asInterface return this object
            // directly to callers in the same process.
            attachInterface(this, "com.draratro.smarttennissensor.service.SensorStateListener");
        }

        /**
         * Null binder gives null, a local implementation is returned as is, and any other binder
         * is wrapped in a new Proxy2.
         */
        public static SensorStateListener asInterface(IBinder binder) {
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.draratro.smarttennissensor.service.SensorStateListener");
                if (queryLocalInterface != null && queryLocalInterface instanceof SensorStateListener) {
                    return (SensorStateListener) queryLocalInterface;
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
         * Each case checks the token, reads the arguments in Proxy2's write order, calls the
         * listener and writes the empty exception header. Unknown codes fall through to Binder.
         */
        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorStateListener");
                    onStateChanged(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorStateListener");
                    onStatusChanged(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorStateListener");
                    // Rebuilt through SensorInfo.CREATOR, which reads fields in the order
                    // SensorInfo.writeToParcel wrote them, including its nested device and record
                    // markers.
                    onSensorInfoUpdated(parcel.readInt() != 0 ? SensorInfo.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                // Answers the descriptor query with the interface name alone, without a token
                // check.
                case 1598968902:
                    parcel2.writeString("com.draratro.smarttennissensor.service.SensorStateListener");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Calling side for a remote listener: each call blocks until the listener's method
         * returns, since flags are 0, and readException rethrows a reported failure.
         */
        private static class Proxy2 implements SensorStateListener {
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.draratro.smarttennissensor.service.SensorStateListener
            public void onStateChanged(int state) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorStateListener");
                    obtain.writeInt(state);
                    // Code 1 here must stay paired with case 1 in onTransact.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Recycled in finally so the pooled parcels are returned even if the
                    // transaction fails.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorStateListener
            public void onStatusChanged(int status) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorStateListener");
                    obtain.writeInt(status);
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorStateListener
            public void onSensorInfoUpdated(SensorInfo info) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorStateListener");
                    // The whole SensorInfo, including its device and stored record, is written
                    // into this parcel after the 1 marker.
                    if (info != null) {
                        obtain.writeInt(1);
                        info.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
