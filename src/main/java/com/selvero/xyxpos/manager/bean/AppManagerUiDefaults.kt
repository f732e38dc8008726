/*
 * Fixed category list used as UI defaults, each entry an id and a title.
 */
package com.selvero.xyxpos.manager.bean

/** 应用管理 UI 默认分类。 */
object AppManagerUiDefaults {
    /**
     * Reused as the title of category 1.
     */
    const val DEFAULT_CATEGORY_TITLE = "\u9910\u996e"

    val CATEGORIES = listOf(
        AppManagerCategoryUiState(1, DEFAULT_CATEGORY_TITLE),
        AppManagerCategoryUiState(2, "\u96f6\u552e"),
        AppManagerCategoryUiState(3, "\u751f\u6d3b\u670d\u52a1")
    )
}
