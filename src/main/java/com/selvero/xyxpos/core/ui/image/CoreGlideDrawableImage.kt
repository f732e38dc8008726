/*
 * Draws a Glide-loaded image into a Compose Canvas and fills the area with a flat color whenever
 * no drawable is available. The Canvas reports its pixel size through onSizeChanged, and that size
 * is a key of a DisposableEffect that starts a Glide request sized to match. The Glide target
 * callbacks push a drawable, or null, and a started flag into a shared drawing state, which the
 * Canvas reads on every draw. Disposing the effect resets that state and clears the Glide request.
 */
package com.selvero.xyxpos.core.ui.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

@Composable
fun CoreGlideDrawableImage(
    model: String,
    modifier: Modifier = Modifier,
    enabled: () -> Boolean = { true },
    color: Color = Color(0xFFF3F4F6),
) {
    val loadingContext = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val state = remember { GlideDrawableDrawingState() }
    val imageSize = remember { mutableStateOf(IntSize.Zero) }
    // enabled is called once per composition and its result is an effect key, so a change from
    // true to false disposes the running load.
    val start = enabled()

    // A change to any key disposes the previous request before a new one starts, so a resize from
    // 100x100 to 200x200 clears the load and requests again at the new size.
    DisposableEffect(loadingContext, lifecycle, model, imageSize.value, start) {
        // Until the first layout the size is IntSize.Zero, so no request is made before the Canvas
        // has a non-empty area; the else branch still has to return an onDispose result.
        if (start && imageSize.value.width > 0 && imageSize.value.height > 0) {
            val requestManager = Glide.with(loadingContext)
            // Seeds the started flag from the lifecycle at launch; the onStart and onStop
            // callbacks update it afterward.
            state.setStarted(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))

            // The target size equals the Canvas size in pixels, so centerCrop scales and crops the
            // image to fill it exactly.
            val target = object : CustomTarget<Drawable>(imageSize.value.width, imageSize.value.height) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    state.replace(resource)
                }

                // Cleared, failed and destroyed loads all reset the drawable to null, which makes
                // the Canvas fall back to the fill color.
                override fun onLoadCleared(placeholder: Drawable?) {
                    state.replace(null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    state.replace(null)
                }

                override fun onStart() {
                    state.setStarted(true)
                }

                override fun onStop() {
                    state.setStarted(false)
                }

                override fun onDestroy() {
                    state.replace(null)
                }
            }

            requestManager
                .load(CoreTransferredImages.resolve(model))
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .encodeFormat(Bitmap.CompressFormat.PNG),
                )
                .into(target)

            onDispose {
                // Resets the state first so the Canvas stops drawing the drawable, then cancels
                // the request and releases the target.
                state.replace(null)
                requestManager.clear(target)
            }
        } else {
            onDispose { }
        }
    }

    Canvas(
        modifier = modifier.onSizeChanged {
            imageSize.value = it
        },
    ) {
        // Read so the canvas redraws whenever the drawable changes.
        state.drawVersion
        val rendered = state.drawable
        if (rendered == null) {
            drawRect(color)
        } else {
            // Bounds are set to the whole canvas on every draw, with float sizes truncated to
            // whole pixels, so the drawable always covers the full area.
            rendered.setBounds(0, 0, size.width.toInt(), size.height.toInt())
            rendered.draw(drawContext.canvas.nativeCanvas)
        }
    }
}
