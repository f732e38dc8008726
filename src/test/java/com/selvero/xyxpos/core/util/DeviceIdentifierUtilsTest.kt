/*
 * Tests how DeviceIdentifierUtils picks and keeps the device serial. A value from the system
 * service bound through SysApiManager wins and is stored as confirmed. Otherwise the serial falls
 * back to the ro.serialno property, then the Android ID, then a generated value that is kept
 * across restarts. The utility and SysApiManager are process singletons, so forgetCachedSerial and
 * freshProcess reset their fields by reflection, which ties the test to those field names. Tests
 * idle the main looper after binding so the connection's serial update runs before they read.
 */
package com.selvero.xyxpos.core.util

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.fenravel.system.sysapiservice.SysApiStandIn
import com.selvero.xyxpos.core.sysapi.SysApiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceIdentifierUtilsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Always reports the connection as current, so refreshes made with it are not discarded as
     * stale.
     */
    private val current = object : DeviceIdentifierUtils.SysApiConnectionGuard {
        override fun isCurrent() = true
    }

    /** What a process restart does: the in-memory serial is gone, the stored ones stay. */
    private fun forgetCachedSerial() {
        // Clears only the in-memory pair; whatever DeviceIdentifierUtils stored in app storage
        // survives, as it would across a process restart.
        listOf("cachedDeviceSn" to null, "cachedDeviceSnConfirmed" to false).forEach { (name, value) ->
            DeviceIdentifierUtils::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(DeviceIdentifierUtils, value)
        }
    }

    /**
     * Writes ANDROID_ID into Robolectric's secure settings for this app.
     */
    private fun androidId(value: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, value)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun freshProcess() {
        // Both are process singletons; each test gets its own application.
        forgetCachedSerial()
        // Dropping the instance makes the next getInstance create a manager for this test's
        // application.
        SysApiManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun withoutTheDeviceServiceTheSerialFallsBackToBuildSerialThenAndroidIdThenAKeptGeneratedOne() {
        ShadowSystemProperties.override("ro.serialno", "BUILD-SN-9")
        androidId("a1b2c3d4")
        // A ro.serialno value other than "unknown" takes priority over the Android ID.
        assertEquals("BUILD-SN-9", DeviceIdentifierUtils.init(app))

        forgetCachedSerial()
        // "unknown" counts as no serial, so the Android ID is used next.
        ShadowSystemProperties.override("ro.serialno", "unknown")
        assertEquals("a1b2c3d4", DeviceIdentifierUtils.awaitDeviceSn(app))
        // No service bound: the refresh keeps the fallback and confirms nothing.
        assertEquals("a1b2c3d4", DeviceIdentifierUtils.refreshAfterSysApiConnected(app, current))
        // Returns an empty string because the fallback was never confirmed, so there is nothing to
        // restore.
        assertEquals("", DeviceIdentifierUtils.restoreConfirmedDeviceSn(app))

        forgetCachedSerial()
        // With this Android ID the serial is not taken from it but generated, in the form name,
        // underscore, 16 hex digits that the regex checks.
        androidId("9774d56d682e549c")
        val generated = DeviceIdentifierUtils.getDeviceSn(app)
        assertTrue(generated, Regex("[A-Za-z0-9_.-]+_[0-9a-f]{16}").matches(generated))
        forgetCachedSerial()
        // After a restart, init returns the generated serial again rather than producing a new
        // one.
        assertEquals(generated, DeviceIdentifierUtils.init(app))
        assertEquals(generated, DeviceIdentifierUtils.cachedDeviceSn())
    }

    @Test
    fun theDeviceServiceSerialReplacesTheFallbackAndOutlivesARestart() {
        androidId("a1b2c3d4")
        assertEquals("a1b2c3d4", DeviceIdentifierUtils.init(app))
        val changes = mutableListOf<Pair<String, String>>()
        // Records every old-to-new change. The listener is removed in finally so a failing bind
        // doesn't leave it registered on the singleton.
        val listener = DeviceIdentifierUtils.DeviceSnChangedListener { old, new -> changes += old to new }
        DeviceIdentifierUtils.addDeviceSnChangedListener(listener)
        try {
            SysApiStandIn.register(app, serial = "POS-123")
            SysApiManager.getInstance(app).ensureBound()
            // The binding completes only when the main looper runs, so idle has to follow
            // ensureBound.
            idle()
        } finally {
            DeviceIdentifierUtils.removeDeviceSnChangedListener(listener)
        }
        assertEquals("POS-123", DeviceIdentifierUtils.cachedDeviceSn())
        // Exactly one change, from the Android ID fallback to the service's serial.
        assertEquals(listOf("a1b2c3d4" to "POS-123"), changes)
        // A confirmed serial isn't displaced by a value established elsewhere.
        assertEquals("POS-123", DeviceIdentifierUtils.cacheEstablishedDeviceSn("OTHER-1"))

        forgetCachedSerial()
        // The service's serial was stored as confirmed, so init returns it after a restart.
        assertEquals("POS-123", DeviceIdentifierUtils.init(app))
    }

    @Test
    fun aBlankOrStaleServiceReadKeepsTheConfirmedSerial() {
        val service = SysApiStandIn.register(app, serial = "POS-123")
        SysApiManager.getInstance(app).ensureBound()
        idle()
        assertEquals("POS-123", DeviceIdentifierUtils.cachedDeviceSn())

        // "unknown" from the service is treated as no value and doesn't replace the confirmed
        // serial.
        service.setSerialNo("unknown")
        forgetCachedSerial()
        assertEquals("POS-123", DeviceIdentifierUtils.refreshAfterSysApiConnected(app, current))

        service.setSerialNo("POS-999")
        // Reports the connection as no longer current, so the POS-999 read made through it is
        // ignored.
        val stale = object : DeviceIdentifierUtils.SysApiConnectionGuard {
            override fun isCurrent() = false
        }
        assertEquals("POS-123", DeviceIdentifierUtils.refreshAfterSysApiConnected(app, stale))
        forgetCachedSerial()
        // The confirmed serial survives the blank read, the stale read and the restart.
        assertEquals("POS-123", DeviceIdentifierUtils.restoreConfirmedDeviceSn(app))
    }
}
