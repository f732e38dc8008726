/*
 * Functional callback that receives a submitted configuration and returns a Boolean.
 */
package com.selvero.xyxpos.core.network.env

fun interface CoreHttpEnvConfigSaveCallback {
    fun onSave(config: CoreHttpEnvConfig): Boolean
}
