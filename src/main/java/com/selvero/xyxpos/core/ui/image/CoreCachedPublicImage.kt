/*
 * Copies an image that is already on the device for a URL into a destination file, returning false
 * when no such copy is found. It checks CoreTransferredImages first, then falls back to a
 * cache-only Glide lookup that waits at most two seconds. The caller's validate callback may abort
 * the copy by throwing. reserve gets the byte count before any write.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object CoreCachedPublicImage {

    fun copy(
        context: Context,
        url: String,
        destination: File,
        maximumBytes: Long,
        reserve: (Long) -> Unit,
        validate: () -> Unit,
    ): Boolean {
        // Only a regular, non-empty file counts; a non-File result also falls through to Glide.
        val cached = (CoreTransferredImages.resolve(url) as? File)?.takeIf {
            it.isFile && it.length() > 0L
        }
        val manager = Glide.with(context)
        // onlyRetrieveFromCache makes Glide fail instead of fetching from the network.
        val target = if (cached == null) {
            manager
                .downloadOnly()
                .load(url)
                .onlyRetrieveFromCache(true)
                .submit()
        } else {
            null
        }
        val source = try {
            cached ?: requireNotNull(target).get(CACHE_LOOKUP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (error: Exception) {
            // Interruption and cancellation propagate; every other lookup error ends in false.
            target?.let(manager::clear)
            if (error is InterruptedException || error is CancellationException) {
                throw error
            }
            val glideError = error.cause as? GlideException
            // A GlideException without root causes returns quietly; other errors are logged first.
            if (glideError?.rootCauses?.isEmpty() == true) {
                return false
            }
            CoreLogger.e(TAG, "图片缓存读取失败，继续公开资源下载 url=$url", error)
            return false
        }
        try {
            validate()
            // A 0-byte or oversized file fails here, before any bytes are reserved.
            check(source.isFile && source.length() in 1..maximumBytes)
            reserve(source.length())
            source.inputStream().buffered().use { input ->
                destination.outputStream().buffered().use { output ->
                    val buffer = ByteArray(COPY_BUFFER_SIZE)
                    // validate runs before each read of up to 64 KiB.
                    while (true) {
                        validate()
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (destination.length() != source.length()) {
                throw IllegalStateException("RESOURCE_INCOMPLETE")
            }
            CoreLogger.i(TAG, "复用本地图片缓存 url=$url bytes=${destination.length()}")
            return true
        } catch (error: Throwable) {
            // Any failure deletes the partial output before rethrowing.
            destination.delete()
            throw error
        } finally {
            // Runs on every path; target is null when a transferred file was used.
            target?.let(manager::clear)
        }
    }

    private const val TAG = "CachedPublicImage"
    private const val CACHE_LOOKUP_TIMEOUT_SECONDS = 2L
    private const val COPY_BUFFER_SIZE = 64 * 1024
}
