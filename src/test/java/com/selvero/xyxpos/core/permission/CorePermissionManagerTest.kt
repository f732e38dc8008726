/*
 * Checks CorePermissionManager's install-permission helpers and its runtime permission flow, using
 * Robolectric shadows of the application, package manager and activity. The runtime test requests
 * through a real ComponentActivity. It then feeds the shadow's recorded request back into
 * onRequestPermissionsResult and records each callback as a string, so both the order and the
 * grouping of granted and denied permissions are checked.
 */
package com.selvero.xyxpos.core.permission

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CorePermissionManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Robolectric keeps this grant across tests. */
    @After
    fun revokeInstallPermission() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    @Test
    fun installPermissionStatusAndSettingsPage() {
        assertFalse(CorePermissionManager.canInstallPackages(app))
        // When installs are not permitted, the call returns true after starting the
        // unknown-sources settings page for this package's URI.
        assertTrue(CorePermissionManager.openInstallPackageSettings(app))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:${app.packageName}", opened.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(CorePermissionManager.openInstallPackageSettings(app))
        // Once installs are permitted it still returns true, but starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun runtimeRequestReportsGrantedAndDeniedPermissions() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val results = mutableListOf<String>()
        val callback = object : CorePermissionRequestCallback {
            override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                results += "granted $permissions all=$allGranted"
            }

            override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                results += "denied $permissions"
            }
        }
        val camera = Manifest.permission.CAMERA
        val audio = Manifest.permission.RECORD_AUDIO
        // Camera is listed twice, and the recorded request holds it once, so duplicates are
        // dropped and first order is kept.
        CorePermissionManager.requestRuntimePermissions(activity, listOf(camera, audio, camera), callback)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(camera, audio), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(camera)
        // The shadow's grant state is set to match the results delivered next.
        shadowOf(app).denyPermissions(audio)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        // Granted permissions are reported before denied ones, and all=false because audio was
        // refused.
        assertEquals(listOf("granted [$camera] all=false", "denied [$audio]"), results)
        assertFalse(CorePermissionManager.areGranted(app, listOf(camera, audio)))

        // Once everything is granted, no system request is made.
        results.clear()
        shadowOf(app).grantPermissions(audio)
        CorePermissionManager.requestRuntimePermissions(activity, listOf(camera, audio), callback)
        // The callback has already run by the time the call returns, with all=true.
        assertEquals(listOf("granted [$camera, $audio] all=true"), results)
    }
}
