package com.selvero.xyxpos.manager

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.manager.AppManagerPage.awaitText
import com.selvero.xyxpos.manager.AppManagerPage.awaitUntil
import com.selvero.xyxpos.manager.AppManagerPage.click
import com.selvero.xyxpos.manager.AppManagerPage.setText
import com.selvero.xyxpos.manager.AppManagerPage.texts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** In portrait: the tabs above the list, and the search. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
class AppManagerPortraitTabsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun searchAndPortraitTabs() {
        AppManagerPage.prepare(app)
        // Started directly, without the launcher's install-permission gate; use closes the
        // scenario when the block ends.
        AppManagerPage.launchMainPage().use {
            awaitText("Printer Helper")
            // With null the first field that accepts text gets it; the wait needs the match shown
            // and the other app gone.
            setText(null, "menu")
            awaitUntil("search") { "Menu Board" in texts() && "Printer Helper" !in texts() }

            setText(null, "")
            click(app.getString(R.string.manager_installed_short))
            awaitText("App Manager")
            assertFalse("Menu Board" in texts())
            click(app.getString(R.string.manager_installing_2))
            awaitUntil("installing tab") { "App Manager" !in texts() }
            click(app.getString(R.string.manager_library_short))
            awaitText("Printer Helper")
        }
    }
}
