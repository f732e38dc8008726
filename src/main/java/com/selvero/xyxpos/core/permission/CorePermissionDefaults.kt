/*
 * Builds the lists of Android runtime permission names the app requests, grouped by feature, based
 * on the device API level and, for the notification and storage groups, on the app's target SDK.
 * Each Context overload reads targetSdkVersion from applicationInfo and delegates to its Int
 * overload, so a target SDK can also be passed in directly. getRuntimePermissions concatenates the
 * location, Bluetooth, notification and storage groups in that order and removes duplicates;
 * getPublicFileReadWritePermissions is not part of that set.
 */
package com.selvero.xyxpos.core.permission

import android.Manifest
import android.content.Context
import android.os.Build
import kotlin.jvm.JvmStatic

object CorePermissionDefaults {
    @JvmStatic
    fun getWifiLocationPermissions(): List<String> = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    @JvmStatic
    fun getBluetoothPermissions(): List<String> {
        // Below API 31 no Bluetooth permission is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            emptyList()
        }
    }

    @JvmStatic
    fun getNotificationPermissions(context: Context): List<String> {
        val targetSdkVersion = context.applicationInfo.targetSdkVersion
        return getNotificationPermissions(targetSdkVersion)
    }

    @JvmStatic
    fun getNotificationPermissions(targetSdkVersion: Int): List<String> {
        // Both the device and the target SDK must be 33+: a device on 34 with target 32 gets an
        // empty list.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyList()
        }
    }

    @JvmStatic
    fun getStoragePermissions(context: Context): List<String> {
        val targetSdkVersion = context.applicationInfo.targetSdkVersion
        return getStoragePermissions(targetSdkVersion)
    }

    @JvmStatic
    fun getStoragePermissions(targetSdkVersion: Int): List<String> {
        val permissions = mutableListOf<String>()
        // The three media permissions replace READ_EXTERNAL_STORAGE only when the device and the
        // target SDK are both 33+; otherwise the legacy read permission is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO)
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // The write permission is added only on API 28 and below, so a device on 28 gets
        // READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return permissions.distinct()
    }

    @JvmStatic
    fun getPublicFileReadWritePermissions(): List<String> {
        // Returned only below API 30; from 30 on the list is empty.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        } else {
            emptyList()
        }
    }

    @JvmStatic
    fun getRuntimePermissions(context: Context): List<String> {
        val targetSdkVersion = context.applicationInfo.targetSdkVersion
        return getRuntimePermissions(targetSdkVersion)
    }

    @JvmStatic
    fun getRuntimePermissions(targetSdkVersion: Int): List<String> {
        // distinct keeps the first occurrence, so list order follows the group order.
        return (
            getWifiLocationPermissions() +
                getBluetoothPermissions() +
                getNotificationPermissions(targetSdkVersion) +
                getStoragePermissions(targetSdkVersion)
            ).distinct()
    }
}
