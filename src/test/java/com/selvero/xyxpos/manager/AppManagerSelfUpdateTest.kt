package com.selvero.xyxpos.manager

import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.base.ComposeTestNodes
import com.selvero.xyxpos.core.download.ShadowOsRename
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.manager.AppManagerPage.awaitText
import com.selvero.xyxpos.manager.AppManagerPage.awaitUntil
import com.selvero.xyxpos.manager.AppManagerPage.control
import java.io.File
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

/** The app's self-update against the stand-in update channel, which offers manager-3.apk (1.0.2 code 3). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [ShadowOsRename::class])
class AppManagerSelfUpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun stop() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        control("/stub/reset")
    }

    @Test
    fun promptedUpdateRetriesAFailedDownloadThenVerifiesAndInstalls() {
        // The fixed update host is reached through the stand-in's CONNECT proxy.
        AppManagerPage.prepare(app)
        // Only the update channel's entry: no catalogue apps downloading beside it.
        control("/stub/catalogue", "update | manager-3.apk | optional | Faster catalogue loading.\n")
        control("/stub/fail?path=/files/apk/manager-3.apk&status=500")
        control("/stub/throttle?bytesPerSecond=150000")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The installed app (1.0.1 code 2) is signed by the channel's release key, the update's trust anchor.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(Signature(File(System.getProperty("stubs.dir"), "keys/release.cer").readBytes())), emptyList(), null)
        // Auto update off: the new version is offered in a dialog.
        CorePreferenceStorage.putBoolean(app, "app_manager_auto_update_enabled", false)

        // Created and resumed in one go, as the system does, before the check's answer is handled.
        Robolectric.buildActivity(AppManagerActivity::class.java).setup().use {
            awaitText(app.getString(R.string.manager_version_format, "1.0.2.3"))
            assertTrue(app.getString(UpdateR.string.update_has_new_version) in ComposeTestNodes.texts())
            ComposeTestNodes.click(app.getString(UpdateR.string.update_now_update_apk))
            awaitText(app.getString(R.string.manager_apk_download_failed))
            ComposeTestNodes.click(app.getString(R.string.manager_retry))
            awaitText(app.getString(R.string.manager_downloading))

            var install: Intent? = null
            awaitUntil("the installer") {
                install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
                install != null
            }
            assertEquals("content://${app.packageName}.fileProvider/cache/app-update/1.0.2.3/manager-3.apk", install!!.dataString)
            assertTrue(app.getString(R.string.manager_downloading) !in ComposeTestNodes.texts())
        }
    }
}
