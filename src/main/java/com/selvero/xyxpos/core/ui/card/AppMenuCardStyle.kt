/*
 * Card style choices, each with a string id for persistence.
 */
package com.selvero.xyxpos.core.ui.card

/**
 * 卡片风格档位，storageId 为其持久化标识。
 */
enum class AppMenuCardStyle(val storageId: String) {
    DEFAULT("default"),
    WHITE("white"),
    GRADIENT("gradient")
}
