/*
 * Lists the languages the app offers, pairing each with a resource for its display name, a
 * resource for its name written in that language, and a Locale. FOLLOW_SYSTEM has no locale and
 * stands for "use the device language". The companion gives the list users can pick from and maps
 * a Locale back to an entry by comparing language and country through MultiLanguageLocaleMatcher.
 */
package com.selvero.xyxpos.core.language

import androidx.annotation.StringRes
import com.selvero.xyxpos.corebase.R
import com.hjq.language.LocaleContract
import java.util.Locale

enum class AppLanguage(
    @param:StringRes val labelResId: Int,
    @param:StringRes val nativeLabelResId: Int,
    val locale: Locale?
) {
    /**
     * Uses one resource for both labels. Because its locale is null, fromLocale can return it only
     * for a null argument, never through matching.
     */
    FOLLOW_SYSTEM(
        labelResId = R.string.language_follow_system,
        nativeLabelResId = R.string.language_follow_system,
        locale = null
    ),
    ENGLISH(
        labelResId = R.string.language_english,
        nativeLabelResId = R.string.language_native_english,
        locale = LocaleContract.getEnglishLocale()
    ),
    SIMPLIFIED_CHINESE(
        labelResId = R.string.language_simplified_chinese,
        nativeLabelResId = R.string.language_native_simplified_chinese,
        locale = LocaleContract.getSimplifiedChineseLocale()
    ),
    FRENCH(
        labelResId = R.string.language_french,
        nativeLabelResId = R.string.language_native_french,
        locale = LocaleContract.getFrenchLocale()
    ),
    RUSSIAN(
        labelResId = R.string.language_russian,
        nativeLabelResId = R.string.language_native_russian,
        locale = LocaleContract.getRussiaLocale()
    ),
    INDONESIAN(
        labelResId = R.string.language_indonesian,
        nativeLabelResId = R.string.language_native_indonesian,
        locale = LocaleContract.getIndonesiaLocale()
    ),
    SPANISH(
        labelResId = R.string.language_spanish,
        nativeLabelResId = R.string.language_native_spanish,
        locale = LocaleContract.getSpainLocale()
    ),
    ARABIC(
        labelResId = R.string.language_arabic,
        nativeLabelResId = R.string.language_native_arabic,
        locale = LocaleContract.getArabicLocale()
    ),
    VIETNAMESE(
        labelResId = R.string.language_vietnamese,
        nativeLabelResId = R.string.language_native_vietnamese,
        locale = LocaleContract.getVietnameseLocale()
    ),
    /**
     * Builds its Locale directly instead of getting it from LocaleContract. Matching therefore
     * needs exactly language "th" and country "TH".
     */
    THAI(
        labelResId = R.string.language_thai,
        nativeLabelResId = R.string.language_native_thai,
        locale = Locale("th", "TH")
    );

    companion object {
        /**
         * Keeps declaration order, so pickers show the languages in the order the entries are
         * written.
         */
        val supportedLanguages: List<AppLanguage> = entries.filter { it != FOLLOW_SYSTEM }

        /**
         * A null locale means no app language is stored and maps to FOLLOW_SYSTEM.
         */
        fun fromLocale(locale: Locale?): AppLanguage {
            if (locale == null) return FOLLOW_SYSTEM
            // Returns the first entry in declaration order whose language and country both match,
            // or ENGLISH if none does. For example, Locale("th", "TH") gives THAI, but
            // Locale("th") has an empty country, matches nothing and falls back to ENGLISH.
            return entries.firstOrNull { language ->
                language.locale?.let { MultiLanguageLocaleMatcher.matches(it, locale) } == true
            } ?: ENGLISH
        }
    }
}
