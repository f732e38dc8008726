package com.selvero.xyxpos.manager

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.manager.AppManagerPage.activity
import com.selvero.xyxpos.manager.permission.AppManagerPermissionActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher would: the manifest's Application, then the launcher activity.
 *
 * `mvn -o -q test -Dtest=AppStartTest -Dstart=true` only starts it, runs it until idle, writes
 * target/app-start.png and prints the page's visible texts; with `-Dgranted=true` as well, the
 * install permission is granted, so the page is AppManagerActivity's catalogue from the stand-in backend. Without `-Dstart` it checks the start-up
 * and the install-permission gate.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppStartTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun launcherStartsAndGatesOnInstallPermission() {
        assertTrue(app is AppManagerApplication)
        val launchIntent = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        if (System.getProperty("start") == "true") {
            if (System.getProperty("granted") == "true") showMainPage() else showStartPage(launchIntent)
            return
        }
        ActivityScenario.launch<Activity>(launchIntent).use { scenario ->
            idle()
            scenario.onActivity { activity ->
                assertTrue(activity is AppManagerPermissionActivity)
                // Without the permission the gate stays and its button opens the system settings.
                AppManagerPage.click(app.getString(R.string.manager_install_access), settle = false)
                val settings = shadowOf(activity).nextStartedActivityForResult
                assertNotNull(settings)
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
                assertEquals("package:${app.packageName}", settings.intent.dataString)

                // Granted in settings: coming back opens the manager's main page.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
                val next = shadowOf(activity).nextStartedActivity
                assertEquals(AppManagerActivity::class.java.name, next.component?.className)
                assertTrue(activity.isFinishing)
            }
        }
    }

    /**
     * With the install permission granted the launcher opens the main page, against the stand-in
     * backend and device service; shown once its catalogue answered.
     */
    private fun showMainPage() {
        AppManagerPage.prepare(app)
        AppManagerPage.bindDeviceService(app)
        AppManagerPage.launch().use { scenario ->
            AppManagerPage.awaitUntil { scenario.activity().let { !it.uiState.loading && !it.uiState.installedAppsLoading } }
            repeat(10) { AppManagerPage.frame() }
            scenario.onActivity(::writePage)
        }
        AppManagerPage.restore()
    }

    private fun showStartPage(launchIntent: Intent) {
        ActivityScenario.launch<Activity>(launchIntent).use { scenario ->
            idle()
            scenario.onActivity(::writePage)
        }
    }

    private fun writePage(activity: Activity) {
        val decorView = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.javaClass.name}; screenshot ${png.absolutePath}")
        println("Visible texts:")
        AppManagerPage.texts().forEach { println("  $it") }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }
}
