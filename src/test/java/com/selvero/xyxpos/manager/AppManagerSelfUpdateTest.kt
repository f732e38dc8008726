package com.selvero.xyxpos.manager

import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.base.ComposeTestNodes
import com.selvero.xyxpos.core.download.ShadowOsRename
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.testing.FileDownloaderServices
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.selvero.xyxpos.update.R as UpdateR

/** A16: the app's self-update against the stand-in update channel, which offers manager-3.apk (1.0.2 code 3). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [ShadowOsRename::class])
class AppManagerSelfUpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stubs = File(System.getProperty("stubs.dir"))
    private val ports = Properties().apply { File(stubs, "server.properties").reader().use(::load) }

    private fun stub(path: String) = URL("http://127.0.0.1:${ports.getProperty("httpPort")}/stub/$path").readText()

    /** One frame; then, as compose-ui-test's idling does, pending Compose measure and layout. */
    private fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        fun layout(view: View) {
            if (view is RootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) layout(view.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().windowViews.forEach(::layout)
    }

    private fun awaitText(text: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (text !in ComposeTestNodes.texts()) {
            check(System.currentTimeMillis() < deadline) { "no \"$text\" in ${ComposeTestNodes.texts()}" }
            frame()
            Thread.sleep(10)
        }
    }

    @After
    fun stop() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        stub("reset")
    }

    @Test
    fun promptedUpdateRetriesAFailedDownloadThenVerifiesAndInstalls() {
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("uncaught in ${thread.name}: $error") }
        // The fixed update host is reached through the stand-in's CONNECT proxy.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", ports.getProperty("proxyPort"))
        stub("reset")
        AppManagerBackendHarness.forgetSingletons()
        // Only the update channel's entry: no catalogue apps downloading beside it.
        (URL("http://127.0.0.1:${ports.getProperty("httpPort")}/stub/catalogue").openConnection() as java.net.HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("update | manager-3.apk | optional | Faster catalogue loading.\n".toByteArray()) }
            check(responseCode == 200)
        }
        stub("fail?path=/files/apk/manager-3.apk&status=500")
        stub("throttle?bytesPerSecond=150000")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The installed app (1.0.1 code 2) is signed by the channel's release key, the update's trust anchor.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(Signature(File(stubs, "keys/release.cer").readBytes())), emptyList(), null)
        // Auto update off: the new version is offered in a dialog.
        CorePreferenceStorage.putBoolean(app, "app_manager_auto_update_enabled", false)
        // The page's downloads bind FileDownloader's service, which the run has to hand over.
        FileDownloaderServices.bind(app)

        // Created and resumed in one go, as the system does, before the check's answer is handled.
        Robolectric.buildActivity(AppManagerActivity::class.java).setup().use {
            awaitText(app.getString(R.string.manager_version_format, "1.0.2.3"))
            assertTrue(app.getString(UpdateR.string.update_has_new_version) in ComposeTestNodes.texts())
            ComposeTestNodes.click(app.getString(UpdateR.string.update_now_update_apk))
            awaitText(app.getString(R.string.manager_apk_download_failed))
            ComposeTestNodes.click(app.getString(R.string.manager_retry))
            awaitText(app.getString(R.string.manager_downloading))

            var install: Intent? = null
            val deadline = System.currentTimeMillis() + 20_000
            while (install == null) {
                check(System.currentTimeMillis() < deadline) { "no install started; ${ComposeTestNodes.texts()}" }
                frame()
                install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
            }
            assertEquals("content://${app.packageName}.fileProvider/cache/app-update/1.0.2.3/manager-3.apk", install.dataString)
            assertTrue(app.getString(R.string.manager_downloading) !in ComposeTestNodes.texts())
        }
    }
}
