/*
 * Loads a remote image with Glide into a bitmap of the composable's measured pixel size and draws
 * it cropped to fill the box, with content drawn over it. The measured size from onSizeChanged,
 * the URL and the crop mode key a disposable effect. Each change of these keys clears the old
 * Glide request before it starts a new one.
 */
package com.selvero.xyxpos.core.ui.image

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * 渲染远端图片（已转存的图片优先读本地文件），按控件尺寸加载，中心裁剪或圆形裁剪；
 * 加载完成前只绘制 content。
 */
@Composable
fun CoreRemoteImage(
    imageUrl: String,
    modifier: Modifier = Modifier,
    circleCrop: Boolean = false,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val context = LocalContext.current
    val requestKey = CoreRemoteImageRequestKey(imageUrl, circleCrop)
    // This state is not keyed, so the measured size survives URL and crop changes and a new
    // request can start without waiting for another layout.
    val imageSize = remember { mutableStateOf(IntSize.Zero) }
    // A new URL or crop mode drops the previous image at once.
    val image = remember(requestKey) { mutableStateOf<ImageBitmap?>(null) }

    // Any change of these keys first disposes the running effect, which clears its Glide request,
    // and then starts a fresh one.
    DisposableEffect(context, requestKey, imageSize.value) {
        val size = imageSize.value
        // Before the first layout there is no size to load for, and a blank URL has nothing to load.
        if (size.width <= 0 || size.height <= 0 || imageUrl.isBlank()) {
            return@DisposableEffect onDispose { }
        }
        val requestManager = Glide.with(context)
        // The target asks Glide for exactly the measured size, so a 240×160 box receives a 240×160
        // bitmap after the crop transform.
        val target = object : CustomTarget<Bitmap>(size.width, size.height) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                image.value = resource.asImageBitmap()
            }

            override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
                // When Glide clears the load, for example on dispose, the bitmap is removed from
                // state.
                image.value = null
            }
        }
        requestManager
            .asBitmap()
            .load(CoreTransferredImages.resolve(imageUrl))
            .apply(if (circleCrop) RequestOptions.circleCropTransform() else RequestOptions.centerCropTransform())
            .into(target)
        onDispose {
            // Dropped before clearing, so a bitmap Glide may recycle is never drawn.
            image.value = null
            requestManager.clear(target)
        }
    }

    // Each measured size is written to state, so the first layout triggers the first load.
    Box(modifier = modifier.onSizeChanged { imageSize.value = it }) {
        image.value?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // content is drawn after the image and so sits on top of it; it is drawn alone while
        // nothing has loaded.
        content()
    }
}
