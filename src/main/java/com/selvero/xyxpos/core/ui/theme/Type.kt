package com.selvero.xyxpos.core.ui.theme

import androidx.compose.material3.Typography

/** Material 3 default text styles; sizes are scaled by [OrderSystemTheme]'s density and ssp. */
val Typography = Typography()
