/*
 * Sets up the application process: the base context is wrapped by the language manager, and then
 * shared basics, font scaling, activity tracking for the update library and the network layer are
 * initialised in that order. The network configuration fetches its headers and tokens through
 * lambdas into this class, so each request gets the current language and stored token. When a
 * token refresh is needed, `refreshAccessToken` asks for a new DMS token for this device's serial
 * and checks that the serial has not changed. It then confirms the token with the token store,
 * persists it in the background and returns a "Bearer" header value, or null on any failure.
 */
package com.selvero.xyxpos.manager

import android.app.Application
import android.content.Context
import android.os.SystemClock
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.app.CoreApplicationInitializer
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreNetworkConfig
import com.selvero.xyxpos.core.network.CoreNetworkHeadersProvider
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.manager.data.AppManagerApiService
import com.selvero.xyxpos.manager.data.AppManagerNetworkConfig
import com.selvero.xyxpos.update.util.ActivityManager

class AppManagerApplication : Application() {

    private companion object {
        const val TAG = "AppManagerApplication"

        const val DMS_GRANT_TYPE = "mobile"

        const val DMS_TOKEN_SCOPE = "server"

    }

    override fun attachBaseContext(base: Context) {

        // The context that reaches the framework is the one returned by `LanguageManager`, so
        // anything reading it goes through the language wrapper.
        super.attachBaseContext(LanguageManager.attachApplication(base))

    }

    override fun onCreate() {

        super.onCreate()

        // 初始化公共基础能力。
        CoreApplicationInitializer.initSharedBasics(

            context = this,

            debug = false,

            errorLogSource = "appManager",

            // The app's APK downloads run on FileDownloader.
            setupFileDownloader = true,

        )

        AppFontScaleStore.init(this)

        // The update library finds the foreground activity for its prompts through these callbacks.
        registerActivityLifecycleCallbacks(ActivityManager.get())

        // Both token lambdas use `orEmpty()`, so a missing stored token or a failed refresh gives
        // the network layer an empty string, never null. `buildDmsHeaders` is called through the
        // provider rather than once, so a language change after startup still shows up in later
        // requests.
        CoreNetwork.init(

            context = this,

            config = CoreNetworkConfig( // 统一网络与鉴权配置：所有请求通过同一套入口注入公共头、token 和刷新逻辑。

                defaultBaseUrl = resolveDefaultBaseUrl(),

                enableLog = false,

                logFullBodyText = false,

                commonHeaders = mapOf("CLIENT-TOC" to "Y"),

                dynamicHeadersProvider = CoreNetworkHeadersProvider { buildDmsHeaders() },

                accessTokenProvider = { CoreAccessTokenStore.getAccessToken(this).orEmpty() },

                tokenRefreshProvider = { refreshAccessToken().orEmpty() },

                tokenFreePathKeywords = CoreNetworkConfig.DEFAULT_TOKEN_FREE_PATH_KEYWORDS + listOf("admin/oauth2/token"),

            ),

        )

        // `env=PROD` is fixed text in the log message, and the base URL is resolved a second time
        // here.
        logInfo(

            "网络初始化完成 baseUrl=${resolveDefaultBaseUrl()} env=PROD",

        )

    }

    private fun resolveDefaultBaseUrl(): String {

        return AppManagerNetworkConfig.defaultBaseUrl(this)

    }

    private fun buildDmsHeaders(): Map<String, String> {

        return mapOf(

            "Accept-Language" to resolveDmsAcceptLanguage(),

        )

    }

    /** 将当前语言映射为 DMS 的 Accept-Language，跟随系统时回落为英文。 */
    private fun resolveDmsAcceptLanguage(): String {

        // The `when` has no `else` branch, so adding an `AppLanguage` entry will not compile until
        // it is mapped here.
        return when (LanguageManager.getCurrentLanguage(this)) {

            AppLanguage.SIMPLIFIED_CHINESE -> "zh"

            AppLanguage.ENGLISH -> "en"

            AppLanguage.INDONESIAN -> "id"

            AppLanguage.FRENCH -> "fr"

            AppLanguage.SPANISH -> "es"

            AppLanguage.RUSSIAN -> "ru"

            AppLanguage.THAI -> "th"

            AppLanguage.ARABIC -> "ar"

            AppLanguage.VIETNAMESE -> "vi"

            AppLanguage.FOLLOW_SYSTEM -> "en"

        }
    }

    /**
     * Blocks the calling thread on both the device serial lookup and the HTTP call. It returns
     * null when `access_token` is absent or when any `Exception` is thrown, including the
     * serial-change check below.
     */
    private fun refreshAccessToken(): String? {

        return try {

            val deviceSn = DeviceIdentifierUtils.awaitDeviceSn(this)

            logInfo("DMS token 刷新开始 sn=$deviceSn scope=${DMS_TOKEN_SCOPE}")

            // The time is taken before the request so the token's expiry is counted from when the
            // request started. `elapsedRealtime` is monotonic, so changes to the wall clock do not
            // affect it.
            val requestElapsedRealtimeMs = SystemClock.elapsedRealtime()

            // A new service is created on every refresh, and `blockingGet()` waits for the single
            // response before the body is read as text.
            val body = CoreNetwork.createService(

                AppManagerApiService::class.java,

                resolveDefaultBaseUrl(),

            ).refreshDmsToken(

                sn = deviceSn,

                grantType = DMS_GRANT_TYPE,

                scope = DMS_TOKEN_SCOPE,

            ).blockingGet().string()

            logInfo("DMS token 接口返回 bodyLength=${body.length}")

            val json = JSON.parseObject(body)

            val accessToken = json.getString("access_token")

                ?: return null

            // If the cached serial changed while the request was in flight, the token belongs to
            // the old identity. The throw lands in the catch below, so the method returns null and
            // nothing is stored.
            if (DeviceIdentifierUtils.cachedDeviceSn() != deviceSn) {
                throw IllegalStateException("DMS_DEVICE_IDENTITY_CHANGED")
            }

            // `expires_in` is accepted as a JSON number or a numeric string; for example, 3600
            // becomes "3600" and then 3600L. A value such as "3600.5", or a missing field, gives
            // null.
            val expiresInSeconds = json.get("expires_in")

                ?.toString()

                ?.toLongOrNull()

            val accessTokenConfirmation = CoreAccessTokenStore.confirmOAuthAccessToken(
                token = accessToken,
                expiresInSeconds = expiresInSeconds,
                requestStartedAtElapsedMillis = requestElapsedRealtimeMs
            )
            // The trailing block repeats the serial check when the background persistence runs,
            // throwing if the device identity changed after the token was confirmed.
            CoreAccessTokenStore.persistInBackground(
                context = this,
                confirmation = accessTokenConfirmation,
                sourceContext = "DMS sn=$deviceSn scope=${DMS_TOKEN_SCOPE}"
            ) {
                if (DeviceIdentifierUtils.cachedDeviceSn() != deviceSn) {
                    throw IllegalStateException("DMS_DEVICE_IDENTITY_CHANGED")
                }
            }

            // Only the token length is logged, never the token text.
            logInfo("DMS token 刷新成功 tokenLength=${accessToken.length}")

            accessToken.authorizationHeaderValue()

        } catch (throwable: Exception) {

            // Because a throwable is always passed here, `logWarn` logs this at error level, not
            // warn.
            logWarn("DMS token 刷新异常: ${throwable.message}", throwable)

            null

        }
    }

    private fun logInfo(message: String) {

        CoreLogger.i(TAG, message)

    }

    /**
     * With a throwable the message is logged through `CoreLogger.e`; only calls without one use
     * `CoreLogger.w`.
     */
    private fun logWarn(message: String, throwable: Throwable? = null) {

        if (throwable == null) {

            CoreLogger.w(TAG, message)

        } else {

            CoreLogger.e(TAG, message, throwable)

        }
    }

    /**
     * Trims the token and adds "Bearer " unless that prefix is already present in any letter case.
     * For example, " abc " becomes "Bearer abc", while "bearer xyz" is returned unchanged.
     */
    private fun String.authorizationHeaderValue(): String {

        val normalizedToken = trim()

        return if (normalizedToken.startsWith("Bearer ", ignoreCase = true)) {

            normalizedToken

        } else {

            "Bearer $normalizedToken"

        }
    }

}
