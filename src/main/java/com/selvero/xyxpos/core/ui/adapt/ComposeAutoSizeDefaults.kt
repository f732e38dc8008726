package com.selvero.xyxpos.core.ui.adapt

/**
 * Compose 自适应尺寸换算的公共默认值。
 *
 * 默认设计基准宽度为 1920dp。
 */
object ComposeAutoSizeDefaults {
    /**
     * A window exactly this wide yields scale factor 1.
     */
    const val DesignWidthDp: Float = 1920f
}
