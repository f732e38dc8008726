/*
 * Decodes drawable resources into bitmaps, with an optional blur, and shares them through one
 * process-wide LRU cache. Both composables build a key from the resource, sample size, density and
 * night-mode bits. They pass that key and a load function to rememberCachedImage, which returns a
 * cached image at once or runs the load on the default dispatcher and caches the result. The blur
 * is a separable Gaussian over packed ARGB pixels.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Decoded and blurred resource images shared by every screen; sized in bytes at one eighth of the
 * heap, so returning to a screen shows its background at once.
 */
private val resourceImageCache = object : LruCache<Any, ImageBitmap>(
    (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
) {
    // Each pixel counts as four bytes, so a 1000×500 image uses 2,000,000 of the byte budget.
    override fun sizeOf(key: Any, value: ImageBitmap): Int = value.width * value.height * 4
}

/**
 * 加载资源图片，按 [sampleSize] 缩小；解码在后台进行，完成前返回 null，缓存命中时首帧即返回。
 */
@Composable
fun rememberResourceImage(
    @DrawableRes resourceId: Int,
    sampleSize: Int = 1,
    isFilterBitmap: Boolean = true,
): ImageBitmap? {
    val context = LocalContext.current
    // Density and night mode are part of the key, so a configuration change loads its own variant
    // instead of reusing another one.
    val key = ResourceImageCacheKey(
        imageResId = resourceId,
        sampleSize = sampleSize.coerceAtLeast(1),
        densityDpi = context.resources.configuration.densityDpi,
        nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK,
    )
    return rememberCachedImage(key) { decodeResourceImage(context, resourceId, key.sampleSize, isFilterBitmap) }
}

/**
 * 加载资源图片并做高斯模糊；[radius] 按当前密度换算为像素，再按 [sampleSize] 缩小后在后台模糊，
 * 完成前返回 null。
 */
@Composable
fun rememberGaussianBlurredResourceImage(
    @DrawableRes resourceId: Int,
    radius: Dp,
    sampleSize: Int = 2,
    isFilterBitmap: Boolean = true,
): ImageBitmap? {
    val context = LocalContext.current
    val radiusPx = with(LocalDensity.current) { radius.toPx() }
    // The key holds the pixel radius rounded to a whole number, so 9.6 px and 10.4 px share the
    // entry for 10 px.
    val key = BlurCacheKey(
        imageResId = resourceId,
        blurRadiusKey = radiusPx.roundToInt(),
        sampleSize = sampleSize.coerceAtLeast(1),
        densityDpi = context.resources.configuration.densityDpi,
        nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK,
    )
    // The blur runs on the downsampled bitmap, so the radius is divided by the sample size. For
    // example, 12 dp at density 2 is 24 px, and with sample size 2 the half-size bitmap is blurred
    // with radius 12.
    return rememberCachedImage(key) {
        decodeResourceImage(context, resourceId, key.sampleSize, isFilterBitmap)
            ?.let { gaussianBlur(it, key.blurRadiusKey.toFloat() / key.sampleSize) }
    }
}

/** The cached image under [key]; on a miss [load] runs in the background and null is returned until it ends. */
@Composable
private fun rememberCachedImage(key: Any, load: () -> Bitmap?): ImageBitmap? {
    // The initial value is read synchronously, so a cache hit appears in the first frame. A change
    // of key restarts the producer.
    val image by produceState(resourceImageCache.get(key), key) {
        value = resourceImageCache.get(key)
        if (value == null) {
            // A load that returns null leaves the result null and stores nothing, so a later use
            // of the same key loads again.
            value = withContext(Dispatchers.Default) {
                load()?.asImageBitmap()?.also { resourceImageCache.put(key, it) }
            }
        }
    }
    return image
}

/**
 * Draws the drawable at 1/[sampleSize] of its intrinsic size; null when the resource has no
 * drawable.
 */
private fun decodeResourceImage(
    context: Context,
    resourceId: Int,
    sampleSize: Int,
    isFilterBitmap: Boolean,
): Bitmap? {
    val drawable = ResourcesCompat.getDrawable(context.resources, resourceId, context.theme) ?: return null
    drawable.isFilterBitmap = isFilterBitmap
    // Integer division with a floor of 1 keeps the size valid. A 101-pixel drawable at sample size
    // 2 becomes 50 pixels, and a drawable with no intrinsic size (−1) becomes 1 pixel.
    val width = (drawable.intrinsicWidth / sampleSize).coerceAtLeast(1)
    val height = (drawable.intrinsicHeight / sampleSize).coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, width, height)
    drawable.draw(Canvas(bitmap))
    return bitmap
}

/**
 * Two-pass (horizontal, then vertical) Gaussian blur with edge pixels repeated; sigma follows
 * radius as 0.4 × radius + 0.6. A radius below one pixel returns the bitmap unchanged.
 */
internal fun gaussianBlur(source: Bitmap, radius: Float): Bitmap {
    // The kernel reaches ceil(radius) pixels on each side: radius 2.5 gives reach 3, seven weights
    // and sigma 1.6.
    val reach = ceil(radius).toInt()
    if (reach < 1) return source
    val sigma = 0.4f * radius + 0.6f
    val kernel = FloatArray(reach * 2 + 1) { exp(-((it - reach) * (it - reach)) / (2f * sigma * sigma)) }
    // Dividing each weight by the sum makes the weights add up to 1, so the blur keeps overall
    // brightness.
    val kernelSum = kernel.sum()
    for (i in kernel.indices) kernel[i] /= kernelSum

    val width = source.width
    val height = source.height
    val pixels = IntArray(width * height)
    source.getPixels(pixels, 0, width, 0, 0, width, height)
    val pass = IntArray(pixels.size)
    blurPass(pixels, pass, width, height, kernel, reach, horizontal = true)
    blurPass(pass, pixels, width, height, kernel, reach, horizontal = false)
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

/**
 * Each output pixel is the weighted sum of 2·reach+1 neighbours along one axis, with each channel
 * weighed separately. Coordinates are clamped so that edge pixels repeat.
 */
private fun blurPass(
    input: IntArray,
    output: IntArray,
    width: Int,
    height: Int,
    kernel: FloatArray,
    reach: Int,
    horizontal: Boolean,
) {
    for (y in 0 until height) {
        for (x in 0 until width) {
            var a = 0f
            var r = 0f
            var g = 0f
            var b = 0f
            for (k in -reach..reach) {
                val pixel = if (horizontal) {
                    input[y * width + (x + k).coerceIn(0, width - 1)]
                } else {
                    input[(y + k).coerceIn(0, height - 1) * width + x]
                }
                val weight = kernel[k + reach]
                // ushr keeps the alpha byte positive, whereas shr would sign-extend an alpha of
                // 128 or more.
                a += (pixel ushr 24) * weight
                r += (pixel shr 16 and 0xFF) * weight
                g += (pixel shr 8 and 0xFF) * weight
                b += (pixel and 0xFF) * weight
            }
            // The weights sum to 1 and each input lies in 0..255, so each rounded channel fits its
            // byte before packing.
            output[y * width + x] = (a.roundToInt() shl 24) or (r.roundToInt() shl 16) or
                (g.roundToInt() shl 8) or b.roundToInt()
        }
    }
}
