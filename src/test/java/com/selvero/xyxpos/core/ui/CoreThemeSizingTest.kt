/*
 * Uses a 960dp-wide window to check that sdp and ssp scale design values to the window width. It
 * also checks that ssp, and not sdp, follows the font scale level in AppFontScaleStore. The font
 * scale, card background and menu card style stores are then checked to read and persist their
 * choices. These stores are process-wide objects, so the tests reset their private fields by
 * reflection to imitate a fresh start and put the font level back to DEFAULT.
 */
package com.selvero.xyxpos.core.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyle
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyleStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Sizing follows the window width and the font scale level; the style stores persist. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h600dp")
class CoreThemeSizingTest {

    @After
    fun tearDown() = closeComposeHosts()

    @Test
    fun sdpAndSspFollowWindowWidthAndFontScale() {
        // The store is global, and starting from DEFAULT keeps a level left by another test from
        // skewing the numbers.
        AppFontScaleStore.setLevel(AppFontScaleLevel.DEFAULT)
        val dps = mutableListOf<Dp>()
        var text: TextUnit = TextUnit.Unspecified
        launchCompose {
            OrderSystemTheme {
                // Cleared on each recomposition, so the list holds only the latest four values.
                dps.clear()
                dps += listOf(40.sdp, 40.sdp(), 40f.sdp, 40.sdpAtLeast(30f))
                text = 20.ssp
            }
        }
        // A 960dp window over the 1920dp design halves every value; the floor lifts 20dp to 30dp.
        assertEquals(listOf(20f, 20f, 20f, 30f), dps.map { it.value })
        // 20 design sp at half scale gives 10.
        assertEquals(10f, text.value, 0.001f)

        AppFontScaleStore.setLevel(AppFontScaleLevel.LARGE)
        idleMain()
        // LARGE scales text by 1.12 here: 10 * 1.12 = 11.2, seen after idleMain lets the theme
        // recompose.
        assertEquals(11.2f, text.value, 0.001f)
        // sdp is unchanged by the font level.
        assertEquals(20f, dps.first().value)
        // Restores the global level so later tests start from DEFAULT.
        AppFontScaleStore.setLevel(AppFontScaleLevel.DEFAULT)
    }

    @Test
    fun storesReadAndPersistTheirChoice() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val fontPrefs = app.getSharedPreferences("app_font_scale_prefs", Context.MODE_PRIVATE)
        val cardPrefs = app.getSharedPreferences("app_card_background_prefs", Context.MODE_PRIVATE)
        // The prefs are seeded before init, so init must read them; commit writes synchronously.
        fontPrefs.edit().putString("font_scale_level", "extra_large").commit()
        cardPrefs.edit().putString("card_background_level", "deep").commit()
        // Clearing each store's cached preferences lets init load again as if the process were
        // new.
        resetStatic(AppFontScaleStore, "sharedPreferences", null)
        resetStatic(AppCardBackgroundStore, "sharedPreferences", null)

        AppFontScaleStore.init(app)
        AppCardBackgroundStore.init(app)
        assertEquals(AppFontScaleLevel.EXTRA_LARGE, AppFontScaleStore.level.value)
        assertEquals(AppCardBackgroundLevel.DEEP, AppCardBackgroundStore.level.value)

        AppFontScaleStore.setLevel(AppFontScaleLevel.DEFAULT)
        AppCardBackgroundStore.setLevel(AppCardBackgroundLevel.DEEPEST)
        // setLevel writes the lowercase key back to the same preferences.
        assertEquals("default", fontPrefs.getString("font_scale_level", null))
        assertEquals("deepest", cardPrefs.getString("card_background_level", null))

        AppMenuCardStyleStore.apply(app, AppMenuCardStyle.GRADIENT)
        // The menu card style is persisted as a plain file in filesDir.
        assertEquals("gradient", File(app.filesDir, "menu_card_style").readText())
        // A fresh process: nothing loaded yet, so load reads the file back.
        resetStatic(AppMenuCardStyleStore, "loaded", false)
        // Also resets the in-memory flow to DEFAULT, so the GRADIENT asserted below can only come
        // from the file.
        @Suppress("UNCHECKED_CAST")
        (readStatic(AppMenuCardStyleStore, "mutableStyle") as MutableStateFlow<AppMenuCardStyle>).value =
            AppMenuCardStyle.DEFAULT
        AppMenuCardStyleStore.load(app)
        assertEquals(AppMenuCardStyle.GRADIENT, AppMenuCardStyleStore.style.value)
    }

    /**
     * Reads a private field declared on the object's own class; these names must match the stores'
     * fields.
     */
    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    private fun resetStatic(owner: Any, name: String, value: Any?) = field(owner, name).set(owner, value)

    private fun readStatic(owner: Any, name: String): Any? = field(owner, name).get(owner)
}
