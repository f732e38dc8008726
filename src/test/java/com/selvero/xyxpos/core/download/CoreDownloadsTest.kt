/*
 * Runs every download path in CoreDownloadManager against a loopback HttpServer that serves one
 * fixed payload: streamed writeTo, FileDownloader tasks that pause and resume, Range downloads
 * that resume after a cut, and SHA-256-checked resumable writes. serve() honours a Range header,
 * records it in ranges, and can be steered by two one-shot fields: holdAfter blocks a slow
 * response on the release latch, and cutRangedAfter breaks a ranged response partway. A new server
 * is started on a free port before each test and stopped after it. The verified test skips the
 * server body entirely and feeds its bytes through an open lambda instead.
 */
package com.selvero.xyxpos.core.download

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.liulishuo.filedownloader.BaseDownloadTask
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.testing.FileDownloaderServices
import com.selvero.xyxpos.testing.idleUntil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** Streamed, FileDownloader, Range and SHA-256-verified downloads against a local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowOsRename::class])
class CoreDownloadsTest {
    /**
     * A getter, so the context is fetched fresh on every use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 300,000 bytes where byte i is i * 31 % 251; a byte written at the wrong offset breaks
     * assertArrayEquals.
     */
    private val payload = ByteArray(300_000) { (it * 31 % 251).toByte() }
    /**
     * Range headers in arrival order; copy-on-write because server threads append while the test
     * thread reads.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer

    /** The next slow response waits for [release] once it has sent this many bytes (-1: never). */
    @Volatile private var holdAfter = -1
    /**
     * Single-use: once it is counted down, any later hold returns at once.
     */
    private val release = CountDownLatch(1)

    /** The next ranged response is cut after this many bytes (-1: none). */
    @Volatile private var cutRangedAfter = -1

    /**
     * The port is read back from the server because it was bound to port 0.
     */
    private fun url(path: String = "file.bin") = "http://127.0.0.1:${server.address.port}/$path"

    @Before
    fun start() {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/file.bin") { serve(it, slow = false) }
        server.createContext("/slow.bin") { serve(it, slow = true) }
        // A cached pool, so a response held on the latch does not block the next request.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange, slow: Boolean) {
        val range = exchange.requestHeaders.getFirst("Range")
        // "bytes=100000-" parses to from = 100000 and, because the end is empty, to = payload.size
        // - 1 = 299999; with no header the whole payload is sent.
        val bounds = range?.removePrefix("bytes=")?.split('-')
        val from = bounds?.get(0)?.toInt() ?: 0
        val to = bounds?.get(1)?.takeIf { it.isNotEmpty() }?.toInt() ?: (payload.size - 1)
        range?.let { ranges += it }
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        // A paused download's half-read connection is never handed to the next request.
        exchange.responseHeaders.add("Connection", "close")
        // Content-Range is sent only with the 206 partial response.
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${payload.size}")
        val body = payload.copyOfRange(from, to + 1)
        // The full body length is declared up front, so a cut leaves the client with a short body.
        exchange.sendResponseHeaders(if (range != null) 206 else 200, body.size.toLong())
        // A cut applies to one ranged response only and is reset at once, so the retry completes.
        val cut = if (range != null) cutRangedAfter.also { cutRangedAfter = -1 } else -1
        try {
            val out = exchange.responseBody
            var sent = 0
            while (sent < body.size) {
                // The exception is caught below, which closes the exchange so the client sees the
                // connection end early.
                if (sent == cut) throw IOException("connection cut")
                // Waits at the first chunk boundary at or past holdAfter, up to 20 s for release,
                // then clears the hold; with holdAfter 65536 and 4096-byte chunks the wait comes
                // after exactly 16 chunks.
                if (slow && holdAfter in 0..sent) holdAfter = -1.also { release.await(20, TimeUnit.SECONDS) }
                // The chunk never passes the end or the cut: with a cut at 100000 and 65536
                // already sent, min(65536, 234464, 34464) = 34464.
                val count = minOf(if (slow) 4096 else 65536, body.size - sent, if (cut > sent) cut - sent else Int.MAX_VALUE)
                out.write(body, sent, count)
                out.flush()
                sent += count
                // At 4 KB every 15 ms, a slow download lasts long enough to be paused partway.
                if (slow) Thread.sleep(15)
            }
            out.close()
        } catch (_: IOException) {
            exchange.close()
        }
    }

    @Test
    fun streamedWriteToReportsProgressAndKeepsItsLimits() {
        val target = File(app.cacheDir, "stream.bin")
        val seen = mutableListOf<Pair<Long, Long>>()
        // expectedBytes equals the payload size, so the length check passes.
        CoreDownloadManager.writeTo(url(), target, owner = "test", expectedBytes = payload.size.toLong(),
            progress = { bytes, total -> seen += bytes to total })
        assertArrayEquals(payload, target.readBytes())
        // The last progress report has the byte count equal to the total.
        assertEquals(payload.size.toLong() to payload.size.toLong(), seen.last())

        val limited = File(app.cacheDir, "limited.bin")
        val tooLarge = assertThrows(IllegalStateException::class.java) {
            // A maxBytes of 1000 is far below the 300,000 bytes served.
            CoreDownloadManager.writeTo(url(), limited, owner = "test", maxBytes = 1000)
        }
        assertEquals("DOWNLOAD_TOO_LARGE", tooLarge.message)
        val incomplete = assertThrows(IllegalStateException::class.java) {
            // One byte more than the server sends, so the download ends short.
            CoreDownloadManager.writeTo(url(), limited, owner = "test", expectedBytes = payload.size + 1L)
        }
        assertEquals("DOWNLOAD_INCOMPLETE", incomplete.message)
        // Neither failed download leaves the target file in place.
        assertFalse(limited.exists())
    }

    @Test
    fun fileDownloaderTaskPausesAndResumesWithProgress() {
        // Gives filesDir nonzero storage statistics under Robolectric.
        ShadowStatFs.registerStats(app.filesDir, 1000, 1000, 1000)
        CoreDownloadManager.setupResumable(app)
        FileDownloaderServices.bind(app)
        val path = File(app.filesDir, "resumable.bin").absolutePath
        var progressed = 0L
        var pausedAt = -1L
        var completed = false
        val listener = object : CoreDownloadListener() {
            override fun progress(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
                progressed = soFarBytes
            }
            override fun paused(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
                pausedAt = soFarBytes
            }
            override fun completed(task: BaseDownloadTask) {
                completed = true
            }
        }
        val first = CoreDownloadManager.resumable(url("slow.bin"), path, "test", listener)
        // Set after the task is built but before it starts, so the server holds after the first
        // 65536 bytes.
        holdAfter = 65536
        first.start()
        idleUntil { progressed > 0 }
        // Paused while the server holds the rest back, so the pause always lands mid-download.
        CoreDownloadManager.pause(first.id)
        // Releasing the server after the pause lets its thread finish while the client has already
        // stopped reading.
        release.countDown()
        // The paused callback comes before the engine's thread has read the pause; a restart before that thread
        // ends can find its download paused under it.
        idleUntil { pausedAt >= 0 && FileDownloaderServices.downloadsIdle() }
        // The pause landed strictly between the first byte and the end of the payload.
        assertTrue(pausedAt in 1 until payload.size)
        // While paused, nothing exists yet at the final path.
        assertFalse(File(path).exists())

        // Cleared so that only the resumed task's requests are checked.
        ranges.clear()
        CoreDownloadManager.resumable(url("slow.bin"), path, "test", listener).start()
        idleUntil { completed }
        assertArrayEquals(payload, File(path).readBytes())
        // Some request of the resumed task starts past byte 0, so the earlier bytes were kept
        // rather than fetched again.
        assertTrue(ranges.any { it.startsWith("bytes=") && !it.startsWith("bytes=0-") })
    }

    @Test
    fun rangeDownloadResumesAfterACutConnection() {
        val target = File(app.filesDir, "range.bin")
        val progress = object : CoreDownloadManager.Progress {
            var last = 0L
            override fun onProgress(bytes: Long, total: Long) {
                last = bytes
            }
        }
        // The first ranged response stops after 100,000 bytes.
        cutRangedAfter = 100_000
        assertThrows(IOException::class.java) { CoreDownloadManager.downloadResumable(url(), target, progress) }
        // The partly downloaded data is not exposed at the target path.
        assertFalse(target.exists())

        CoreDownloadManager.downloadResumable(url(), target, progress)
        assertArrayEquals(payload, target.readBytes())
        assertEquals(payload.size.toLong(), progress.last)
        // Even the first attempt sends an open Range from 0, and the retry starts at the 100,000
        // bytes it already holds.
        assertEquals(listOf("bytes=0-", "bytes=100000-"), ranges)
    }

    @OptIn(ExperimentalStdlibApi::class)
    @Test
    fun verifiedResumableResumesFromItsCheckpointAndRefusesAWrongDigest() {
        // The expected digest as lowercase hex.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(payload).toHexString()
        val offsets = mutableListOf<Long>()
        // Only the first open is cut, at 100,000 bytes; later opens run to the end.
        var failAfter = 100_000
        // Replaces the network fetch: for a given offset it returns the payload from that offset
        // with its remaining length, and records each requested offset.
        val open = { offset: Long ->
            offsets += offset
            val limit = failAfter.also { failAfter = -1 }
            val input = object : FilterInputStream(ByteArrayInputStream(payload, offset.toInt(), payload.size)) {
                var read = 0
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    // Throws once limit bytes have been read; a limit of -1 never throws.
                    if (limit in 0..read) throw IOException("connection cut")
                    // Shortens each read so that exactly limit bytes are delivered before the
                    // throw.
                    return super.read(b, off, if (limit > read) minOf(len, limit - read) else len).also { read += it }
                }
            }
            CorePublicResource(input, payload.size - offset)
        }
        val target = File(app.filesDir, "verified.apk")
        val progress = mutableListOf<Long>()
        // The same identity and expected size on every call, so the second call can find the first
        // call's checkpoint.
        fun download(file: File, digest: String) = CoreDownloadManager.writeVerifiedResumable(
            url(), file, "test", "identity-1", payload.size.toLong(), digest, {}, { bytes, _ -> progress += bytes }, open,
        )
        assertThrows(IOException::class.java) { download(target, sha256) }
        progress.clear()
        download(target, sha256)
        // The second attempt reopens at the checkpoint left by the cut, not at 0.
        assertEquals(listOf(0L, 100_000L), offsets)
        // The first progress report after resuming already counts the 100,000 bytes kept from
        // before.
        assertEquals(100_000L, progress.first())
        assertArrayEquals(payload, target.readBytes())

        val wrong = File(app.filesDir, "wrong.apk")
        // With a digest that is not the payload's, the whole file downloads and then fails
        // verification.
        val mismatch = assertThrows(IOException::class.java) { download(wrong, "0".repeat(64)) }
        assertTrue(mismatch.message!!.startsWith("DOWNLOAD_DIGEST_MISMATCH"))
        // A failed verification leaves neither the target nor its ".part" file.
        assertFalse(wrong.exists() || File(app.filesDir, "wrong.apk.part").exists())
    }
}
