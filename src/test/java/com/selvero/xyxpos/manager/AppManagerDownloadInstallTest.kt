package com.selvero.xyxpos.manager

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.manager.AppManagerBackendHarness.click
import com.selvero.xyxpos.manager.AppManagerBackendHarness.read
import com.selvero.xyxpos.manager.AppManagerBackendHarness.waitForText
import com.selvero.xyxpos.manager.AppManagerBackendHarness.waitUntil
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A10 through the main page: a downloaded APK installs through the device system service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppManagerDownloadInstallTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val menu = 102L

    @Before
    fun setUp() = AppManagerBackendHarness.prepare(app)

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
