/*
 * Checks how LanguageManager applies a chosen language to the application and new contexts,
 * notifies listeners, and returns to the system language for FOLLOW_SYSTEM, and how
 * CoreLanguageSelectDialog feeds a choice into it. The dialog test hosts the dialog in a bare
 * ComponentActivity with setContent and drives it by clicking texts through ComposeTestNodes.
 * Before each test, attachApplication hands the manager this test's application.
 */
package com.selvero.xyxpos.core.language

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.base.ComposeTestNodes
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanguageManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The language code of the configuration's first locale.
     */
    private fun languageOf(context: android.content.Context) = context.resources.configuration.locales[0].language

    @Before
    fun configure() {
        LanguageManager.attachApplication(app)
    }

    @Test
    fun choosingFrenchGivesFrenchContextsAndFollowSystemClearsIt() {
        val changes = mutableListOf<AppLanguage>()
        val listener: (AppLanguage) -> Unit = { changes += it }
        LanguageManager.registerLanguageChangedListener(listener)
        try {
            // applyLanguage returns true only when the language actually changes, so repeating
            // FRENCH returns false.
            assertTrue(LanguageManager.applyLanguage(app, AppLanguage.FRENCH))
            assertFalse(LanguageManager.applyLanguage(app, AppLanguage.FRENCH))
            assertEquals(AppLanguage.FRENCH, LanguageManager.getCurrentLanguage(app))
            // attachActivity returns a context that carries the chosen locale, the one an activity
            // would be built on.
            assertEquals("fr", languageOf(LanguageManager.attachActivity(app.baseContext)))
            assertEquals("fr", languageOf(app))

            assertTrue(LanguageManager.applyLanguage(app, AppLanguage.FOLLOW_SYSTEM))
            // FOLLOW_SYSTEM is reported back as the system's own language, not as FOLLOW_SYSTEM.
            assertEquals(LanguageManager.getSystemLanguage(app), LanguageManager.getCurrentLanguage(app))
            assertEquals(LanguageManager.getSystemLanguage(app).locale!!.language, languageOf(app))
            // Two callbacks in total: the repeated FRENCH caused none.
            assertEquals(listOf(AppLanguage.FRENCH, LanguageManager.getSystemLanguage(app)), changes)
        } finally {
            LanguageManager.unregisterLanguageChangedListener(listener)
        }
        // A temporary context leaves the app's own locale alone.
        assertEquals("ar", languageOf(LanguageManager.createTemporaryLanguageContext(app, AppLanguage.ARABIC)))
        assertEquals(LanguageManager.getSystemLanguage(app).locale!!.language, languageOf(app))
    }

    @Test
    fun selectDialogAppliesTheChosenLanguageOrFollowsTheSystem() {
        var chosen: AppLanguage? = null
        // A plain ComponentActivity hosts the dialog, so nothing from the base page is involved.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        fun open(language: AppLanguage?) {
            // setContent replaces the previous content, so each open() shows a fresh dialog
            // starting from the given language.
            activity.setContent {
                OrderSystemTheme {
                    CoreLanguageSelectDialog(onDismiss = {}, onLanguageSelected = { chosen = it }, language = language)
                }
            }
            ComposeTestNodes.idle()
        }
        val confirm = app.getString(com.selvero.xyxpos.corebase.R.string.core_language_dialog_confirm)
        val french = app.getString(com.selvero.xyxpos.corebase.R.string.language_french)
        // null starts the dialog with no language selected.
        open(null)
        ComposeTestNodes.click(french)
        // The header names the chosen language as its row does, beside the native name.
        assertEquals(2, ComposeTestNodes.texts().count { it == french })
        // Confirming both reports the choice and stores it in LanguageManager.
        ComposeTestNodes.click(confirm)
        assertEquals(AppLanguage.FRENCH, chosen)
        assertEquals(AppLanguage.FRENCH, LanguageManager.getCurrentLanguage(app))

        // Opened on "follow system" (it has no row of its own), confirming drops the stored French.
        open(AppLanguage.FOLLOW_SYSTEM)
        assertTrue(app.getString(com.selvero.xyxpos.corebase.R.string.language_follow_system) in ComposeTestNodes.texts())
        ComposeTestNodes.click(confirm)
        assertEquals(AppLanguage.FOLLOW_SYSTEM, chosen)
        // The stored language is now the system's.
        assertEquals(LanguageManager.getSystemLanguage(app), LanguageManager.getCurrentLanguage(app))
    }
}
