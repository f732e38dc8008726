/*
 * Relays results from the system service to the app's ISysApiCallback. SysApi builds one with the
 * callback given to bind on each service connection, then registers it with the service; unbind
 * unregisters it. Each method passes its code on unchanged; connect and disconnect events come
 * from SysApi instead.
 */
package com.fenravel.sdk.sysapi;

import android.os.RemoteException;

import com.fenravel.system.sysapiservice.ISysApiServiceCallback;

public class SysApiCallbackImpl extends ISysApiServiceCallback.Stub {

    /**
     * May be null when bind was given null, in which case every event is dropped.
     */
    private ISysApiCallback mCallback;

    public SysApiCallbackImpl(ISysApiCallback callback){
        mCallback = callback;
    }

    @Override
    public void onAppInstallResult(int code) throws RemoteException {
        if (mCallback != null){
            mCallback.onAppInstallResult(code);
        }
    }

    @Override
    public void onAppUninstallResult(int code) throws RemoteException {
        if (mCallback != null){
            mCallback.onAppUninstallResult(code);
        }
    }

    @Override
    public void onSystemUpdateStatusChange(int status) throws RemoteException {
        if (mCallback != null){
            mCallback.onSystemUpdateStatusChange(status);
        }
    }

    @Override
    public void onSystemUpdateError(int error) throws RemoteException {
        if (mCallback != null){
            mCallback.onSystemUpdateError(error);
        }
    }

    @Override
    public void onSystemUpdateProgress(int progress) throws RemoteException {
        if (mCallback != null){
            mCallback.onSystemUpdateProgress(progress);
        }
    }

}
