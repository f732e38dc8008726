// Stand-in for the device system service's AIDL callback interface, with the events SysApiCallbackImpl receives.
package com.fenravel.system.sysapiservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries five install, uninstall and system-update events across Binder, each as one int.
 * asInterface gives null for a null binder, the same-process object when the descriptor matches,
 * and otherwise a Proxy. The Proxy writes the descriptor token and the int, sends a blocking
 * transaction (flags 0), rethrows any exception found in the reply, and recycles both parcels in
 * finally. On the receiving side, onTransact answers INTERFACE_TRANSACTION with the descriptor.
 * For each of the five codes it checks the token, reads the int, calls the matching method and
 * writes an empty no-exception reply. Any other code goes to Binder's default handling.
 */
public interface ISysApiServiceCallback extends IInterface {

    void onAppInstallResult(int status) throws RemoteException;
    void onAppUninstallResult(int status) throws RemoteException;
    void onSystemUpdateStatusChange(int status) throws RemoteException;
    void onSystemUpdateError(int error) throws RemoteException;
    void onSystemUpdateProgress(int progress) throws RemoteException;

    abstract class Stub extends Binder implements ISysApiServiceCallback {
        private static final String DESCRIPTOR = "com.fenravel.system.sysapiservice.ISysApiServiceCallback";

        static final int TRANSACTION_onAppInstallResult = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onAppUninstallResult = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onSystemUpdateStatusChange = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSystemUpdateError = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onSystemUpdateProgress = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISysApiServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISysApiServiceCallback) {
                return (ISysApiServiceCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onAppInstallResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    onAppInstallResult(status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppUninstallResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    onAppUninstallResult(status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSystemUpdateStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    onSystemUpdateStatusChange(status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSystemUpdateError: {
                    data.enforceInterface(DESCRIPTOR);
                    int error = data.readInt();
                    onSystemUpdateError(error);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSystemUpdateProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int progress = data.readInt();
                    onSystemUpdateProgress(progress);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISysApiServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAppInstallResult(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    mRemote.transact(TRANSACTION_onAppInstallResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAppUninstallResult(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    mRemote.transact(TRANSACTION_onAppUninstallResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSystemUpdateStatusChange(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    mRemote.transact(TRANSACTION_onSystemUpdateStatusChange, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSystemUpdateError(int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(error);
                    mRemote.transact(TRANSACTION_onSystemUpdateError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSystemUpdateProgress(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(progress);
                    mRemote.transact(TRANSACTION_onSystemUpdateProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
