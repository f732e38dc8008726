// Stand-in for the XXPermissions library: runtime permissions requested through the activity, special ones through their settings pages.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions {
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(List<String> names) {
        for (String name : names) {
            if (!permissions.contains(name)) permissions.add(name);
        }
        return this;
    }

    /**
     * Asks for every permission not yet granted: special ones one by one on their settings pages,
     * then the runtime ones in one system request; reports the outcome once.
     */
    public void request(OnPermissionCallback callback) {
        requestNext(new LinkedHashSet<>(), callback);
    }

    private void requestNext(Set<String> askedSpecial, OnPermissionCallback callback) {
        for (String permission : permissions) {
            if (isSpecial(permission) && !askedSpecial.contains(permission) && !isGranted(activity, permission)) {
                askedSpecial.add(permission);
                launch(new ActivityResultContracts.StartActivityForResult(), settingsIntent(activity, permission),
                        result -> requestNext(askedSpecial, callback));
                return;
            }
        }
        List<String> runtime = new ArrayList<>();
        for (String permission : permissions) {
            if (!isSpecial(permission) && !isGranted(activity, permission)) runtime.add(permission);
        }
        if (runtime.isEmpty()) {
            report(callback);
            return;
        }
        launch(new ActivityResultContracts.RequestMultiplePermissions(), runtime.toArray(new String[0]),
                result -> report(callback));
    }

    private <I, O> void launch(androidx.activity.result.contract.ActivityResultContract<I, O> contract, I input,
                               androidx.activity.result.ActivityResultCallback<O> callback) {
        // The host is cast to ComponentActivity, so an activity of any other kind fails here with
        // a ClassCastException; the XXPermissions library itself requests through a fragment it
        // adds to the given activity.
        ComponentActivity host = (ComponentActivity) activity;
        ActivityResultLauncher<I>[] holder = new ActivityResultLauncher[1];
        holder[0] = host.getActivityResultRegistry().register(
                "xxpermissions#" + NEXT_KEY.incrementAndGet(), contract, result -> {
                    holder[0].unregister();
                    callback.onActivityResult(result);
                });
        holder[0].launch(input);
    }

    private void report(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            (isGranted(activity, permission) ? granted : denied).add(permission);
        }
        if (callback == null) return;
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
            return;
        }
        if (!granted.isEmpty()) callback.onGranted(granted, false);
        boolean doNotAskAgain = false;
        for (String permission : denied) {
            if (!isSpecial(permission) && !activity.shouldShowRequestPermissionRationale(permission)) {
                doNotAskAgain = true;
            }
        }
        callback.onDenied(denied, doNotAskAgain);
    }

    /** Opens the settings page where the user grants the permissions by hand. */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Intent intent = permissions.size() == 1 && isSpecial(permissions.get(0))
                ? settingsIntent(activity, permissions.get(0))
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)));
        }
    }

    private static boolean isSpecial(String permission) {
        switch (permission) {
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
            case Manifest.permission.WRITE_SETTINGS:
            case Manifest.permission.ACCESS_NOTIFICATION_POLICY:
                return true;
            default:
                return false;
        }
    }

    private static boolean isGranted(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                return context.getPackageManager().canRequestPackageInstalls();
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                return Environment.isExternalStorageManager();
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                return Settings.canDrawOverlays(context);
            case Manifest.permission.WRITE_SETTINGS:
                return Settings.System.canWrite(context);
            case Manifest.permission.ACCESS_NOTIFICATION_POLICY:
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                return manager != null && manager.isNotificationPolicyAccessGranted();
            default:
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private static Intent settingsIntent(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri(context));
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(context));
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context));
            case Manifest.permission.WRITE_SETTINGS:
                return new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri(context));
            case Manifest.permission.ACCESS_NOTIFICATION_POLICY:
                return new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            default:
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context));
        }
    }

    private static Uri packageUri(Context context) {
        return Uri.fromParts("package", context.getPackageName(), null);
    }
}
