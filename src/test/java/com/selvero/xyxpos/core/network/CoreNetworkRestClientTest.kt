/*
 * Runs the Retrofit client built by CoreNetwork against a com.sun.net.httpserver server on a
 * loopback port. It checks what reaches the server and how failures come back. The server records
 * each request in seen and answers by path. The config reads the token field for access tokens and
 * switches it to fresh-token on refresh, so the tests can observe the 401 refresh, header and
 * parameter injection, log redaction and cleartext rejection. Thrown errors are mapped through
 * CoreNetworkErrorHandler before their type, code and message are checked.
 */
package com.selvero.xyxpos.core.network

import android.app.Application
import android.content.pm.ApplicationInfo
import com.alibaba.fastjson.JSON
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.log.CoreLogger
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The REST client assembled by CoreNetwork against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreNetworkRestClientTest {
    interface Api {
        @GET("api/items") fun items(): Call<ResponseBody>
        @POST("api/login") fun login(@Body body: RequestBody): Call<ResponseBody>
        @GET("api/broken") fun broken(): Call<ResponseBody>
        @GET("api/envelope") fun envelope(): Call<ResponseBody>
        @POST("admin/oauth2/token") fun token(): Call<ResponseBody>
        @GET("api/echo") fun echo(@Query("deviceSn") deviceSn: String, @Query("startTime") startTime: String): Call<ResponseBody>
        @POST("api/echo") fun echo(@Body body: RequestBody): Call<ResponseBody>
    }

    private class Seen(
        val path: String,
        val authorization: String?,
        val clientToc: String?,
        val language: String?,
        val query: String? = null,
        val body: String = "",
    )

    private lateinit var server: HttpServer
    /**
     * The server handler runs on its own thread, so seen, refreshes and token use thread-safe or
     * volatile storage.
     */
    private val seen = CopyOnWriteArrayList<Seen>()
    private val refreshes = AtomicInteger()
    @Volatile private var token = "stale-token"
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val authorization = exchange.requestHeaders.getFirst("Authorization")
            seen += Seen(
                path, authorization, exchange.requestHeaders.getFirst("CLIENT-TOC"),
                exchange.requestHeaders.getFirst("Accept-Language"), exchange.requestURI.query,
                exchange.requestBody.readBytes().decodeToString(),
            )
            // Items, login and echo succeed only with Bearer fresh-token and answer 401 otherwise.
            // Broken always gives 500, and envelope gives a 200 whose body carries code 1 and ok
            // false. Any other path, including the token endpoint, gets 401 bad client.
            val (code, body) = when (path) {
                "/api/items", "/api/login", "/api/echo" ->
                    if (authorization == "Bearer fresh-token") 200 to """{"code":0,"ok":true,"msg":"","data":{"n":1}}"""
                    else 401 to """{"msg":"token expired"}"""
                "/api/broken" -> 500 to """{"msg":"backend down"}"""
                "/api/envelope" -> 200 to """{"code":1,"ok":false,"msg":"shift closed","data":null}"""
                else -> 401 to """{"msg":"bad client"}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The exact byte length is announced before the body is written, so the client reads a
            // fixed-length response.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Logs are cleared before init so log assertions only see lines from this test.
        ShadowLog.clear()
        CoreNetwork.init(app, config())
    }

    private fun config() = CoreNetworkConfig(
        defaultBaseUrl = baseUrl,
        enableLog = true,
        commonHeaders = mapOf("CLIENT-TOC" to "Y"),
        dynamicHeadersProvider = { mapOf("Accept-Language" to "fr_FR") },
        commonParams = mapOf("deviceSn" to "SN-COMMON", "appVersion" to 7),
        accessTokenProvider = { token },
        tokenRefreshProvider = {
            refreshes.incrementAndGet()
            token = "fresh-token"
            token
        },
        tokenFreePathKeywords = CoreNetworkConfig.DEFAULT_TOKEN_FREE_PATH_KEYWORDS + "admin/oauth2/token",
    )

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun api(): Api = CoreNetwork.createService(Api::class.java)

    /**
     * Runs block and maps whatever it throws through CoreNetworkErrorHandler.handle. The throw
     * after fail only satisfies Kotlin's return type, since fail already throws.
     */
    private fun expectNetworkException(block: () -> Unit): CoreNetworkException {
        try {
            block()
        } catch (error: Throwable) {
            return CoreNetworkErrorHandler.handle(error)
        }
        fail("no error")
        throw AssertionError()
    }

    @Test
    fun headersTokenAndOneRefreshOn401() {
        // The first request carries stale-token and gets 401. The client then calls
        // tokenRefreshProvider once and repeats the request with fresh-token, which succeeds, so
        // the server sees two requests to the same path.
        val raw = api().items().execute().body()!!.string()

        assertEquals(0, CoreResponseBodyParser.requireSuccess(raw).code)
        assertEquals(1, refreshes.get())
        assertEquals(listOf("Bearer stale-token", "Bearer fresh-token"), seen.map { it.authorization })
        assertTrue(seen.all { it.clientToc == "Y" && it.language == "fr_FR" && it.path == "/api/items" })
    }

    @Test
    fun networkLogIsRedacted() {
        // Bodies are logged only by a debuggable app that asks for them; they are still redacted.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        CoreNetwork.init(app, config().copy(logEndpointBodiesInDebug = true))
        // Using the fresh token from the start avoids a 401 and retry, so the login is logged
        // without a refresh in between.
        token = "fresh-token"
        val body = """{"user":"bob","password":"hunter2"}""".toRequestBody("application/json".toMediaType())
        api().login(body).execute().body()!!.close()

        val log = ShadowLog.getLogs().joinToString("\n") { it.msg }
        assertTrue(log, log.contains("/api/login"))
        assertTrue(log, log.contains("\"password\": \"<redacted>\""))
        assertTrue(log, log.contains("bob"))
        // Neither the bearer token nor the password value may appear in any logged line, while the
        // user name passes through.
        assertFalse(log, log.contains("fresh-token"))
        assertFalse(log, log.contains("hunter2"))

        // A debug build's logger passes text through, so the interceptor's redaction is all there
        // is. Form data does not parse as JSON and goes through its text fallback.
        ShadowLog.clear()
        CoreLogger.init(app, isDebug = true)
        try {
            val form = "memberName=Alice&userId=U42&address=Main&deviceId=DEV9&note=ok"
            api().login(form.toRequestBody("application/x-www-form-urlencoded".toMediaType())).execute().body()!!.close()
        } finally {
            CoreLogger.init(app, isDebug = false)
        }
        val formLog = ShadowLog.getLogs().joinToString("\n") { it.msg }
        assertTrue(formLog, formLog.contains("note=ok"))
        // Each identifying form value must be gone while note=ok stays, so the text fallback
        // removes only those fields' values.
        listOf("Alice", "U42", "Main", "DEV9").forEach { assertFalse(formLog, formLog.contains(it)) }
    }

    @Test
    fun non200AndFailingEnvelopeMapToNetworkExceptions() {
        // A 500 surfaces as CoreNetworkErrorType.HTTP, with the status as code and the body's msg
        // as message.
        val http = expectNetworkException { api().broken().execute() }
        assertEquals(CoreNetworkErrorType.HTTP, http.errorType)
        assertEquals(500, http.code)
        assertEquals("backend down", http.message)

        val raw = api().envelope().execute().body()!!.string()
        // The HTTP call succeeds here; only requireSuccess turns the envelope's code 1 into a
        // BUSINESS error carrying that code and msg.
        val business = expectNetworkException { CoreResponseBodyParser.requireSuccess(raw) }
        assertEquals(CoreNetworkErrorType.BUSINESS, business.errorType)
        assertEquals(1, business.code)
        assertEquals("shift closed", business.message)
    }

    @Test
    fun tokenFreePathCarriesNoTokenAndIsNotRefreshed() {
        val error = expectNetworkException { api().token().execute() }

        assertEquals(401, error.code)
        assertEquals("bad client", error.message)
        assertEquals(0, refreshes.get())
        // Exactly one request was seen and it had no Authorization header; its 401 came back as an
        // error with no refresh.
        assertEquals(listOf<String?>(null), seen.map { it.authorization })
    }

    @Test
    fun commonParamsJoinQueryAndJsonBodyWithoutOverridingAndTimesLoseFractions() {
        token = "fresh-token"
        api().echo("SN-CALLER", "2024-01-02T03:04:05.678").execute().body()!!.close()
        val body = """{"createTime":"2024-01-02T03:04:05.123456","note":"a"}""".toRequestBody("application/json".toMediaType())
        api().echo(body).execute().body()!!.close()

        val (get, post) = seen.toList()
        // The caller's deviceSn is kept, and appVersion is appended without a second deviceSn.
        // startTime loses its T and its fraction, so 03:04:05.678 becomes 03:04:05.
        assertEquals("deviceSn=SN-CALLER&startTime=2024-01-02 03:04:05&appVersion=7", get.query)
        val json = JSON.parseObject(post.body)
        assertEquals("2024-01-02 03:04:05", json.getString("createTime"))
        assertEquals("a", json.getString("note"))
        // In a JSON body the common params are added as fields. createTime's six-digit fraction is
        // dropped the same way.
        assertEquals("SN-COMMON", json.getString("deviceSn"))
        assertEquals(7, json.getIntValue("appVersion"))
    }

    @Test
    fun cleartextBaseUrlRejectedWhenNotAllowedAndPreviousConfigKept() {
        try {
            CoreNetwork.init(app, CoreNetworkConfig(defaultBaseUrl = "http://pos.test/", allowCleartextHttp = false))
            fail("cleartext accepted")
        } catch (expected: IllegalArgumentException) {
        }
        // The rejected init leaves the base URL from setUp in place, and public resource paths are
        // still joined onto it.
        assertEquals(baseUrl, CoreNetwork.currentBaseUrl())
        assertEquals(baseUrl + "img/a.png", CoreNetwork.resolvePublicResourceUrl("img/a.png"))
    }
}
