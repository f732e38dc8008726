/*
 * Suspends a main-thread coroutine until a view draws once. Each time the view attaches, an attach
 * listener adds a one-shot draw listener and invalidates the view. The first draw posts a runnable
 * that tears this down and resumes the coroutine. Detach, resume and cancellation all share one
 * unregister closure, which removes the draw listener on a later main-loop turn.
 */
package com.selvero.xyxpos.core.base

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * A small, cancellation-friendly first-draw hook.
 *
 * Suspends until the view has been drawn once after this call (waiting for attachment if needed).
 */
suspend fun View.awaitNextDraw() {
    // Must run on the main thread, because the listeners and the unregister variable are shared
    // without locking.
    check(Looper.myLooper() == Looper.getMainLooper())
    suspendCancellableCoroutine<Unit> { continuation ->
        val mainHandler = Handler(Looper.getMainLooper())
        var unregister: (() -> Unit)? = null

        // Declared before assignment so the listener can refer to itself and be removed on resume
        // and on cancellation.
        lateinit var attachListener: View.OnAttachStateChangeListener
        attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!continuation.isActive) return

                val observer = v.viewTreeObserver
                var active = true
                var fired = false
                var drawListenerRef: ViewTreeObserver.OnDrawListener? = null
                val drawRunnable = Runnable {
                    unregister?.invoke()
                    unregister = null
                    removeOnAttachStateChangeListener(attachListener)
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }

                drawListenerRef = ViewTreeObserver.OnDrawListener {
                    // The fired flag lets repeated draws post the runnable at most once, and the
                    // active flag ignores draws that arrive after unregister.
                    if (!active || fired) return@OnDrawListener
                    fired = true
                    mainHandler.post(drawRunnable)
                }

                // Held in a shared variable so that detach, the draw runnable and cancellation can
                // all remove the current attachment's listener.
                unregister = {
                    active = false
                    mainHandler.removeCallbacks(drawRunnable)
                    val listener = drawListenerRef
                    // Unregister may be called from onDraw for one-shot callbacks.
                    // Remove after current draw dispatch.
                    mainHandler.post {
                        if (listener != null && observer.isAlive) {
                            observer.removeOnDrawListener(listener)
                        }
                    }
                }

                observer.addOnDrawListener(drawListenerRef)
                // Forces a draw so the wait does not depend on some other change triggering one.
                v.invalidate()
            }

            override fun onViewDetachedFromWindow(v: View) {
                unregister?.invoke()
                unregister = null
            }
        }

        addOnAttachStateChangeListener(attachListener)

        // A view that is already attached gets no attach callback, so the setup is run directly.
        if (isAttachedToWindow) {
            attachListener.onViewAttachedToWindow(this)
        }

        continuation.invokeOnCancellation {
            // Cancellation may come from another thread (e.g. coroutine cancellation).
            // Touch ViewTreeObserver only on the main thread.
            mainHandler.post {
                unregister?.invoke()
                unregister = null
                removeOnAttachStateChangeListener(attachListener)
            }
        }
    }
}
