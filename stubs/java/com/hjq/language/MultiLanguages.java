// Stand-in for the MultiLanguages library: the app locale stored in SharedPreferences and applied to contexts.
package com.hjq.language;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public final class MultiLanguages {
    private static final String KEY_LANGUAGE = "key_language";
    private static final String KEY_COUNTRY = "key_country";

    private static String sharedPreferencesName = "language_setting";
    private static Locale defaultLanguage;

    private MultiLanguages() {
    }

    /** Keeps the application's resources in the app locale when the system configuration changes. */
    public static void init(Application application) {
        updateAppLanguage(application);
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                updateAppLanguage(application);
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    public static void setSharedPreferencesName(String name) {
        sharedPreferencesName = name;
    }

    /** The locale used when neither a stored language nor a system language is known. */
    public static void setDefaultLanguage(Locale locale) {
        defaultLanguage = locale;
    }

    /** A context whose configuration carries the app locale (the given one when it already does). */
    public static Context attach(Context context) {
        Locale locale = getAppLanguage(context);
        Configuration current = context.getResources().getConfiguration();
        if (locale == null || locale.equals(current.getLocales().get(0))) {
            return context;
        }
        Configuration configuration = new Configuration(current);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /** The stored app locale, else the system locale, else the default language. */
    public static Locale getAppLanguage(Context context) {
        SharedPreferences preferences = preferences(context);
        String language = preferences.getString(KEY_LANGUAGE, null);
        if (language != null) {
            return new Locale(language, preferences.getString(KEY_COUNTRY, ""));
        }
        Locale system = getSystemLanguage(context);
        return system != null ? system : defaultLanguage;
    }

    public static Locale getSystemLanguage(Context context) {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        return locales.isEmpty() ? null : locales.get(0);
    }

    /** Stores the app locale; false when it was already the stored one. */
    public static boolean setAppLanguage(Context context, Locale locale) {
        SharedPreferences preferences = preferences(context);
        if (locale.getLanguage().equals(preferences.getString(KEY_LANGUAGE, null))
                && locale.getCountry().equals(preferences.getString(KEY_COUNTRY, ""))) {
            return false;
        }
        return preferences.edit()
                .putString(KEY_LANGUAGE, locale.getLanguage())
                .putString(KEY_COUNTRY, locale.getCountry())
                .commit();
    }

    /** Removes the stored locale so the app follows the system; false when none was stored. */
    public static boolean clearAppLanguage(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(KEY_LANGUAGE)) {
            return false;
        }
        return preferences.edit().remove(KEY_LANGUAGE).remove(KEY_COUNTRY).commit();
    }

    /** Puts the app locale into the context's resources. */
    @SuppressWarnings("deprecation")
    public static void updateAppLanguage(Context context) {
        Locale locale = getAppLanguage(context);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (locale == null || locale.equals(configuration.getLocales().get(0))) {
            return;
        }
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static SharedPreferences preferences(Context context) {
        Context source = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return source.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }
}
