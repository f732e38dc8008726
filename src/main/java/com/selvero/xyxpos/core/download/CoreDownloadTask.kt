/*
 * Immutable record of one download: owner, source URL, optional target path and byte progress.
 */
package com.selvero.xyxpos.core.download

data class CoreDownloadTask(

    val id: String,

    val owner: String,

    val url: String,

    val targetPath: String?,

    val downloadedBytes: Long,

    val totalBytes: Long
)
