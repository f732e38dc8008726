package com.selvero.xyxpos.core.ui

import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Test host: a resumed ComponentActivity showing [content], with helpers over its semantics.
 * Animations are off, so an indeterminate spinner does not keep the main looper busy forever.
 */
internal fun launchCompose(content: @Composable () -> Unit): ComponentActivity {
    val app = ApplicationProvider.getApplicationContext<Application>()
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    openHosts += controller
    val activity = controller.get()
    activity.setContent(content = content)
    idleMain()
    return activity
}

private val openHosts = mutableListOf<ActivityController<ComponentActivity>>()

/** Destroys the hosts a test opened, so no composition outlives it in the shared sandbox. */
internal fun closeComposeHosts() {
    openHosts.forEach { it.pause().stop().destroy() }
    openHosts.clear()
    idleMain()
}

internal fun idleMain(millis: Long = 100) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Idles the main looper (letting background work run) until [done] holds, at most ten seconds. */
internal fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idleMain(50)
        Thread.sleep(10)
    }
}

/** Every unmerged semantics node of every Compose root in the window manager's views (popups too). */
internal fun allNodes(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
    val roots = mutableListOf<RootForTest>()
    fun collect(view: View) {
        if (view is RootForTest) roots += view
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
    }
    views.filterIsInstance<View>().forEach(::collect)
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return nodes
}

internal fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

internal fun nodeWithTag(tag: String): SemanticsNode =
    allNodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

internal fun allTexts(): List<String> = allNodes().flatMap { it.texts() }
