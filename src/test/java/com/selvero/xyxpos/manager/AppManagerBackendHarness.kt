package com.selvero.xyxpos.manager

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenravel.system.sysapiservice.SysApiStandIn
import com.selvero.xyxpos.core.base.ComposeTestNodes
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.update.CoreAppUpdateEngine
import com.selvero.xyxpos.testing.FileDownloaderServices
import com.selvero.xyxpos.manager.data.AppManagerBackendAutoInstaller
import com.selvero.xyxpos.manager.data.AppManagerDownloadCoordinator
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.time.Duration
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs

/** The stand-in DMS backend (stubs/server) as the build started it, and the main page started against it. */
internal object AppManagerBackendHarness {
    private val stubsDir = File(System.getProperty("stubs.dir") ?: "target/stubs")
    private val props by lazy { Properties().apply { File(stubsDir, "server.properties").inputStream().use(::load) } }
    val apkDir get() = File(stubsDir, "apks")
    val keysDir get() = File(stubsDir, "keys")

    /** Control path of the server (never proxied). */
    fun control(path: String, body: String? = null): String {
        val url = URL("http://127.0.0.1:${props.getProperty("httpPort")}$path")
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    fun state(): JSONObject = JSON.parseObject(control("/stub/state"))

    fun requests(pathSuffix: String): Int =
        state().getJSONObject("requests").entries.filter { it.key.endsWith(pathSuffix) }.sumOf { (it.value as Number).toInt() }

    /**
     * A clean server; the app's fixed HTTPS hosts reach it through its CONNECT proxy; no stray
     * background exception ends the JVM; FileDownloader's service is bound.
     */
    fun prepare(app: Application) {
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("uncaught in $thread: $error") }
        resetServer()
        forgetSingletons()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", props.getProperty("proxyPort"))
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        app.getExternalFilesDir(null)?.let { ShadowStatFs.registerStats(it, 100_000, 100_000, 100_000) }
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
        FileDownloaderServices.bind(app)
    }

    /** The catalogue file without the update channel's entry (the app's own update check finds nothing), nothing else injected. */
    fun resetServer() {
        control("/stub/reset")
        control("/stub/catalogue", File("stubs/server/catalogue.txt").readLines().filterNot { it.startsWith("update") }.joinToString("\n"))
    }

    /** Forgets the process-wide singletons that hold an earlier test's (or process's) Application. */
    fun forgetSingletons() {
        listOf(SysApiManager::class.java, AppManagerDownloadCoordinator::class.java, AppManagerBackendAutoInstaller::class.java,
            AppManagerRuntimeCache::class.java).forEach { type ->
            val field = type.declaredFields.first { it.name == "instance" || it.name == "cachedUiState" }
            field.isAccessible = true
            // Its coroutines end with it, as with its process: an earlier test's install can't land in this one.
            type.declaredFields.firstOrNull { it.name == "scope" }?.let { scope ->
                field.get(null)?.let { (scope.apply { isAccessible = true }.get(it) as CoroutineScope).cancel() }
            }
            field.set(if (type == AppManagerRuntimeCache::class.java) AppManagerRuntimeCache else null, null)
        }
        // An update check whose answer an earlier test's page never got still holds the engine's one-check-at-a-time flags.
        listOf("checking", "activeDownloads", "automaticWork", "busy").forEach { name ->
            when (val flag = CoreAppUpdateEngine::class.java.getDeclaredField(name).apply { isAccessible = true }.get(CoreAppUpdateEngine)) {
                is AtomicBoolean -> flag.set(false)
                is AtomicInteger -> flag.set(0)
                is MutableStateFlow<*> -> @Suppress("UNCHECKED_CAST") (flag as MutableStateFlow<Boolean>).value = false
            }
        }
    }

    /**
     * Runs the main looper for [millis]; then stands in for the frame a device would draw, which
     * Robolectric doesn't: every Compose root lays out its pending changes (as compose-ui-test
     * does) and each window's draw listeners are told.
     */
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        fun walk(view: View) {
            if (view is RootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().windowViews.forEach { root ->
            walk(root)
            root.viewTreeObserver.dispatchOnDraw()
        }
    }

    /** Runs the main looper until [condition] holds (real threads do the network), at most 20 s. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; texts: ${ComposeTestNodes.texts()}" }
            idle()
            Thread.sleep(10)
        }
    }

    /** The device system service stand-in, bound before the page starts. */
    fun bindDeviceService(app: Application) {
        SysApiStandIn.register(app)
        SysApiManager.getInstance(app).ensureBound()
        waitUntil("the device service") { SysApiManager.getInstance(app).isSysApiAvailable }
    }

    /** Puts a fixture APK where an earlier download of [packageName] at [versionCode] would have left it. */
    fun downloaded(app: Application, fixture: String, packageName: String, versionCode: Int) =
        File(app.getExternalFilesDir("apk"), "${packageName}_$versionCode.apk").also { File(apkDir, fixture).copyTo(it) }

    /**
     * Starts the main page. From then on frames come at a device's 60 Hz as the test advances the
     * clock, rather than each one advancing it by itself, which never ends while a spinner runs.
     */
    fun launch(): ActivityScenario<AppManagerActivity> {
        ShadowChoreographer.setPaused(false)
        // A frame that an earlier page left on the paused clock runs first, or the new window is never laid out.
        idle(16)
        return ActivityScenario.launch(AppManagerActivity::class.java).also {
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            ShadowChoreographer.setPaused(true)
        }
    }

    /** Waits until the page's catalogue load has finished (a refresh is ignored while one runs). */
    fun ActivityScenario<AppManagerActivity>.awaitCatalogue() = waitUntil("the catalogue load") {
        read { page ->
            val job = AppManagerActivity::class.java.getDeclaredField("catalogJob").apply { isAccessible = true }.get(page)
            page.uiState.apps.isNotEmpty() && (job as kotlinx.coroutines.Job?)?.isActive != true
        }
    }

    fun <T> ActivityScenario<AppManagerActivity>.read(block: (AppManagerActivity) -> T): T {
        var value: T? = null
        onActivity { value = block(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    fun texts(): List<String> = ComposeTestNodes.nodes().flatMap { it.texts() }

    fun waitForText(text: String) = waitUntil("\"$text\"") { text in texts() }

    /** Clicks the nearest clickable node that shows [text] (as text or description), inside the card that shows [within]. */
    fun click(text: String, within: String? = null) {
        val scope = within?.let { name -> clickableOf(ComposeTestNodes.nodes().first { name in it.texts() }).subtree() }
            ?: ComposeTestNodes.nodes()
        val node = clickableOf(scope.first { text in it.texts() })
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun clickableOf(start: SemanticsNode): SemanticsNode {
        var node: SemanticsNode? = start
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        return requireNotNull(node) { "nothing clickable around ${start.texts()}" }
    }

    fun typeSearch(text: String) {
        val field = ComposeTestNodes.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
