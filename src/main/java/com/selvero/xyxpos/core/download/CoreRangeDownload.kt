/*
 * Downloads a URL into a target file and resumes a partial temp file when the server accepts byte
 * ranges. download sends an unranged GET first, uses its length to name the temp file and to
 * decide on resuming, then may send a ranged GET from the temp file's length. Bytes stream into
 * the temp file, which is synced and renamed over the target only after the byte count checks out.
 * request ties each OkHttp call to the session's cancellation and rejects non-2xx replies.
 */
package com.selvero.xyxpos.core.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

internal object CoreRangeDownload {

  fun download(
    url: String,
    target: File,
    progress: CoreDownloadManager.Progress,
  ) {
    val session = CoreDownloadManager.Session(
      owner = "app-update-range",
      url = url,
      target = target.absolutePath,
    )
    var response: Response? = null
    try {
      response = request(session, url, null)
      // An unranged request must not come back as partial content.
      if (response.code == 206) throw IllegalStateException("DOWNLOAD_UNEXPECTED_RANGE")
      val firstBody = response.body ?: throw IllegalStateException("DOWNLOAD_EMPTY_BODY")
      // contentLength is -1 when the length is unknown, so expected stays null and no resume is
      // tried.
      val total = firstBody.contentLength()
      // The partial file is keyed by the expected size so a changed payload never resumes
      val temp = File("${target.absolutePath}_$total")
      val expected = total.takeIf { it >= 0L }
      var downloaded = 0L
      val resume = expected?.takeIf { it > 0L }?.let {
        response.header("Accept-Ranges")?.startsWith("bytes") == true
      } == true
      if (resume) {
        // Only a temp file strictly between 1 byte and the expected size is resumed: 400 of 1000
        // bytes sends bytes=400-, while 0 or 1000 bytes sends bytes=0-.
        downloaded = temp.length().takeIf { it in 1..<(expected ?: 0L) } ?: 0L
        response.close()
        response = request(session, url, downloaded)
        if (response.code == 206) {
          // A 206 reply must cover exactly the rest of the file, e.g. "bytes 400-999/1000"; any
          // other reply sends the whole file, so downloaded resets to 0 and the temp file is
          // overwritten instead of appended.
          val range = response.header("Content-Range")
            ?.let { Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(it) }
          if (
            range == null ||
            range.groupValues[1].toLong() != downloaded ||
            range.groupValues[3].toLong() != expected ||
            range.groupValues[2].toLong() != total - 1L
          ) throw IllegalStateException("DOWNLOAD_UNEXPECTED_RANGE")
        }
        else downloaded = 0L
      }
      val body = response.body ?: throw IllegalStateException("DOWNLOAD_EMPTY_BODY")
      body.byteStream().use { input ->
        FileOutputStream(temp, downloaded > 0L).use { output ->
          val buffer = ByteArray(64 * 1024)
          // The session gets progress on every chunk, but the listener is called at most once per
          // second.
          var lastPublished = 0L
          while (true) {
            session.requireActive()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            downloaded += read
            session.progress(downloaded, total)
            val now = System.nanoTime()
            if (now - lastPublished >= TimeUnit.SECONDS.toNanos(1)) {
              progress.onProgress(downloaded, total)
              lastPublished = now
            }
          }
          // Fails when nothing arrived, or when a known length differs from the total written,
          // resumed bytes included.
          if (downloaded <= 0L || expected != null && expected != downloaded) {
            throw IllegalStateException("DOWNLOAD_INCOMPLETE")
          }
          // Flushes the file to storage before the rename makes it the target.
          output.fd.sync()
        }
      }
      session.requireActive()
      if (target.exists() && !target.delete()) throw IllegalStateException("DOWNLOAD_REPLACE_FAILED")
      if (!temp.renameTo(target)) throw IllegalStateException("DOWNLOAD_COMMIT_FAILED")
      session.finish("completed")
      progress.onProgress(target.length(), total)
    } catch (t: Throwable) {
      session.finish("failed", t)
      throw t
    } finally {
      // Closes only the last response; the first one was already closed before a ranged retry.
      response?.close()
    }
  }

  /**
   * Checks the session before connecting and registers call.cancel so that cancelling the session
   * aborts the blocking execute; a non-2xx status closes the response and throws DOWNLOAD_HTTP_
   * followed by the code.
   */
  private fun request(
    session: CoreDownloadManager.Session,
    url: String,
    offset: Long?,
  ): Response {
    session.requireActive()
    val request = Request.Builder().url(url).get().apply {
      if (offset != null) header("Range", "bytes=$offset-")
    }.build()
    val call = CoreDownloadManager.client.newCall(request)
    session.attachCancel { call.cancel() }
    val response = call.execute()
    if (!response.isSuccessful) {
      val code = response.code
      response.close()
      throw IOException("DOWNLOAD_HTTP_$code")
    }
    return response
  }
}
