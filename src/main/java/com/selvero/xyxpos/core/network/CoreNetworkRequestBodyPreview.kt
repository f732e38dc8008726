/*
 * Copies at most maxBytes of a request body for a preview. writeTo streams into a buffered sink
 * whose writer keeps bytes up to the limit and then throws a private sentinel, which is caught so
 * writing stops early.
 */
package com.selvero.xyxpos.core.network

import okhttp3.RequestBody
import okio.Buffer
import okio.Sink
import okio.Timeout
import okio.buffer

/**
 * Sentinel thrown from the capture sink to stop writeTo once the preview limit is reached; it
 * carries no stack trace.
 */
private class PreviewLimitReached : RuntimeException(null, null, false, false)

internal fun okhttp3.RequestBody.captureNetworkPreview(maxBytes: Long): ByteArray? {
    /**
     * Returns null for one-shot or duplex bodies without ever calling writeTo.
     */
    if (isOneShot() || isDuplex()) return null
    require(maxBytes >= 0 && maxBytes <= Int.MAX_VALUE.toLong())
    /**
     * A zero limit returns an empty array without writing the body.
     */
    if (maxBytes == 0L) return ByteArray(0)

    val captured = Buffer()
    val limitReached = PreviewLimitReached()
    val limitedSink = object : Sink {
        override fun timeout(): Timeout = Timeout.NONE

        override fun write(source: Buffer, byteCount: Long) {
            val remaining = maxBytes - captured.size
            // Example: with maxBytes 10 and 8 bytes captured, a 5-byte write copies 2 and then
            // throws.
            val copyCount = minOf(byteCount, remaining)
            if (copyCount > 0) {
                captured.write(source, copyCount)
            }
            if (copyCount < byteCount) {
                throw limitReached
            }
        }

        override fun flush() = Unit

        override fun close() = Unit
    }
    val buffered = limitedSink.buffer()
    try {
        writeTo(buffered)
        buffered.flush()
    } catch (error: PreviewLimitReached) {
        // Only this call's own sentinel instance is swallowed; any other instance is rethrown.
        if (error !== limitReached) {
            throw error
        }
    }
    return captured.readByteArray()
}
