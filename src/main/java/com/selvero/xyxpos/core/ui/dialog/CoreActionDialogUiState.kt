/*
 * Immutable snapshot the dialog draws; progress stays null until a value is set.
 */
package com.selvero.xyxpos.core.ui.dialog

data class CoreActionDialogUiState(
    val title: String,
    val message: String,
    val actions: List<CoreDialogAction> = emptyList(),
    val progress: Float? = null,
)
