package com.selvero.xyxpos.core.ui.notice

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.storage.CoreStorageSpaceDialog
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.ui.dialog.ComposeHarness
import com.selvero.xyxpos.corebase.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Prominent notices and the storage warning, each through its host as BaseActivity places it. */
@RunWith(RobolectricTestRunner::class)
// Own sandbox: Compose state left in the shared one by earlier test classes stops flow collection.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class CoreNoticeAndStorageTest {
    private lateinit var ui: ComposeHarness

    @After
    fun close() = ui.close()

    @Test
    fun prominentNoticeShowsOnTheActiveHostDropsARepeatAndHidesAfterItsDuration() {
        ui = ComposeHarness.launch { CoreProminentNoticeHost(hostId = "main") }
        CoreProminentNoticeManager.activateHost("main")
        val id = CoreProminentNoticeManager.showError("Printer offline", durationMillis = 1_000L)
        assertTrue(ui.waitUntil(2_000) { ui.has("Printer offline") })
        assertEquals(id, CoreProminentNoticeManager.showError("Printer offline")) // within 500 ms: same notice
        assertTrue(ui.waitUntil(3_000) { !ui.has("Printer offline") })
        assertNull(CoreProminentNoticeManager.noticeState.value)
        CoreProminentNoticeManager.deactivateHost("main")
    }

    @Test
    fun lowFreeSpaceRaisesTheWarningWhoseDialogShowsAndDismisses() {
        ui = ComposeHarness.launch {
            val warning by CoreStorageSpaceMonitor.warningState.collectAsStateWithLifecycle()
            warning?.let { event ->
                CoreStorageSpaceDialog(warning = event, onDismiss = { CoreStorageSpaceMonitor.dismissWarning(event.id) })
            }
        }
        // Warnings are throttled for 30 s from the clock's start (the monitor's last-warning time starts at 0).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        // Every real disk has less free space than this threshold.
        assertTrue(CoreStorageSpaceMonitor.checkAndNotify(ui.activity, "test", thresholdBytes = Long.MAX_VALUE))
        ui.idle(100)
        assertTrue(ui.has(ui.activity.getString(R.string.core_base_orders_settings_and_logs_may_not_save)))
        ui.click(ui.activity.getString(android.R.string.ok))
        assertNull(CoreStorageSpaceMonitor.warningState.value)
        assertFalse(ui.has(ui.activity.getString(R.string.core_base_orders_settings_and_logs_may_not_save)))
    }
}
