/*
 * Shows prominent notices one after another in a dedicated activity and finishes once the subclass
 * has none left. When resumed, the activity claims the shared manager's active host. If no notice
 * is tracked, it asks showNextNotice, which returns whether it showed one. A composed effect
 * watches the manager's current notice and, when the tracked id is no longer current, requests the
 * next notice or finishes. The tracked id is kept across recreation through saved state.
 */
package com.selvero.xyxpos.core.ui.notice

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeDefaults
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

abstract class CoreProminentNoticeActivity : ComponentActivity() {
    /**
     * The identity hash makes the id per instance, so an older activity's deactivateHost cannot
     * clear a newer instance's claim.
     */
    private val hostId: String by lazy {
        "notice-window@${System.identityHashCode(this)}"
    }

    /** Design width in dp passed to the theme. Subclasses may override this. */
    protected open val noticeDesignWidthDp: Float
        get() = ComposeAutoSizeDefaults.DesignWidthDp

    /**
     * -1 means nothing is tracked. This is Compose state, so the effect below reruns when it
     * changes.
     */
    private var shownNoticeId by mutableLongStateOf(-1L)

    protected abstract fun showNextNotice(): Boolean

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.attachActivity(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this) {
            // Back is intentionally a no-op.
        }
        shownNoticeId = savedInstanceState?.getLong(SAVED_NOTICE_ID, -1L)
            ?: -1L
        setContent {
            OrderSystemTheme(noticeDesignWidthDp) {
                val notice by CoreProminentNoticeManager.noticeState.collectAsStateWithLifecycle()
                CoreProminentNoticeHost(hostId = hostId)
                CoreLaunchedEffect(shownNoticeId, notice?.id) {
                    // Manager ids start at 1, so a value at or below zero means no notice is being
                    // waited on.
                    if (shownNoticeId <= 0L) return@CoreLaunchedEffect
                    // The tracked notice was dismissed or replaced. Clearing the id first lets an
                    // id set by showNextNotice restart the effect.
                    if (notice?.id != shownNoticeId) {
                        shownNoticeId = -1L
                        if (!showNextNotice()) finish()
                    }
                }
            }
        }
    }

    protected fun showErrorNotice(message: String, durationMillis: Long) {
        shownNoticeId = CoreProminentNoticeManager.showError(message, durationMillis)
    }

    override fun onResume() {
        super.onResume()
        CoreProminentNoticeManager.activateHost(hostId)
        // A tracked id, for example one restored after recreation, is left for the effect to
        // resolve instead of showing another notice now.
        if (shownNoticeId < 0 && !showNextNotice()) finish()
    }

    override fun onPause() {
        // Deactivating before super releases the host slot while the activity is still in its
        // normal pause sequence.
        CoreProminentNoticeManager.deactivateHost(hostId)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(SAVED_NOTICE_ID, shownNoticeId)
        super.onSaveInstanceState(outState)
    }
}

private const val SAVED_NOTICE_ID = "noticeId"
