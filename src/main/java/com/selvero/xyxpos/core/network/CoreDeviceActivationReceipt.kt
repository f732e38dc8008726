/*
 * Builds a device activation receipt from an OAuth JSON body. It fails unless active is the
 * Boolean true, no error key is present, access_token is non-blank, and username equals the
 * non-blank hardwareSn. The user_id and deptId values must parse as positive longs and become
 * deviceId and shopId. expires_in is kept only when positive, otherwise it is null. Failures throw
 * IllegalArgumentException or IllegalStateException with a code as the message.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONObject

internal data class CoreDeviceActivationReceipt(
    val accessToken: String,
    val deviceId: Long,
    val sn: String,
    val shopId: Long,
    val expiresInSeconds: Long? = null,
) {
    companion object {
        fun fromOAuth(body: JSONObject, hardwareSn: String): CoreDeviceActivationReceipt {
            require(body.get("active") == true && body.containsKey("error").not()) {
                "DEVICE_ACTIVATION_NOT_ACTIVE"
            }
            val token = (body.get("access_token") as? String)?.takeIf(String::isNotBlank)
                ?: throw IllegalStateException("DEVICE_ACTIVATION_TOKEN_MISSING")
            val sn = (body.get("username") as? String)?.takeIf(String::isNotBlank)
                ?: throw IllegalStateException("DEVICE_ACTIVATION_SN_MISSING")
            require(hardwareSn.isNotBlank() && sn == hardwareSn) { "DEVICE_ACTIVATION_SN_MISMATCH" }
            return CoreDeviceActivationReceipt(
                accessToken = token,
                deviceId = positiveId(body, "user_id"),
                sn = sn,
                shopId = positiveId(body, "deptId"),
                expiresInSeconds = body.get("expires_in")?.toString()?.toLongOrNull()?.takeIf { it > 0 },
            )
        }

        /**
         * Parses the value's toString, so numbers and numeric strings both pass; missing, zero or
         * negative values throw.
         */
        private fun positiveId(json: JSONObject, key: String): Long =
            json.get(key)?.toString()?.toLongOrNull()?.takeIf { it > 0L }
                ?: throw IllegalStateException("DEVICE_ACTIVATION_ID_INVALID key=$key")
    }
}
