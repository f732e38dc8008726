/*
 * Runs a Compose LaunchedEffect whose suspend block is passed through runIsolatedOperation, with
 * an owner label built from the effect keys.
 */
package com.selvero.xyxpos.core.ui.effect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selvero.xyxpos.core.coroutine.runIsolatedOperation
import kotlinx.coroutines.CoroutineScope

@Composable
fun CoreLaunchedEffect(
    vararg keys: Any?,
    block: suspend CoroutineScope.() -> Unit,
) {
    // The keys are spread into LaunchedEffect, so the effect restarts whenever any key changes,
    // just as a plain LaunchedEffect would.
    LaunchedEffect(*keys) {
        runIsolatedOperation(
            owner = {
                "ComposeEffect keys=${keys.contentToString()}"
            },
            block = block,
        )
    }
}
