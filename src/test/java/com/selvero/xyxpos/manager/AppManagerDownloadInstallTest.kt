/*
 * Exercises the download and install paths of the main page against the local backend prepared by
 * AppManagerPage.prepare, with ShadowOsRename installed for every test. Each test steers the
 * server through control() or catalogue() and clicks a row's button. It then watches
 * uiState.downloadProgress, keyed by catalogue id, along with the texts shown and the shadow
 * package manager. The install-permission grant is reset after each test because Robolectric keeps
 * it.
 */
package com.selvero.xyxpos.manager

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.download.ShadowOsRename
import com.selvero.xyxpos.manager.AppManagerPage.awaitText
import com.selvero.xyxpos.manager.AppManagerPage.awaitUntil
import com.selvero.xyxpos.manager.AppManagerPage.click
import com.selvero.xyxpos.manager.AppManagerPage.control
import com.selvero.xyxpos.manager.AppManagerPage.read
import com.selvero.xyxpos.manager.AppManagerPage.requests
import com.selvero.xyxpos.manager.AppManagerPage.texts
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import com.selvero.xyxpos.testing.FileDownloaderServices
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Through the main page: APK downloads from the stand-in backend, their checks and installs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [ShadowOsRename::class])
class AppManagerDownloadInstallTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Catalogue ids of Menu Board and of the app listed under Device; downloadProgress and apps
     * are keyed by these.
     */
    private val menu = 102L
    private val kiosk = 201L

    @Before
    fun setUp() = AppManagerPage.prepare(app)

    @After
    fun tearDown() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    private fun installedVersion(packageName: String): Long? =
        runCatching { app.packageManager.getPackageInfo(packageName, 0).longVersionCode }.getOrNull()

    @Test
    fun downloadShowsProgressPausesKeepsItsTaskAcrossARestartFailsAndRetriesToAVerifiedFile() {
        // Slows the APK download so that progress and the pause can be seen before it ends.
        control("/stub/throttle?bytesPerSecond=20000")
        AppManagerPage.launchMainPage().use { page ->
            awaitText("Menu Board")
            click(app.getString(R.string.manager_download), within = "Menu Board")
            // The elvis operator treats a missing entry as 0, so the wait keeps polling until the
            // first bytes arrive.
            awaitUntil("progress") { page.read { it.uiState.downloadProgress[menu] }?.downloadedBytes ?: 0L > 0L }
            awaitText(app.getString(R.string.manager_downloading))
            // Expects a percentage text such as 42% and a size pair such as 1.2 MB / 3 MB.
            awaitUntil("progress texts") { texts().let { t -> t.any { Regex("\\d+%").matches(it) } && t.any { Regex("\\d.* / \\d.*").matches(it) } } }
            click(app.getString(R.string.manager_pause), within = "Menu Board")
            awaitText(app.getString(R.string.manager_download_paused))
            // The old process's download thread is gone before the new one continues the download.
            awaitUntil("the paused download's thread ends") { FileDownloaderServices.downloadsIdle() }
        }
        // A new process: the page and the download coordinator start again from what was stored.
        AppManagerPage.forgetSingletons()
        AppManagerPage.launchMainPage().use { page ->
            awaitText(app.getString(R.string.manager_download_paused))
            val paused = page.read { it.uiState.downloadProgress[menu] }!!
            assertEquals(AppManagerDownloadStatus.PAUSED, paused.status)
            // The download is partial: at least one byte and fewer than the full length of
            // menu-3.apk.
            assertTrue(paused.downloadedBytes in 1 until File(AppManagerPage.apkDir, "menu-3.apk").length())

            // The next three requests for that APK answer 500, and Continue is expected to end in
            // FAILED rather than get past them.
            control("/stub/fail?path=/files/apk/menu-3.apk&status=500&count=3")
            click(app.getString(R.string.manager_continue), within = "Menu Board")
            awaitText(app.getString(R.string.manager_apk_download_failed))
            assertEquals(AppManagerDownloadStatus.FAILED, page.read { it.uiState.downloadProgress[menu]?.status })

            control("/stub/throttle?bytesPerSecond=0")
            click(app.getString(R.string.manager_retry), within = "Menu Board")
            // After Retry the download must complete; the stored name joins the package name and
            // version code 3.
            awaitText(app.getString(R.string.manager_install))
            assertEquals(AppManagerDownloadStatus.COMPLETED, page.read { it.uiState.downloadProgress[menu]?.status })
            assertTrue(File(app.getExternalFilesDir("apk"), "com.selvero.demo.menu_3.apk").exists())
        }
    }

    @Test
    fun apkOfAnotherSignerIsRefused() {
        val printer1 = File(AppManagerPage.apkDir, "printer-1.apk").path
        // The device holds printer-1's signatures, so an update signed by another key should be
        // downloaded and then refused.
        shadowOf(app.packageManager).installPackage(
            app.packageManager.getPackageArchiveInfo(printer1, PackageManager.GET_SIGNING_CERTIFICATES)!!
        )
        AppManagerPage.catalogue { it.replace("printer-2.apk", "printer-2-other-signer.apk") }
        AppManagerPage.launchMainPage().use { page ->
            awaitText("Printer Helper")
            click(app.getString(R.string.manager_update), within = "Printer Helper")
            awaitText(app.getString(R.string.manager_apk_validation_failed))
            // The refusal comes after the download, not before it: the other signer's APK was
            // requested.
            assertTrue(requests("printer-2-other-signer.apk") > 0)
            assertEquals(AppManagerDownloadStatus.APK_VALIDATION_FAILED, page.read { it.uiState.downloadProgress[101L]?.status })
        }
    }

    @Test
    fun downloadedApkInstallsThroughTheDeviceServiceAndOpens() {
        // Binding the device service and granting installs lets the install run through that
        // service. downloaded() seeds a finished menu-3.apk so that Install shows at once.
        AppManagerPage.bindDeviceService(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppManagerPage.downloaded(app, "menu-3.apk", "com.selvero.demo.menu", 3)
        AppManagerPage.launchMainPage().use { page ->
            awaitText(app.getString(R.string.manager_install))
            click(app.getString(R.string.manager_install), within = "Menu Board")
            awaitUntil("the install") { installedVersion("com.selvero.demo.menu") == 3L }
            // The page is expected to pick up version 3 by itself after the install, with no
            // refresh.
            awaitUntil("the page sees it") { page.read { it.uiState.apps.first { app -> app.id == menu }.installedVersionCode } == 3L }
            // The device registered the APK's launcher activity, so the page offers Open and starts it.
            awaitText(app.getString(R.string.manager_open))
            click(app.getString(R.string.manager_open), within = "Menu Board")
            var started: Intent? = null
            awaitUntil("the app started") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            assertEquals(ComponentName("com.selvero.demo.menu", "com.selvero.demo.menu.MainActivity"), started?.component)
        }
    }

    @Test
    fun catalogueAppMarkedAutoDownloadsAndInstallsByItself() {
        // auto = true marks the catalogue app for automatic download, so no click is needed to
        // start it.
        AppManagerPage.catalogue(auto = true)
        AppManagerPage.bindDeviceService(app)
        AppManagerPage.launchMainPage().use { page ->
            awaitUntil("the automatic install") { installedVersion("com.selvero.demo.kiosk") == 5L }
            assertTrue(requests("kiosk-5.apk") > 0)
            // Once confirmed, its download task goes; the page shows the app installed when it next reads the device.
            awaitUntil("the task cleared") { page.read { it.uiState.downloadProgress[kiosk] } == null }
            click("Device")
            // Here the installed version is checked after opening the Device tab and refreshing,
            // which makes the page read the device again.
            click(app.getString(R.string.manager_refresh_apps))
            awaitUntil("the page sees it") { page.read { it.uiState.apps.first { app -> app.id == kiosk }.installedVersionCode } == 5L }
        }
    }
}
