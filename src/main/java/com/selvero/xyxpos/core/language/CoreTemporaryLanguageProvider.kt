/*
 * Shows Compose content in a chosen language without changing the app-wide setting. It swaps in a
 * context from LanguageManager.createTemporaryLanguageContext, together with that context's
 * configuration and the matching layout direction. A null language leaves the composition locals
 * as they are.
 */
package com.selvero.xyxpos.core.language

import android.text.TextUtils
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

@Composable
fun CoreTemporaryLanguageProvider(
    language: AppLanguage?,
    content: @Composable () -> Unit
) {
    if (language == null) {
        content()
        return
    }

    val baseContext = LocalContext.current
    // Keyed on both the language and the base context, so the derived context is rebuilt only when
    // one of them changes, not on every recomposition.
    val temporaryContext = remember(language, baseContext) {
        LanguageManager.createTemporaryLanguageContext(baseContext, language)
    }
    val configuration = temporaryContext.resources.configuration
    // Takes the direction from the temporary locale, not the app one. For example, ARABIC gives
    // Rtl even inside an English screen.
    val layoutDirection = if (
        TextUtils.getLayoutDirectionFromLocale(configuration.locale) == View.LAYOUT_DIRECTION_RTL
    ) {
        LayoutDirection.Rtl
    } else {
        LayoutDirection.Ltr
    }

    CompositionLocalProvider(
        LocalContext provides temporaryContext,
        LocalConfiguration provides configuration,
        LocalLayoutDirection provides layoutDirection,
        content = content
    )
}
