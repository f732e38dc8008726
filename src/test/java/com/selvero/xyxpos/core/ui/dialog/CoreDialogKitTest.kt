/*
 * Exercises the core dialog kit through ComposeHarness. Each test launches composables, or builds
 * a view-based dialog on the harness activity, then finds nodes by text, test tag or semantics,
 * taps them or presses back, and checks which callbacks ran. Tests that switch between dialogs
 * keep the choice in a mutableStateOf read inside the composition, so assigning it and idling
 * recomposes the activity and its dialog windows. The qualifiers fix density 1, so dp values in
 * the configs and pixel bounds in root coordinates are the same numbers.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selvero.xyxpos.corebase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The dialog kit as callers use it (landscape 1280x800 dp at density 1). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class CoreDialogKitTest {
    private lateinit var ui: ComposeHarness

    /**
     * Runs after every test, so dialogs and the activity from one test are gone before the next
     * one launches.
     */
    @After
    fun close() = ui.close()

    @Test
    fun baseDialogTakesConfiguredWidthCappedByWindowAndDismissesAsConfigured() {
        // Counts onDismissRequest calls. Nothing here removes the dialog when it is dismissed, so
        // it stays composed and later taps still reach it.
        var dismissals = 0
        // Held in state so the reassignment below recomposes the same BaseDialog with the new
        // config instead of launching a new one.
        var config by mutableStateOf(BaseDialogConfig(maxWidth = 400f, dismissOnClickOutside = true))
        ui = ComposeHarness.launch {
            BaseDialog(onDismissRequest = { dismissals++ }, config = config) {
                Box(Modifier.fillMaxWidth().testTag("panel")) { Text("Body") }
            }
        }
        // The 400 cap is below the 1280-wide window, so the cap applies as given; fillMaxWidth
        // makes the tagged Box as wide as the panel allows.
        assertEquals(400f, ui.tagged("panel").boundsInRoot.width, 0.5f)
        // tapAt defaults to the last compose root found, which is the dialog's window because it
        // is searched after the activity's decor view.
        ui.tapAt(5f, 5f) // on the scrim, outside the panel
        assertEquals(1, dismissals)
        ui.click("Body") // inside the panel: consumed, no dismissal
        assertEquals(1, dismissals)
        ui.back()
        // Back goes to onDismissRequest rather than to the activity, taking the count from 1 to 2.
        assertEquals(2, dismissals)

        // Wider than the window: capped at 1280 - 2 x 32 margin; outside tap and back do nothing.
        config = BaseDialogConfig(maxWidth = 2000f, dismissOnBack = false)
        // Gives the state write time to recompose and relayout the dialog window before its bounds
        // are read.
        ui.idle(100)
        assertEquals(1216f, ui.tagged("panel").boundsInRoot.width, 0.5f)
        // The second config leaves dismissOnClickOutside at its default, and the count staying at
        // 2 shows that this default ignores outside taps.
        ui.tapAt(5f, 5f)
        ui.back()
        assertEquals(2, dismissals)
        // isFinishing stays false, which shows the back press was not passed on to the activity
        // either.
        assertFalse(ui.activity.isFinishing)
    }

    @Test
    fun alertFormAndPermissionPromptDialogsReachTheirCallbacks() {
        // Records each callback in the order it fires, so the final assertion checks both which
        // callbacks ran and their sequence.
        val calls = mutableListOf<String>()
        // Selects the dialog to compose. Changing it drops the previous dialog from the
        // composition and closes its window.
        var which by mutableStateOf("alert")
        ui = ComposeHarness.launch {
            when (which) {
                "alert" -> CoreAlertDialog(
                    onDismissRequest = { calls += "alert-dismiss" },
                    confirmButton = { androidx.compose.material3.TextButton(onClick = { calls += "alert-ok" }) { Text("OK") } },
                    title = { Text("Alert title") },
                    text = { Text("Alert text") },
                )
                "form" -> CoreFormDialog(onDismissRequest = { calls += "form-dismiss" }, maxWidth = 620f) { Text("Form body") }
                "prompt" -> CorePermissionPromptDialog(
                    title = "Allow installs", message = "Needed to update", confirmText = "Open", dismissText = "Later",
                    onConfirm = { calls += "prompt-confirm" }, onDismiss = { calls += "prompt-dismiss" },
                )
            }
        }
        assertTrue(ui.has("Alert title") && ui.has("Alert text"))
        // Only the button's own onClick runs; onDismissRequest is not called, which is why the
        // list has no alert-dismiss entry.
        ui.click("OK")

        which = "form"
        ui.idle(100)
        assertTrue(ui.has("Form body"))
        // The outside tap and the back press both reach onDismissRequest, which gives the two
        // form-dismiss entries.
        ui.tapAt(5f, 5f)
        ui.back()

        which = "prompt"
        ui.idle(100)
        assertTrue(ui.has("Allow installs") && ui.has("Needed to update"))
        ui.click("Open")
        // The close control's label comes from a string resource, read through the activity so it
        // matches what is on screen.
        ui.click(ui.activity.getString(R.string.core_base_close))
        // The dismiss button and the close control both call onDismiss, hence two prompt-dismiss
        // entries. The prompt stays composed between the clicks because no callback changes which
        // dialog is shown.
        ui.click("Later")
        assertEquals(
            listOf("alert-ok", "form-dismiss", "form-dismiss", "prompt-confirm", "prompt-dismiss", "prompt-dismiss"),
            calls,
        )
    }

    @Test
    fun masterRiskAndBlockingLoadingDialogsIgnoreOutsideTapAndBack() {
        val calls = mutableListOf<String>()
        var single by mutableStateOf(false)
        ui = ComposeHarness.launch {
            CoreMasterRiskDialog(message = "Risky", onConfirm = { calls += "confirm" }, onDismiss = { calls += "dismiss" }, singleButton = single)
            // Both dialogs are composed at once, each in its own window. has() searches every
            // shown window, so both messages are found.
            CoreBlockingLoadingDialog(message = "Working")
        }
        assertTrue(ui.has("Risky") && ui.has("Working"))
        ui.tapAt(5f, 5f)
        ui.back()
        // Checking isFinishing guards against the back press falling through to the activity. The
        // empty calls list shows that neither dialog took the outside tap or the back press.
        assertFalse(ui.activity.isFinishing)
        assertTrue(calls.isEmpty())
        // Cancel maps to onDismiss and confirm maps to onConfirm, giving "dismiss" and then
        // "confirm".
        ui.click(ui.activity.getString(R.string.core_action_cancel))
        ui.click(ui.activity.getString(R.string.core_action_confirm))

        // In single-button mode the cancel button is gone, and the got-it button calls onConfirm,
        // which adds the second "confirm".
        single = true
        ui.idle(100)
        assertFalse(ui.has(ui.activity.getString(R.string.core_action_cancel)))
        ui.click(ui.activity.getString(R.string.core_base_got_it))
        assertEquals(listOf("dismiss", "confirm", "confirm"), calls)
    }

    @Test
    fun passwordKeypadTakesDigitsUpToLengthClearAndDelete() {
        // The test owns the password state; the dialog only displays it and reports keypad
        // presses.
        var password by mutableStateOf("")
        var dismissed = false
        ui = ComposeHarness.launch {
            CorePasswordInputDialog(
                title = "Admin password",
                password = password,
                onDigitClick = { password += it },
                onDeleteClick = { password = password.dropLast(1) },
                onClearClick = { password = "" },
                onDismiss = { dismissed = true },
                length = 4,
            )
        }
        assertTrue(ui.has("Admin password") && ui.has(ui.activity.getString(R.string.core_base_enter_password_to_authorize)))
        // onDigitClick appends without checking length, so dropping the fifth digit shows the
        // dialog stops calling it once the password has 4 characters.
        listOf("1", "2", "3", "0", "9").forEach(ui::click) // the fifth digit is past the length
        assertEquals("1230", password)
        // Delete removes one trailing character: "1230" becomes "123".
        ui.click(ui.activity.getString(R.string.core_base_delete))
        assertEquals("123", password)
        ui.click(ui.activity.getString(R.string.core_base_clear))
        assertEquals("", password)
        ui.click("7")
        assertEquals("7", password)
        ui.back()
        assertTrue(dismissed)
    }

    @Test
    fun actionDialogShowsProgressRunsActionsAndKeepsBackFromCancelling() {
        // Launches empty content only to get an activity that can host the view-based dialog.
        ui = ComposeHarness.launch {}
        var retried = false
        val dialog = CoreActionDialog(ui.activity, "Install", "Retry the install?", true)
        dialog.setActions(listOf(CoreDialogAction("Later", {}), CoreDialogAction("Retry", { retried = true }, true)))
        // 50 of 200 should appear below as ProgressBarRangeInfo current 0.25, the result of
        // 50/200.
        dialog.setProgress(50, 200)
        dialog.show()
        ui.idle(100)
        assertTrue(ui.has("Install") && ui.has("Retry the install?") && ui.has("Later"))
        // firstOf returns the first non-null pick across the nodes of every window, here the range
        // info of the progress indicator.
        val progress = ui.firstOf { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }
        assertEquals(0.25f, progress!!.current, 0.001f)
        // Called directly on the dialog because the harness's back() goes to the activity's
        // dispatcher, not to the dialog.
        dialog.onBackPressed()
        ui.idle(50)
        assertTrue(dialog.isShowing)
        // Running the Retry action also dismisses the dialog.
        ui.click("Retry")
        assertTrue(retried)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun viewWindowCapsItsWidthWithinTheHost() {
        ui = ComposeHarness.launch {}
        // 400 fits inside the host, so the window attributes keep the width as requested.
        val narrow = CoreDialogViewWindow(ui.activity, 400).apply { setContentView(android.view.View(context)); show() }
        assertEquals(400, narrow.window!!.attributes.width)
        narrow.dismiss()
        val wide = CoreDialogViewWindow(ui.activity, 2000).apply { setContentView(android.view.View(context)); show() }
        // 2000 is wider than the host, so the width becomes the activity's decor width minus 40.
        assertEquals(ui.activity.window.decorView.width - 40, wide.window!!.attributes.width)
        // The wide dialog is still showing here; the harness's close() dismisses it after the
        // test.
        assertNotNull(ShadowDialog.getLatestDialog())
    }
}
