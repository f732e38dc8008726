/*
 * Defines a Glide memory option, false by default, that a request can set to mark public media for
 * direct download.
 */
package com.selvero.xyxpos.core.ui.image

import com.bumptech.glide.load.Option

/**
 * Glide 请求选项：公共媒体是否直连下载，默认 false。
 */
object CorePublicMediaOptions {
    val DIRECT_DOWNLOAD: Option<Boolean> = Option.memory(
        "com.selvero.xyxpos.publicMedia.directDownload",
        false,
    )
}
