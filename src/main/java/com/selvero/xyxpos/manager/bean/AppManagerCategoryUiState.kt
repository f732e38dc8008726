/*
 * Pairs a category's numeric id with its display title.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerCategoryUiState(
    val id: Long,
    val title: String
)
