// Stand-in for the device system service's AIDL interface (com.fenravel.system.sysapiservice), with only the calls SysApi makes.
package com.fenravel.system.sysapiservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries each device-service call across a Binder as a numbered transaction; the abstract Stub is
 * subclassed by whoever serves the calls. asInterface gives null for a null binder and the local
 * object when the binder's queryLocalInterface finds an ISysApiService; otherwise it wraps the
 * binder in Proxy. Proxy writes the interface token and then the arguments in declaration order,
 * and transacts with flags 0; after the reply's exception it reads any result. onTransact checks
 * the token and reads the arguments in that same order. Booleans travel as int 1 or 0, and
 * TimingSwitchInfo travels behind a 1/0 presence flag.
 */
public interface ISysApiService extends IInterface {

    void registerCallback(ISysApiServiceCallback callback) throws RemoteException;
    void unregisterCallback(ISysApiServiceCallback callback) throws RemoteException;
    String getSerialNo() throws RemoteException;
    int getTotalMemory() throws RemoteException;
    int getTotalStorage() throws RemoteException;
    void installApp(String path) throws RemoteException;
    void installAppExtra(String path, boolean result, boolean reinstall, boolean grantPermissions) throws RemoteException;
    void uninstallApp(String packageName) throws RemoteException;
    void setTimingSwitch(int week, String timeOn, String timeOff) throws RemoteException;
    TimingSwitchInfo getTimingSwitch() throws RemoteException;
    void reboot() throws RemoteException;
    void shutdown(boolean confirm) throws RemoteException;
    void setTimeFormat24(boolean is24Hour) throws RemoteException;
    boolean getTimeFormat24() throws RemoteException;
    void setTimeDate(long millis) throws RemoteException;
    void setTimeZone(String id) throws RemoteException;
    void setTimeAutoSync(boolean enable) throws RemoteException;
    boolean getTimeAutoSync() throws RemoteException;
    void setTimeZoneAutoSync(boolean enable) throws RemoteException;
    boolean getTimeZoneAutoSync() throws RemoteException;
    void setScreenBrightness(int brightness) throws RemoteException;
    void setScreenOn(boolean isOn) throws RemoteException;
    boolean getScreenOn() throws RemoteException;
    void setScreenRotation(int displayId, int degree) throws RemoteException;
    int getScreenRotation(int displayId) throws RemoteException;
    void setScreenDensity(int displayId, int density) throws RemoteException;
    void setScreenSize(int displayId, int width, int height) throws RemoteException;
    boolean setBootLogo(int type, String logoFile, String zipFile) throws RemoteException;
    boolean resetBootLogo(int type) throws RemoteException;
    boolean setBootAnimation(String zipFile) throws RemoteException;
    boolean resetBootAnimation() throws RemoteException;
    boolean setBootVideo(boolean playOnce, int length, int volume, String videoZip) throws RemoteException;
    boolean resetBootVideo() throws RemoteException;
    void setNavigationBar(boolean isShow) throws RemoteException;
    boolean getNavigationBar() throws RemoteException;
    void setStatusBar(boolean isShow) throws RemoteException;
    boolean getStatusBar() throws RemoteException;
    void setQsPanel(boolean isShow) throws RemoteException;
    boolean getQsPanel() throws RemoteException;
    void setLauncher(String packageName, boolean active) throws RemoteException;
    void setLocale(String language, String country) throws RemoteException;
    void systemUpgrade(String zipFile) throws RemoteException;
    void systemRecovery() throws RemoteException;
    void setAutorunApp(String packageName) throws RemoteException;
    String getAutorunApp() throws RemoteException;

    abstract class Stub extends Binder implements ISysApiService {
        private static final String DESCRIPTOR = "com.fenravel.system.sysapiservice.ISysApiService";

        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getSerialNo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getTotalMemory = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getTotalStorage = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_installApp = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_installAppExtra = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_uninstallApp = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setTimingSwitch = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getTimingSwitch = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_reboot = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setTimeFormat24 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getTimeFormat24 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setTimeDate = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setTimeZone = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setTimeAutoSync = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_getTimeAutoSync = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setTimeZoneAutoSync = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getTimeZoneAutoSync = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setScreenBrightness = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_setScreenOn = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getScreenOn = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setScreenRotation = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getScreenRotation = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_setScreenDensity = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setScreenSize = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_setBootLogo = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_resetBootLogo = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_setBootAnimation = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_resetBootAnimation = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setBootVideo = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_resetBootVideo = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setNavigationBar = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_getNavigationBar = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_setStatusBar = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_getStatusBar = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_setQsPanel = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_getQsPanel = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_setLauncher = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_setLocale = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_systemUpgrade = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_systemRecovery = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_setAutorunApp = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_getAutorunApp = IBinder.FIRST_CALL_TRANSACTION + 44;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISysApiService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISysApiService) {
                return (ISysApiService) local;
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
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ISysApiServiceCallback callback = ISysApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ISysApiServiceCallback callback = ISysApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSerialNo: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getSerialNo();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getTotalMemory: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getTotalMemory();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getTotalStorage: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getTotalStorage();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_installApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    installApp(path);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installAppExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    boolean result = (data.readInt() != 0);
                    boolean reinstall = (data.readInt() != 0);
                    boolean grantPermissions = (data.readInt() != 0);
                    installAppExtra(path, result, reinstall, grantPermissions);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uninstallApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    uninstallApp(packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTimingSwitch: {
                    data.enforceInterface(DESCRIPTOR);
                    int week = data.readInt();
                    String timeOn = data.readString();
                    String timeOff = data.readString();
                    setTimingSwitch(week, timeOn, timeOff);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTimingSwitch: {
                    data.enforceInterface(DESCRIPTOR);
                    TimingSwitchInfo result = getTimingSwitch();
                    reply.writeNoException();
                    if (result != null) { reply.writeInt(1); result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_reboot: {
                    data.enforceInterface(DESCRIPTOR);
                    reboot();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean confirm = (data.readInt() != 0);
                    shutdown(confirm);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTimeFormat24: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean is24Hour = (data.readInt() != 0);
                    setTimeFormat24(is24Hour);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTimeFormat24: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getTimeFormat24();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setTimeDate: {
                    data.enforceInterface(DESCRIPTOR);
                    long millis = data.readLong();
                    setTimeDate(millis);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTimeZone: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    setTimeZone(id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTimeAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enable = (data.readInt() != 0);
                    setTimeAutoSync(enable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTimeAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getTimeAutoSync();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setTimeZoneAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enable = (data.readInt() != 0);
                    setTimeZoneAutoSync(enable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTimeZoneAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getTimeZoneAutoSync();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setScreenBrightness: {
                    data.enforceInterface(DESCRIPTOR);
                    int brightness = data.readInt();
                    setScreenBrightness(brightness);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setScreenOn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isOn = (data.readInt() != 0);
                    setScreenOn(isOn);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getScreenOn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getScreenOn();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setScreenRotation: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayId = data.readInt();
                    int degree = data.readInt();
                    setScreenRotation(displayId, degree);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getScreenRotation: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayId = data.readInt();
                    int result = getScreenRotation(displayId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setScreenDensity: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayId = data.readInt();
                    int density = data.readInt();
                    setScreenDensity(displayId, density);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setScreenSize: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayId = data.readInt();
                    int width = data.readInt();
                    int height = data.readInt();
                    setScreenSize(displayId, width, height);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBootLogo: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    String logoFile = data.readString();
                    String zipFile = data.readString();
                    boolean result = setBootLogo(type, logoFile, zipFile);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resetBootLogo: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    boolean result = resetBootLogo(type);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setBootAnimation: {
                    data.enforceInterface(DESCRIPTOR);
                    String zipFile = data.readString();
                    boolean result = setBootAnimation(zipFile);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resetBootAnimation: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = resetBootAnimation();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setBootVideo: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean playOnce = (data.readInt() != 0);
                    int length = data.readInt();
                    int volume = data.readInt();
                    String videoZip = data.readString();
                    boolean result = setBootVideo(playOnce, length, volume, videoZip);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resetBootVideo: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = resetBootVideo();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setNavigationBar: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isShow = (data.readInt() != 0);
                    setNavigationBar(isShow);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getNavigationBar: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getNavigationBar();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setStatusBar: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isShow = (data.readInt() != 0);
                    setStatusBar(isShow);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatusBar: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getStatusBar();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setQsPanel: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isShow = (data.readInt() != 0);
                    setQsPanel(isShow);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getQsPanel: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getQsPanel();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setLauncher: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    boolean active = (data.readInt() != 0);
                    setLauncher(packageName, active);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLocale: {
                    data.enforceInterface(DESCRIPTOR);
                    String language = data.readString();
                    String country = data.readString();
                    setLocale(language, country);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_systemUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    String zipFile = data.readString();
                    systemUpgrade(zipFile);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_systemRecovery: {
                    data.enforceInterface(DESCRIPTOR);
                    systemRecovery();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAutorunApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    setAutorunApp(packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAutorunApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getAutorunApp();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISysApiService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerCallback(ISysApiServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ISysApiServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSerialNo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSerialNo, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getTotalMemory() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTotalMemory, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getTotalStorage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTotalStorage, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installApp(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    mRemote.transact(TRANSACTION_installApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installAppExtra(String path, boolean result, boolean reinstall, boolean grantPermissions) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeInt(result ? 1 : 0);
                    data.writeInt(reinstall ? 1 : 0);
                    data.writeInt(grantPermissions ? 1 : 0);
                    mRemote.transact(TRANSACTION_installAppExtra, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void uninstallApp(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_uninstallApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTimingSwitch(int week, String timeOn, String timeOff) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(week);
                    data.writeString(timeOn);
                    data.writeString(timeOff);
                    mRemote.transact(TRANSACTION_setTimingSwitch, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public TimingSwitchInfo getTimingSwitch() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTimingSwitch, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0 ? TimingSwitchInfo.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reboot() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_reboot, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void shutdown(boolean confirm) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(confirm ? 1 : 0);
                    mRemote.transact(TRANSACTION_shutdown, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTimeFormat24(boolean is24Hour) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(is24Hour ? 1 : 0);
                    mRemote.transact(TRANSACTION_setTimeFormat24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getTimeFormat24() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTimeFormat24, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTimeDate(long millis) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(millis);
                    mRemote.transact(TRANSACTION_setTimeDate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTimeZone(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    mRemote.transact(TRANSACTION_setTimeZone, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTimeAutoSync(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_setTimeAutoSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getTimeAutoSync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTimeAutoSync, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTimeZoneAutoSync(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_setTimeZoneAutoSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getTimeZoneAutoSync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTimeZoneAutoSync, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setScreenBrightness(int brightness) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(brightness);
                    mRemote.transact(TRANSACTION_setScreenBrightness, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setScreenOn(boolean isOn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isOn ? 1 : 0);
                    mRemote.transact(TRANSACTION_setScreenOn, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getScreenOn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getScreenOn, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setScreenRotation(int displayId, int degree) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayId);
                    data.writeInt(degree);
                    mRemote.transact(TRANSACTION_setScreenRotation, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getScreenRotation(int displayId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayId);
                    mRemote.transact(TRANSACTION_getScreenRotation, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setScreenDensity(int displayId, int density) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayId);
                    data.writeInt(density);
                    mRemote.transact(TRANSACTION_setScreenDensity, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setScreenSize(int displayId, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayId);
                    data.writeInt(width);
                    data.writeInt(height);
                    mRemote.transact(TRANSACTION_setScreenSize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setBootLogo(int type, String logoFile, String zipFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    data.writeString(logoFile);
                    data.writeString(zipFile);
                    mRemote.transact(TRANSACTION_setBootLogo, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean resetBootLogo(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    mRemote.transact(TRANSACTION_resetBootLogo, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setBootAnimation(String zipFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(zipFile);
                    mRemote.transact(TRANSACTION_setBootAnimation, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean resetBootAnimation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_resetBootAnimation, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setBootVideo(boolean playOnce, int length, int volume, String videoZip) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(playOnce ? 1 : 0);
                    data.writeInt(length);
                    data.writeInt(volume);
                    data.writeString(videoZip);
                    mRemote.transact(TRANSACTION_setBootVideo, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean resetBootVideo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_resetBootVideo, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setNavigationBar(boolean isShow) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isShow ? 1 : 0);
                    mRemote.transact(TRANSACTION_setNavigationBar, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getNavigationBar() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNavigationBar, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setStatusBar(boolean isShow) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isShow ? 1 : 0);
                    mRemote.transact(TRANSACTION_setStatusBar, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getStatusBar() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getStatusBar, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setQsPanel(boolean isShow) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isShow ? 1 : 0);
                    mRemote.transact(TRANSACTION_setQsPanel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getQsPanel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getQsPanel, data, reply, 0);
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLauncher(String packageName, boolean active) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(active ? 1 : 0);
                    mRemote.transact(TRANSACTION_setLauncher, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLocale(String language, String country) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(language);
                    data.writeString(country);
                    mRemote.transact(TRANSACTION_setLocale, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void systemUpgrade(String zipFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(zipFile);
                    mRemote.transact(TRANSACTION_systemUpgrade, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void systemRecovery() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_systemRecovery, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAutorunApp(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_setAutorunApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getAutorunApp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAutorunApp, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
