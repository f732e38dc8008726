/*
 * Exercises the system API helpers under Robolectric in two situations. With a device service
 * registered, install, uninstall, serial number, power and display calls go through that service.
 * With no service, the helpers fall back to platform settings and system pages. Each test binds
 * the shared manager and idles the main looper before checking availability, so that work posted
 * to the looper has run. Install and uninstall outcomes land in results through the callbacks
 * below, and the tests compare that list after idling again.
 */
package com.selvero.xyxpos.core.sysapi

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.fenravel.system.sysapiservice.SysApiStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysApiHelpersTest {
    /**
     * Robolectric's application for this test; the helpers, the manager and apk() all use it.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Ordered log of callback outcomes. Tests assert on the whole list, so each outcome must
     * append exactly one entry.
     */
    private val results = mutableListOf<String>()
    /**
     * onFailure keeps the error text so a test can match on the "install failed" prefix;
     * onUnconfirmed drops it.
     */
    private val install = object : SysApiAppHelper.InstallCallback {
        override fun onSuccess() { results += "installed" }
        override fun onFailure(error: String) { results += "install failed: $error" }
        override fun onUnconfirmed(error: String) { results += "install unconfirmed" }
    }
    /**
     * Same scheme as install, with an "uninstall" prefix so the two kinds of outcome stay apart in
     * results.
     */
    private val uninstall = object : SysApiAppHelper.UninstallCallback {
        override fun onSuccess() { results += "uninstalled" }
        override fun onFailure(error: String) { results += "uninstall failed: $error" }
        override fun onUnconfirmed(error: String) { results += "uninstall unconfirmed" }
    }

    /**
     * Reflection on the private field named instance. If that field in SysApiManager is renamed,
     * every test here fails with NoSuchFieldException.
     */
    @Before
    fun forgetManagerOfPreviousTest() {
        // The manager is a process singleton; each test gets its own application.
        SysApiManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Writes 16 zero bytes to the cache dir and tells the shadow package manager what archive info
     * to report for that path, so code that parses the file sees this package name and version.
     * Both the deprecated int and the long version codes are set, so either getter agrees.
     * Example: apk("com.example.menu", 3) returns <cacheDir>/com.example.menu.apk, which reports
     * version 3.
     */
    private fun apk(packageName: String, versionCode: Int): String {
        val file = File(app.cacheDir, "$packageName.apk").apply { writeBytes(ByteArray(16)) }
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, PackageInfo().apply {
            this.packageName = packageName
            @Suppress("DEPRECATION")
            this.versionCode = versionCode
            longVersionCode = versionCode.toLong()
        })
        return file.path
    }

    /**
     * Runs everything queued on the paused main looper; callbacks posted there only fire after
     * this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun callsGoThroughTheDeviceService() {
        // Registers a device service that reports serial POS-123; the returned object is later
        // read for the power commands it received.
        val service = SysApiStandIn.register(app, serial = "POS-123")
        SysApiManager.getInstance(app).ensureBound()
        idle()
        assertTrue(SysApiAppHelper.isSysApiAvailable(app))
        assertEquals("POS-123", SysApiDeviceHelper.getSerialNo(app))

        SysApiAppHelper.installApp(app, apk("com.example.menu", 3), install)
        idle()
        // The installed package reports the version set in apk(), so the package manager really
        // received the install.
        assertEquals(3L, app.packageManager.getPackageInfo("com.example.menu", 0).longVersionCode)
        SysApiAppHelper.uninstallApp(app, "com.example.menu", uninstall)
        idle()
        // One entry per call and in call order, so no unconfirmed or failure outcome slipped in.
        assertEquals(listOf("installed", "uninstalled"), results)
        assertTrue(app.packageManager.getInstalledPackages(0).none { it.packageName == "com.example.menu" })

        assertTrue(SysApiPowerHelper.reboot(app))
        assertTrue(SysApiPowerHelper.shutdown(app, true))
        // The service records power commands in the order they were called.
        assertEquals(listOf("reboot", "shutdown"), service.powerCommands)
        assertTrue(SysApiDisplayHelper.setScreenBrightness(app, 40))
        // The percentage is scaled to the 0..255 system range with integer division: 40 * 255 /
        // 100 = 102.
        assertEquals(40 * 255 / 100, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        SysApiDisplayHelper.setScreenOn(app, false)
        assertFalse(SysApiDisplayHelper.getScreenOn(app))
    }

    @Test
    fun withoutTheServiceHelpersFallBack() {
        // No service is registered here, so after idling the manager reports it unavailable.
        SysApiManager.getInstance(app).ensureBound()
        idle()
        assertFalse(SysApiAppHelper.isSysApiAvailable(app))
        // The serial number has no fallback and comes back null.
        assertNull(SysApiDeviceHelper.getSerialNo(app))
        assertTrue(SysApiDisplayHelper.setScreenBrightness(app, 40))
        // Brightness is written through system settings, and reading it back as a percentage
        // yields 40 again.
        assertEquals(40, SysApiDisplayHelper.getScreenBrightnessPercentage(app))

        // No install permission: the settings page opens and the install fails.
        SysApiAppHelper.installApp(app, apk("com.example.menu", 3), install)
        idle()
        // single() also checks that exactly one outcome was reported.
        assertTrue(results.single().startsWith("install failed"))
        // nextStartedActivity pops the oldest started intent, which is the one the install attempt
        // launched.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Uninstall falls back to the system confirmation page.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.kds" })
        // The package was added to the shadow manager first so the uninstall has a target; without
        // the service the helper starts ACTION_DELETE.
        SysApiAppHelper.uninstallApp(app, "com.example.kds", uninstall)
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).nextStartedActivity.action)
    }
}
