/*
 * Checks the two ways the app reaches the DMS app. openHome starts an explicit activity in the DMS
 * package, and requestStart sends an explicit broadcast, but only when the package manager reports
 * the package installed. Robolectric records the started activities and broadcasts instead of
 * delivering them, and the test reads them back from the shadow application.
 */
package com.selvero.xyxpos.core.dms

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreDmsNavigationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun homeOpensTheDmsActivityAndStartIsBroadcastOnlyWhenDmsIsInstalled() {
        // Robolectric records the start without resolving the component, so this succeeds even
        // though the DMS package is not installed.
        assertTrue(CoreDmsNavigation.openHome(app))
        val home = shadowOf(app).nextStartedActivity
        assertEquals(CoreDmsStartupManager.DMS_PACKAGE_NAME, home.component!!.packageName)
        assertEquals(CoreDmsNavigation.HOME_ACTIVITY, home.component!!.className)
        // Starting an activity from an application context, which is not an activity, needs
        // NEW_TASK.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With the package absent, requestStart returns false and sends nothing.
        assertFalse(CoreDmsStartupManager.requestStart(app))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        // Registers the DMS package in the shadow package manager so the installed check passes.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CoreDmsStartupManager.DMS_PACKAGE_NAME })
        assertTrue(CoreDmsStartupManager.requestStart(app))
        val start = shadowOf(app).broadcastIntents.single()
        assertEquals(CoreDmsStartupManager.ACTION_START_DMS, start.action)
        assertEquals(CoreDmsStartupManager.DMS_START_RECEIVER_CLASS, start.component!!.className)
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the package even while it is in
        // the stopped state.
        assertTrue(start.flags and Intent.FLAG_INCLUDE_STOPPED_PACKAGES != 0)
    }
}
