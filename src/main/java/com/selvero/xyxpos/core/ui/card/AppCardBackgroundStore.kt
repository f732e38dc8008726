/*
 * Keeps the chosen card background level in memory as a StateFlow and persists it to preferences.
 * init must run before setLevel for a change to persist: until then the flow holds DEFAULT and
 * setLevel only updates memory.
 */
package com.selvero.xyxpos.core.ui.card

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppCardBackgroundStore {
    private const val PREFS_NAME = "app_card_background_prefs"
    private const val KEY_BACKGROUND_LEVEL = "card_background_level"

    private val _level = MutableStateFlow(AppCardBackgroundLevel.DEFAULT)
    val level: StateFlow<AppCardBackgroundLevel> = _level.asStateFlow()

    private var sharedPreferences: SharedPreferences? = null

    fun init(context: Context) {
        // Repeated init calls are ignored, so the stored value is read only once.
        if (sharedPreferences != null) return
        val prefs = CorePreferenceStorage.preferences(context, PREFS_NAME)
        sharedPreferences = prefs
        _level.value = AppCardBackgroundLevel.fromStorageValue(
            prefs.getString(KEY_BACKGROUND_LEVEL, null)
        )
    }

    fun setLevel(level: AppCardBackgroundLevel) {
        _level.value = level
        sharedPreferences?.edit()?.putString(KEY_BACKGROUND_LEVEL, level.storageValue)?.apply()
    }
}
