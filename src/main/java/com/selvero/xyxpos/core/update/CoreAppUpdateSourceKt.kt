@file:JvmName("CoreAppUpdateSourceKt")

package com.selvero.xyxpos.core.update

import org.json.JSONObject

fun appUpdateScope(shopId: Long, environment: String, country: String): String {
    // A shopId of zero or less throws IllegalArgumentException.
    require(shopId > 0)
    return JSONObject().put("shopId", shopId).put("environment", environment).put("country", country).toString()
}
