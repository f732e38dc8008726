package com.selvero.xyxpos.manager

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenravel.system.sysapiservice.SysApiStandIn
import com.selvero.xyxpos.core.base.ComposeTestNodes
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.update.CoreAppUpdateEngine
import com.selvero.xyxpos.manager.data.AppManagerBackendAutoInstaller
import com.selvero.xyxpos.manager.data.AppManagerDownloadCoordinator
import com.selvero.xyxpos.testing.FileDownloaderServices
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.time.Duration
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs

/**
 * Starts the app's main page (through the launcher's gate, or directly) and what the page tests
 * share: the stand-in DMS backend (stubs/server) as the build started it, frames, waiting,
 * clicking by label, device packages and a local DMS.
 */
internal object AppManagerPage {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private val stubsDir = File(System.getProperty("stubs.dir") ?: "target/stubs")
    private val props by lazy { Properties().apply { File(stubsDir, "server.properties").inputStream().use(::load) } }
    val apkDir get() = File(stubsDir, "apks")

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
     * Serves the catalogue file with [edit] applied to its lines, without the update channel's
     * entry (the app's own update check finds nothing) and, unless [auto], with no app that
     * installs by itself (its install would outlast the test).
     */
    fun catalogue(auto: Boolean = false, edit: (String) -> String? = { it }) = control("/stub/catalogue",
        File("stubs/server/catalogue.txt").readLines().filterNot { it.startsWith("update") }
            .map { if (auto) it else it.replace("| auto |", "| - |") }.mapNotNull(edit).joinToString("\n"))

    /**
     * A clean server with the catalogue above; the app's fixed HTTPS hosts reach it through its
     * CONNECT proxy; the download folders have room; FileDownloader's service is bound.
     */
    fun prepare(app: Application) {
        control("/stub/reset")
        catalogue()
        forgetSingletons()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", props.getProperty("proxyPort"))
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        app.getExternalFilesDir(null)?.let { ShadowStatFs.registerStats(it, 100_000, 100_000, 100_000) }
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
        FileDownloaderServices.bind(app)
    }

    /**
     * Forgets the process-wide singletons that hold an earlier test's (or process's) Application;
     * no stray background exception ends the JVM.
     */
    fun forgetSingletons() {
        // The error log's crash handler ends the JVM when nothing was installed before it.
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("uncaught in ${thread.name}: $error") }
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

    /** The device system service stand-in, bound before the page starts. */
    fun bindDeviceService(app: Application) {
        SysApiStandIn.register(app)
        SysApiManager.getInstance(app).ensureBound()
        awaitUntil("the device service") { SysApiManager.getInstance(app).isSysApiAvailable }
    }

    /** Puts a fixture APK where an earlier download of [packageName] at [versionCode] would have left it. */
    fun downloaded(app: Application, fixture: String, packageName: String, versionCode: Int) =
        File(app.getExternalFilesDir("apk"), "${packageName}_$versionCode.apk").also { File(apkDir, fixture).copyTo(it) }

    /** Launcher first, with the install permission; it forwards to AppManagerActivity, which is then started with that intent. */
    fun launch(debuggable: Boolean = false): ActivityScenario<AppManagerActivity> {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        forgetSingletons()
        FileDownloaderServices.bind(app)
        // The network config button shows on debuggable builds only.
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val launcher = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        // The gate finishes in onCreate once the permission is there and starts the main page.
        ActivityScenario.launch<Activity>(launcher).close()
        val next: Intent? = shadowOf(app).nextStartedActivity
        assertEquals(AppManagerActivity::class.java.name, next?.component?.className)
        return start(next!!)
    }

    /** The main page started directly, as the gate starts it, with the device as the test left it. */
    fun launchMainPage(): ActivityScenario<AppManagerActivity> = start(Intent(app, AppManagerActivity::class.java))

    /**
     * Starting needs frames that come by themselves (one still due from an earlier page first);
     * then they come as the clock moves (16 ms each), not each one moving it: a running spinner
     * would otherwise hold the looper for ever.
     */
    private fun start(intent: Intent): ActivityScenario<AppManagerActivity> {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        return ActivityScenario.launch<AppManagerActivity>(intent).also { ShadowChoreographer.setPaused(true); frame() }
    }

    /** Takes back what [launch] set on the device. */
    fun restore() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    fun <T> ActivityScenario<AppManagerActivity>.read(block: (AppManagerActivity) -> T): T {
        var value: T? = null
        onActivity { value = block(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    fun ActivityScenario<AppManagerActivity>.activity(): AppManagerActivity = read { it }

    /**
     * Runs the main looper for [millis] of the page's clock. Every Compose root asks for a layout
     * first and lays out what is still pending after (as compose-ui-test does): changed content is
     * otherwise not always measured and placed (nor in the semantics tree). Then every window is
     * told it was drawn: with no real surface Robolectric's draw pass never reaches the draw
     * listeners (those waiting for a first draw).
     */
    fun frame(millis: Long = 16) {
        ComposeTestNodes.roots().forEach { (it as View).requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        ComposeTestNodes.roots().forEach { it.measureAndLayoutForTest() }
        WindowManagerGlobal.getInstance().getWindowViews().forEach { it.viewTreeObserver.dispatchOnDraw() }
    }

    /** Runs frames until [condition] holds; background work (IO, sockets, the stand-in server) runs meanwhile. */
    fun awaitUntil(what: String = "the condition", timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            frame()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; texts: ${texts()}" }
            Thread.sleep(10)
        }
    }

    fun awaitText(text: String) = awaitUntil("\"$text\"") { text in texts() }

    /** Waits until the page's catalogue load has finished (a refresh is ignored while one runs). */
    fun ActivityScenario<AppManagerActivity>.awaitCatalogue() = awaitUntil("the catalogue load") {
        read { page ->
            val job = AppManagerActivity::class.java.getDeclaredField("catalogJob").apply { isAccessible = true }.get(page)
            page.uiState.apps.isNotEmpty() && (job as kotlinx.coroutines.Job?)?.isActive != true
        }
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    /** Every text and content description on screen. */
    fun texts(): List<String> = ComposeTestNodes.nodes().flatMap { it.labels() }

    /**
     * Clicks the nearest clickable node whose text or content description is [label], inside the
     * card that shows [within] if given; then runs a frame unless not [settle].
     */
    fun click(label: String, within: String? = null, settle: Boolean = true) {
        var scope = ComposeTestNodes.nodes()
        if (within != null) {
            var card: SemanticsNode? = scope.first { within in it.labels() }
            while (card != null && card.subtree().none { label in it.labels() }) card = card.parent
            scope = requireNotNull(card) { "no $label by $within" }.subtree()
        }
        var node: SemanticsNode? = scope.firstOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: scope.first { label in it.labels() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        requireNotNull(node) { "nothing clickable holds $label" }.config[SemanticsActions.OnClick].action!!.invoke()
        if (settle) frame()
    }

    /** Types into the text field whose current text is [current] (the first field if null). */
    fun setText(current: String?, text: String) {
        val field = ComposeTestNodes.nodes().first {
            if (current == null) it.config.getOrNull(SemanticsActions.SetText) != null
            else it.config.getOrNull(SemanticsProperties.EditableText)?.text == current
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frame()
    }

    /** A user app on the device with a launcher activity. */
    fun installApp(packageName: String, label: String, versionCode: Long = 1) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "1.$versionCode"
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                enabled = true
            }
        })
        val main = ComponentName(packageName, "$packageName.MainActivity")
        packageManager.addActivityIfNotPresent(main)
        packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Points the app at [baseUrl] through its network config dialog (the page must be debuggable). */
    fun saveBaseUrl(baseUrl: String) {
        click(app.getString(R.string.manager_network_config))
        setText(com.selvero.xyxpos.manager.data.AppManagerNetworkConfig.defaultBaseUrl(app), baseUrl)
        click(app.getString(com.selvero.xyxpos.corebase.R.string.core_confirm))
    }

    /** A DMS on 127.0.0.1 that issues a token and serves [catalogue] (the tree's `data` array). */
    class LocalDms(private val catalogue: String = "[]") : AutoCloseable {
        val paths = CopyOnWriteArrayList<String>()
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                paths += path
                val (status, body) = when {
                    path.endsWith("admin/oauth2/token") -> 200 to """{"access_token":"local-token","expires_in":3600}"""
                    path.endsWith("admin/rest/de/installableAppListTree") -> 200 to """{"code":0,"msg":"success","ok":true,"data":$catalogue}"""
                    else -> 404 to """{"code":404,"msg":"no such path","ok":false}"""
                }
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val baseUrl = "http://127.0.0.1:${server.address.port}/api/"

        override fun close() = server.stop(0)
    }
}
