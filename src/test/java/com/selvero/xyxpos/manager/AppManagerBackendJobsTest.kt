/*
 * Runs the main page against a local DMS backend set up by AppManagerPage.prepare and checks token
 * handling, the category tree, the updates tab and app detail. Tests read the server's counters
 * through state() and requests(), change its behaviour through control() and catalogue(), and
 * follow the page through texts(), awaitText and awaitUntil. One test calls
 * AppManagerCategoryTreeManager.adaptTree directly on a hand-made tree, without the page.
 */
package com.selvero.xyxpos.manager

import android.app.Application
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.manager.AppManagerPage.awaitCatalogue
import com.selvero.xyxpos.manager.AppManagerPage.awaitText
import com.selvero.xyxpos.manager.AppManagerPage.awaitUntil
import com.selvero.xyxpos.manager.AppManagerPage.click
import com.selvero.xyxpos.manager.AppManagerPage.control
import com.selvero.xyxpos.manager.AppManagerPage.read
import com.selvero.xyxpos.manager.AppManagerPage.requests
import com.selvero.xyxpos.manager.AppManagerPage.state
import com.selvero.xyxpos.manager.AppManagerPage.texts
import com.selvero.xyxpos.manager.data.AppManagerCategoryTreeManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Token, catalogue, updates and detail through the main page against the stand-in DMS backend (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppManagerBackendJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = AppManagerPage.prepare(app)

    @Test
    fun dmsTokenFromTheDeviceSerialCarriedAsBearerAndRefreshedOnceAfter401() {
        AppManagerPage.launchMainPage().use { page ->
            page.awaitCatalogue()
            val first = state()
            // The first catalogue load needs exactly one token, issued for this device's serial.
            assertEquals(1, first.getIntValue("tokensIssued"))
            assertEquals(listOf(DeviceIdentifierUtils.getDeviceSn(app)), first.getJSONArray("serials"))
            // These baselines are taken before the tokens expire, so the later checks count only
            // what the refresh caused.
            val lists = requests("installableAppListTree")
            val rejected = first.getIntValue("unauthorized")

            control("/stub/expire-tokens")
            click(app.getString(R.string.manager_refresh_apps))
            // Two more list requests are expected: the one rejected with 401 and the retry after
            // the single new token.
            awaitUntil("a second token") { state().getIntValue("tokensIssued") == 2 && requests("installableAppListTree") == lists + 2 }
            // One 401, one refresh, one retry with the new Bearer token that the server accepts.
            assertEquals(rejected + 1, state().getIntValue("unauthorized"))
            assertTrue("Printer Helper" in texts())
        }
    }

    @Test
    fun catalogueTreeBecomesCategoryTabsAndGroupsAndRefreshes() {
        AppManagerPage.launchMainPage().use { page ->
            awaitText("Printer Helper")
            val shown = texts()
            // Only the first tab's apps are shown; Kiosk Launcher belongs to Device and appears
            // only after switching.
            assertTrue(shown.containsAll(listOf("Business", "Device", "Printing", "Ordering", "Menu Board")))
            assertFalse("Kiosk Launcher" in shown)
            click("Device")
            awaitText("Kiosk Launcher")
            assertFalse("Printer Helper" in texts())

            // The first catalogue fetch must be done before the server's catalogue is rewritten,
            // so the new line can only arrive through the refresh.
            page.awaitCatalogue()
            AppManagerPage.catalogue { line ->
                if (line.startsWith("app | 201")) "$line\napp | 202 | 2 | 2 | menu-3.apk | - | Door Sign | Selvero | Shows opening hours." else line
            }
            click(app.getString(R.string.manager_refresh_apps))
            awaitText("Door Sign")
        }
    }

    @Test
    fun rootCategoryWithoutIdIsNotItsOwnSecondaryCategory() {
        // The root has no id while its child Printing has one. The expected result keeps Printing
        // as the only secondary category and leaves the root's app with an empty secondary name.
        val tree = JSONArray.parseArray(
            """[{"name": "Business", "appStores": [{"id": 101, "name": "Printer Helper"}],
               "children": [{"id": 11, "name": "Printing"}]}]"""
        )
        val catalogue = AppManagerCategoryTreeManager { "Category $it" }.adaptTree(tree)
        assertEquals(listOf("Printing"), catalogue.secondaryCategoriesByPrimaryTitle.getValue("Business").map { it.title })
        assertEquals("", catalogue.apps.single().secondaryCategoryName)
    }

    @Test
    fun updatesTabListsCatalogueVersionsNewerThanInstalled() {
        val printer1 = File(AppManagerPage.apkDir, "printer-1.apk").path
        // Installs the package info read from printer-1.apk, with its signing certificates, so the
        // device holds the older version of the catalogue's printer app.
        shadowOf(app.packageManager).installPackage(
            app.packageManager.getPackageArchiveInfo(printer1, PackageManager.GET_SIGNING_CERTIFICATES)!!
        )
        AppManagerPage.launchMainPage().use {
            awaitText("Printer Helper")
            click(app.getString(R.string.manager_apply_updates))
            // The update entry names the catalogue's version, 1.1 with code 2. Menu Board is not
            // installed, so it is not listed.
            awaitText("Version 1.1 (2)")
            val shown = texts()
            assertTrue(app.getString(R.string.manager_update) in shown)
            assertFalse("Menu Board" in shown)
        }
    }

    @Test
    fun appDetailLoadsWithScreenshotsAndGoesBack() {
        AppManagerPage.launchMainPage().use { scenario ->
            awaitText("Printer Helper")
            click("Printer Helper")
            // Expects exactly one detail request for id 101, with the Information label on screen.
            awaitUntil("detail") { requests("/appInfo/101") == 1 && app.getString(R.string.manager_information) in texts() }
            // No shown text may still hold an unfilled %1$s placeholder.
            assertTrue("Sets up receipt and kitchen printers." in texts() && texts().none { "%1\$s" in it })
            // Either screenshot request counts, since the order and number of image loads are not
            // fixed.
            awaitUntil("screenshots") { requests("/files/screenshot/101-1.png") + requests("/files/screenshot/101-2.png") > 0 }
            click(app.getString(com.selvero.xyxpos.corebase.R.string.core_action_back))
            awaitText("Menu Board")
            // Back must clear detailApp in the UI state, not only change the screen.
            assertEquals(null, scenario.read { it.uiState.detailApp })
        }
    }
}
