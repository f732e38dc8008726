/*
 * Pairs a resource id with its URL.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerResourceUiState(
    val id: Long,
    val url: String
)
