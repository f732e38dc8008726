/*
 * Shows the DMS monitor drawable through the shared Glide image composable, addressing it by an
 * android.resource URI built from the app's package name and the drawable's resource id.
 */
package com.selvero.xyxpos.core.dms

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.ui.image.CoreGlideDrawableImage
import com.selvero.xyxpos.corebase.R

@Composable
fun CoreDmsIcon(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The URI is rebuilt only when the package name changes, so each recomposition passes an equal
    // model string.
    val model = remember(context.packageName) {
        "android.resource://${context.packageName}/${R.drawable.core_dms_monitor}"
    }
    // aspectRatio takes width over height, so the drawn box is about 1.11 times as wide as it is
    // tall.
    CoreGlideDrawableImage(
        model = model,
        modifier = modifier.aspectRatio(1.1126997f),
        color = Color.Transparent
    )
}
