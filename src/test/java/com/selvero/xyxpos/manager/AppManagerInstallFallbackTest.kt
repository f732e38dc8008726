/*
 * Covers the two install paths the main page takes when no device service is bound. Without
 * INSTALL_PACKAGES it asks for the unknown-sources grant and then opens the system installer on a
 * FileProvider content URI; with INSTALL_PACKAGES it writes a PackageInstaller session instead.
 * ShadowHeldSession replaces Robolectric's session commit so the test decides when the system
 * answers. FileProvider's static root cache, the install grant and the permission are reset around
 * each test because they survive between tests.
 */
package com.selvero.xyxpos.manager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.manager.AppManagerPage.awaitText
import com.selvero.xyxpos.manager.AppManagerPage.awaitUntil
import com.selvero.xyxpos.manager.AppManagerPage.click
import com.selvero.xyxpos.manager.AppManagerPage.read
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Installs through the main page without the device system service: the install permission prompt,
 * the system installer page on a FileProvider URI, and a PackageInstaller session.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [ShadowHeldSession::class])
class AppManagerInstallFallbackTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Catalogue id of Menu Board, the key for its entry in uiState.apps.
     */
    private val menu = 102L

    @Before
    fun setUp() {
        AppManagerPage.prepare(app)
        // Cleared so that a commit from an earlier test cannot satisfy the wait below.
        ShadowHeldSession.committed = null
        forgetFileProviderRoots()
    }

    @After
    fun tearDown() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        shadowOf(app).denyPermissions(Manifest.permission.INSTALL_PACKAGES)
        forgetFileProviderRoots()
    }

    /** FileProvider keeps the roots it first read (another test's data directories) in a static cache. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * nextStartedActivity pops one intent per call and generateSequence stops at the first null,
     * so this returns, and empties, every intent queued so far.
     */
    private fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun missingInstallPermissionPromptsThenTheSystemInstallerPageOpensOnAFileProviderUri() {
        // Registers a system package with an activity whose filter matches ACTION_INSTALL_PACKAGE
        // for content URIs of the APK type, so the install intent resolves to it.
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = installer.packageName
                applicationInfo = ApplicationInfo().apply { packageName = installer.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
            })
            addActivityIfNotPresent(installer)
            addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_INSTALL_PACKAGE).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
                addDataType("application/vnd.android.package-archive")
            })
            setCanRequestPackageInstalls(false)
        }
        val apk = AppManagerPage.downloaded(app, "menu-3.apk", "com.selvero.demo.menu", 3)
        AppManagerPage.launchMainPage().use { page ->
            awaitText(app.getString(R.string.manager_install))
            click(app.getString(R.string.manager_install), within = "Menu Board")
            awaitText(app.getString(R.string.manager_install_access))
            // Drains anything started so far, so that single() below sees only the settings
            // intent.
            startedIntents()
            click(app.getString(R.string.manager_authorize))
            val settings = startedIntents().single()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:${app.packageName}", settings.dataString)

            // The grant is given on the settings page, which then returns to the page.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // RESULT_CANCELED is sent even though the grant is now on, so the page is expected to
            // recheck the grant on return rather than trust the result code.
            page.onActivity { shadowOf(it).receiveResult(settings, Activity.RESULT_CANCELED, null) }
            var install: Intent? = null
            awaitUntil("the system installer page") { install = startedIntents().firstOrNull(); install != null }
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install!!.action)
            assertEquals(installer, install!!.component)
            // The URI must use the app's own FileProvider authority, and the read-grant flag lets
            // the installer open it.
            assertEquals("${app.packageName}.fileProvider", install!!.data?.authority)
            assertNotEquals(0, install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The app's FileProvider serves the downloaded APK under that URI.
            app.contentResolver.query(install!!.data!!, null, null, null, null)!!.use { row ->
                row.moveToFirst()
                assertEquals(apk.name, row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
                assertEquals(apk.length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            }
        }
    }

    @Test
    fun withInstallPackagesTheApkGoesThroughAPackageInstallerSession() {
        // With this permission granted, the page is expected to skip the system installer page
        // entirely.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES)
        val apk = AppManagerPage.downloaded(app, "menu-3.apk", "com.selvero.demo.menu", 3)
        AppManagerPage.launchMainPage().use { page ->
            awaitText(app.getString(R.string.manager_install))
            click(app.getString(R.string.manager_install), within = "Menu Board")
            awaitUntil("the committed session") { ShadowHeldSession.committed != null }
            // Exactly one session is created, and no installer-page intent is started.
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
            assertEquals(emptyList<Intent>(), startedIntents().filter { it.action == Intent.ACTION_INSTALL_PACKAGE })

            // The system installs the package and answers through the session's status receiver.
            shadowOf(app.packageManager).installPackage(app.packageManager.getPackageArchiveInfo(apk.path, 0)!!)
            ShadowHeldSession.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            awaitUntil("the page sees it") { page.read { it.uiState.apps.first { app -> app.id == menu }.installedVersionCode } == 3L }
        }
    }
}

/**
 * A committed session that waits for the system's answer, as on a device; Robolectric's own
 * answers at once with no EXTRA_STATUS, which the app reads as a failure.
 */
@Implements(PackageInstaller.Session::class)
class ShadowHeldSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
    }

    companion object {
        /**
         * Volatile because commit may run on a thread other than the test's, which polls this
         * field.
         */
        @Volatile
        var committed: IntentSender? = null
    }
}
