/*
 * Runs the one-time shared startup for the app and applies the caller's flags. It sets up logging
 * and the error log store, starts a background storage check, and binds the system API. That
 * binding happens at once, or after the startup destination's frame when deferral is requested and
 * a confirmed device serial was restored. Toasts, an optional resumable downloader and language
 * handling are set up last.
 */
package com.selvero.xyxpos.core.app

import android.app.Application
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.hjq.toast.ToastLogInterceptor
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CoreApplicationInitializer {
    private const val SYS_API_BIND_DELAY_AFTER_DESTINATION_FRAME_MILLIS = 500L

    /**
     * Each scope uses a SupervisorJob, so one failed launch does not cancel other startup work
     * launched in the same scope.
     */
    private val startupIoScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("CoreApplicationInitializer"),
    )
    private val startupMainScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoreCoroutineFailures.handler("CoreApplicationInitializer"),
    )

    fun initSharedBasics(
        context: Application,
        debug: Boolean,
        errorLogSource: String,
        setupFileDownloader: Boolean = false,
        deferSysApiUntilFirstFrame: Boolean = false,
        initializeDeviceIdentity: Boolean = true,
    ) {
        // The long-lived singletons get the application context, while Toaster and LanguageManager
        // get the Application itself.
        val application = context.applicationContext
        CoreLogger.init(application, debug)
        CoreErrorLogStore.init(application, errorLogSource)
        // The storage check runs on IO and does not block startup, so it may finish after this
        // method returns.
        startupIoScope.launch {
            CoreStorageSpaceMonitor.checkAndNotifyIfStale(application, "app_start")
        }

        if (initializeDeviceIdentity) {
            val restoredDeviceSn = DeviceIdentifierUtils.restoreConfirmedDeviceSn(application)
            // Deferral needs both the flag and a non-blank restored serial; a blank serial binds
            // immediately even when deferral is requested.
            if (deferSysApiUntilFirstFrame && restoredDeviceSn.isNotBlank()) {
                // Bind the system API only once the startup destination has been drawn.
                startupMainScope.launch {
                    // This waits without limit for any first frame, then up to 15 s for the
                    // startup destination. The null timeout result is ignored, so binding still
                    // follows a timeout.
                    CoreFirstFrameGate.awaitStartupDestinationFrame()
                    delay(SYS_API_BIND_DELAY_AFTER_DESTINATION_FRAME_MILLIS)
                    SysApiManager.getInstance(application).ensureBound()
                }
            } else {
                SysApiManager.getInstance(application).ensureBound()
            }
        }
        Toaster.init(context)
        Toaster.setInterceptor(ToastLogInterceptor())

        if (setupFileDownloader) {
            CoreDownloadManager.setupResumable(application)
        }

        LanguageManager.init(context)
    }
}
