/*
 * Defines a five-callback listener interface and the Binder code that lets its methods be called
 * from another process. A client subclasses Stub and passes it as a binder. The service side wraps
 * that binder with asInterface, which yields a Proxy2 when the listener lives in another process.
 * Each proxy call writes the token and any int arguments under codes 1 to 5, which Stub.onTransact
 * dispatches back to the client's methods. Unlike the service's listener registrations, every
 * callback here is a blocking two-way call that waits for the listener and rethrows its
 * exceptions.
 */
package com.draratro.smarttennissensor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFWUpdateListener extends IInterface {

    void onCancelled() throws RemoteException;

    void onSendStart() throws RemoteException;

    void onSendFinish() throws RemoteException;

    /**
     * The two ints travel in the order given, first i then i2, and reach the listener's onProgress
     * in that same order.
     */
    void onProgress(int i, int i2) throws RemoteException;

    void onError(int i) throws RemoteException;

    static abstract class Stub extends Binder implements IFWUpdateListener {
        public Stub() {
            // Registers this object under the descriptor so asInterface in the same process
            // returns it directly, with no proxy.
            attachInterface(this, "com.draratro.smarttennissensor.service.IFWUpdateListener");
        }

        /**
         * A same-process binder yields the listener object itself; any other non-null binder is
         * wrapped in a new Proxy2; null yields null.
         */
        public static IFWUpdateListener asInterface(IBinder binder) {
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.draratro.smarttennissensor.service.IFWUpdateListener");
                if (queryLocalInterface != null && queryLocalInterface instanceof IFWUpdateListener) {
                    return (IFWUpdateListener) queryLocalInterface;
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
            boolean z = true;
            // An if chain replaces a switch. Code 5 (onSendFinish) is handled by the final else,
            // only after the test for codes other than 5 has sent unknown codes and the interface
            // query down another branch.
            if (i == 1) {
                parcel.enforceInterface("com.draratro.smarttennissensor.service.IFWUpdateListener");
                onError(parcel.readInt());
                parcel2.writeNoException();
            } else if (i == 2) {
                parcel.enforceInterface("com.draratro.smarttennissensor.service.IFWUpdateListener");
                onSendStart();
                parcel2.writeNoException();
            } else if (i == 3) {
                parcel.enforceInterface("com.draratro.smarttennissensor.service.IFWUpdateListener");
                // Java evaluates arguments left to right, so the first readInt yields the proxy's
                // first written int, and i and i2 keep their order.
                onProgress(parcel.readInt(), parcel.readInt());
                parcel2.writeNoException();
            } else if (i == 4) {
                parcel.enforceInterface("com.draratro.smarttennissensor.service.IFWUpdateListener");
                onCancelled();
                parcel2.writeNoException();
            } else if (i != 5) {
                // 1598968902 is IBinder.INTERFACE_TRANSACTION and is answered with the descriptor;
                // any other unknown code goes to Binder.onTransact.
                if (i != 1598968902) {
                    z = super.onTransact(i, parcel, parcel2, i2);
                } else {
                    parcel2.writeString("com.draratro.smarttennissensor.service.IFWUpdateListener");
                }
            } else {
                parcel.enforceInterface("com.draratro.smarttennissensor.service.IFWUpdateListener");
                onSendFinish();
                parcel2.writeNoException();
            }
            return z;
        }

        private static class Proxy2 implements IFWUpdateListener {
            /**
             * Binder of the remote listener; every callback is sent through it.
             */
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.draratro.smarttennissensor.service.IFWUpdateListener
            public void onError(int i) throws RemoteException {
                // Parcels are taken from the pool and recycled in finally, so they are released
                // even when transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IFWUpdateListener");
                    obtain.writeInt(i);
                    // Flags 0 make the callback blocking: the caller waits until the listener's
                    // onError returns, and readException rethrows any exception the listener
                    // wrote.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IFWUpdateListener
            public void onSendStart() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IFWUpdateListener");
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IFWUpdateListener
            public void onProgress(int i, int i2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IFWUpdateListener");
                    obtain.writeInt(i);
                    obtain.writeInt(i2);
                    // Both ints are written before transact, in the order the stub reads them
                    // back.
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IFWUpdateListener
            public void onCancelled() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IFWUpdateListener");
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.IFWUpdateListener
            public void onSendFinish() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.IFWUpdateListener");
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
