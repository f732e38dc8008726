/*
 * Wraps the FileDownloader library so that each download is tracked by a session and only one Task
 * per download id drives the engine. A Task forwards library callbacks to its CoreDownloadListener
 * and feeds byte counts into the session. Its completed, paused, error and warn callbacks run
 * finish, which frees the id in the shared active map and closes the session. start registers the
 * Task before starting the engine, and both pause paths stop the engine only through the Task that
 * owns it.
 */
package com.selvero.xyxpos.core.download

import android.content.Context
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadLargeFileListener
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.util.FileDownloadUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

object CoreResumableDownloads {
  /**
   * Maps a download id to the Task that started it; an entry is removed only by that same Task.
   */
  private val active = ConcurrentHashMap<Int, Task>()

  @JvmStatic
  fun setup(context: Context) {
    FileDownloader.setup(context.applicationContext)
  }

  class Task(
    url: String,
    path: String,
    private val owner: String,
    private val listener: CoreDownloadListener,
  ) {
    private val lifecycleLock = Any()
    private val started = AtomicBoolean()
    /**
     * True only between a successful registration in start and the next finish; pause checks it so
     * it never pauses an engine task that this Task does not own.
     */
    private val ownsEngine = AtomicBoolean()
    @Volatile
    private var session: CoreDownloadManager.Session? = null
    /**
     * Set by pause even before start, which makes a later start fail with DOWNLOAD_CANCELLED.
     */
    private var paused = false
    private val task = FileDownloader.getImpl().create(url).setPath(path)
      .setListener(object : FileDownloadLargeFileListener() {
        override fun pending(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
          session?.progress(soFarBytes, totalBytes)
          this@Task.listener.pending(task, soFarBytes, totalBytes)
        }

        override fun connected(
          task: BaseDownloadTask,
          etag: String?,
          isContinue: Boolean,
          soFarBytes: Long,
          totalBytes: Long,
        ) {
          session?.progress(soFarBytes, totalBytes)
          this@Task.listener.connected(task, etag, isContinue, soFarBytes, totalBytes)
        }

        override fun progress(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
          session?.progress(soFarBytes, totalBytes)
          this@Task.listener.progress(task, soFarBytes, totalBytes)
        }

        // blockComplete and retry only forward and leave the session untouched.
        override fun blockComplete(task: BaseDownloadTask) {
          this@Task.listener.blockComplete(task)
        }

        override fun retry(
          task: BaseDownloadTask,
          ex: Throwable?,
          retryingTimes: Int,
          soFarBytes: Long,
        ) {
          this@Task.listener.retry(task, ex, retryingTimes, soFarBytes)
        }

        override fun completed(task: BaseDownloadTask) {
          session?.progress(task.largeFileSoFarBytes, task.largeFileTotalBytes)
          finish("completed")
          this@Task.listener.completed(task)
        }

        override fun paused(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
          session?.progress(soFarBytes, totalBytes)
          finish("paused")
          this@Task.listener.paused(task, soFarBytes, totalBytes)
        }

        override fun error(task: BaseDownloadTask, e: Throwable?) {
          finish("failed", e)
          this@Task.listener.error(task, e)
        }

        override fun warn(task: BaseDownloadTask) {
          // Reported to the session as a duplicate, the same result start uses when the id is
          // already active.
          finish("duplicate")
          this@Task.listener.warn(task)
        }
      })

    val id get() = task.id
    val targetFilePath: String get() = task.targetFilePath

    fun setAutoRetryTimes(times: Int) = apply { task.setAutoRetryTimes(times) }
    fun setCallbackProgressTimes(times: Int) = apply { task.setCallbackProgressTimes(times) }
    fun setCallbackProgressMinInterval(millis: Int) =
      apply { task.setCallbackProgressMinInterval(millis) }

    /**
     * Always finishes the session as paused; the engine task is paused only while this Task owns
     * it, so pausing a duplicate leaves the other Task's download running.
     */
    fun pause() {
      synchronized(lifecycleLock) {
        paused = true
        try {
          if (ownsEngine.get()) task.pause()
        } finally {
          finish("paused")
        }
      }
    }

    fun start(): Int = synchronized(lifecycleLock) {
      // A Task starts at most once, even after it has finished.
      check(started.compareAndSet(false, true)) { "DOWNLOAD_TASK_ALREADY_STARTED" }
      check(!paused) { "DOWNLOAD_CANCELLED" }
      val localSession = CoreDownloadManager.Session(
        owner = owner,
        url = task.url,
        target = task.targetFilePath,
      )
      session = localSession
      // putIfAbsent makes registration atomic: if another Task already holds this id, this one
      // ends as a duplicate, warns its listener and returns the id without starting the engine.
      val previous = active.putIfAbsent(id, this)
      if (previous != null) {
        finish("duplicate")
        listener.warn(task)
        return id
      }
      ownsEngine.set(true)
      // Cancelling the session pauses this Task.
      localSession.attachCancel { pause() }
      try {
        localSession.requireActive()
        return task.start()
      } catch (t: Throwable) {
        finish("failed", t)
        throw t
      }
    }

    private fun finish(result: String, error: Throwable? = null) {
      // The two-argument remove deletes the entry only while it still maps to this Task, so a
      // duplicate's finish cannot evict the owner. finish may run more than once, for example from
      // pause and then from the paused callback.
      active.remove(id, this)
      ownsEngine.set(false)
      session?.finish(result, error)
    }
  }

  @JvmStatic
  fun create(
    url: String,
    path: String,
    owner: String,
    listener: CoreDownloadListener,
  ): Task = Task(url, path, owner, listener)

  @JvmStatic
  fun id(url: String, path: String) = FileDownloadUtils.generateId(url, path)

  @JvmStatic
  fun temporaryPath(path: String): String = FileDownloadUtils.getTempPath(path)

  @JvmStatic
  fun isServiceConnected() = FileDownloader.getImpl().isServiceConnected

  @JvmStatic
  fun getStatus(id: Int, path: String) = FileDownloader.getImpl().getStatus(id, path)

  @JvmStatic
  fun getSoFar(id: Int) = FileDownloader.getImpl().getSoFar(id)

  @JvmStatic
  fun getTotal(id: Int) = FileDownloader.getImpl().getTotal(id)

  @JvmStatic
  fun pause(id: Int) {
    val related = active[id]
    // Goes through the tracked Task so its session is finished too; an id with no live Task is
    // paused directly in the library.
    if (related != null) related.pause() else FileDownloader.getImpl().pause(id)
  }

  @JvmStatic
  fun clear(id: Int, path: String) = FileDownloader.getImpl().clear(id, path)
}
