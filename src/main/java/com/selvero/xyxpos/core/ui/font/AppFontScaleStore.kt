/*
 * Holds the chosen font scale level in a process-wide StateFlow and saves it to shared
 * preferences. init must run before saving can happen: it opens the preferences once and loads the
 * stored level. setLevel then updates the flow and writes the level's storage string.
 */
package com.selvero.xyxpos.core.ui.font

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppFontScaleStore {
    private const val PREFS_NAME = "app_font_scale_prefs"
    private const val KEY_FONT_SCALE_LEVEL = "font_scale_level"

    private var sharedPreferences: SharedPreferences? = null
    private val _level = MutableStateFlow(AppFontScaleLevel.DEFAULT)

    val level: StateFlow<AppFontScaleLevel> = _level.asStateFlow()

    fun init(context: Context) {
        // Later calls return here, so init runs only once and does not reread the preferences.
        if (sharedPreferences != null) {
            return
        }
        val preferences = CorePreferenceStorage.preferences(context, PREFS_NAME)
        sharedPreferences = preferences
        _level.value = AppFontScaleLevel.fromStorageValue(
            preferences.getString(KEY_FONT_SCALE_LEVEL, null),
        )
    }

    fun setLevel(level: AppFontScaleLevel) {
        _level.value = level
        // Before init, sharedPreferences is null, so the new level changes only in memory and is
        // not saved. apply writes to disk asynchronously.
        sharedPreferences
            ?.edit()
            ?.putString(KEY_FONT_SCALE_LEVEL, level.storageValue)
            ?.apply()
    }
}
