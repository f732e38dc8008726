package com.selvero.xyxpos.core.language

import java.util.Locale

/**
 * Treats two locales as equal when their language and country codes match, ignoring case, script
 * and variant.
 */
object MultiLanguageLocaleMatcher {
    fun matches(left: Locale, right: Locale): Boolean {
        return left.language.equals(right.language, ignoreCase = true) &&
            left.country.equals(right.country, ignoreCase = true)
    }
}
