/*
 * Declares the live-monitor callbacks and the Binder code that delivers them across process
 * boundaries. Stub.asInterface turns an IBinder into a listener. In the same process it returns
 * the Stub object and calls are direct; otherwise it returns a Proxy2, which writes the interface
 * token and arguments into a Parcel and transacts with a numbered code. Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the matching abstract method and writes an
 * empty exception header for the proxy to read. Codes 1 to 6 and the argument layout must stay the
 * same in the interface, onTransact and Proxy2.
 */
package com.draratro.smarttennissensor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.draratro.smarttennissensor.data.ImpactRawData;
import com.draratro.smarttennissensor.data.ShotData;

/**
 * Callback interface for the live monitor (IAriakeService.pause / resume, finish / reset). onMonitorStopped reports a detected impact.
 */
public interface SensorMonitorListener extends IInterface {

    /**
     * Carried as transaction 1 with no arguments.
     */
    void onMonitorStarted() throws RemoteException;

    void onMonitorReset() throws RemoteException;

    void onMonitorStopped() throws RemoteException;

    /**
     * The status int is passed through unchanged; neither side checks its range.
     */
    void onMonitorStatusChanged(int status) throws RemoteException;

    /**
     * May be called with null, which is sent as a lone 0 marker with no object data after it.
     */
    void onImpactData(ImpactRawData data) throws RemoteException;

    /**
     * Like onImpactData, a null argument is allowed and is sent as a 0 marker.
     */
    void onShotData(ShotData data) throws RemoteException;

    /** Callback side: subclass this and pass it to the service. */
    static abstract class Stub extends Binder implements SensorMonitorListener {
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so a
            // caller in the same process skips the Parcel round trip.
            attachInterface(this, "com.draratro.smarttennissensor.service.SensorMonitorListener");
        }

        /**
         * Returns null for a null binder. It returns the local listener when the binder lives in
         * this process and implements this interface, and a new Proxy2 in every other case, so
         * each call with a remote binder yields a fresh wrapper.
         */
        public static SensorMonitorListener asInterface(IBinder binder) {
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.draratro.smarttennissensor.service.SensorMonitorListener");
                if (queryLocalInterface != null && queryLocalInterface instanceof SensorMonitorListener) {
                    return (SensorMonitorListener) queryLocalInterface;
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
         * Each case verifies the interface token, reads the arguments in the order Proxy2 wrote
         * them, calls the listener, then writes the no-exception header that Proxy2's
         * readException consumes. Codes not listed go to Binder's default handling.
         */
        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    onMonitorStarted();
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    onMonitorReset();
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    onMonitorStopped();
                    parcel2.writeNoException();
                    return true;
                case 4:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    onMonitorStatusChanged(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case 5:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    // A 0 marker means the sender passed null, so no ImpactRawData is read from
                    // the parcel.
                    onImpactData(parcel.readInt() != 0 ? ImpactRawData.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case 6:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    onShotData(parcel.readInt() != 0 ? ShotData.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                // Descriptor query: the reply holds only the interface name, with no token check
                // and no exception header.
                case 1598968902:
                    parcel2.writeString("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Calling side for a listener in another process. Every method transacts with flags 0, not
         * one-way, so the calling thread waits until the listener's method has finished, and
         * readException rethrows any exception the other side reported.
         */
        private static class Proxy2 implements SensorMonitorListener {
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.draratro.smarttennissensor.service.SensorMonitorListener
            public void onMonitorStarted() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    // Code 1 must match case 1 in onTransact, or a different callback would run.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // The reply and request parcels go back to the pool even when transact or
                    // readException throws, and must not be used afterwards.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorMonitorListener
            public void onMonitorReset() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorMonitorListener
            public void onMonitorStopped() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorMonitorListener
            public void onMonitorStatusChanged(int status) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    // Written right after the token, which is where case 4 reads it.
                    obtain.writeInt(status);
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorMonitorListener
            public void onImpactData(ImpactRawData data) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    // Presence marker first, then the object's own layout, in the order case 5
                    // expects.
                    if (data != null) {
                        obtain.writeInt(1);
                        data.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.SensorMonitorListener
            public void onShotData(ShotData data) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.SensorMonitorListener");
                    // Same null-marker scheme as onImpactData, read back by case 6.
                    if (data != null) {
                        obtain.writeInt(1);
                        data.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(6, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
