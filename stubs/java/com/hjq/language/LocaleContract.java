// Stand-in for the MultiLanguages library's LocaleContract: the locales the app offers.
package com.hjq.language;

import java.util.Locale;

/**
 * Returns fixed Locale constants or new Locale objects for each offered language.
 */
public final class LocaleContract {
    private LocaleContract() {
    }

    public static Locale getEnglishLocale() {
        return Locale.ENGLISH;
    }

    public static Locale getSimplifiedChineseLocale() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    public static Locale getFrenchLocale() {
        return Locale.FRENCH;
    }

    public static Locale getRussiaLocale() {
        return new Locale("ru", "RU");
    }

    public static Locale getIndonesiaLocale() {
        return new Locale("in", "ID");
    }

    public static Locale getSpainLocale() {
        return new Locale("es", "ES");
    }

    public static Locale getArabicLocale() {
        return new Locale("ar");
    }

    public static Locale getVietnameseLocale() {
        return new Locale("vi");
    }
}
