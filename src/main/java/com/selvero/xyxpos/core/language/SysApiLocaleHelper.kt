/*
 * Pushes the app's chosen language down to the system locale through SysApi without blocking the
 * caller. It first checks that the language maps to a Locale and that SysApi is available and
 * non-null. It then launches the setLocale call on a shared IO scope and only logs the outcome.
 */
package com.selvero.xyxpos.core.language

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.sysapi.SysApiManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 语言切换后补充同步系统级语言。
 */
object SysApiLocaleHelper {
    private const val TAG = "SysApiLocale"

    /**
     * The SupervisorJob keeps one failed sync from cancelling the scope, so later syncs can still
     * launch; uncaught errors go to the shared failure handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("SysApiLocaleHelper")
    )

    /**
     * 若可用则同步系统语言（异步，不阻塞界面）。
     *
     * @return true 表示已发起异步同步；false 表示语言无对应 Locale 或 SysApi 不可用
     */
    fun syncSystemLanguageIfAvailable(context: Context, language: AppLanguage): Boolean {
        val locale = language.locale ?: return false
        val manager = SysApiManager.getInstance(context.applicationContext)
        if (!manager.isSysApiAvailable) {
            return false
        }

        val sysApi = manager.sysApi ?: return false
        // A true return only means the job was launched; whether setLocale succeeded shows up only
        // in the log lines written later.
        scope.launch {
            // Wrapping the call in a Result lets success and failure be logged through one chain
            // while cancellation still escapes.
            val result = try {
                sysApi.setLocale(locale.language, locale.country)
                Result.success(Unit)
            } catch (throwable: Throwable) {
                // 协程取消需继续向上抛出
                if (throwable is CancellationException) {
                    throw throwable
                }
                Result.failure<Unit>(throwable)
            }
            result.onSuccess {
                CoreLogger.i(
                    TAG,
                    "SysApi 系统语言已同步 language=${locale.language} country=${locale.country}"
                )
            }.onFailure { throwable ->
                CoreLogger.w(TAG, "SysApi 系统语言同步失败: ${throwable.message}")
            }
        }
        return true
    }
}
