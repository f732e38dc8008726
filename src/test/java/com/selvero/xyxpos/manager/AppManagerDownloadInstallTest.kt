package com.selvero.xyxpos.manager

import android.app.Application
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.download.ShadowOsRename
import com.selvero.xyxpos.manager.AppManagerBackendHarness.click
import com.selvero.xyxpos.manager.AppManagerBackendHarness.control
import com.selvero.xyxpos.manager.AppManagerBackendHarness.read
import com.selvero.xyxpos.manager.AppManagerBackendHarness.requests
import com.selvero.xyxpos.manager.AppManagerBackendHarness.waitForText
import com.selvero.xyxpos.manager.AppManagerBackendHarness.waitUntil
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A9, A10 through the main page: APK downloads from the stand-in backend, their checks and installs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [ShadowOsRename::class])
class AppManagerDownloadInstallTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val menu = 102L

    @Before
    fun setUp() = AppManagerBackendHarness.prepare(app)

    @Test
    fun apkOfAnotherSignerIsRefused() {
        val printer1 = File(AppManagerBackendHarness.apkDir, "printer-1.apk").path
        shadowOf(app.packageManager).installPackage(
            app.packageManager.getPackageArchiveInfo(printer1, PackageManager.GET_SIGNING_CERTIFICATES)!!
        )
        control("/stub/catalogue", File("stubs/server/catalogue.txt").readText()
            .replace("printer-2.apk", "printer-2-other-signer.apk").lines().filterNot { it.startsWith("update") }.joinToString("\n"))
        AppManagerBackendHarness.launch().use { page ->
            waitForText("Printer Helper")
            click(app.getString(R.string.manager_update), within = "Printer Helper")
            waitForText(app.getString(R.string.manager_apk_validation_failed))
            assertTrue(requests("printer-2-other-signer.apk") > 0)
            assertEquals(AppManagerDownloadStatus.APK_VALIDATION_FAILED, page.read { it.uiState.downloadProgress[101L]?.status })
        }
    }

    private fun installedVersion(packageName: String): Long? =
        runCatching { app.packageManager.getPackageInfo(packageName, 0).longVersionCode }.getOrNull()

    @Test
    fun downloadedApkInstallsThroughTheDeviceService() {
        AppManagerBackendHarness.bindDeviceService(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppManagerBackendHarness.downloaded(app, "menu-3.apk", "com.selvero.demo.menu", 3)
        AppManagerBackendHarness.launch().use { page ->
            waitForText(app.getString(R.string.manager_install))
            click(app.getString(R.string.manager_install), within = "Menu Board")
            waitUntil("the install") { installedVersion("com.selvero.demo.menu") == 3L }
            waitUntil("the page sees it") { page.read { it.uiState.apps.first { app -> app.id == menu }.installedVersionCode } == 3L }
        }
    }
}
