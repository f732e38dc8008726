/*
 * Persists debug environment overrides under a key prefix built from the module key, the
 * normalized environment and the normalized country code. URLs and the MQTT username go into a
 * named preferences file. The MQTT password goes through CoreSecretStorage under its own key.
 * loadOverride treats the presence of the base URL key as the sign that an override exists, and
 * loadForDialog falls back to a default when there is none. saveOverride writes the secret first
 * and skips the plain fields if that write fails.
 */
package com.selvero.xyxpos.core.network.env

import android.content.Context
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * 调试环境配置按模块、地区和目标环境持久化保存。
 */
object CoreHttpEnvConfigStore {
    private const val PREF_NAME = "core_http_env_config"

    @JvmStatic
    fun loadOverride(
        context: Context,
        moduleKey: String,
        env: String,
        countryCode: String,
    ): CoreHttpEnvConfig? {
        val prefs = CorePreferenceStorage.preferences(context, PREF_NAME)
        val keyPrefix = keyPrefix(moduleKey, env, countryCode)
        // If the base URL key is absent, nothing was saved for this prefix, so the method returns
        // null rather than a config of empty strings.
        if (!prefs.contains("${keyPrefix}_base_url")) return null
        return CoreHttpEnvConfig(
            baseUrl = prefs.getString("${keyPrefix}_base_url", "").orEmpty(),
            imageUrl = prefs.getString("${keyPrefix}_image_url", "").orEmpty(),
            mqttUrl = prefs.getString("${keyPrefix}_mqtt_url", "").orEmpty(),
            mqttUsername = prefs.getString("${keyPrefix}_mqtt_username", "").orEmpty(),
            mqttPassword = CoreSecretStorage.getString(context, securePasswordKey(keyPrefix)).orEmpty(),
        )
    }

    @JvmStatic
    fun loadForDialog(
        context: Context,
        moduleKey: String,
        env: String,
        countryCode: String,
        defaultConfig: CoreHttpEnvConfig,
    ): CoreHttpEnvConfig {
        return loadOverride(context, moduleKey, env, countryCode) ?: defaultConfig
    }

    @JvmStatic
    fun saveOverride(
        context: Context,
        moduleKey: String,
        env: String,
        countryCode: String,
        config: CoreHttpEnvConfig,
    ): Boolean {
        val keyPrefix = keyPrefix(moduleKey, env, countryCode)
        // A blank password removes any stored secret instead of saving an empty value.
        val secretSaved = if (config.mqttPassword.isBlank()) {
            CoreSecretStorage.remove(context, securePasswordKey(keyPrefix))
        } else {
            CoreSecretStorage.putString(context, securePasswordKey(keyPrefix), config.mqttPassword)
        }
        if (!secretSaved) return false
        // commit() writes synchronously and returns whether the write succeeded, and that becomes
        // the method's result.
        return CorePreferenceStorage.preferences(context, PREF_NAME).edit()
            .putString("${keyPrefix}_base_url", config.baseUrl)
            .putString("${keyPrefix}_image_url", config.imageUrl)
            .putString("${keyPrefix}_mqtt_url", config.mqttUrl)
            .putString("${keyPrefix}_mqtt_username", config.mqttUsername)
            .commit()
    }

    /**
     * The module key is used as given, while the other two parts are normalized. For example,
     * "pos", " \"Prod\" " and "zh-CN" give pos_prod_zh_cn.
     */
    private fun keyPrefix(
        moduleKey: String,
        env: String,
        countryCode: String,
    ): String = listOf(moduleKey, normalize(env), normalize(countryCode)).joinToString(separator = "_")

    private fun securePasswordKey(prefix: String): String = "core_http_env_${prefix}_mqtt_password"

    /**
     * Lowercasing with the root locale keeps the keys the same whatever the device language, so
     * saves and loads find the same entries.
     */
    private fun normalize(value: String): String =
        value.replace("\"", "").trim().lowercase(Locale.ROOT).replace('-', '_')
}
