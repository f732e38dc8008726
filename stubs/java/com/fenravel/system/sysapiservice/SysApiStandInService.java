// Stand-in for the device's system service (package com.fenravel.system.sysapiservice): a plain Service whose binder answers SysApi's calls; a run hands it to bindService.
package com.fenravel.system.sysapiservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the system-service binder calls in memory: onBind hands out one ISysApiService stub
 * whose setters mostly store values in volatile fields or the per-display rotation map, which the
 * matching getters read back, while reboot, shutdown, recovery and upgrade requests are only
 * appended to powerCommands. Install and uninstall need a PackageStore set through setPackageStore
 * beforehand; without one they report STATUS_FAILED, and an archive the package manager cannot
 * read reports STATUS_INVALID. A successful install adds the package, then each activity's intent
 * filters, then broadcasts ACTION_PACKAGE_ADDED. An uninstall first looks the package up in the
 * package manager, then removes it and broadcasts ACTION_PACKAGE_REMOVED. Each result goes to the
 * registered callbacks, and any callback that throws RemoteException is dropped. The time, time
 * zone, density, size, launcher and locale setters ignore their arguments, and the boot logo,
 * animation and video calls return false.
 */
public class SysApiStandInService extends Service {
    public static final String ACTION_BIND = "fenravel.intent.action.SYS_API_SERVICE_BIND";

    // Result codes of the device service, the values SysApi names APP_STATUS_CODE_*.
    static final int STATUS_SUCCEEDED = 0;
    static final int STATUS_FAILED = 1;
    static final int STATUS_INVALID = 4;

    /** Where the device's package manager adds and removes packages (a run supplies it). */
    public interface PackageStore {
        void add(PackageInfo info);

        /** Registers an added package's activity under one of its manifest's intent filters. */
        void addActivityFilter(ComponentName activity, IntentFilter filter);

        void remove(String packageName);
    }

    private final CopyOnWriteArrayList<ISysApiServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> rotations = new HashMap<>();
    /** Power and recovery commands received, in order (reboot, shutdown or shutdown:confirm, recovery, upgrade:...). */
    public final List<String> powerCommands = new CopyOnWriteArrayList<>();
    private volatile PackageStore packageStore;
    private volatile String serialNo = "";
    private volatile boolean screenOn = true;
    private volatile boolean navigationBar = true;
    private volatile boolean statusBar = true;
    private volatile boolean qsPanel = true;
    private volatile boolean timeFormat24 = true;
    private volatile boolean timeAutoSync = true;
    private volatile boolean timeZoneAutoSync = true;
    private volatile String autorunApp = "";
    private volatile TimingSwitchInfo timingSwitch;

    public void setPackageStore(PackageStore store) {
        packageStore = store;
    }

    public void setSerialNo(String serial) {
        serialNo = serial;
    }

    private final ISysApiService.Stub binder = new ISysApiService.Stub() {
        @Override
        public void registerCallback(ISysApiServiceCallback callback) {
            if (callback != null) callbacks.addIfAbsent(callback);
        }

        @Override
        public void unregisterCallback(ISysApiServiceCallback callback) {
            for (ISysApiServiceCallback registered : callbacks) {
                if (callback != null && registered.asBinder() == callback.asBinder()) {
                    callbacks.remove(registered);
                }
            }
        }

        @Override
        public String getSerialNo() {
            return serialNo;
        }

        @Override
        public int getTotalMemory() {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ActivityManager manager = getSystemService(ActivityManager.class);
            if (manager != null) manager.getMemoryInfo(info);
            return (int) (info.totalMem / (1024 * 1024));
        }

        @Override
        public int getTotalStorage() {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return (int) (stat.getTotalBytes() / (1024 * 1024));
        }

        @Override
        public void installApp(String path) {
            install(path);
        }

        @Override
        public void installAppExtra(String path, boolean result, boolean reinstall, boolean grantPermissions) {
            install(path);
        }

        @Override
        public void uninstallApp(String packageName) {
            PackageStore store = packageStore;
            int status;
            try {
                getPackageManager().getPackageInfo(packageName, 0);
                if (store == null) {
                    status = STATUS_FAILED;
                } else {
                    store.remove(packageName);
                    sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
                    status = STATUS_SUCCEEDED;
                }
            } catch (PackageManager.NameNotFoundException e) {
                status = STATUS_FAILED;
            }
            for (ISysApiServiceCallback callback : callbacks) {
                try {
                    callback.onAppUninstallResult(status);
                } catch (RemoteException e) {
                    callbacks.remove(callback);
                }
            }
        }

        @Override
        public void setTimingSwitch(int week, String timeOn, String timeOff) {
            timingSwitch = new TimingSwitchInfo(week, timeOn, timeOff);
        }

        @Override
        public TimingSwitchInfo getTimingSwitch() {
            return timingSwitch;
        }

        @Override
        public void reboot() {
            powerCommands.add("reboot");
        }

        @Override
        public void shutdown(boolean confirm) {
            powerCommands.add(confirm ? "shutdown:confirm" : "shutdown");
        }

        @Override
        public void setTimeFormat24(boolean is24Hour) {
            timeFormat24 = is24Hour;
        }

        @Override
        public boolean getTimeFormat24() {
            return timeFormat24;
        }

        @Override
        public void setTimeDate(long millis) {
        }

        @Override
        public void setTimeZone(String id) {
        }

        @Override
        public void setTimeAutoSync(boolean enable) {
            timeAutoSync = enable;
        }

        @Override
        public boolean getTimeAutoSync() {
            return timeAutoSync;
        }

        @Override
        public void setTimeZoneAutoSync(boolean enable) {
            timeZoneAutoSync = enable;
        }

        @Override
        public boolean getTimeZoneAutoSync() {
            return timeZoneAutoSync;
        }

        @Override
        public void setScreenBrightness(int percent) {
            // The device stores the percentage as the system brightness setting (0..255).
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, percent * 255 / 100);
        }

        @Override
        public void setScreenOn(boolean isOn) {
            screenOn = isOn;
        }

        @Override
        public boolean getScreenOn() {
            return screenOn;
        }

        @Override
        public void setScreenRotation(int displayId, int degree) {
            rotations.put(displayId, degree);
        }

        @Override
        public int getScreenRotation(int displayId) {
            Integer degree = rotations.get(displayId);
            return degree == null ? 0 : degree;
        }

        @Override
        public void setScreenDensity(int displayId, int density) {
        }

        @Override
        public void setScreenSize(int displayId, int width, int height) {
        }

        @Override
        public boolean setBootLogo(int type, String logoFile, String zipFile) {
            return false;
        }

        @Override
        public boolean resetBootLogo(int type) {
            return false;
        }

        @Override
        public boolean setBootAnimation(String zipFile) {
            return false;
        }

        @Override
        public boolean resetBootAnimation() {
            return false;
        }

        @Override
        public boolean setBootVideo(boolean playOnce, int length, int volume, String videoZip) {
            return false;
        }

        @Override
        public boolean resetBootVideo() {
            return false;
        }

        @Override
        public void setNavigationBar(boolean isShow) {
            navigationBar = isShow;
        }

        @Override
        public boolean getNavigationBar() {
            return navigationBar;
        }

        @Override
        public void setStatusBar(boolean isShow) {
            statusBar = isShow;
        }

        @Override
        public boolean getStatusBar() {
            return statusBar;
        }

        @Override
        public void setQsPanel(boolean isShow) {
            qsPanel = isShow;
        }

        @Override
        public boolean getQsPanel() {
            return qsPanel;
        }

        @Override
        public void setLauncher(String packageName, boolean active) {
        }

        @Override
        public void setLocale(String language, String country) {
        }

        @Override
        public void systemUpgrade(String zipFile) {
            powerCommands.add("upgrade:" + zipFile);
        }

        @Override
        public void systemRecovery() {
            powerCommands.add("recovery");
        }

        @Override
        public void setAutorunApp(String packageName) {
            autorunApp = packageName;
        }

        @Override
        public String getAutorunApp() {
            return autorunApp;
        }
    };

    /**
     * Parses the APK, hands its package and its activities' intent filters (the launcher entry among
     * them) to the store and reports the result to every callback.
     */
    private void install(String path) {
        PackageInfo info = path == null ? null : getPackageManager().getPackageArchiveInfo(path, 0);
        PackageStore store = packageStore;
        int status;
        if (info == null) {
            status = STATUS_INVALID;
        } else if (store == null) {
            status = STATUS_FAILED;
        } else {
            store.add(info);
            addActivityFilters(path, store);
            sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null)));
            status = STATUS_SUCCEEDED;
        }
        for (ISysApiServiceCallback callback : new ArrayList<>(callbacks)) {
            try {
                callback.onAppInstallResult(status);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }

    private static void addActivityFilters(String path, PackageStore store) {
        try {
            for (PackageParser.Activity activity : new PackageParser().parsePackage(new File(path), 0).activities) {
                for (IntentFilter filter : activity.intents) store.addActivityFilter(activity.getComponentName(), filter);
            }
        } catch (PackageParser.PackageParserException e) {
            // The archive was parsed above; should its filters not read, the package has no launcher entry.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
