/*
 * Chooses the base address for the app manager's network calls. defaultBaseUrl returns a non-blank
 * override saved in CoreHttpEnvConfigStore for this module and the build's ENV and COUNTRYCODE,
 * and otherwise maps the normalized build values to a built-in address; without a context the
 * override is never consulted. dialogConfig and saveDialogConfig let an edit dialog show the
 * current address and store a new one under the same keys, so the next defaultBaseUrl call with a
 * context picks it up.
 */
package com.selvero.xyxpos.manager.data

import android.content.Context
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfig
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigModule
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigStore
import com.selvero.xyxpos.manager.BuildConfig

/**
 * App 管理域网络地址配置。
 */
internal object AppManagerNetworkConfig {
    private const val COUNTRY_DUV = "DUV"
    /**
     * These match only uppercase, underscore forms as produced by normalizeBuildConfigValue; any
     * other env value falls to the else branch.
     */
    private const val ENV_DEV = "DEV"
    private const val ENV_PROD = "PROD"
    private const val ENV_STAGING = "STAGING"
    private const val ENV_UAT = "UAT"

    /**
     * 返回 App 管理默认基础地址。
     */
    fun defaultBaseUrl(context: Context? = null): String {
        // A base URL saved through the network config dialog is used in place of the built-in one.
        context?.let(::savedBaseUrl)?.let { return it }
        // Both inputs come from the build config, so the result follows the build's environment
        // and country code; each branch gives the same address for both countries.
        return resolveDefaultBaseUrl(
            env = normalizeBuildConfigValue(BuildConfig.ENV),
            countryCode = normalizeBuildConfigValue(BuildConfig.COUNTRYCODE)
        )
    }

    /**
     * Only baseUrl carries a value, including a saved override if present; the per-environment
     * fields are left blank.
     */
    fun dialogConfig(context: Context): CoreHttpEnvConfig {
        return CoreHttpEnvConfig(
            baseUrl = defaultBaseUrl(context),
            prodBaseUrl = "",
            uatBaseUrl = "",
            stagingBaseUrl = "",
            devBaseUrl = ""
        )
    }

    fun saveDialogConfig(
        context: Context,
        config: CoreHttpEnvConfig
    ): Boolean {
        // The store is keyed by the raw BuildConfig values, not the normalized ones, matching the
        // lookup in savedBaseUrl; the returned Boolean is whatever saveOverride reports.
        return CoreHttpEnvConfigStore.saveOverride(
            context = context,
            moduleKey = CoreHttpEnvConfigModule.APP_MANAGER,
            env = BuildConfig.ENV,
            countryCode = BuildConfig.COUNTRYCODE,
            config = config
        )
    }

    /** The saved override's base URL, or null when none is saved or it is blank. */
    private fun savedBaseUrl(context: Context): String? {
        return CoreHttpEnvConfigStore.loadOverride(
            context = context,
            moduleKey = CoreHttpEnvConfigModule.APP_MANAGER,
            env = BuildConfig.ENV,
            countryCode = BuildConfig.COUNTRYCODE
        )?.baseUrl?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * 按环境与国家代码选择基础地址，未知环境使用 STAGING 地址。
     */
    private fun resolveDefaultBaseUrl(env: String, countryCode: String): String {
        return when (env) {
            ENV_PROD -> resolveCountryBaseUrl(
                countryCode = countryCode,
                domesticBaseUrl = "https://dms.vendor.example/api/",
                abroadBaseUrl = "https://dms.vendor.example/api/"
            )

            ENV_UAT -> resolveCountryBaseUrl(
                countryCode = countryCode,
                domesticBaseUrl = "https://uat-dms.vendor.example/api/",
                abroadBaseUrl = "https://uat-dms.vendor.example/api/"
            )

            ENV_STAGING -> resolveCountryBaseUrl(
                countryCode = countryCode,
                domesticBaseUrl = "http://192.168.4.52:8096/",
                abroadBaseUrl = "http://192.168.4.52:8096/"
            )

            ENV_DEV -> resolveCountryBaseUrl(
                countryCode = countryCode,
                domesticBaseUrl = "http://localhost:9999/",
                abroadBaseUrl = "http://localhost:9999/"
            )

            else -> resolveCountryBaseUrl(
                countryCode = countryCode,
                domesticBaseUrl = "http://192.168.4.52:8096/",
                abroadBaseUrl = "http://192.168.4.52:8096/"
            )
        }
    }

    private fun resolveCountryBaseUrl(
        countryCode: String,
        domesticBaseUrl: String,
        abroadBaseUrl: String
    ): String {
        // The comparison is exact, but the caller passes a normalized code, so a build value of
        // duv or "duv" still matches.
        return if (countryCode == COUNTRY_DUV) domesticBaseUrl else abroadBaseUrl
    }

    /**
     * Example: "uat" with quotes becomes UAT; a value such as pre-prod becomes PRE_PROD, which
     * matches no branch.
     */
    private fun normalizeBuildConfigValue(value: String): String {
        return value
            .replace("\"", "")
            .trim()
            .uppercase()
            .replace('-', '_')
    }
}
