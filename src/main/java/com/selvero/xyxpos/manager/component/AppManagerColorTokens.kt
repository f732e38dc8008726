package com.selvero.xyxpos.manager.component

import androidx.compose.ui.graphics.Color

// Lower-case names of the tokens in AppManagerDesignTokens.kt, as most of the manager's components
// spell them. They live in their own file: beside the capitalised ones their getters would share JVM
// names.
internal val appManagerBackground: Color = AppManagerBackground
internal val appManagerPrimaryText: Color = AppManagerPrimaryText
internal val appManagerSecondaryText: Color = AppManagerSecondaryText
internal val appManagerDivider: Color = AppManagerDivider
internal val appManagerAccent: Color = AppManagerAccent
internal val appManagerAccentSurface: Color = AppManagerAccentSurface
internal val appManagerDanger: Color = AppManagerDanger
internal val appManagerSuccess: Color = AppManagerSuccess
internal val appManagerPlaceholder: Color = AppManagerPlaceholder
