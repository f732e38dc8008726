/*
 * Fetches an update manifest as text for a check request that must be a header-free GET, with its
 * params URL-encoded onto the URL. If the entity is a CoreAppUpdateCheckEntity, its source's
 * requireCurrent hook runs before opening and again after reading. Its own opener is tried before
 * the shared download manager.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.update.base.CheckWorker
import com.selvero.xyxpos.update.model.CheckEntity
import java.net.URLEncoder

class CoreMasterRoutedCheckWorker : CheckWorker() {
    override fun check(entity: CheckEntity): String {
        // Any other method, or any header at all, fails with IllegalArgumentException before a
        // request is made.
        require(
            entity.method.equals("GET", ignoreCase = true) &&
                entity.headers.isEmpty(),
        ) { "UPDATE_CHECK_REQUEST_UNSUPPORTED" }
        val query = entity.params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=" +
                URLEncoder.encode(value, "UTF-8")
        }
        val url = if (query.isBlank()) entity.url else {
            // Example: url a?x=1 with params k=v becomes a?x=1&k=v, while url a becomes a?k=v.
            entity.url + (if ('?' in entity.url) "&" else "?") + query
        }
        val source = (entity as? CoreAppUpdateCheckEntity)?.source
        source?.requireCurrent?.invoke()
        // Prefer the source's own opener; fall back to the shared download manager.
        val resource = source?.open?.invoke(url)
            ?: CoreDownloadManager.open(url, owner = "app-update-manifest")
        val text: String
        resource.stream.bufferedReader().use { reader ->
            text = reader.readText()
            CoreLogger.network(
                "CoreAppUpdate",
                "更新清单响应 url=$url body=$text",
            )
            // Checked again after the body is read, so a source that stopped being current during
            // the fetch can stop the check before the text is returned.
            source?.requireCurrent?.invoke()
        }
        return text
    }
}
