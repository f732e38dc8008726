package com.selvero.xyxpos.manager.bean

/**
 * 远端最新版本卡片内容：标题与一行说明。
 */
data class AppManagerRemoteVersionUiState(
    val title: String,
    val message: String
)
