/*
 * Fixed sample data for previewing the app manager screen, both filled and empty. previewApp
 * builds three apps that share one primary category and differ in install state and secondary id.
 * The categories extend the defaults with one primary whose secondary list is empty. The four
 * UiState values mix these: full data with "餐饮" selected, a default-constructed state, the empty
 * primary selected, and a copy of the first whose "餐饮" entry gains a secondary that no app uses.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerCategoryUiState
import com.selvero.xyxpos.manager.bean.AppManagerInstallState
import com.selvero.xyxpos.manager.bean.AppManagerResourceUiState
import com.selvero.xyxpos.manager.bean.AppManagerUiDefaults
import com.selvero.xyxpos.manager.bean.AppManagerUiState

object AppManagerPreviewData {

    /**
     * Ids 1 to 3 cover each install state once. Apps 1 and 2 share secondary id 11 and app 3 uses
     * 12, so choosing 11 lists two apps and choosing 12 lists one.
     */
    val apps: List<AppManagerAppUiState> = listOf(
        previewApp(
            id = 1L,
            name = "KeyClove收银",
            introduction = "餐饮前台点餐收银，外带，交接班……",
            installState = AppManagerInstallState.INSTALLED,
            typeDesc = "二级分类名称 1",
            secondaryCategoryId = 11L,
        ),
        previewApp(
            id = 2L,
            name = "门店管理",
            introduction = "门店管理平台，门店经营管理",
            installState = AppManagerInstallState.UPDATE_AVAILABLE,
            typeDesc = "二级分类名称 1",
            secondaryCategoryId = 11L,
        ),
        previewApp(
            id = 3L,
            name = "应用名称",
            introduction = "应用简介，一句话介绍",
            installState = AppManagerInstallState.NOT_INSTALLED,
            typeDesc = "二级分类名称 2",
            secondaryCategoryId = 12L,
        ),
    )

    /**
     * Appends primary id 4, whose title keys the empty list in both secondary maps below.
     */
    val categories: List<AppManagerCategoryUiState> = AppManagerUiDefaults.CATEGORIES + AppManagerCategoryUiState(
        id = 4L,
        title = "空白一级分类",
    )

    /**
     * Keyed by primary title rather than id, so the keys have to match the titles in categories
     * and the selectedCategory strings exactly.
     */
    val secondaryCategoriesByPrimaryTitle: Map<String, List<AppManagerCategoryUiState>> = mapOf(
        "餐饮" to listOf(
            AppManagerCategoryUiState(id = 11L, title = "二级分类名称 1"),
            AppManagerCategoryUiState(id = 12L, title = "二级分类名称 2"),
        ),
        "空白一级分类" to emptyList(),
    )

    /**
     * Adds id 13, which no entry in apps references, so selecting it leaves the app list empty.
     */
    val secondaryEmptyCategoriesByPrimaryTitle: Map<String, List<AppManagerCategoryUiState>> = mapOf(
        "餐饮" to listOf(
            AppManagerCategoryUiState(id = 11L, title = "二级分类名称 1"),
            AppManagerCategoryUiState(id = 12L, title = "二级分类名称 2"),
            AppManagerCategoryUiState(id = 13L, title = "空白二级分类"),
        ),
        "空白一级分类" to emptyList(),
    )

    val uiState = AppManagerUiState(
        categories = categories,
        secondaryCategoriesByPrimaryTitle = secondaryCategoriesByPrimaryTitle,
        apps = apps,
        selectedCategory = "餐饮",
    )

    /**
     * Takes every field from the AppManagerUiState defaults.
     */
    val allEmptyUiState = AppManagerUiState()

    /**
     * Same data as uiState, but the selected title maps to an empty secondary list.
     */
    val primaryEmptyUiState = AppManagerUiState(
        categories = categories,
        secondaryCategoriesByPrimaryTitle = secondaryCategoriesByPrimaryTitle,
        apps = apps,
        selectedCategory = "空白一级分类",
    )

    /**
     * copy keeps the selection "餐饮" and the apps and swaps in only the map that includes id 13.
     */
    val secondaryEmptyUiState = uiState.copy(
        secondaryCategoriesByPrimaryTitle = secondaryEmptyCategoriesByPrimaryTitle,
    )

    /**
     * Arguments are positional, so their order must follow the AppManagerAppUiState constructor.
     * The package string gets the id as a suffix, which keeps it distinct for each app.
     */
    private fun previewApp(
        id: Long,
        name: String,
        introduction: String,
        installState: AppManagerInstallState,
        typeDesc: String,
        secondaryCategoryId: Long,
        developer: String = "示例开发者",
    ) = AppManagerAppUiState(
        id,
        1L,
        "餐饮",
        "餐饮",
        name,
        "6.5 MB",
        introduction,
        "Android",
        "",
        "https://example.com/app.apk",
        "com.selvero.preview.$id",
        "7.6.25",
        76L,
        developer,
        "本次版本包含了已知缺陷修复和体验优化",
        0L,
        listOf(
            AppManagerResourceUiState(
                id = 1L,
                url = "",
            ),
            AppManagerResourceUiState(
                id = 2L,
                url = "",
            ),
            AppManagerResourceUiState(
                id = 3L,
                url = "",
            ),
        ),
        typeDesc,
        "",
        1L,
        "餐饮",
        secondaryCategoryId,
        typeDesc,
        when (installState) {
            // With no install there is no value, so this branch yields null.
            AppManagerInstallState.NOT_INSTALLED -> null
            // 76 equals the 76L passed above.
            AppManagerInstallState.INSTALLED -> 76L
            // 70 is below the 76L passed above.
            AppManagerInstallState.UPDATE_AVAILABLE -> 70L
        },
        "7.0.0",
        "2024 年 12 月 14 日",
    )
}
