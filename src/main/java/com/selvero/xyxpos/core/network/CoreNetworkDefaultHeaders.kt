/*
 * Builds the default headers for each request: the current app language as Accept-Language, the
 * shop time zone, the cached device serial when it is not blank, and a shop id when the supplier
 * gives a positive value. `provider` wraps `buildHeaders` in a `CoreNetworkHeadersProvider`
 * lambda, so every value is read again each time headers are requested.
 */
package com.selvero.xyxpos.core.network

import android.content.Context
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

object CoreNetworkDefaultHeaders {
    @JvmStatic
    @JvmOverloads
    fun acceptLanguage(
        language: AppLanguage,
        includeRegion: Boolean = true,
    ): String {
        // FOLLOW_SYSTEM does not look at the device locale here; it sends the same tag as ENGLISH.
        val tag = when (language) {
            AppLanguage.ENGLISH,
            AppLanguage.FOLLOW_SYSTEM,
            -> "en_US"
            AppLanguage.SIMPLIFIED_CHINESE -> "zh_CN"
            AppLanguage.ARABIC -> "ar_AE"
            AppLanguage.INDONESIAN -> "in_ID"
            AppLanguage.FRENCH -> "fr_FR"
            AppLanguage.SPANISH -> "es_ES"
            AppLanguage.RUSSIAN -> "ru_RU"
            AppLanguage.THAI -> "th_TH"
            AppLanguage.VIETNAMESE -> "vi_VN"
        }
        // Without a region only the language part is kept, e.g. FRENCH gives "fr" from "fr_FR".
        return when {
            includeRegion -> tag
            // Without a region, Indonesian is sent as "id" instead of the legacy "in".
            language == AppLanguage.INDONESIAN -> "id"
            else -> tag.substringBefore('_')
        }
    }

    fun provider(
        context: Context,
        shopIdProvider: (() -> Long?)? = null,
    ): CoreNetworkHeadersProvider {
        // Only the application context is captured, so the long-lived provider does not keep a
        // shorter-lived context such as an Activity.
        val appContext = context.applicationContext
        return CoreNetworkHeadersProvider { buildHeaders(context = appContext, shopIdProvider = shopIdProvider) }
    }

    fun buildHeaders(
        context: Context,
        shopIdProvider: (() -> Long?)? = null,
    ): Map<String, String> {
        return buildMap {
            put(
                CoreNetworkHeader.ACCEPT_LANGUAGE,
                resolveAcceptLanguage(context),
            )
            put(CoreNetworkHeader.TIME_ZONE, CoreTimeManager.currentShopTimeZoneId())
            // A blank cached serial leaves the header out rather than sending an empty value.
            val deviceSn = DeviceIdentifierUtils.cachedDeviceSn()
            if (deviceSn.isNotBlank()) {
                put(CoreNetworkHeader.DEVICE_SN, deviceSn)
            }
            // The supplier is called on every build; null, zero or a negative id leaves the header
            // out.
            shopIdProvider?.invoke()
                ?.takeIf { it > 0L }
                ?.let { shopId ->
                    put(CoreNetworkHeader.SHOP_ID, shopId.toString())
                }
        }
    }

    private fun resolveAcceptLanguage(context: Context): String {
        return acceptLanguage(LanguageManager.getCurrentLanguage(context))
    }
}
