/*
 * Checks two composable hosts against the global state objects they observe. The first is the
 * master connection window, shown while the connection is blocked or the versions differ, with a
 * recovery action on a POS. The second is the offline device notice, which lists a disconnected
 * device until it reconnects. Tests change state through CoreMasterConnection and
 * CoreOfflineDeviceNotices, idle the harness, then look for strings. openDeviceList is replaced by
 * a lambda that records the activity it receives.
 */
package com.selvero.xyxpos.core.ui.device

import android.app.Activity
import android.app.Application
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices
import com.selvero.xyxpos.core.ui.dialog.ComposeHarness
import com.selvero.xyxpos.corebase.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The master connection window and offline device notices follow their state objects. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: Compose state left in the shared one by earlier test classes stops flow collection.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class CoreDeviceNoticeTest {
    /**
     * Each test launches its own harness, and close() expects one to have been launched.
     */
    private lateinit var ui: ComposeHarness
    private val opened = mutableListOf<Activity>()

    @After
    fun close() {
        // This state is global, so it is reset here so that the next test starts with no window or
        // notice showing.
        CoreMasterConnection.update(blocked = false, isPos = false)
        CoreOfflineDeviceNotices.clear()
        CoreMasterConnection.openDeviceList = null
        ui.close()
    }

    @Test
    fun masterConnectionWindowShowsWhileBlockedAndOffersRecoveryOnPos() {
        CoreMasterConnection.openDeviceList = { opened += it }
        // allowRecovery enables the set-new action this test clicks.
        ui = ComposeHarness.launch { CoreMasterConnectionHost(activity = LocalContext.current as Activity, allowRecovery = true) }
        val s = { id: Int -> ui.activity.getString(id) }
        CoreMasterConnection.update(blocked = true, isPos = true)
        ui.idle(100)
        assertTrue(ui.has(s(R.string.core_master_connecting)) && ui.has(s(R.string.core_master_network_hint)))
        ui.click(s(R.string.core_master_set_new))
        // The recovery action passed the host's activity to openDeviceList exactly once.
        assertEquals(listOf<Activity>(ui.activity), opened)

        // A master on another version blocks with both versions shown.
        CoreMasterConnection.update(blocked = false, isPos = true, localVersion = "2.0", masterVersion = "1.0")
        ui.idle(100)
        assertTrue(ui.has(s(R.string.core_master_version_mismatch)) && ui.has(ui.activity.getString(R.string.core_master_versions_format, "2.0", "1.0")))

        // With no versions passed, the mismatch message goes away.
        CoreMasterConnection.update(blocked = false, isPos = true)
        ui.idle(100)
        assertFalse(ui.has(s(R.string.core_master_version_mismatch)))
    }

    @Test
    fun offlineDeviceNoticeAppearsOpensTheDeviceListAndGoesOnReconnect() {
        CoreMasterConnection.openDeviceList = { opened += it }
        ui = ComposeHarness.launch { CoreOfflineDeviceNoticeHost(LocalContext.current as Activity) }
        // Serial, display name and device type; the notice shows SUB_DEVICE as KDS.
        CoreOfflineDeviceNotices.disconnected("sn-1", "Kitchen screen", "SUB_DEVICE")
        ui.idle(100)
        assertTrue(ui.has("Kitchen screen") && ui.has("KDS") && ui.has(ui.activity.getString(R.string.core_master_offline_status)))
        // The status word leaves the name its row: laid out on one line, not a letter a line.
        assertTrue(ui.node("Kitchen screen").boundsInRoot.let { it.width > it.height })
        ui.click(ui.activity.getString(R.string.core_offline_device_view))
        // The view action opens the device list once.
        assertEquals(1, opened.size)
        // Reconnecting the same serial removes its row.
        CoreOfflineDeviceNotices.connected("sn-1")
        ui.idle(100)
        assertFalse(ui.has("Kitchen screen"))
    }
}
