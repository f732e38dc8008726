/*
 * Wraps the MultiLanguages library as the app's entry point for everything about language. It
 * attaches contexts, reads the current and system language as AppLanguage, builds one-off contexts
 * in another language, and stores a chosen language. attachApplication sets the preferences name
 * and the English default before its first attach, so it has to run before anything reads the
 * stored language. Applying a language stores it, refreshes the applied locale and, when asked,
 * notifies the registered listeners. The system-language sync runs after every apply, whether or
 * not anything changed.
 */
package com.selvero.xyxpos.core.language

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import com.hjq.language.LocaleContract
import com.hjq.language.MultiLanguages

object LanguageManager {
    private const val LANGUAGE_PREFS_NAME = "order_system_language"
    /**
     * Insertion-ordered set: registering the same lambda instance twice keeps one entry, and
     * removal needs that same instance.
     */
    private val languageChangedListeners = linkedSetOf<((AppLanguage) -> Unit)>()

    fun attachApplication(context: Context): Context {
        // Sets the preferences name and the default before attach, so the library reads from the
        // right store.
        configureFramework()
        return MultiLanguages.attach(context)
    }

    fun attachActivity(context: Context): Context {
        return MultiLanguages.attach(context)
    }

    fun updateActivityConfiguration(context: Context, configuration: Configuration) {
        // Keep the process-wide language state and the current activity context aligned.
        MultiLanguages.updateAppLanguage(context.applicationContext)
        MultiLanguages.updateAppLanguage(context)
        // If no app language is stored, the passed configuration is left unchanged.
        MultiLanguages.getAppLanguage(context)?.let(configuration::setLocale)
    }

    fun init(application: Application) {
        MultiLanguages.init(application)
    }

    private fun configureFramework() {
        MultiLanguages.setSharedPreferencesName(LANGUAGE_PREFS_NAME)
        MultiLanguages.setDefaultLanguage(LocaleContract.getEnglishLocale())
    }

    fun getCurrentLanguage(context: Context): AppLanguage {
        return AppLanguage.fromLocale(MultiLanguages.getAppLanguage(context.applicationContext))
    }

    fun getSystemLanguage(context: Context): AppLanguage {
        return AppLanguage.fromLocale(MultiLanguages.getSystemLanguage(context.applicationContext))
    }

    fun createTemporaryLanguageContext(context: Context, language: AppLanguage): Context {
        // FOLLOW_SYSTEM has no locale, so it falls back to the device language.
        val locale = language.locale ?: MultiLanguages.getSystemLanguage(context.applicationContext)
        // Works on a copy, so the caller's context keeps its own configuration.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    fun getTemporaryLanguageString(
        context: Context,
        language: AppLanguage,
        @StringRes resId: Int,
        vararg formatArgs: Any
    ): String {
        return createTemporaryLanguageContext(context, language).getString(resId, *formatArgs)
    }

    /**
     * Returns whether the stored language actually changed. Listeners are called only in that
     * case.
     */
    fun applyLanguage(context: Context, language: AppLanguage): Boolean {
        return applyLanguageInternal(
            context = context,
            language = language,
            notifyChanged = true
        )
    }

    fun commitLanguageAfterActivation(context: Context, language: AppLanguage): Boolean {
        // Persists the language without notifying the registered listeners.
        return applyLanguageInternal(
            context = context,
            language = language,
            notifyChanged = false
        )
    }

    /**
     * Clears the locally persisted app language and refreshes the applied locale.
     */
    fun clearPersistedLanguageForDeviceReassignment(context: Context): Boolean {
        val applicationContext = context.applicationContext
        // The result of clearing is returned, but the applied locale is refreshed either way.
        val cleared = MultiLanguages.clearAppLanguage(applicationContext)
        MultiLanguages.updateAppLanguage(applicationContext)
        return cleared
    }

    private fun applyLanguageInternal(
        context: Context,
        language: AppLanguage,
        notifyChanged: Boolean
    ): Boolean {
        val applicationContext = context.applicationContext
        val changed = when (language) {
            AppLanguage.FOLLOW_SYSTEM -> MultiLanguages.clearAppLanguage(applicationContext)
            else -> {
                // Only FOLLOW_SYSTEM has a null locale and it is handled above. This return also
                // skips the system sync below.
                val targetLocale = language.locale ?: return false
                MultiLanguages.setAppLanguage(applicationContext, targetLocale)
            }
        }
        if (changed) {
            MultiLanguages.updateAppLanguage(applicationContext)
            if (notifyChanged) {
                // Reads the language back from the store, so listeners get the resolved entry,
                // which need not be the argument.
                notifyLanguageChanged(getCurrentLanguage(applicationContext))
            }
        }
        // Keep the system language in sync when that is available.
        SysApiLocaleHelper.syncSystemLanguageIfAvailable(applicationContext, language)
        return changed
    }

    fun registerLanguageChangedListener(listener: (AppLanguage) -> Unit) {
        languageChangedListeners.add(listener)
    }

    fun unregisterLanguageChangedListener(listener: (AppLanguage) -> Unit) {
        languageChangedListeners.remove(listener)
    }

    private fun notifyLanguageChanged(language: AppLanguage) {
        // Iterates over a snapshot, so a listener can unregister itself during the callback
        // without disturbing the loop.
        languageChangedListeners.toList().forEach { listener ->
            listener(language)
        }
    }
}
