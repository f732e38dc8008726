/*
 * Compose helpers that send events and spans to the CoreFlowTrace found in LocalFlowTrace, which
 * is null unless a parent provides one. Each helper first checks CoreFlowTrace.isEnabled; when
 * tracing is off, it runs content unchanged or returns this or a no-op, so callers need no guards.
 */
package com.selvero.xyxpos.core.base

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.layout
import com.selvero.xyxpos.core.log.CoreFlowTrace

val LocalFlowTrace = staticCompositionLocalOf<CoreFlowTrace?> { null }

@Composable
inline fun FlowTraceComposition(
    name: String,
    content: @Composable () -> Unit,
) {
    if (!CoreFlowTrace.isEnabled()) {
        content()
        return
    }
    val trace = LocalFlowTrace.current
    // The span covers only this composition pass of content and ends right after content returns;
    // with no trace, nothing is recorded.
    val token = if (CoreFlowTrace.isEnabled()) trace?.beginSpan("$name.compose") else null
    content()
    if (trace != null && token != null) trace.endSpan(token)
}

@Composable
fun FlowTraceContent(
    name: String,
    detail: String = "",
) {
    if (!CoreFlowTrace.isEnabled()) return
    val trace = LocalFlowTrace.current

    // Keyed on trace and name, so a change in either emits disposed for the old pair and mounted
    // for the new one.
    DisposableEffect(trace, name) {
        trace?.event("$name.mounted")
        onDispose {
            trace?.event("$name.disposed")
        }
    }

    // Runs after every successful recomposition commit, not only the first.
    SideEffect {
        trace?.event("$name.composition_committed", detail)
    }
}

fun Modifier.flowTraceLayout(
    trace: CoreFlowTrace?,
    name: String,
): Modifier {
    if (trace == null || !CoreFlowTrace.isEnabled()) return this
    return this
        .layout { measurable, constraints ->
            val placeable = trace.span("$name.measure", "constraints=$constraints") {
                measurable.measure(constraints)
            }
            layout(placeable.width, placeable.height) {
                trace.span("$name.place", "width=${placeable.width} height=${placeable.height}") {
                    placeable.place(0, 0)
                }
            }
        }
        .drawWithContent {
            trace.span("$name.draw_record") {
                drawContent()
            }
        }
}

fun Window.installFlowFrameTrace(trace: CoreFlowTrace): () -> Unit {
    if (!CoreFlowTrace.isEnabled()) return {}
    return Api24FrameTrace.install(this, trace)
}
