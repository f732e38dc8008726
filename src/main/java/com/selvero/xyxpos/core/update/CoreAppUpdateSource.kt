/*
 * Bundles the callbacks an update run uses: opening a resource by URL, an optional ranged open
 * from a byte offset, optional target validation, and a mandatory requireCurrent check.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.network.CorePublicResource
import org.json.JSONObject

class CoreAppUpdateSource(
    val open: (String) -> CorePublicResource,
    val resumeScope: String? = null,
    val openRange: ((String, Long) -> CorePublicResource)? = null,
    val validateTarget: ((String, String, Long, String) -> Unit)? = null,
    val requireCurrent: () -> Unit
)

/**
 * A shopId of zero or less throws IllegalArgumentException. Otherwise shop, environment and
 * country are serialized together into one JSON string.
 */
fun appUpdateScope(shopId: Long, environment: String, country: String): String {
    require(shopId > 0)
    return JSONObject().put("shopId", shopId).put("environment", environment).put("country", country).toString()
}
