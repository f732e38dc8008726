/*
 * Declares three constant module name strings for environment configuration.
 */
package com.selvero.xyxpos.core.network.env

object CoreHttpEnvConfigModule {
    const val POS = "pos"
    const val APP_MANAGER = "app_manager"
    const val DMS = "dms"
}
