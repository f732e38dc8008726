/*
 * Brand palette constants used by the light color scheme in the theme.
 */
package com.selvero.xyxpos.core.ui.theme

import androidx.compose.ui.graphics.Color

val BrandOrange = Color(0xFFFF5C00)

val SoftSky = Color(0xFFDCE6FF)

val Mist = Color(0xFFF6F8FF)
