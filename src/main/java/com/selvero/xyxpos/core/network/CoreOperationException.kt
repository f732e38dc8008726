/*
 * A failure that carries user-facing text, which is also placed in its message.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.ui.text.CoreText

internal class CoreOperationException(
    val userText: CoreText,
    cause: Throwable? = null,
) : IllegalStateException("Operation failed: $userText", cause)
