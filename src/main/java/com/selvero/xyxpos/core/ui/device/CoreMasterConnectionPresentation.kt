/*
 * Holds an optional composable screen hook, null until something sets it.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable

object CoreMasterConnectionPresentation {
    var screen: (@Composable (force: Boolean, onRetry: () -> Unit) -> Unit)? = null
}
