package com.selvero.xyxpos.testing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IInterface
import android.os.Looper
import com.liulishuo.filedownloader.FileDownloadMessageStation
import com.liulishuo.filedownloader.FileDownloadServiceProxy
import com.liulishuo.filedownloader.MessageSnapshotGate
import com.liulishuo.filedownloader.message.MessageSnapshotFlow
import com.liulishuo.filedownloader.services.BaseFileServiceUIGuard
import com.liulishuo.filedownloader.services.FileDownloadService
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Hands FileDownloader's service to the test's Application, as the system would bind it.
 * FileDownloader keeps its connection in a process-wide singleton that outlives a test, so the
 * previous test's connection is dropped; a bind requested before the service exists (or by a
 * task that an earlier test left waiting) gets the new service too. The service's handler takes
 * the process-wide message flow when it is created; on a device it lives in its own process, so
 * the app's side gets its message gate back (else the second test's downloads report nothing).
 * Robolectric drops the main looper's messages when a test ends: a batch of an earlier test's
 * download callbacks posted there stays marked as under way, and the station then posts no more.
 */
object FileDownloaderServices {
    private var service: FileDownloadService? = null

    fun bind(app: Application) {
        // A connection that an earlier test asked for can still be queued; it finds no service there and fails.
        while (true) {
            val failure = runCatching { shadowOf(Looper.getMainLooper()).idle() }.exceptionOrNull() ?: break
            if (failure !is NullPointerException) throw failure
        }
        val guard = FileDownloadServiceProxy::class.java.getDeclaredField("handler").apply { isAccessible = true }
            .get(FileDownloadServiceProxy.getImpl())
        BaseFileServiceUIGuard::class.java.getDeclaredField("service").apply { isAccessible = true }.set(guard, null)
        val component = ComponentName(app, FileDownloadService.SeparateProcessService::class.java)
        val controller = Robolectric.buildService(FileDownloadService.SeparateProcessService::class.java)
        val binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface? =
                controller.get().onBind(Intent().setComponent(component))?.queryLocalInterface(descriptor)
        }
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        service = controller.create().get()
        MessageSnapshotFlow.getImpl().setReceiver(MessageSnapshotGate())
        listOf("disposingList", "waitingQueue").forEach { name ->
            val queue = FileDownloadMessageStation::class.java.getDeclaredField(name).apply { isAccessible = true }
            (queue.get(FileDownloadMessageStation.getImpl()) as MutableCollection<*>).clear()
        }
    }

    /**
     * Whether no download thread of the bound service still runs. A pause drops the download from
     * the engine's pool at once, but its thread runs on until it reads the pause and records it in
     * the download's model, which a restart of the same download shares.
     */
    fun downloadsIdle(): Boolean {
        fun Any.field(name: String, owner: Class<*> = javaClass): Any =
            owner.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val handler = service!!.field("handler", FileDownloadService::class.java)
        val pool = handler.field("downloadManager").field("mThreadPool").field("mThreadPool")
        return (pool as ThreadPoolExecutor).activeCount == 0
    }
}
