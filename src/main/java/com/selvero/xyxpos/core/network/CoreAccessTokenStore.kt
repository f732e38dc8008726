/*
 * Holds the current access token and its renewal schedule, and writes confirmed tokens to device
 * storage. Confirming or clearing updates CorePreferenceCache and renewalState inside one lock, so
 * concurrent confirmations cannot interleave the two updates. The confirmation that comes back is
 * then handed to persistConfirmedAccessToken, either directly or through persistInBackground.
 * persistInBackground runs on an IO scope and logs failures instead of propagating them, except
 * for cancellation.
 */
package com.selvero.xyxpos.core.network

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 访问令牌存储：在同一把锁内确认令牌并发布续期信息；设备持久化可在后台单独执行，
 * 失败时记录日志。
 */
internal object CoreAccessTokenStore {
    val accessTokenState: StateFlow<String?> = CorePreferenceCache.accessTokenState
    private val confirmationLock = Any()
    private val mutableRenewal = MutableStateFlow<CoreAccessTokenRenewal?>(null)
    val renewalState: StateFlow<CoreAccessTokenRenewal?> = mutableRenewal.asStateFlow()
    /**
     * SupervisorJob keeps one failed persistence job from cancelling the scope for later jobs.
     */
    private val persistenceScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("CoreAccessTokenStore")
    )

    fun getAccessToken(context: Context): String? = CorePreferenceCache.getAccessToken(context)

    fun confirmOAuthAccessToken(
        token: String,
        expiresInSeconds: Long?,
        requestStartedAtElapsedMillis: Long
    ): CoreAccessTokenConfirmation = synchronized(confirmationLock) {
        // The previous renewal is passed in so that re-confirming the same token keeps its
        // existing refresh time rather than rescheduling it.
        CorePreferenceCache.confirmAccessToken(token).also { confirmation ->
            mutableRenewal.value = accessTokenRenewal(
                accessToken = token,
                expiresInSeconds = expiresInSeconds,
                requestStartedAtElapsedMillis = requestStartedAtElapsedMillis,
                previous = mutableRenewal.value
            )
        }
    }

    fun clearAccessToken(): CoreAccessTokenConfirmation = synchronized(confirmationLock) {
        // Clearing the token also drops the renewal, so the scheduler stops refreshing.
        CorePreferenceCache.confirmAccessToken(null).also { mutableRenewal.value = null }
    }

    fun persistConfirmedAccessToken(
        context: Context,
        confirmation: CoreAccessTokenConfirmation,
        validateOrigin: () -> Unit
    ): Boolean = CorePreferenceCache.persistConfirmedAccessToken(
        context,
        confirmation,
        validateOrigin
    ).also { committed ->
        if (!committed) {
            reportPersistenceFailure(
                "凭据持久化未提交 revision=${confirmation.revision} " +
                    "commit=false"
            )
        }
    }

    fun persistInBackground(
        context: Context,
        confirmation: CoreAccessTokenConfirmation,
        sourceContext: String,
        validateOrigin: () -> Unit
    ): Job = persistenceScope.launch {
        try {
            // The wrapped validation first calls ensureActive, so a cancelled job throws
            // CancellationException before validateOrigin runs.
            val committed = persistConfirmedAccessToken(
                context = context.applicationContext,
                confirmation = confirmation,
                validateOrigin = {
                    coroutineContext.ensureActive()
                    validateOrigin()
                }
            )
            // A false commit becomes an IllegalStateException, so the catch below logs it again
            // with the source context after persistConfirmedAccessToken has already logged it.
            check(committed) { "设备凭据持久化commit=false" }
        } catch (error: Exception) {
            reportPersistenceFailure(
                "凭据持久化本轮退出 source=$sourceContext " +
                    "revision=${confirmation.revision}",
                error
            )
            // Cancellation is logged but rethrown so the coroutine still ends as cancelled; any
            // other exception stops here.
            if (error is CancellationException) {
                throw error
            }
        }
    }

    private fun reportPersistenceFailure(
        message: String,
        error: Throwable? = null
    ) {
        // Writes to the network log, with the stack trace appended when there is an error, and
        // also to the error log.
        CoreLogger.network(
            "CoreAccessTokenStore",
            error?.let { "$message\n${it.stackTraceToString()}" } ?: message
        )
        CoreLogger.e("CoreAccessTokenStore", message, error)
    }
}
