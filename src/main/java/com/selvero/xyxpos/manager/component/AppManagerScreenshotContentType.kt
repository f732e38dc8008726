/*
 * Maps a list index to that screenshot's content type; out-of-range indices throw.
 */
package com.selvero.xyxpos.manager.component

class AppManagerScreenshotContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
