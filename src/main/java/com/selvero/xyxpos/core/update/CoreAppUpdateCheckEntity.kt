/*
 * A check request that carries its URL and an optional update source.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.update.model.CheckEntity

internal class CoreAppUpdateCheckEntity(url: String, val source: CoreAppUpdateSource?) : CheckEntity() {
    init {
        this.url = url
    }
}
