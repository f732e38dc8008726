/*
 * Holds the pure update rules. It picks the manifest URL from environment and country, decides
 * whether a dotted numeric candidate version beats the installed one, and keys the fixed
 * six-hourly check slots.
 */
package com.selvero.xyxpos.core.update

import java.math.BigInteger
import java.util.Calendar
import java.util.Locale

/**
 * Inputs are normalized first, so "prod" and "scv-ar" match PROD and SCV_AR. An unknown PROD
 * country uses the OUV channel, and an unknown environment uses DEBUG.
 */
fun appUpdateManifestUrl(environment: String, country: String): String = when (environment.normalize()) {
    "DEBUG" -> "https://oss.updates.example/device/channel/DEBUG/OrderSys/config/upgrade_pos"
    "STAGING" -> "https://oss.updates.example/device/channel/SCV_TEST/OrderSys/config/upgrade_pos"
    "UAT" -> "https://oss.updates.example/device/channel/UAT/OrderSys/config/upgrade_pos"
    "PROD" -> when (country.normalize()) {
        "SCV_AR" -> "https://oss.updates.example/device/channel/SCV_AR/OrderSys/config/upgrade_pos"
        "SCV_FR" -> "https://oss.updates.example/device/channel/SCV_FR/OrderSys/config/upgrade_pos"
        "DUV" -> "https://oss.updates.example/device/channel/DUV/OrderSys/config/upgrade_pos"
        "SCV_THAI" -> "https://oss.updates.example/device/channel/SCV_THAI/OrderSys/config/upgrade_pos"
        "GTV_ID" -> "https://oss.updates.example/device/channel/GTV_ID/OrderSys/config/upgrade_pos"
        else -> "https://oss.updates.example/device/channel/OUV/OrderSys/config/upgrade_pos"
    }
    else -> "https://oss.updates.example/device/channel/DEBUG/OrderSys/config/upgrade_pos"
}

/**
 * Compares part by part as BigInteger, so "1.2.10" beats "1.2.9" (10 > 9), and "1.2.0" beats "1.2"
 * because only the longer list remains. A non-numeric or empty part throws
 * IllegalArgumentException.
 */
fun isNewAppVersion(installed: String, candidate: String): Boolean {
    // Runs before parsing, so two identical strings return false even when they are not valid
    // versions.
    if (installed == candidate) return false
    val current = installed.versionParts()
    val remote = candidate.versionParts()
    repeat(minOf(current.size, remote.size)) { index ->
        val diff = remote[index].compareTo(current[index])
        if (diff != 0) return diff > 0
    }
    return remote.size > current.size
}

// Strips quotes and whitespace, upper-cases and turns '-' into '_'.
private fun String.normalize(): String =
    replace("\"", "").trim().uppercase(Locale.ROOT).replace('-', '_')

private fun String.versionParts(): List<BigInteger> {
    val parts = split('.')
    require(parts.all { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }) {
        "INVALID_APP_UPDATE_VERSION value=$this"
    }
    return parts.map(::BigInteger)
}

// Key of the current 00/06/12/18 o'clock update slot, or null outside those minutes.
fun appUpdateScheduleSlot(calendar: Calendar): String? {
    val hour = calendar[Calendar.HOUR_OF_DAY]
    // Only minute 0 of hours 0, 6, 12 and 18 yields a key. Including ERA, YEAR and DAY_OF_YEAR
    // makes each slot's key distinct across days, so 12:00 on day 45 gives "1:<year>:45:12".
    if (hour !in setOf(0,6,12,18) || calendar[Calendar.MINUTE] != 0) return null
    return "${calendar[Calendar.ERA]}:${calendar[Calendar.YEAR]}:${calendar[Calendar.DAY_OF_YEAR]}:$hour"
}
