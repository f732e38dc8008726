/*
 * Draws a remote screenshot in a fixed 684 by 430 sdp frame. The class does it as an index-based
 * item lambda over a list, and the extension function does it for a single screenshot.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.adapt.sdp

class AppManagerScreenshotItem(
    private val items: List<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the item count given with this lambda must match
        // this list.
        val screenshot = items[index]
        AppManagerRemoteScreenshot(
            screenshot,
            modifier = Modifier
                .width(684.sdp())
                .height(430.sdp())
        )
    }
}

/** One screenshot of the detail page's strip, in the same fixed frame as [AppManagerScreenshotItem]. */
@Composable
internal fun LazyItemScope.screenshotItem(screenshot: String) {
    AppManagerRemoteScreenshot(
        screenshot,
        modifier = Modifier
            .width(684.sdp())
            .height(430.sdp())
    )
}
