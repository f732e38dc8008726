/*
 * Pairs a group title with its ordered list of per-app UI states.
 */
package com.selvero.xyxpos.manager.bean

data class AppManagerAppGroupUiState(
    val title: String,
    val apps: List<AppManagerAppUiState>
)
