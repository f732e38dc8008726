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
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.base.ComposeTestNodes
import com.selvero.xyxpos.testing.FileDownloaderServices
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.time.Duration
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the app's main page as the launcher reaches it with the install permission granted, and
 * the small things the page tests share: waiting, clicking by label, device packages, a local DMS.
 */
internal object AppManagerPage {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Launcher first; it forwards to AppManagerActivity, which is then started with that intent. */
    fun launch(debuggable: Boolean = false): ActivityScenario<AppManagerActivity> {
        // The error log's crash handler ends the JVM when nothing was installed before it.
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("uncaught in ${thread.name}: $error") }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppManagerBackendHarness.forgetSingletons()
        FileDownloaderServices.bind(app)
        // The network config button shows on debuggable builds only.
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val launcher = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        // The gate finishes in onCreate once the permission is there and starts the main page.
        ActivityScenario.launch<Activity>(launcher).close()
        val next: Intent? = shadowOf(app).nextStartedActivity
        assertEquals(AppManagerActivity::class.java.name, next?.component?.className)
        // Starting needs frames that come by themselves (one still due from an earlier page first);
        // then they come as the clock moves (16 ms each), not each one moving it: a running spinner
        // would otherwise hold the looper for ever.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        return ActivityScenario.launch<AppManagerActivity>(next!!).also { ShadowChoreographer.setPaused(true); frame() }
    }

    /** Takes back what [launch] set on the device. */
    fun restore() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    fun ActivityScenario<AppManagerActivity>.activity(): AppManagerActivity {
        var found: AppManagerActivity? = null
        onActivity { found = it }
        return found!!
    }

    /**
     * Runs the main looper for one frame of the page's clock. Every Compose root asks for a layout
     * first: changed content is otherwise not always measured and placed (nor in the semantics tree).
     * Then every window is told it was drawn: with no real surface Robolectric's draw pass never
     * reaches the draw listeners (those waiting for a first draw).
     */
    fun frame() {
        fun walk(view: View) {
            if (view is RootForTest) view.requestLayout()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().getWindowViews().forEach(::walk)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        WindowManagerGlobal.getInstance().getWindowViews().forEach { it.viewTreeObserver.dispatchOnDraw() }
    }

    /** Runs frames until [condition] holds; background work (IO, sockets) runs meanwhile. */
    fun awaitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            frame()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms; texts: ${ComposeTestNodes.texts()}" }
            Thread.sleep(10)
        }
    }

    fun awaitText(text: String) = awaitUntil { text in ComposeTestNodes.texts() }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Clicks the nearest clickable node whose text or content description is [label], then runs a frame unless not [settle]. */
    fun click(label: String, settle: Boolean = true) {
        val nodes = ComposeTestNodes.nodes()
        var node: SemanticsNode? = nodes.firstOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: nodes.first { label in it.labels() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        requireNotNull(node) { "nothing clickable holds $label" }.config[SemanticsActions.OnClick].action!!.invoke()
        if (settle) frame()
    }

    /** Clicks [label] inside the card that shows [cardText]. */
    fun clickIn(cardText: String, label: String) {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        var card: SemanticsNode? = ComposeTestNodes.nodes().first { cardText in it.labels() }
        while (card != null && card.all().none { label in it.labels() }) card = card.parent
        var node: SemanticsNode? = requireNotNull(card) { "no $label by $cardText" }.all().first { label in it.labels() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        frame()
    }

    /** Types into the text field whose current text is [current]. */
    fun setText(current: String, text: String) {
        val field = ComposeTestNodes.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == current }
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
