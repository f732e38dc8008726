/*
 * Two composables that show remote images in rounded boxes by hosting an Android ImageView inside
 * Compose and loading it with Glide. The app icon draws initials on a tinted background chosen
 * from the app name, then layers the image on top, so the initials stay visible when there is no
 * model or the load fails. Both only start a Glide request when markGlideModelIfChanged returns
 * true, so recompositions that return false reuse the current image.
 */
package com.selvero.xyxpos.manager.component

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged

@Composable
fun AppManagerRemoteAppIcon(
    imageUrl: String,
    appName: String,
    modifier: Modifier = Modifier,
    localUri: String = "",
    placeholderBackground: Color? = null,
) {
    // A non-blank localUri takes precedence; otherwise imageUrl is the model, and if both are
    // blank no image view is added.
    val model = localUri.ifBlank { imageUrl }
    val parsedUri = remember(model, localUri) {
        // A local path is handed to Glide as a parsed Uri, while a remote URL stays a plain
        // string.
        if (localUri.isNotBlank()) Uri.parse(localUri) else model
    }
    val shape = RoundedCornerShape(18.sdp())
    // Initials shown behind the image: first letters of up to two words, or the first two characters.
    val placeholderText = remember(appName) {
        // Example: "com.example.Foo Bar" becomes "Foo Bar", giving "FB"; the single word "notes"
        // gives "NO".
        val baseName = if (appName.contains('.')) appName.substringAfterLast('.') else appName
        val words = baseName.trim().split(Regex("\\s+"))
        (if (words.size > 1) words.take(2).joinToString("") { it.take(1) } else baseName.take(2))
            .uppercase()
    }
    val baseColor = remember(appName) {
        val palette = listOf(
            Color(0xFFDD7751),
            Color(0xFF477EBC),
            Color(0xFF4E9389),
            Color(0xFF8C70AC),
        )
        // Masking the sign bit keeps the hash non-negative, so the modulo index is always 0 to 3;
        // a hash of 10 picks palette[2].
        val hash = appName.hashCode() and Int.MAX_VALUE
        palette[hash % palette.size]
    }
    // An explicit background wins; otherwise the name's colour at 12% alpha is used.
    val resolvedPlaceholderBackground = placeholderBackground ?: baseColor.copy(alpha = 0.12f)

    Box(
        modifier = modifier
            .clip(shape)
            .background(resolvedPlaceholderBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Semantics are cleared so screen readers do not announce the initials.
        Text(
            text = placeholderText,
            modifier = Modifier.clearAndSetSemantics { },
            color = baseColor,
            fontSize = 32.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
        if (model.isNotBlank()) {
            // The error drawable is ColorDrawable(0), which draws fully transparent, so a failed
            // load leaves the initials showing.
            AndroidView(
                factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
                modifier = Modifier.matchParentSize(),
                update = { imageView ->
                    if (!imageView.markGlideModelIfChanged(parsedUri)) return@AndroidView
                    Glide.with(imageView).load(parsedUri).error(ColorDrawable(0)).into(imageView)
                },
            )
        }
    }
}

@Composable
fun AppManagerRemoteScreenshot(
    imageUrl: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.sdp()))
            .background(appManagerPlaceholder),
        contentAlignment = Alignment.Center,
    ) {
        if (imageUrl.isNotBlank()) {
            // There is no initials fallback here, so a blank URL or a failed load leaves only the
            // placeholder background.
            AndroidView(
                factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
                modifier = Modifier.matchParentSize(),
                update = { imageView ->
                    if (!imageView.markGlideModelIfChanged(imageUrl)) return@AndroidView
                    Glide.with(imageView).load(imageUrl).into(imageView)
                },
            )
        }
    }
}
