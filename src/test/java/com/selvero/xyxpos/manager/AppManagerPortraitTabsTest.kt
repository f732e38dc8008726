package com.selvero.xyxpos.manager

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.manager.AppManagerBackendHarness.click
import com.selvero.xyxpos.manager.AppManagerBackendHarness.texts
import com.selvero.xyxpos.manager.AppManagerBackendHarness.typeSearch
import com.selvero.xyxpos.manager.AppManagerBackendHarness.waitForText
import com.selvero.xyxpos.manager.AppManagerBackendHarness.waitUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A5 in portrait: the tabs above the list, and the search. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
class AppManagerPortraitTabsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun searchAndPortraitTabs() {
        AppManagerBackendHarness.prepare(app)
        AppManagerBackendHarness.launch().use {
            waitForText("Printer Helper")
            typeSearch("menu")
            waitUntil("search") { "Menu Board" in texts() && "Printer Helper" !in texts() }

            typeSearch("")
            click(app.getString(R.string.manager_installed_short))
            waitForText("App Manager")
            assertFalse("Menu Board" in texts())
            click(app.getString(R.string.manager_installing_2))
            waitUntil("installing tab") { "App Manager" !in texts() }
            click(app.getString(R.string.manager_library_short))
            waitForText("Printer Helper")
        }
    }
}
