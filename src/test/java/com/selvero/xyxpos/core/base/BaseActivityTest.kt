/*
 * Runs a real BaseActivity subclass under Robolectric and checks what every page gets from the
 * base class without writing it itself: the themed design width, window metrics that shrink when
 * the bottom is covered, hidden navigation, recreation on a language change, scanner key routing,
 * prominent notices and the low-storage warning. Each test opens pages through open(), which
 * records the controller so closePages can destroy it afterwards, and drives the paused main
 * looper with idle() so posted Compose work runs. Screen content is read back through
 * ComposeTestNodes. The managers used here are process-wide objects, so every listener a test adds
 * is removed before the test ends.
 */
package com.selvero.xyxpos.core.base

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.View
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.corebase.R
import java.io.IOException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseActivityTest {
    /** A page as the app writes one: only ScreenContent, in a theme sized for a 960 dp design. */
    class TestPage : BaseActivity() {
        /**
         * The test expects this value to come back as LocalComposeAutoSize's designWidthDp, which
         * shows that the base class hands the page's own width to the theme.
         */
        override val designWidthDp = 960f
        /**
         * This field and the next are written during composition so the test can read what the
         * page saw; both stay 0 until the first composition.
         */
        var themeDesignWidthDp = 0f
        var contentHeightDp = 0f

        @Composable
        override fun ScreenContent() {
            themeDesignWidthDp = LocalComposeAutoSize.current.designWidthDp
            contentHeightDp = LocalComposeWindowMetrics.current.availableHeight.value
            Text("Page body")
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every controller that open() returns, so closePages can tear down the ones still alive.
     */
    private val pages = mutableListOf<ActivityController<TestPage>>()

    /**
     * setup() runs create, start and resume and attaches the window; the idle() that follows runs
     * the posted first composition before the test reads anything.
     */
    private fun open(): ActivityController<TestPage> =
        Robolectric.buildActivity(TestPage::class.java).setup().also { pages += it; idle() }

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due; the default of
     * 0 runs only tasks that are already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @After
    fun closePages() {
        // Pages left open would keep their language listener in the process-wide manager.
        pages.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Compose's main-thread dispatcher waits for a frame it has posted; one the sandbox drops
        // between tests would stall every later composition.
        idle(100)
    }

    @Test
    fun contentShowsInTheThemeAndShrinksByTheCoveredBottom() {
        val page = open().get()
        val decor = page.window.decorView
        val density = page.resources.displayMetrics.density
        assertTrue("Page body" in ComposeTestNodes.texts())
        assertEquals(960f, page.themeDesignWidthDp)
        // With nothing covering the bottom, the content height is the whole decor height in dp;
        // the 0.5 dp tolerance absorbs rounding from the px-to-dp division.
        assertEquals(decor.height / density, page.contentHeightDp, 0.5f)
        // The base class sets hide-navigation on the decor view.
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)

        // The visible frame ends 40 px above the window (a bar the page must stay out of).
        ShadowDisplay.getDefaultDisplay().let { shadowOf(it) }.setHeight(decor.height - 40)
        // The relayout and 50 ms idle let the smaller display height reach the page's window
        // metrics.
        decor.requestLayout()
        idle(50)
        // Robolectric lays the window out but doesn't draw it; Compose measures when drawn.
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        // For example, a 1000 px decor at density 2 gives (1000 - 40) / 2 = 480 dp instead of 500
        // dp.
        assertEquals((decor.height - 40) / density, page.contentHeightDp, 0.5f)
    }

    @Test
    fun languageChangeRecreatesThePageInTheNewLocale() {
        val controller = open()
        val first = controller.get()
        // The page's language listener reacts to this by recreating the activity, so the
        // controller then holds a new instance.
        LanguageManager.applyLanguage(app, AppLanguage.FRENCH)
        idle()
        val second = controller.get()
        // A different instance shows that the page was recreated rather than only reconfigured.
        assertNotSame(first, second)
        assertTrue(first.isDestroyed)
        assertEquals("fr", second.resources.configuration.locales[0].language)
        assertTrue("Page body" in ComposeTestNodes.texts())
    }

    @Test
    fun scannerKeysGoToTheListenerInsteadOfThePage() {
        val page = open().get()
        val scans = mutableListOf<String>()
        val listener = object : CoreScannerInputManager.Listener {
            override fun onScanResult(result: String) { scans += result }
        }
        CoreScannerInputManager.addListener(listener)
        try {
            // getEvents turns each character into key down and up events, and the trailing newline
            // becomes Enter, which ends the scan.
            val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("ab12\n".toCharArray())
            // Every event must be consumed by the page, so none of them reaches the page's own
            // handling.
            assertTrue(events.all { page.dispatchKeyEvent(it) })
        } finally {
            CoreScannerInputManager.removeListener(listener)
        }
        // The listener gets the scanned text without the Enter that ended it.
        assertEquals(listOf("ab12"), scans)
    }

    /** The notice host's delay() waits on real time, its timing reads the looper's clock: both pass. */
    private fun settle() = repeat(40) { idle(10); Thread.sleep(10) }

    @Test
    fun noticesAndTheStorageWarningShowOnTheResumedPage() {
        val controller = open()
        // showError returns a handle that dismiss later uses to remove that notice.
        val shown = CoreProminentNoticeManager.showError("Printer offline")
        settle()
        assertTrue("Printer offline" in ComposeTestNodes.texts())
        CoreProminentNoticeManager.dismiss(shown)
        idle(50)
        assertFalse("Printer offline" in ComposeTestNodes.texts())

        // A paused page hosts no notice.
        controller.pause()
        val hidden = CoreProminentNoticeManager.showInfo("While paused")
        settle()
        assertFalse("While paused" in ComposeTestNodes.texts())
        CoreProminentNoticeManager.dismiss(hidden)
        // Resuming makes the page the host again before the storage warning is raised.
        controller.resume()

        // Stamps the periodic disk check, so the page's own first-frame check can't clear the warning.
        CoreStorageSpaceMonitor.checkAndNotifyIfStale(app, "test")
        CoreStorageSpaceMonitor.notifyLowSpace(null, "test", IOException("write failed: ENOSPC (No space left on device)"))
        idle()
        val title = app.getString(R.string.core_base_free_up_device_storage_to_continue)
        assertTrue(title in ComposeTestNodes.texts())
        // Pressing the dialog's OK button must clear the monitor's warning state and remove the
        // dialog.
        ComposeTestNodes.click(app.getString(android.R.string.ok))
        assertEquals(null, CoreStorageSpaceMonitor.warningState.value)
        assertFalse(title in ComposeTestNodes.texts())
    }
}
