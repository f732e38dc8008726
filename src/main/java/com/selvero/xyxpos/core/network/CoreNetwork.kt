/*
 * Builds and caches Retrofit clients from one shared network configuration, and offers helpers for
 * token renewal and resource URLs. `init` and `updateConfig` validate the configuration, store it
 * in a volatile field and clear the cache, so the next `createRetrofit` call builds clients from
 * the new settings. Each client's call factory routes requests under the endpoint base path and
 * limits the call timeout to the current request budget. Its header, token and common-parameter
 * interceptors read the configuration through a provider on every request. `isDebuggableApp` is
 * set only in `init`, so any call made before `init` treats the app as not debuggable.
 */
package com.selvero.xyxpos.core.network

import android.content.Context
import android.content.pm.ApplicationInfo
import com.alibaba.fastjson.parser.Feature
import com.alibaba.fastjson.parser.ParserConfig
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogRedactor
import com.selvero.xyxpos.core.log.CoreLogger
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.fastjson.FastJsonConverterFactory

/**
 * 统一网络底座组装入口。
 *
 * @description：统一组装 OkHttp、Retrofit、通用参数和 Token。
 */
object CoreNetwork {
  const val NETWORK_TAG = "CoreNetwork"

  // 生产环境 - 境外
  const val PROD_ABROAD_BASE_URL = "https://pos-api.example/api/"

  // 生产环境 - 境内
  const val PROD_DOMESTIC_BASE_URL = "https://pos-api.example/api/"

  // UAT 验收环境
  const val UAT_BASE_URL = "http://uat-gateway.example:20003/"

  // Dev 环境
  const val DEV_BASE_URL = "http://192.168.4.63:8080"

  // Staging 环境
  const val STAGING_BASE_URL = "http://192.168.4.63:8080"

  const val DEFAULT_BASE_URL = "https://localhost/"

  /**
   * Set only by init from the debuggable flag in the application info. While it is true, local
   * endpoints are accepted, the network layer does not enforce the trusted authority, and the
   * debug logging options may take effect.
   */
  @Volatile
  private var isDebuggableApp = false

  /**
   * Replaced as a whole by init and updateConfig. Its defaultBaseUrl has always already passed
   * normalizeBaseUrl.
   */
  @Volatile
  private var defaultConfig = CoreNetworkConfig()

  // Retrofit 按 baseUrl 缓存，避免每次调用都重建连接池和拦截器链。
  private val retrofitCache = ConcurrentHashMap<String, Retrofit>()
  /**
   * Looked up by normalized base URL, both from renewAccessToken and from each client's token
   * refresh interceptor.
   */
  private val tokenRefreshRegistry = CoreTokenRefreshRegistry()

  /**
   * Returns null without trying when no refresh provider is configured. The config is read once,
   * so the current token, the refresh call and the gate all come from the same snapshot. The
   * cancel callback also reports cancellation once the live default base URL differs from that
   * snapshot's URL.
   */
  fun renewAccessToken(
    expectedAccessToken: String,
    isCanceled: () -> Boolean
  ): String? {
    val config = defaultConfig
    val refreshProvider = config.tokenRefreshProvider ?: return null
    val gate = tokenRefreshRegistry.forEndpoint(config.defaultBaseUrl)
    return gate.refresh(
      ticket = gate.ticket(),
      failedAuthorization = CoreAuthorization.normalizeBearer(expectedAccessToken),
      isCanceled = { isCanceled() || defaultConfig.defaultBaseUrl != config.defaultBaseUrl },
      currentToken = { config.accessTokenProvider?.invoke() },
      refreshToken = refreshProvider,
      false
    )
  }

  @JvmStatic
  fun createFullTextLoggingInterceptor(): Interceptor {
    // Full-text logging is used only while the redactor allows original values. Otherwise this
    // falls back to a default-constructed logging interceptor.
    return if (CoreLogRedactor.originalValuesAllowed) {
      CoreNetworkFullTextInterceptor()
    } else {
      CoreNetworkLoggingInterceptor()
    }
  }

  /**
   * 初始化网络配置。
   *
   * 识别可调试应用、开启 FastJson 安全模式、校验配置并清空 Retrofit 缓存。
   */
  fun init(context: Context, config: CoreNetworkConfig = CoreNetworkConfig()) {
    val appContext = context.applicationContext
    isDebuggableApp = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // Sets safe mode on the global FastJson parser config, so it affects every FastJson parse in
    // the process, not only these clients.
    ParserConfig.getGlobalInstance().setSafeMode(true)
    // Must run after isDebuggableApp is set, because normalizeBaseUrl uses that flag to decide
    // whether a local endpoint is accepted.
    defaultConfig = validateConfig(config)
    // Cached clients keep the old config's timeouts, logging and extra interceptors, so they are
    // dropped.
    retrofitCache.clear()
    CoreLogger.network(
      NETWORK_TAG,
      "network initialized " +
          "baseUrl=${defaultConfig.defaultBaseUrl} " +
          "package=${appContext.packageName}"
    )
  }

  /**
   * 动态更新默认配置，并清空 Retrofit 缓存。
   */
  fun updateConfig(transform: (CoreNetworkConfig) -> CoreNetworkConfig) {
    // If transform or validation throws, neither defaultConfig nor the cache is changed.
    defaultConfig = validateConfig(transform(defaultConfig))
    retrofitCache.clear()
  }

  /**
   * 按 baseUrl 创建或读取 Retrofit。
   */
  fun createRetrofit(baseUrl: String = defaultConfig.defaultBaseUrl): Retrofit {
    // Local endpoints are allowed in debuggable apps or whenever cleartext is allowed. After the
    // security checks a missing trailing slash is appended, so "…/api" and "…/api/" share one
    // cache key.
    val normalizedBaseUrl = normalizeBaseUrl(
      baseUrl = baseUrl,
      allowCleartextHttp = defaultConfig.allowCleartextHttp,
      allowLocalEndpoint = isDebuggableApp || defaultConfig.allowCleartextHttp
    )
    // With a ConcurrentHashMap the builder lambda may run more than once under contention, but
    // putIfAbsent gives every caller the same stored instance.
    return retrofitCache.getOrPut(normalizedBaseUrl) {
      Retrofit.Builder()
        .baseUrl(normalizedBaseUrl)
        .callFactory(
          budgetedCallFactory(
            client = createOkHttpClient(defaultConfig, normalizedBaseUrl),
            baseUrl = normalizedBaseUrl
          )
        )
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(createFastJsonConverterFactory())
        .build()
    }
  }

  /**
   * 通过 Java class 创建业务 Service，便于 Java 调用方复用公共底座。
   */
  fun <T> createService(serviceClass: Class<T>, baseUrl: String = defaultConfig.defaultBaseUrl): T {
    return createRetrofit(baseUrl).create(serviceClass)
  }

  /**
   * 创建设备身份 Service：固定使用传入的 Token，并在每次请求前执行来源校验。
   */
  fun createDeviceIdentityService(
    accessToken: String,
    validateOrigin: () -> Unit = {}
  ): BaseApiService {
    require(accessToken.isNotBlank())
    // This service gets its own config copy: a fixed token, no refresh provider, and the origin
    // check placed ahead of the caller-supplied interceptors. It is built outside retrofitCache,
    // so every call creates a new OkHttpClient. Its interceptors read this copy instead of
    // defaultConfig, so later updateConfig calls do not reach it.
    val config = defaultConfig.copy(
      accessTokenProvider = { accessToken },
      tokenRefreshProvider = null,
      interceptors = listOf(
        object : Interceptor {
          override fun intercept(chain: Interceptor.Chain): Response {
            // Runs before each request on this service; anything it throws stops the request
            // before it is sent.
            validateOrigin()
            return chain.proceed(chain.request())
          }
        }
      ) + defaultConfig.interceptors
    )
    return Retrofit.Builder()
      .baseUrl(config.defaultBaseUrl)
      .callFactory(
        budgetedCallFactory(
          client = createOkHttpClient(config, config.defaultBaseUrl) { config },
          baseUrl = config.defaultBaseUrl
        )
      )
      .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      .addConverterFactory(createFastJsonConverterFactory())
      .build()
      .create(BaseApiService::class.java)
  }

  /**
   * 返回当前默认 baseUrl。
   */
  fun currentBaseUrl(): String = defaultConfig.defaultBaseUrl

  /**
   * 返回当前后端域名。
   */
  fun currentEndpointHost(): String = defaultConfig.defaultBaseUrl.toHttpUrl().host

  /**
   * 创建业务 Service，避免业务层到处调用 create。
   */
  inline fun <reified T> createService(baseUrl: String = currentBaseUrl()): T {
    return createService(T::class.java, baseUrl)
  }

  /**
   * 将后端返回的公开资源地址解析为 HTTP/HTTPS URL。
   *
   * 相对路径基于当前后端地址解析，绝对地址原样保留，之后再经过传输安全校验。
   */
  fun resolvePublicResourceUrl(urlOrPath: String): String {
    // Surrounding whitespace is trimmed first, so an all-space value is rejected as empty.
    val rawValue = urlOrPath.trim()
    if (rawValue.isEmpty()) {
      throw IllegalArgumentException("静态资源地址为空")
    }
    val resolvedUrl = runCatching {
      val candidate = URI(rawValue)
      if (candidate.isAbsolute) {
        candidate
      } else {
        URI(defaultConfig.defaultBaseUrl).resolve(candidate)
      }
    }.getOrElse { error ->
      throw IllegalArgumentException("静态资源地址无效", error)
    }
    // Absolute values with other schemes, such as ftp or data, are rejected here.
    val scheme = resolvedUrl.scheme.orEmpty()
    require(
      scheme.equals("http", ignoreCase = true) ||
          scheme.equals("https", ignoreCase = true)
    ) { "静态资源只支持 HTTP/HTTPS" }
    val normalizedUrl = resolvedUrl.toString()
    val secureUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(
      normalizedUrl,
      defaultConfig.allowCleartextHttp
    )
    // When the app is not debuggable and cleartext is off, the URL must also pass the
    // remote-address check, the same rule normalizeBaseUrl applies to base URLs.
    return if (isDebuggableApp || defaultConfig.allowCleartextHttp) {
      secureUrl
    } else {
      CoreTransportSecurityPolicy.requireRemoteHttpUrl(secureUrl)
    }
  }

  /**
   * 为请求补齐 endpoint 基础路径，并把调用超时限制在当前请求预算的剩余时间内。
   */
  private fun budgetedCallFactory(
    client: OkHttpClient,
    baseUrl: String
  ): okhttp3.Call.Factory {
    // Parsed once per factory; toHttpUrl throws on an invalid base URL.
    val endpoint = baseUrl.toHttpUrl()
    return okhttp3.Call.Factory { request ->
      val scopedRequest = request.withEndpointBasePath(endpoint)
      // Read when the call is created, so the budget is whatever CoreRequestBudget reports at that
      // moment.
      val remainingBudgetNanos = CoreRequestBudget.remainingNanos()
      val call = client.newCall(scopedRequest)
      if (remainingBudgetNanos != null) {
        val currentTimeout = call.timeout().timeoutNanos()
        // In OkHttp a zero timeout means no limit, so the budget is used as it is. Otherwise the
        // smaller value wins: a 30 s call timeout with 4 s of budget left becomes 4 s.
        val boundedTimeout = if (currentTimeout > 0L) minOf(currentTimeout, remainingBudgetNanos) else remainingBudgetNanos
        call.timeout().timeout(boundedTimeout, TimeUnit.NANOSECONDS)
      }
      call
    }
  }

  /**
   * Values from config are fixed when the client is built: timeouts, redirect handling, logging
   * choice and extra interceptors. configProvider, which defaults to the live defaultConfig, is
   * read by the header, token and common-parameter interceptors on each request. Application
   * interceptors run in the order they are added, so availability monitoring is the innermost.
   */
  private fun createOkHttpClient(
    config: CoreNetworkConfig,
    trustedBaseUrl: String,
    configProvider: () -> CoreNetworkConfig = { defaultConfig }
  ): OkHttpClient {
    val builder = OkHttpClient.Builder().eventListenerFactory(
        object : EventListener.Factory {
          // Called per call. Without a recording flow trace, the request's transmission tag (or
          // NONE) is the listener; while recording, CoreRequestTiming wraps it.
          override fun create(call: Call): EventListener {
            // 传输记录随 Request tag 传递；仅在流程追踪录制时包装计时监听。
            val transmission = call.request().tag(CoreRequestTransmission::class.java)
            val flowTrace = CoreFlowTrace.current()?.takeIf { it.isRecording }
            if (flowTrace == null) return transmission ?: EventListener.NONE
            return CoreRequestTiming(flowTrace, transmission)
          }
        }
      ).applyExecutionPolicy(
      config.requestTimeoutMillis
    )
      .connectTimeout(config.connectTimeoutSeconds, TimeUnit.SECONDS)
      .readTimeout(config.readTimeoutSeconds, TimeUnit.SECONDS)
      .writeTimeout(config.writeTimeoutSeconds, TimeUnit.SECONDS)
      .followRedirects(false)
      // HTTPS 的跳转同样不自动跟随。
      .followSslRedirects(false)
      .addInterceptor(CoreNetworkHttpStatusInterceptor())
      .addInterceptor(CoreNetworkHeaderInterceptor(configProvider))
      .addInterceptor(
        CoreNetworkTokenRefreshInterceptor(
          configProvider,
          tokenRefreshRegistry.forEndpoint(trustedBaseUrl)
        )
      )
      .addInterceptor(CoreNetworkCommonParamsInterceptor(configProvider))
      .addInterceptor(CoreBasicDataRequestInterceptor())
      // 网络层再次校验传输安全。
      .addNetworkInterceptor(
        CoreNetworkTransportSecurityInterceptor(
          allowCleartextHttp = config.allowCleartextHttp,
          trustedBaseUrl = trustedBaseUrl,
          enforceTrustedAuthority = !isDebuggableApp
        )
      )

    // 全文日志优先于普通日志。
    if (config.logFullBodyText) {
      // Takes precedence over enableLog, although it may still yield the plain logger when
      // original values are not allowed.
      builder.addInterceptor(createFullTextLoggingInterceptor())
    } else if (config.enableLog) {
      // Sensitive data and bodies from all endpoints are shown only when the app is debuggable and
      // the matching config flag is also on.
      builder.addInterceptor(
        CoreNetworkLoggingInterceptor(
          maxLogBodyBytes = config.maxLogBodyBytes,
          showSensitiveData = isDebuggableApp && config.showSensitiveDataInDebugLog,
          logAllEndpointBodies = isDebuggableApp && config.logEndpointBodiesInDebug
        )
      )
    }

    builder.addInterceptor(CoreBackendAuthorityInterceptor())
    // Caller-supplied interceptors run after the built-in ones and before availability monitoring.
    config.interceptors.forEach(builder::addInterceptor)
    // 可用性监测位于应用拦截器最内层，记录实际请求结果。
    builder.addInterceptor(CoreNetworkAvailabilityInterceptor())

    return RetrofitUrlManager.getInstance().with(builder).build()
  }

  /**
   * These parser features apply only to bodies converted by these clients, while init's safe mode
   * is global.
   */
  private fun createFastJsonConverterFactory(): FastJsonConverterFactory {
    return FastJsonConverterFactory.create().setParserFeatures(
      arrayOf(
        Feature.AllowUnQuotedFieldNames,
        Feature.IgnoreNotMatch,
        Feature.DisableCircularReferenceDetect,
        Feature.InternFieldNames,
        Feature.SortFeidFastMatch
      )
    )
  }

  /**
   * 约束默认配置，保证连接开关和调试地址一致。
   */
  private fun validateConfig(config: CoreNetworkConfig): CoreNetworkConfig {
    // Only defaultBaseUrl changes. A failed transport check throws here, before init or
    // updateConfig assigns anything.
    return config.copy(
      defaultBaseUrl = normalizeBaseUrl(
        baseUrl = config.defaultBaseUrl,
        allowCleartextHttp = config.allowCleartextHttp,
        allowLocalEndpoint = isDebuggableApp || config.allowCleartextHttp
      )
    )
  }

  /**
   * 确保 baseUrl 以 / 结尾，避免 Retrofit 在拼接方法路径时出问题。
   */
  private fun normalizeBaseUrl(
    baseUrl: String,
    allowCleartextHttp: Boolean,
    allowLocalEndpoint: Boolean
  ): String {
    val secureBaseUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(baseUrl, allowCleartextHttp)
    // 不允许本地地址时要求远程地址。
    val resolvedBaseUrl = if (allowLocalEndpoint) {
      secureBaseUrl
    } else {
      CoreTransportSecurityPolicy.requireRemoteHttpUrl(secureBaseUrl)
    }
    return if (resolvedBaseUrl.endsWith("/")) resolvedBaseUrl else "$resolvedBaseUrl/"
  }
}
