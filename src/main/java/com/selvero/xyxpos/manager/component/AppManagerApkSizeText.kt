/*
 * Cleans a size string for display: it removes bidirectional control marks, turns non-breaking and
 * narrow spaces into plain spaces, trims, and collapses whitespace runs.
 */
package com.selvero.xyxpos.manager.component

fun normalizeAppManagerApkSize(value: String): String {
    val withoutBidirectionalControls = value.filter { character ->
        character !in '\u200E'..'\u200F' &&
            character !in '\u202A'..'\u202E' &&
            character !in '\u2066'..'\u2069' &&
            character != '\u061C'
    }
    return withoutBidirectionalControls
        .replace('\u00A0', ' ')
        .replace('\u2007', ' ')
        .replace('\u202F', ' ')
        .trim()
        .replace(Regex("\\s+"), " ")
}
