/*
 * Thin helpers over Android SharedPreferences. Each call opens the named file, which is
 * PREF_APP_STATE unless another name is passed, through the application context in private mode.
 * The put and remove helpers use apply, so the in-memory value changes at once while the disk
 * write happens in the background and its result is not reported. Callers that need a confirmed
 * write use preferences() with commit, as CorePreferenceCache does.
 */
package com.selvero.xyxpos.core.preference

import android.content.Context
import android.content.SharedPreferences

object CorePreferenceStorage {

    const val PREF_APP_STATE = "xyxpos_app_state"

    fun preferences(
        context: Context,
        name: String = PREF_APP_STATE
    ): SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            name,
            Context.MODE_PRIVATE
        )
    }

    /**
     * A null value removes the key, since the editor treats a null string like remove.
     */
    fun putString(
        context: Context,
        key: String,
        value: String?,
        name: String = PREF_APP_STATE
    ) {
        preferences(context, name)
            .edit()
            .putString(key, value)
            .apply()
    }

    fun getString(
        context: Context,
        key: String,
        defaultValue: String? = null,
        name: String = PREF_APP_STATE
    ): String? {
        return preferences(context, name).getString(key, defaultValue)
    }

    fun putLong(
        context: Context,
        key: String,
        value: Long,
        name: String = PREF_APP_STATE
    ) {
        preferences(context, name)
            .edit()
            .putLong(key, value)
            .apply()
    }

    fun getLong(
        context: Context,
        key: String,
        defaultValue: Long = 0L,
        name: String = PREF_APP_STATE
    ): Long {
        return preferences(context, name).getLong(key, defaultValue)
    }

    fun putBoolean(
        context: Context,
        key: String,
        value: Boolean,
        name: String = PREF_APP_STATE
    ) {
        preferences(context, name)
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    fun getBoolean(
        context: Context,
        key: String,
        defaultValue: Boolean = false,
        name: String = PREF_APP_STATE
    ): Boolean {
        return preferences(context, name).getBoolean(key, defaultValue)
    }

    fun remove(
        context: Context,
        key: String,
        name: String = PREF_APP_STATE
    ) {
        preferences(context, name)
            .edit()
            .remove(key)
            .apply()
    }
}
