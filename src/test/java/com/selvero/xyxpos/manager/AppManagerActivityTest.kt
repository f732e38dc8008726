/*
 * Drives AppManagerActivity through its Compose UI under Robolectric, one scenario per test, using
 * AppManagerPage helpers to launch, click, wait on text and install fake packages. Tests that need
 * a backend open a LocalDms, launch the page and save its base URL so that later requests go
 * there; the others run with no backend answering. Device effects are checked through Robolectric
 * shadows: started intents, the package manager and toasts.
 */
package com.selvero.xyxpos.manager

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.selvero.xyxpos.core.base.ComposeTestNodes
import com.selvero.xyxpos.core.update.CoreAppUpdateEngine
import com.selvero.xyxpos.manager.AppManagerPage.activity
import com.selvero.xyxpos.manager.AppManagerPage.app
import com.selvero.xyxpos.manager.AppManagerPage.awaitText
import com.selvero.xyxpos.manager.AppManagerPage.awaitUntil
import com.selvero.xyxpos.manager.AppManagerPage.click
import com.selvero.xyxpos.manager.data.AppManagerNetworkConfig
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The main page's own jobs, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class AppManagerActivityTest {

    /**
     * Resolves a string resource against the application, so assertions compare with whatever text
     * the current configuration gives.
     */
    private fun text(id: Int) = app.getString(id)

    /** Robolectric keeps the install grant and the debuggable flag across tests. */
    @After
    fun restoreDevice() = AppManagerPage.restore()

    @Test
    fun catalogueShowsErrorWhileNoBackendAnswersAndRefreshAsksAgain() {
        AppManagerPage.launch().use { scenario ->
            awaitText(text(R.string.manager_loading_failed))
            val failure = scenario.activity().uiState.errorMessage
            // The failure message must be non-blank and actually on screen, not only held in the
            // UI state.
            assertTrue(failure.isNotBlank() && failure in ComposeTestNodes.texts())
            // The click starts a new load at once (which may fail before the click returns).
            val activity = scenario.activity()
            // Reads the private catalogJob field by reflection. The job object's identity is the
            // only sign that a new load started, because the new load can fail again before the
            // assertion runs.
            val catalogJob = AppManagerActivity::class.java.getDeclaredField("catalogJob").apply { isAccessible = true }
            val failedLoad = catalogJob.get(activity)
            // settle = false keeps the click from waiting for the UI to go idle, so the job is
            // compared right after the click.
            click(text(R.string.manager_refresh_apps), settle = false)
            assertNotSame(failedLoad, catalogJob.get(activity))
            // The failure text is checked again only after the second load ends, so it reflects
            // that load's outcome.
            awaitUntil { !activity.uiState.loading }
            awaitText(text(R.string.manager_loading_failed))
        }
    }

    @Test
    fun installedTabListsDevicePackagesMergedWithCatalogue() {
        AppManagerPage.installApp("com.example.notes", "Notes")
        // Printer is installed at versionCode 1, while the catalogue below offers 2 for the same
        // package, which is what should make Update appear; Notes exists on the device only.
        AppManagerPage.installApp("com.example.printer", "Printer", versionCode = 1)
        val catalogue = """[{"id":1,"parentId":0,"name":"Business","sort":1,"children":[],"appStores":[
            {"id":101,"typeId":1,"name":"Printer Helper","packageName":"com.example.printer","versionCode":2,
             "appVersion":"2.0","apk":"http://127.0.0.1:1/printer.apk","size":"1 MB"}]}]"""
        AppManagerPage.LocalDms(catalogue).use { dms ->
            AppManagerPage.launch(debuggable = true).use { scenario ->
                AppManagerPage.saveBaseUrl(dms.baseUrl)
                // Waits for the catalogue from LocalDms before switching tabs, so the merge has
                // both the device side and the catalogue side.
                awaitUntil { scenario.activity().uiState.apps.isNotEmpty() }
                click(text(R.string.manager_installed_short))
                val texts = ComposeTestNodes.texts()
                // Both device apps are listed; the one in the catalogue offers its newer version.
                assertTrue(texts.containsAll(listOf("Notes", "Printer", text(R.string.manager_open), text(R.string.manager_update))))
            }
        }
    }

    @Test
    fun uninstallOpensTheSystemUninstallerAndTheAppLeavesTheList() {
        AppManagerPage.installApp("com.example.notes", "Notes")
        AppManagerPage.launch().use {
            click(text(R.string.manager_installed_short))
            awaitText("Notes")
            // within = "Notes" scopes the click to the Uninstall button of the Notes row.
            AppManagerPage.click(text(R.string.manager_uninstall), within = "Notes")
            // No device service: the system's uninstall page is asked for.
            var request: Intent? = null
            // nextStartedActivity pops one intent per call, so the closure keeps the first
            // non-null one it sees.
            awaitUntil { shadowOf(app).nextStartedActivity?.also { request = it } != null }
            assertEquals(Intent.ACTION_DELETE, request?.action)
            assertEquals("package:com.example.notes", request?.dataString)
            // The user confirms there; the list follows once the package is gone.
            shadowOf(app.packageManager).removePackage("com.example.notes")
            awaitUntil { "Notes" !in ComposeTestNodes.texts() }
        }
    }

    @Test
    fun openShowsTheWaitingDialogThenStartsTheAppsLaunchIntentOrToastsWithoutOne() {
        AppManagerPage.installApp("com.example.notes", "Notes")
        val main = ComponentName("com.example.notes", "com.example.notes.MainActivity")
        AppManagerPage.launch().use {
            click(text(R.string.manager_installed_short))
            awaitText("Notes")
            val waiting = text(R.string.manager_opening_app)
            AppManagerPage.click(text(R.string.manager_open), within = "Notes")
            // The waiting dialog is checked right after the click, before the launch intent is
            // taken, because it is expected to close afterwards.
            assertTrue(waiting in ComposeTestNodes.texts())
            var started: Intent? = null
            awaitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            assertEquals(main, started?.component)
            awaitUntil { waiting !in ComposeTestNodes.texts() }
            // The launcher entry is gone by the next click: a toast says so and nothing is started.
            shadowOf(app.packageManager).removeActivity(main)
            AppManagerPage.click(text(R.string.manager_open), within = "Notes")
            awaitUntil { waiting !in ComposeTestNodes.texts() && ShadowToast.shownToastCount() > 0 }
            assertEquals(text(R.string.manager_application_startup_entry_not_found), ShadowToast.getTextOfLatestToast())
            // The earlier wait already emptied the queue, so null means the second click started
            // nothing.
            assertEquals(null, shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun deleteCachedApksSummarisesThenDeletesTheDownloadDir() {
        val dir = requireNotNull(app.getExternalFilesDir("apk"))
        // Two 2048-byte files in the download directory, one finished and one with the .temp
        // suffix.
        val apks = listOf(File(dir, "101.apk"), File(dir, "102.apk.temp"))
        apks.forEach { it.writeBytes(ByteArray(2048)) }
        AppManagerPage.launch().use {
            click(text(R.string.manager_installing_2))
            // A summary starting with the count 2 shows that the .temp file is counted along with
            // the finished APK; the rest of the text is not fixed here.
            awaitUntil { ComposeTestNodes.texts().any { it.startsWith("Apk cleanup summary 2 ") } }
            click(text(R.string.manager_delete_apks))
            // Deletion is confirmed both on disk and by the done toast; the summary is then
            // expected to recount to 0.
            awaitUntil { apks.none(File::exists) && ShadowToast.getTextOfLatestToast() == text(R.string.manager_apk_cleanup_done) }
            awaitUntil { ComposeTestNodes.texts().any { it.startsWith("Apk cleanup summary 0 ") } }
        }
    }

    @Test
    fun autoUpdateSwitchIsStoredReadBackAndChecksForAnUpdateWhenTurnedOn() {
        val label = text(R.string.manager_auto_update)
        // Matches a node whose content description contains the label and which also has a
        // toggleable state, which excludes the label's plain text node.
        fun switchState() = ComposeTestNodes.nodes().first {
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true &&
                it.config.getOrNull(SemanticsProperties.ToggleableState) != null
        }.config[SemanticsProperties.ToggleableState]
        AppManagerPage.launch().use { scenario ->
            awaitUntil { !CoreAppUpdateEngine.workInProgress.value }
            // On is the expected state on a first launch with nothing stored.
            assertEquals(ToggleableState.On, switchState())
            click(label)
            // Reads the stored setting rather than the switch, to show the click was persisted.
            assertFalse(scenario.activity().loadAutoUpdateEnabledBlocking())
        }
        // A second launch builds a new activity, so Off here can only come from the stored
        // setting.
        AppManagerPage.launch().use {
            awaitUntil { switchState() == ToggleableState.Off && !CoreAppUpdateEngine.workInProgress.value }
            val busy = CopyOnWriteArrayList<Boolean>()
            // Dispatchers.Unconfined resumes the collector in the thread that sets a new value, so
            // even a short true that is over before the click returns gets recorded; the collector
            // is cancelled right after the click.
            val watch = GlobalScope.launch(Dispatchers.Unconfined) { CoreAppUpdateEngine.workInProgress.collect { busy += it } }
            click(label)
            watch.cancel()
            // Turning it on looks for a new version at once, silently.
            assertTrue(true in busy)
            assertEquals(ToggleableState.On, switchState())
        }
    }

    @Test
    fun networkConfigSavesTheBaseUrlThatRequestsThenUse() {
        AppManagerPage.LocalDms().use { dms ->
            AppManagerPage.launch(debuggable = true).use {
                AppManagerPage.saveBaseUrl(dms.baseUrl)
                assertEquals(text(R.string.manager_network_settings_saved), ShadowToast.getTextOfLatestToast())
                assertEquals(dms.baseUrl, AppManagerNetworkConfig.defaultBaseUrl(app))
                // Seeing the catalogue path among LocalDms's requests shows that requests now go
                // to the saved base URL.
                awaitUntil { dms.paths.any { it == "/api/admin/rest/de/installableAppListTree" } }
            }
        }
    }

    @Test
    fun exitButtonFinishesThePage() {
        AppManagerPage.launch().use { scenario ->
            val activity = scenario.activity()
            click(text(R.string.manager_exit))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun failedManualUpdateCheckIsToldInAToast() {
        AppManagerPage.launch().use {
            // Lets any start-up update check finish first, so the toast awaited below comes from
            // the manual check.
            awaitUntil { !CoreAppUpdateEngine.workInProgress.value }
            click(text(R.string.manager_installed_short))
            click(text(com.selvero.xyxpos.corebase.R.string.core_common_check_updates))
            awaitUntil { ShadowToast.shownToastCount() > 0 }
            // With no backend the check is expected to fail; only a non-blank toast is required,
            // not its wording.
            assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
        }
    }
}

/**
 * runBlocking lets the test thread call the suspend loadAutoUpdateEnabled and get the stored flag
 * synchronously.
 */
private fun AppManagerActivity.loadAutoUpdateEnabledBlocking(): Boolean =
    kotlinx.coroutines.runBlocking { loadAutoUpdateEnabled() }
