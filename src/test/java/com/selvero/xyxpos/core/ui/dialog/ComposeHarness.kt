package com.selvero.xyxpos.core.ui.dialog

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Drives Compose content under Robolectric: semantics of every shown window, taps, back, time. */
class ComposeHarness(private val controller: ActivityController<ComponentActivity>) {
    val activity: ComponentActivity get() = controller.get()

    fun idle(millis: Long = 0L) {
        // Small steps: with a paused choreographer a frame asked for while idling runs at the next
        // clock step, so each step lets the next frame (recomposition, layout) through.
        // Nothing draws here, and Compose relayouts changed nodes while drawing, so layout is run
        // directly after each step.
        repeat((millis / FRAME_MILLIS + 3).toInt()) {
            // Compose's own hand-off of state writes may sit on a looper an earlier test reset.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))
            composeRoots().forEach { it.measureAndLayoutForTest() }
        }
    }

    /**
     * Steps looper time and real time until [condition] holds: `delay` in a composition runs on
     * kotlinx's default executor, in real time.
     */
    fun waitUntil(realMillis: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + realMillis
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(FRAME_MILLIS)
            idle(1)
        }
        return condition()
    }

    private fun composeRoots(): List<RootForTest> {
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        val roots = mutableListOf<RootForTest>()
        fun walk(view: View) {
            if (view is RootForTest && view.isAttachedToWindow) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        windows.forEach(::walk)
        return roots
    }

    private fun nodes(): List<Pair<RootForTest, SemanticsNode>> {
        val result = mutableListOf<Pair<RootForTest, SemanticsNode>>()
        fun walk(root: RootForTest, node: SemanticsNode) {
            result += root to node
            node.children.forEach { walk(root, it) }
        }
        composeRoots().forEach { walk(it, it.semanticsOwner.unmergedRootSemanticsNode) }
        return result
    }

    private fun SemanticsNode.label(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("")

    fun texts(): List<String> = nodes().mapNotNull { it.second.label() }

    fun has(label: String): Boolean = label in texts()

    fun node(label: String): SemanticsNode = nodes().first { it.second.label() == label }.second

    fun <T : Any> firstOf(pick: (SemanticsNode) -> T?): T? = nodes().firstNotNullOfOrNull { pick(it.second) }

    fun tagged(tag: String): SemanticsNode =
        nodes().first { it.second.config.getOrNull(SemanticsProperties.TestTag) == tag }.second

    /** Taps the centre of the node labelled [label]. */
    fun click(label: String) {
        val (root, node) = nodes().first { it.second.label() == label }
        val centre = node.boundsInRoot.center
        tap(root, centre.x, centre.y)
    }

    /** Taps a point of the first compose root (the activity's or a dialog's content). */
    fun tapAt(x: Float, y: Float, rootIndex: Int = composeRoots().lastIndex) = tap(composeRoots()[rootIndex], x, y)

    private fun tap(root: RootForTest, x: Float, y: Float) {
        val view = root as View
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(20)
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0))
        idle(50)
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle(50)
    }

    /**
     * Ends the activity and lets the last frame callbacks run: Compose's shared main dispatcher
     * waits for a frame it has already asked for, and a frame still pending when Robolectric resets
     * the looper would stall every later test (an indeterminate indicator always has one pending).
     */
    fun close() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller.pause().stop().destroy()
        idle(50)
    }

    companion object {
        private const val FRAME_MILLIS = 16L

        fun launch(content: @Composable () -> Unit): ComposeHarness {
            // Frames come every 16 ms of looper time instead of advancing the clock on each vsync,
            // which never lets idling end while an indeterminate progress indicator animates.
            ShadowChoreographer.setPaused(true)
            // Compose keeps one UI dispatcher per thread, tied to the Choreographer it first saw; a
            // frame an earlier test left pending there never comes, so this test's windows get a
            // fresh one for the current Choreographer.
            (AndroidUiDispatcher::class.java.getDeclaredField("currentThread")
                .apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MILLIS))
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            controller.get().setContent(content = content)
            return ComposeHarness(controller).also { it.idle(100) }
        }
    }
}
