/*
 * Finds Compose content in every window that WindowManagerGlobal holds, including dialogs, so
 * tests can read texts and press buttons without compose-ui-test. It walks each window's view tree
 * for RootForTest views and flattens each root's unmerged semantics tree. The unmerged tree keeps
 * every Text as its own node, so a label inside a button is still found, and click climbs from
 * that node to the nearest clickable ancestor. Callers idle the main looper before reading, so
 * pending recompositions have run.
 */
package com.selvero.xyxpos.core.base

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Compose roots of every window (activity and dialogs), for tests without compose-ui-test. */
internal object ComposeTestNodes {
    /**
     * Runs the tasks that are already due without moving the looper's clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun roots(): List<RootForTest> {
        val found = mutableListOf<RootForTest>()
        fun walk(view: View) {
            // The walk keeps going below a root, so nested roots are collected as well.
            if (view is RootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().getWindowViews().forEach(::walk)
        return found
    }

    /**
     * Depth-first, with each parent listed before its children.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    /** Clicks the nearest clickable node holding [text]. */
    fun click(text: String) {
        // first() throws NoSuchElementException when no node holds the text.
        var node: SemanticsNode? = nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        // Climbs parents until one has an OnClick action; if none has one, node ends as null and
        // the next line throws.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Runs the recomposition that the click caused before the caller checks the screen.
        idle()
    }
}
