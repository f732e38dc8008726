/*
 * Shows Compose dialog content in a full-screen overlay FrameLayout added to the activity's decor
 * view, so dialogs draw above the activity content. Each show call creates a ComposeView keyed by
 * a caller token, tied to the caller's parent composition and given the autoSize value through
 * LocalComposeAutoSize. hide disposes and removes that view, and hides the overlay once no entries
 * remain. When the activity is destroyed, the host leaves AutoSizeDialogHostRegistry, disposes
 * every view and detaches the overlay.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import java.util.LinkedHashMap

internal class AutoSizeDialogHost(
    private val activity: Activity
) : DefaultLifecycleObserver {

    /**
     * Maps each token to its view. Views are appended to the overlay in show order, so a later
     * dialog stacks on top of earlier ones.
     */
    private val entries = LinkedHashMap<Any, ComposeView>()
    private val overlayContainer = FrameLayout(activity).apply {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The overlay starts hidden. It is clickable and focusable so that, while visible, it
        // takes touches and focus instead of the content beneath.
        visibility = View.GONE
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    init {
        // If the decor view is not a ViewGroup, the overlay is never attached. If the activity is
        // not a LifecycleOwner, onDestroy cleanup never runs.
        val decorView = activity.window.decorView as? ViewGroup
        decorView?.addView(overlayContainer)
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(this)
    }

    fun show(
        token: Any,
        parentComposition: CompositionContext,
        autoSize: ComposeAutoSize,
        content: @Composable () -> Unit
    ) {
        // A token can be shown only once until it is hidden; a duplicate throws
        // IllegalStateException.
        check(token !in entries)
        val composeView = ComposeView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setParentCompositionContext(parentComposition)
            setContent {
                CompositionLocalProvider(
                    LocalComposeAutoSize provides autoSize
                ) {
                    content()
                }
            }
        }
        entries[token] = composeView
        overlayContainer.addView(composeView)
        overlayContainer.visibility = View.VISIBLE
        // Moves the overlay above any views added to the decor view after it.
        overlayContainer.bringToFront()
        overlayContainer.requestFocus()
    }

    fun hide(token: Any) {
        entries.remove(token)?.let { view ->
            view.disposeComposition()
            overlayContainer.removeView(view)
        }
        // The overlay stays visible while any dialog remains. An unknown token removes nothing but
        // still hides an empty overlay.
        if (entries.isEmpty()) {
            overlayContainer.visibility = View.GONE
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Leaves the registry first, so a later obtain for this activity builds a fresh host.
        AutoSizeDialogHostRegistry.remove(activity, this)
        owner.lifecycle.removeObserver(this)
        val views = entries.values.toList()
        entries.clear()
        views.forEach { it.disposeComposition() }
        overlayContainer.removeAllViews()
        (overlayContainer.parent as? ViewGroup)?.removeView(overlayContainer)
    }
}
