/*
 * Maps a list index to the key computed from that screenshot string.
 */
package com.selvero.xyxpos.manager.component

class AppManagerScreenshotKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
