/*
 * Declares the upload and download callbacks for the server sync and the Binder code that carries
 * them. A sender gets either the local Stub or a Proxy2 from Stub.asInterface. Proxy2 packs each
 * call under codes 1 to 6, and Stub.onTransact unpacks it and calls the matching method. The two
 * error callbacks receive a ServerAccessException as an ordinary Parcelable argument. The codes,
 * the argument layout and the interface must always be changed together.
 */
package com.draratro.smarttennissensor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;

/**
 * Callback interface for the server sync of the user's data (ServerSyncManager).
 */
public interface ServerSyncListener extends IInterface {

    /**
     * Carried as transaction 1 with no arguments.
     */
    void onUploadStarted() throws RemoteException;

    void onUploadFinished() throws RemoteException;

    /**
     * The exception arrives as a parcelled argument, not as something thrown; it may be null and
     * is then sent as a lone 0 marker.
     */
    void onUploadError(ServerAccessException e) throws RemoteException;

    /**
     * Download callbacks use codes 4 to 6, following the three upload codes.
     */
    void onDownloadStarted() throws RemoteException;

    void onDownloadFinished() throws RemoteException;

    /**
     * Sent the same way as onUploadError but under code 6; null is allowed.
     */
    void onDownloadError(ServerAccessException e) throws RemoteException;

    /** Callback side: subclass this and pass it to the service. */
    static abstract class Stub extends Binder implements ServerSyncListener {
        public Stub() {
            // Registering under the descriptor lets asInterface hand this object straight back to
            // callers in the same process.
            attachInterface(this, "com.draratro.smarttennissensor.service.ServerSyncListener");
        }

        /**
         * Null binder gives null, a local implementation is returned directly, and any other
         * binder is wrapped in a new Proxy2 on every call.
         */
        public static ServerSyncListener asInterface(IBinder binder) {
            if (binder != null) {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.draratro.smarttennissensor.service.ServerSyncListener");
                if (queryLocalInterface != null && queryLocalInterface instanceof ServerSyncListener) {
                    return (ServerSyncListener) queryLocalInterface;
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
         * Each case checks the interface token, reads any argument in the order Proxy2 wrote it,
         * runs the listener and writes the empty exception header. Codes not listed fall through
         * to Binder.
         */
        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.ServerSyncListener");
                    onUploadStarted();
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.ServerSyncListener");
                    onUploadFinished();
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.ServerSyncListener");
                    // A 0 marker means null was sent; otherwise ServerAccessException.CREATOR
                    // rebuilds the exception from the data that follows.
                    onUploadError(parcel.readInt() != 0 ? ServerAccessException.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                case 4:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.ServerSyncListener");
                    onDownloadStarted();
                    parcel2.writeNoException();
                    return true;
                case 5:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.ServerSyncListener");
                    onDownloadFinished();
                    parcel2.writeNoException();
                    return true;
                case 6:
                    parcel.enforceInterface("com.draratro.smarttennissensor.service.ServerSyncListener");
                    onDownloadError(parcel.readInt() != 0 ? ServerAccessException.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                // Descriptor query: the reply carries only the interface name, with no token
                // check.
                case 1598968902:
                    parcel2.writeString("com.draratro.smarttennissensor.service.ServerSyncListener");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Calling side for a remote listener. With flags 0 each call waits for the listener's
         * method to finish, and readException rethrows an exception reported from that side.
         */
        private static class Proxy2 implements ServerSyncListener {
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.draratro.smarttennissensor.service.ServerSyncListener
            public void onUploadStarted() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.ServerSyncListener");
                    // Code 1 must stay paired with case 1 in onTransact.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.ServerSyncListener
            public void onUploadFinished() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.ServerSyncListener");
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.ServerSyncListener
            public void onUploadError(ServerAccessException e) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.ServerSyncListener");
                    // Presence marker first, then the exception's own parcel layout, matching what
                    // case 3 reads.
                    if (e != null) {
                        obtain.writeInt(1);
                        e.writeToParcel(obtain, 0);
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

            @Override // com.draratro.smarttennissensor.service.ServerSyncListener
            public void onDownloadStarted() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.ServerSyncListener");
                    // Code 4 is the first download code and must match case 4 in onTransact.
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.ServerSyncListener
            public void onDownloadFinished() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.ServerSyncListener");
                    this.remote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.draratro.smarttennissensor.service.ServerSyncListener
            public void onDownloadError(ServerAccessException e) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.draratro.smarttennissensor.service.ServerSyncListener");
                    // Same marker scheme as onUploadError, read back by case 6.
                    if (e != null) {
                        obtain.writeInt(1);
                        e.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(6, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Recycled in finally so a failed transaction does not leak the pooled
                    // parcels.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
