/*
 * Holds the category list, the app list, and secondary categories grouped under each primary
 * category title.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerCatalogUiState(
    val categories: List<AppManagerCategoryUiState>,
    val apps: List<AppManagerAppUiState>,
    val secondaryCategoriesByPrimaryTitle: Map<String, List<AppManagerCategoryUiState>> = emptyMap()
)
