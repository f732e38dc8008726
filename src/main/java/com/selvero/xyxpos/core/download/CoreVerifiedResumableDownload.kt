/*
 * Downloads a file into a sibling ".part" file, checks it against an expected SHA-256, and resumes
 * after interruption using a JSON checkpoint held in an AtomicFile ".resume" beside the target. At
 * start, a checkpoint is used only if its fields match the request and the partial file's prefix
 * rehashes to the recorded prefix digest; otherwise the part is truncated to zero. The streaming
 * loop appends bytes and updates a running digest. Every 4 MiB, on success and on failure it syncs
 * the file and rewrites the checkpoint. Once the full digest matches, the part is renamed onto the
 * target, and a process-wide path set blocks concurrent writes to one target.
 */
package com.selvero.xyxpos.core.download

import android.system.Os
import android.util.AtomicFile
import com.selvero.xyxpos.core.network.CorePublicResource
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

@OptIn(ExperimentalStdlibApi::class)
object CoreVerifiedResumableDownload {
    /**
     * Bytes between checkpoints: 4 * 1024 * 1024 = 4,194,304.
     */
    private const val CHECKPOINT_BYTES = 4L * 1024L * 1024L
    private const val TAG = "CoreDownload"
    /**
     * Canonical target paths being written. A duplicate add returns false, so a second concurrent
     * call fails fast; the finally block frees the key.
     */
    private val writing = ConcurrentHashMap.newKeySet<String>()

    fun download(
        url: String,
        target: File,
        owner: String,
        identity: String,
        length: Long,
        sha256: String,
        validate: () -> Unit,
        progress: (Long, Long) -> Unit,
        open: (Long) -> CorePublicResource,
    ) {
        // Requires exactly 64 lowercase hex characters, since the final comparison uses
        // toHexString, which emits lowercase.
        require(identity.isNotBlank() && length > 0L && sha256.matches(Regex("[0-9a-f]{64}")))
        // canonicalPath resolves ".." and symlinks, so different spellings of one file share a
        // lock key.
        val key = target.canonicalPath
        check(writing.add(key)) { "DOWNLOAD_TARGET_BUSY path=$key" }
        val session = CoreDownloadManager.Session(owner, url, key)
        val part = File(target.parentFile, "${target.name}.part")
        val marker = AtomicFile(File(target.parentFile, "${target.name}.resume"))
        try {
            session.requireActive(); validate()
            check(target.parentFile?.isDirectory == true || target.parentFile?.mkdirs() == true)
            var offset = 0L
            var digest = MessageDigest.getInstance("SHA-256")
            // Resume only when the record matches this file and the partial prefix hashes to the saved digest.
            if (part.isFile && (marker.baseFile.exists() || File("${marker.baseFile}.bak").exists())) {
                // Corrupt JSON yields a null record, which leads to a fresh start.
                val record = try {
                    JSONObject(marker.readFully().toString(Charsets.UTF_8))
                } catch (error: JSONException) {
                    CoreDownloadLog.e(TAG, "断点记录损坏 path=$part", error)
                    null
                }
                // A missing offset reads as -1, which fails the range test below.
                val next = record?.optLong("offset", -1L) ?: -1L
                // The part must hold at least next bytes; any bytes beyond next are cut off by the
                // truncation below.
                if (record != null &&
                    record.optInt("schema") == 1 &&
                    record.optString("identity") == identity &&
                    record.optLong("length") == length &&
                    record.optString("sha256") == sha256 &&
                    next in 0..length &&
                    part.length() >= next
                ) {
                    // Reads exactly next bytes. The returned digest stays open, so appended bytes
                    // continue from it.
                    val candidate = session.hashPrefix(part, next, validate)
                    // Compares a finalized copy, leaving candidate usable for further updates.
                    if (candidate.cloneDigestHex(part, next) { session.requireActive(); validate() } ==
                        record.optString("prefixSha256")
                    ) {
                        offset = next
                        digest = candidate
                    } else {
                        CoreDownloadLog.w(
                            TAG,
                            "断点残片摘要不符，重新下载 path=$part offset=$next identity=$identity",
                        )
                    }
                }
            }
            // Drops bytes written after the last checkpoint, or all bytes on a fresh start. For
            // example, with a checkpoint at 8 MiB and a 9.5 MiB part, the part is truncated to 8
            // MiB.
            RandomAccessFile(part, "rw").use { it.setLength(offset) }
            // Removes a stale record so a crash before the first save cannot resume against it.
            if (offset == 0L) marker.delete()
            session.progress(offset, length)
            progress(offset, length)
            CoreDownloadLog.i(
                TAG,
                "续传文件身份 identity=$identity sha256=$sha256 length=$length offset=$offset path=$part",
            )

            session.requireActive(); validate()
            // Append mode makes writes continue directly after the truncated prefix.
            FileOutputStream(part, true).use { stream ->
                var lastCheckpoint = offset
                var lastProgress = 0L
                // The sync runs before the record is written, so a saved offset never exceeds the
                // bytes on disk. The prefix digest is a snapshot that leaves the running digest
                // open.
                fun save() {
                    stream.fd.sync()
                    val record = JSONObject()
                        .put("schema", 1).put("identity", identity).put("length", length)
                        .put("sha256", sha256).put("offset", offset)
                        .put("prefixSha256", session.snapshot(digest, offset, part, validate))
                    // The record is replaced as a whole. On error, failWrite discards the new
                    // content and the error is rethrown.
                    val markerOutput = marker.startWrite()
                    try {
                        markerOutput.write(record.toString().toByteArray(Charsets.UTF_8))
                        marker.finishWrite(markerOutput)
                    } catch (error: Throwable) {
                        marker.failWrite(markerOutput); throw error
                    }
                }
                try {
                    if (offset < length) {
                        val data = open(offset)
                        session.attachCancel(data.cancel)
                        data.stream.use { input ->
                            session.requireActive(); validate()
                            // The response must carry exactly the remaining byte count.
                            check(data.contentLength == length - offset) {
                                "DOWNLOAD_RANGE_LENGTH_MISMATCH expected=${length - offset} actual=${data.contentLength}"
                            }
                            val buffer = ByteArray(64 * 1024)
                            while (offset < length) {
                                session.requireActive(); validate()
                                // Reads are capped at the remaining bytes. With 10,000 bytes left,
                                // at most 10,000 of the 65,536-byte buffer are requested.
                                val count = input.read(
                                    buffer, 0, minOf(buffer.size.toLong(), length - offset).toInt(),
                                )
                                if (count < 0) throw IOException("DOWNLOAD_INCOMPLETE bytes=$offset expected=$length")
                                // A zero-byte read is treated as an error rather than retried.
                                check(count != 0) { "DOWNLOAD_EMPTY_READ" }
                                session.requireActive(); validate()
                                stream.write(buffer, 0, count)
                                digest.update(buffer, 0, count); offset += count
                                session.progress(offset, length)
                                // With 4,194,304 bytes between saves, a 10 MiB download from zero
                                // saves at about 4 MiB and 8 MiB, then once more at the end.
                                if (offset - lastCheckpoint >= CHECKPOINT_BYTES) {
                                    save(); lastCheckpoint = offset
                                }
                                val now = System.nanoTime()
                                // The caller's callback is throttled to once per second, while
                                // session.progress sees every chunk.
                                if (now - lastProgress >= TimeUnit.SECONDS.toNanos(1)) {
                                    progress(offset, length); lastProgress = now
                                }
                            }
                            session.requireActive(); validate()
                            // After exactly length bytes, one more read must hit end of stream, so
                            // an overlong body is rejected.
                            check(input.read() == -1) { "DOWNLOAD_RANGE_TOO_LONG" }
                        }
                    }
                    save()
                } catch (error: Throwable) {
                    // A failure still records the offset reached. If that save also fails, its
                    // error is attached as suppressed and the original error propagates.
                    try { save() } catch (saveError: Throwable) { error.addSuppressed(saveError) }
                    throw error
                }
            }

            session.requireActive(); validate()
            // The finalized digest covers the resumed prefix plus all new bytes.
            val actual = digest.digest().toHexString()
            if (actual != sha256) {
                // The record is deleted before the part, so no record is left pointing at deleted
                // data.
                marker.delete()
                check(part.delete()) {
                    "DOWNLOAD_BAD_PARTIAL_DELETE_FAILED path=$part actual=$actual expected=$sha256"
                }
                throw IOException(
                    "DOWNLOAD_DIGEST_MISMATCH actual=$actual expected=$sha256 identity=$identity",
                )
            }
            session.requireActive(); validate()
            // The part shares the target's directory, so Os.rename replaces the target in one
            // step.
            Os.rename(part.absolutePath, target.absolutePath)
            marker.delete(); session.finish("completed"); progress(length, length)
        } catch (error: Throwable) {
            // Every failure, including cancellation and validation errors, is reported to the
            // session and then rethrown.
            session.finish("failed", error); throw error
        } finally {
            writing.remove(key)
        }
    }

    /**
     * Hashes the first length bytes, checking cancellation and validity before each 64 KiB chunk.
     * It fails if the file ends early.
     */
    private fun CoreDownloadManager.Session.hashPrefix(
        file: File,
        length: Long,
        validate: () -> Unit,
    ): MessageDigest =
        MessageDigest.getInstance("SHA-256").also { digest ->
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var remaining = length
                while (remaining > 0) {
                    requireActive(); validate()
                    val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    check(count > 0) { "DOWNLOAD_CHECKPOINT_TRUNCATED path=$file remaining=$remaining" }
                    digest.update(buffer, 0, count); remaining -= count
                }
            }
        }

    /**
     * Returns the hex digest of the bytes so far without finalizing the running digest. If cloning
     * is unsupported, it rehashes the first length bytes of the file.
     */
    private fun CoreDownloadManager.Session.snapshot(
        digest: MessageDigest,
        length: Long,
        file: File,
        validate: () -> Unit,
    ): String =
        try {
            (digest.clone() as MessageDigest).digest().toHexString()
        } catch (error: CloneNotSupportedException) {
            hashPrefix(file, length, validate).digest().toHexString()
        }

    /**
     * Has the same clone-or-rehash behaviour, but calls only the given validate lambda per chunk.
     * The resume path passes a lambda that also checks the session.
     */
    private fun MessageDigest.cloneDigestHex(
        file: File,
        length: Long,
        validate: () -> Unit,
    ): String =
        try {
            (clone() as MessageDigest).digest().toHexString()
        } catch (error: CloneNotSupportedException) {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var remaining = length
                while (remaining > 0) {
                    validate()
                    val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    check(count > 0) { "DOWNLOAD_CHECKPOINT_TRUNCATED path=$file" }
                    digest.update(buffer, 0, count); remaining -= count
                }
            }
            digest.digest().toHexString()
        }
}
