/*
 * Runs every app download through one gateway that logs its start and end, lets it be cancelled by
 * id, and either streams it or writes it to a file with size and length checks. Each download
 * builds a Session, which registers itself in the shared sessions map and leaves it on its first
 * finish call, so cancel(id) reaches only live downloads. acquire picks the byte source: on the
 * MASTER route it first asks the router's open hook, refuses when the bound-slave hook reports
 * true, and otherwise sends a GET through the shared OkHttp client, which logs all request and
 * response headers. open wraps that stream so that reads drive progress and end the session, while
 * writeTo copies it into a temporary file, checks the byte count, syncs the file and deletes it on
 * failure. The resumable methods only pass through to other helpers, most of them after resolving
 * the URL.
 */
package com.selvero.xyxpos.core.download

import android.content.Context
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.CorePublicResourceHttpException
import com.selvero.xyxpos.core.network.CorePublicResourceRouter
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App 共享下载网关，统一打点、取消、MASTER 资源路由和安全写入。
 */
object CoreDownloadManager {
    interface Progress {
        fun onProgress(bytes: Long, total: Long)
    }

    /**
     * Holds the lifecycle of one download; building one registers it before any I/O starts, so
     * every Session must reach finish, which only acts on its first call.
     */
    class Session(val owner: String, val url: String, val target: String?) {
        val id: String = UUID.randomUUID().toString()
        /**
         * Makes finish act once, so a cancel racing with completion produces one end log line and
         * one map removal.
         */
        private val ended = AtomicBoolean(false)
        private val cancelled = AtomicBoolean(false)

        /**
         * Starts as a no-op, so a cancel that comes before any source is attached only sets the
         * flag.
         */
        @Volatile
        private var cancelAction: () -> Unit = {}

        @Volatile
        private var bytes = 0L

        /**
         * -1 means the length is unknown, the same convention contentLength uses.
         */
        @Volatile
        private var total = -1L

        init {
            sessions[id] = this
            CoreDownloadLog.i(TAG, "下载开始 id=$id owner=$owner url=$url target=$target")
        }

        fun snapshot(): CoreDownloadTask =
            CoreDownloadTask(id, owner, url, target, bytes, total)

        fun progress(value: Long, expected: Long) {
            bytes = value
            total = expected
        }

        /**
         * If cancel already happened, the new action runs at once, so a cancel landing between
         * requireActive and attachCancel still aborts the source.
         */
        fun attachCancel(action: () -> Unit) {
            cancelAction = action
            if (cancelled.get()) action()
        }

        /**
         * Callers check between blocking steps, so both a cancel flag and a thread interrupt
         * surface as an IOException.
         */
        fun requireActive() {
            if (cancelled.get() || Thread.currentThread().isInterrupted)
                throw IOException("DOWNLOAD_CANCELLED id=$id")
        }

        /**
         * finish sits in finally so the session ends even if cancelAction throws; because ended is
         * then set, later finish calls cannot overwrite "cancelled".
         */
        fun cancel() {
            cancelled.set(true)
            try {
                cancelAction()
            } finally {
                finish("cancelled")
            }
        }

        fun finish(result: String, error: Throwable? = null) {
            if (!ended.compareAndSet(false, true)) return
            // The two-argument remove drops the entry only while it still maps to this instance.
            sessions.remove(id, this)
            val message = "下载结束 id=$id owner=$owner result=$result url=$url " +
                "target=$target bytes=$bytes/$total"
            if (error == null) CoreDownloadLog.i(TAG, message)
            else CoreDownloadLog.e(TAG, message, error)
        }
    }

    private const val TAG = "CoreDownload"
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Renders each header as "name: value" on its own line.
     */
    private fun headersText(headers: Headers): String =
        buildString {
            for (index in 0 until headers.size) {
                append(headers.name(index)).append(": ")
                    .append(headers.value(index)).append('\n')
            }
        }
    /**
     * Built on first use; with both redirect kinds off, a 3xx reply comes back as is and fails
     * acquire's isSuccessful check (200..299).
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addNetworkInterceptor { chain ->
                val request = chain.request()
                // This id only pairs the request and response log lines and is unrelated to the
                // Session id.
                val id = UUID.randomUUID().toString()
                CoreDownloadLog.i(
                    TAG,
                    "HTTP request id=$id method=${request.method} " +
                        "url=${request.url}\n${headersText(request.headers)}"
                )
                // The response is logged only when proceed returns, so a thrown network error
                // leaves no response line.
                chain.proceed(request).also { response ->
                    CoreDownloadLog.i(
                        TAG,
                        "HTTP response id=$id code=${response.code} " +
                            "url=${request.url}\n${headersText(response.headers)}"
                    )
                }
            }
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun cancel(id: String) {
        // An unknown or finished id does nothing, since finished sessions are already removed from
        // the map.
        sessions[id]?.cancel()
    }

    @JvmStatic
    fun setupResumable(context: Context) = CoreResumableDownloads.setup(context)

    @JvmStatic
    fun downloadId(url: String, path: String): Int =
        CoreResumableDownloads.id(url, path)

    @JvmStatic
    fun temporaryPath(path: String): String =
        CoreResumableDownloads.temporaryPath(path)

    @JvmStatic
    fun isServiceConnected(): Boolean = CoreResumableDownloads.isServiceConnected()

    @JvmStatic
    fun getStatus(id: Int, path: String): Byte =
        CoreResumableDownloads.getStatus(id, path)

    @JvmStatic
    fun getSoFar(id: Int): Long = CoreResumableDownloads.getSoFar(id)

    @JvmStatic
    fun getTotal(id: Int): Long = CoreResumableDownloads.getTotal(id)

    @JvmStatic
    fun pause(id: Int) = CoreResumableDownloads.pause(id)

    @JvmStatic
    fun clear(id: Int, path: String): Boolean =
        CoreResumableDownloads.clear(id, path)

    @JvmStatic
    fun resumable(
        url: String,
        path: String,
        owner: String,
        listener: CoreDownloadListener,
    ): CoreResumableDownloads.Task {
        // A relative path is rejected here with IllegalArgumentException before anything is
        // created.
        require(File(path).isAbsolute) { "DOWNLOAD_TARGET_NOT_ABSOLUTE" }
        return CoreResumableDownloads.create(
            CoreNetwork.resolvePublicResourceUrl(url),
            path,
            owner,
            listener,
        )
    }

    @JvmStatic
    fun downloadResumable(url: String, target: File, progress: Progress) =
        CoreRangeDownload.download(
            CoreNetwork.resolvePublicResourceUrl(url),
            target,
            progress,
        )

    fun writeVerifiedResumable(
        url: String,
        target: File,
        owner: String,
        identity: String,
        length: Long,
        sha256: String,
        validate: () -> Unit,
        progress: (Long, Long) -> Unit,
        openResource: (rangeOffset: Long) -> CorePublicResource,
    ) = CoreVerifiedResumableDownload.download(
        url,
        target,
        owner,
        identity,
        length,
        sha256,
        validate,
        progress,
        openResource,
    )

    /**
     * Returns an open resource whose cancel is already attached to the session; the session must
     * still be active on entry.
     */
    private fun acquire(
        url: String,
        route: CoreDownloadRoute,
        session: Session,
    ): CorePublicResource {
        session.requireActive()
        if (route == CoreDownloadRoute.MASTER) {
            // If the hook is absent or returns null, control falls through to the bound-slave
            // check and then to plain HTTP.
            CorePublicResourceRouter.open?.invoke(url)?.let { resource ->
                session.attachCancel(resource.cancel)
                // The second check catches a cancel that arrived while the router was opening; the
                // stream is closed before rethrowing so it is not left open.
                return try {
                    session.requireActive(); resource
                } catch (error: Throwable) {
                    resource.stream.close(); throw error
                }
            }
            if (CorePublicResourceRouter.isBoundSlave?.invoke() == true)
                error("MASTER_UNAVAILABLE")
        }
        // Reached for non-MASTER routes, and for MASTER when the router gives nothing and this
        // process is not a bound slave.
        val call = client.newCall(Request.Builder().url(url).get().build())
        // Attached before execute so a cancel during connect or headers aborts the blocking call.
        session.attachCancel { call.cancel() }
        val response = call.execute()
        // Any non-2xx code closes the response and throws with that status code.
        if (!response.isSuccessful) {
            val code = response.code
            response.close()
            throw CorePublicResourceHttpException(code)
        }
        val body = response.body ?: run {
            response.close(); error("DOWNLOAD_EMPTY_BODY")
        }
        return CorePublicResource(
            body.byteStream(),
            body.contentLength(),
            cancel = { call.cancel() },
        )
    }

    /** 打开下载流并把完整生命周期收敛到返回资源关闭或取消。 */
    fun open(
        urlOrPath: String,
        route: CoreDownloadRoute = CoreDownloadRoute.MASTER,
        owner: String = "public-resource",
    ): CorePublicResource {
        val resolvedUrl = CoreNetwork.resolvePublicResourceUrl(urlOrPath)
        val session = Session(owner, resolvedUrl, null)
        return try {
            val resource = acquire(resolvedUrl, route, session)
            session.progress(0, resource.contentLength)
            val tracking = object : FilterInputStream(resource.stream) {
                private var bytes = 0L
                private var markedBytes = 0L
                private var complete = false

                // At end of stream with a known length, a short count throws DOWNLOAD_INCOMPLETE:
                // a 1000-byte length ending after 900 bytes fails through guarded; otherwise the
                // session finishes as completed.
                private fun measured(count: Int): Int {
                    if (count < 0)
                        if (resource.contentLength >= 0 &&
                            bytes != resource.contentLength
                        ) error("DOWNLOAD_INCOMPLETE")
                        else complete = true
                    if (count < 0) session.finish("completed")
                    else {
                        bytes += count; session.progress(
                        bytes,
                        resource.contentLength
                    )
                    }
                    return count
                }

                // Every read and skip first checks for cancellation; any error finishes the
                // session as failed and is rethrown, unless cancel already ended it.
                private fun <T : Any?> guarded(block: () -> T): T = try {
                    session.requireActive(); block()
                } catch (error: Throwable) {
                    session.finish("failed", error); throw error
                }

                override fun read(): Int {
                    // The single-byte read returns 0..255 or -1, which is turned into a count of 1
                    // or -1.
                    return guarded { `in`.read().also { measured(if (it < 0) -1 else 1) } }
                }

                // Sent through the three-argument read so bytes are counted only once.
                override fun read(buffer: ByteArray): Int = read(buffer, 0, buffer.size)
                override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                    return guarded { measured(`in`.read(buffer, offset, length)) }
                }

                // Skipped bytes are counted, but skipping never marks completion because it
                // bypasses measured.
                override fun skip(count: Long): Long {
                    return guarded {
                        `in`.skip(count).also { skipped ->
                            bytes += skipped
                            session.progress(
                                bytes,
                                resource.contentLength
                            )
                        }
                    }
                }

                // Keeps the counter in step with the stream position: mark at 100, read to 150,
                // reset, and bytes goes back to 100.
                override fun mark(readlimit: Int) {
                    `in`.mark(readlimit); markedBytes = bytes
                }

                override fun reset() {
                    `in`.reset(); bytes = markedBytes
                    session.progress(bytes, resource.contentLength)
                }

                // Ends as completed if end of stream was seen or the count equals the length,
                // otherwise as closed; with an unknown length (-1) an early close gives "closed".
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        session.finish(
                            if (complete || bytes == resource.contentLength)
                                "completed" else "closed",
                        )
                    }
                }
            }
            // The returned cancel goes through session.cancel, which runs the attached source
            // cancel and ends the session as "cancelled".
            CorePublicResource(tracking, resource.contentLength, cancel = { session.cancel() })
        } catch (error: Throwable) {
            session.finish("failed", error); throw error
        }
    }

    /** 下载到调用方指定的临时文件；失败时删除该临时文件。 */
    fun writeTo(
        urlOrPath: String,
        temporary: File,
        route: CoreDownloadRoute = CoreDownloadRoute.MASTER,
        owner: String,
        expectedBytes: Long = -1,
        maxBytes: Long = Long.MAX_VALUE,
        prepare: (Long) -> Unit = { },
        validate: () -> Unit = { },
        progress: (Long, Long) -> Unit = { _, _ -> },
        openResource: (() -> CorePublicResource)? = null,
    ) {
        val resolvedUrl = CoreNetwork.resolvePublicResourceUrl(urlOrPath)
        val session = Session(owner, resolvedUrl, temporary.absolutePath)
        try {
            // A supplied openResource replaces acquire entirely, so route is ignored; its cancel
            // is still attached to the session.
            val resource = openResource?.let {
                session.requireActive()
                it().also { resource ->
                    session.attachCancel(resource.cancel)
                }
            } ?: acquire(resolvedUrl, route, session)
            resource.stream.use { input ->
                val total = if (expectedBytes > 0) expectedBytes
                else resource.contentLength
                // Fails before writing when the declared size is too big, for example a 12 MB
                // length against a 10 MB maxBytes.
                if (total > maxBytes || resource.contentLength > maxBytes)
                    error("DOWNLOAD_TOO_LARGE")
                // prepare gets the total before the file is opened, so it can act on the expected
                // size.
                session.progress(0, total); prepare(total)
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var bytes = 0L; var last = 0L
                    while (true) {
                        // Cancellation and validate are checked before each 64 KiB read, and
                        // validate can throw to abort.
                        session.requireActive(); validate()
                        val count = input.read(buffer)
                        if (count < 0) break
                        bytes += count
                        // Checked again while reading, for streams whose length is unknown or
                        // understated.
                        if (bytes > maxBytes) error("DOWNLOAD_TOO_LARGE")
                        output.write(buffer, 0, count); session.progress(bytes, total)
                        val now = System.nanoTime()
                        // The caller callback is throttled to about once a second, while the
                        // session progress updates on every chunk.
                        if (now - last >= TimeUnit.SECONDS.toNanos(1))
                            progress(bytes, total).also { last = now }
                    }
                    // Fails if nothing was read or the count differs from a known length or a
                    // positive expectedBytes: 1000 bytes read passes with expectedBytes -1 but
                    // fails with 2000.
                    if (bytes <= 0 ||
                        (resource.contentLength >= 0 && bytes != resource.contentLength) ||
                        (expectedBytes > 0 && bytes != expectedBytes)
                    ) error("DOWNLOAD_INCOMPLETE")
                    session.requireActive(); validate()
                    // The file is synced to storage before the final progress report, which always
                    // runs regardless of the throttle.
                    output.fd.sync(); progress(bytes, total)
                }
            }
            session.finish("completed")
        } catch (error: Throwable) {
            // Any failure, cancel included, removes the partial file; if the delete fails it is
            // only logged and the original error is still rethrown.
            if (temporary.exists() && !temporary.delete())
                CoreDownloadLog.w(TAG, "下载残片清理失败 path=$temporary")
            session.finish("failed", error); throw error
        }
    }
}
