/*
 * Checks the image helpers on Robolectric with native graphics. Resource images are decoded at a
 * sample size, their Gaussian-blurred variant is produced, and both are handed back as the same
 * instances on a later composition. A Glide-backed composable is shown painting a loaded file, and
 * a public image is copied out of Glide's cache without downloading it. Composable tests use
 * launchCompose and waitUntil, which idle the main looper while loading finishes. Glide calls that
 * block run on a worker thread through background.
 */
package com.selvero.xyxpos.core.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.ui.image.CoreCachedPublicImage
import com.selvero.xyxpos.core.ui.image.CoreGlideDrawableImage
import com.selvero.xyxpos.core.ui.image.gaussianBlur
import com.selvero.xyxpos.core.ui.image.rememberGaussianBlurredResourceImage
import com.selvero.xyxpos.core.ui.image.rememberResourceImage
import com.selvero.xyxpos.corebase.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** Resource and blurred resource images, the Glide drawable image, cached public images. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreImagesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Closes every host launchCompose opened, then tears down Glide's singleton so the next test
     * builds a fresh one.
     */
    @After
    fun tearDown() {
        closeComposeHosts()
        Glide.tearDown()
    }

    /**
     * A 64x64 all-red PNG. PNG ignores the quality argument, so the image is lossless. It serves
     * as the file on disk and as the HTTP response body.
     */
    private fun redPng(): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Runs [block] off the main thread (Glide refuses blocking waits there) while the main looper idles. */
    private fun <T> background(block: () -> T): T {
        // Holds the worker's outcome, including any exception, so getOrThrow can rethrow it on the
        // test thread.
        var result: Result<T>? = null
        val worker = thread { result = runCatching(block) }
        // waitUntil keeps idling the main looper while waiting, so work the worker posts to the
        // main thread still runs; a plain join would leave it queued.
        waitUntil { !worker.isAlive }
        // The worker has finished, so result is set, and any failure inside block is rethrown
        // here.
        return result!!.getOrThrow()
    }

    @Test
    fun resourceAndBlurredResourceImagesLoadAndComeFromTheCacheNextTime() {
        // Filled in by the composition once decoding finishes; null until then.
        var sharp: ImageBitmap? = null
        var blurred: ImageBitmap? = null
        launchCompose {
            sharp = rememberResourceImage(resourceId = R.drawable.ic_core_empty_view, sampleSize = 2)
            blurred = rememberGaussianBlurredResourceImage(resourceId = R.drawable.ic_core_empty_view, radius = 8.dp)
        }
        waitUntil { sharp != null && blurred != null }
        val drawable = ResourcesCompat.getDrawable(app.resources, R.drawable.ic_core_empty_view, null)!!
        // sampleSize = 2 halves the decoded width; for example, an intrinsic width of 200 gives
        // 100.
        assertEquals(drawable.intrinsicWidth / 2, sharp!!.width)
        // The blurred image keeps the sharp image's height.
        assertEquals(sharp!!.height, blurred!!.height)
        // The resource is one flat colour, so the blur itself is checked on a single bright dot:
        // it spreads to the neighbours and keeps the total brightness.
        val dot = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
            setPixel(4, 4, Color.WHITE)
        }
        // Radius 2 applied to a 9x9 black image with one white pixel at (4,4).
        val spread = gaussianBlur(dot, 2f)
        // Pixels are read row-major, so index 40 = 4 * 9 + 4 is the dot, and 39 and 41 are its
        // left and right neighbours.
        val reds = IntArray(81).also { spread.getPixels(it, 0, 9, 0, 0, 9, 9) }.map { Color.red(it) }
        // The centre keeps some but not all of its brightness, the right neighbour gains some, and
        // the left and right neighbours match.
        assertTrue(reds[40] in 1..254 && reds[41] > 0 && reds[39] == reds[41])
        // Summed red stays at the dot's original 255 within 6, which allows for per-pixel
        // rounding.
        assertEquals(255.0, reds.sum().toDouble(), 6.0)

        // A second screen gets both from the cache in its first composition.
        var firstFrame: Pair<ImageBitmap?, ImageBitmap?>? = null
        launchCompose {
            val pair = rememberResourceImage(R.drawable.ic_core_empty_view, sampleSize = 2) to
                rememberGaussianBlurredResourceImage(R.drawable.ic_core_empty_view, radius = 8.dp)
            // Only the first composition's pair is kept, so later recompositions cannot overwrite
            // what the first frame saw.
            if (firstFrame == null) firstFrame = pair
        }
        // assertSame checks identity, so the earlier instances were returned rather than decoded
        // again.
        assertSame(sharp, firstFrame!!.first)
        assertSame(blurred, firstFrame!!.second)
    }

    @Test
    fun glideDrawableImageDrawsTheLoadedFile() {
        val file = File(app.cacheDir, "red.png").apply { writeBytes(redPng()) }
        // The image is 40dp square at the top-left of the content view.
        val activity = launchCompose { CoreGlideDrawableImage(model = file.path, modifier = Modifier.size(40.dp)) }
        val view = activity.window.decorView
        fun centre(): Int {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Offset of the content view inside the decor view, which can also hold the window's
            // bars.
            val origin = IntArray(2).also { activity.findViewById<android.view.View>(android.R.id.content)!!.getLocationInWindow(it) }
            // 20dp in pixels, the centre of the 40dp image; at density 1 that is 20.
            val px = (20 * app.resources.displayMetrics.density).toInt()
            return bitmap.getPixel(origin[0] + px, origin[1] + px)
        }
        // Redraws until Glide's asynchronous load has painted red at that point.
        waitUntil { centre() == Color.RED }
    }

    @Test
    fun cachedPublicImageCopiesOnlyWhatGlideHasCached() {
        val png = redPng()
        val hits = AtomicInteger()
        // Local HTTP server on a free port that counts requests, so the test can tell whether
        // anything was downloaded.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/logo.png") { exchange ->
                hits.incrementAndGet()
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/logo.png"
            val destination = File(app.cacheDir, "copy.png")
            var reserved = 0L
            // reserved records the value passed to copy's first callback; it is checked against
            // the PNG's size below.
            fun copy() = background {
                CoreCachedPublicImage.copy(app, url, destination, 1_000_000L, { reserved = it }, {})
            }
            // Not cached yet: a miss that never downloads.
            assertFalse(copy())
            assertEquals(0, hits.get())

            // Glide downloads the URL into its cache, and one request reaches the server.
            assertNotNull(background { Glide.with(app).downloadOnly().load(url).submit().get() })
            assertEquals(1, hits.get())
            // The image is now cached, so copy succeeds and writes the same bytes. The hit count
            // stays at one, so the bytes came from the cache and not the network.
            assertTrue(copy())
            assertArrayEquals(png, destination.readBytes())
            assertEquals(png.size.toLong(), reserved)
            assertEquals(1, hits.get())
        } finally {
            // Runs even when an assertion fails, so the port is released.
            server.stop(0)
        }
    }
}
