/*
 * Turns a fastjson category tree into the catalog UI state, and merges one app's detail JSON with
 * an app that is already known. adaptTree takes each root in sort order, makes it a primary
 * category, and passes it to the recursive collectApps. collectApps appends to shared app and
 * secondary-category lists as it goes down through the children. Apps from the tree and from the
 * detail call are both built by toAppUiState, which takes each field from the JSON first and from
 * the fallback app second. The reader helpers turn missing keys into empty strings or fallback
 * numbers.
 */
package com.selvero.xyxpos.manager.data

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerCatalogUiState
import com.selvero.xyxpos.manager.bean.AppManagerCategoryUiState
import com.selvero.xyxpos.manager.bean.AppManagerResourceUiState

/**
 * 将分类树展开为一级分类列表、应用列表以及按一级分类标题分组的二级分类。
 */
class AppManagerCategoryTreeManager(
    private val fallbackCategoryTitle: (Long) -> String
) {
    /**
     * Roots are sorted before they are indexed, so a root without a positive id gets its 1-based
     * sorted position as its id: the third root gets 3. Duplicates are removed after the walk: the
     * first primary category with a title is kept, and the first app found with an id is kept.
     */
    fun adaptTree(dataArray: JSONArray): AppManagerCatalogUiState {
        val primaryCategories = mutableListOf<AppManagerCategoryUiState>()
        val apps = mutableListOf<AppManagerAppUiState>()
        // Keyed by primary title, so a later root with the same title replaces the earlier root's
        // entry; the LinkedHashMap keeps the order in which titles were first inserted.
        val secondaryCategoriesByPrimaryCategoryTitle = linkedMapOf<String, List<AppManagerCategoryUiState>>()

        sortedObjects(dataArray).forEachIndexed { rootIndex, rootNode ->
            val primaryCategory = rootNode.toCategory(rootIndex)
            // Created fresh for each root, so secondary categories from different primaries never
            // mix before they are stored under this root's title.
            val secondaryCategories = mutableListOf<AppManagerCategoryUiState>()
            primaryCategories += primaryCategory
            collectApps(
                node = rootNode,
                primaryCategory = primaryCategory,
                currentCategory = null,
                apps = apps,
                secondaryCategories = secondaryCategories,
                isRoot = true
            )
            // Secondary categories with the same title collapse to the first one met in the
            // depth-first walk.
            secondaryCategoriesByPrimaryCategoryTitle[primaryCategory.title] = secondaryCategories
                .distinctBy { it.title }
        }

        return AppManagerCatalogUiState(
            categories = primaryCategories.distinctBy { it.title },
            apps = apps.distinctBy { it.id },
            secondaryCategoriesByPrimaryTitle = secondaryCategoriesByPrimaryCategoryTitle
        )
    }

    /**
     * An empty detail object with a fallback returns the fallback unchanged. Otherwise the
     * category fields are rebuilt only from fallback names that are not blank. The fallback id, or
     * 1 when there is no fallback, becomes the id used when the JSON has no positive id.
     */
    fun adaptDetail(
        data: JSONObject,
        fallback: AppManagerAppUiState? = null
    ): AppManagerAppUiState {
        if (data.isEmpty() && fallback != null) return fallback
        val secondaryCategory = fallback
            ?.takeIf { it.secondaryCategoryName.isNotBlank() }
            ?.let { AppManagerCategoryUiState(id = it.secondaryCategoryId, title = it.secondaryCategoryName) }
        val primaryCategory = fallback
            ?.takeIf { it.primaryCategoryName.isNotBlank() }
            ?.let { AppManagerCategoryUiState(id = it.primaryCategoryId, title = it.primaryCategoryName) }
        return data.toAppUiState(
            index = fallback?.id ?: 1L,
            primaryCategory = primaryCategory,
            secondaryCategory = secondaryCategory,
            fallback = fallback
        )
    }

    private fun collectApps(
        node: JSONObject,
        primaryCategory: AppManagerCategoryUiState,
        currentCategory: AppManagerCategoryUiState?,
        apps: MutableList<AppManagerAppUiState>,
        secondaryCategories: MutableList<AppManagerCategoryUiState>,
        isRoot: Boolean = false
    ) {
        // The root is the primary category, also when its id is missing and the primary id comes
        // from its position, so it contributes currentCategory (null at the root) and is not
        // listed as a secondary category. A deeper node with that same id inherits its parent's
        // category instead of adding itself.
        val resolvedCategory = if (isRoot || node.longValueOrFallback(KEY_ID) == primaryCategory.id) {
            currentCategory
        } else {
            // Index 0 gives a deeper node without a positive id the id 1. The blank check drops a
            // node only when fallbackCategoryTitle also returns blank, and that node's apps then
            // get no secondary category.
            node.toCategory(0).takeIf { it.title.isNotBlank() }
        }
        if (resolvedCategory != null) {
            secondaryCategories += resolvedCategory
        }

        val nodeApps = sortedObjects(node.getJSONArray(KEY_APP_STORES))
        // Fallback app ids continue from the shared list's size, so they stay 1-based across all
        // roots: with 3 apps already collected, two id-less apps here get 4 and 5.
        val startIndex = apps.size.toLong() + 1L
        nodeApps.forEachIndexed { appIndex, appNode ->
            apps += appNode.toAppUiState(
                index = startIndex + appIndex,
                primaryCategory = primaryCategory,
                secondaryCategory = resolvedCategory
            )
        }

        // Children are visited depth-first after this node's own apps. The app order is therefore
        // parent apps first, then each child's subtree in sorted order, and each child inherits
        // this node's resolved category.
        sortedObjects(node.getJSONArray(KEY_CHILDREN)).forEach { childNode ->
            collectApps(
                node = childNode,
                primaryCategory = primaryCategory,
                currentCategory = resolvedCategory,
                apps = apps,
                secondaryCategories = secondaryCategories
            )
        }
    }

    private fun JSONObject.toCategory(index: Int): AppManagerCategoryUiState {
        // A missing, zero, negative or unparsable id falls back to index plus one, which is never
        // below 1.
        val categoryId = positiveLongValueOrFallback(KEY_ID, (index + 1L).coerceAtLeast(1L))
        // The title callback receives the id already resolved, so a generated title matches the id
        // the category will carry.
        val title = stringValue(KEY_NAME).ifBlank { fallbackCategoryTitle(categoryId) }
        return AppManagerCategoryUiState(id = categoryId, title = title)
    }

    private fun JSONObject.toAppUiState(
        index: Long,
        primaryCategory: AppManagerCategoryUiState?,
        secondaryCategory: AppManagerCategoryUiState?,
        fallback: AppManagerAppUiState? = null
    ): AppManagerAppUiState {
        // Version fields (apk, versionCode, remark, appVersion) read latestVersion first, then the
        // top-level node, then the fallback app.
        val latestVersion = getJSONObject(KEY_LATEST_VERSION)
        val rawLogo = stringValue(KEY_LOGO).ifBlank { fallback?.logo.orEmpty() }
        val rawApk = latestVersion?.stringValue(KEY_APK).orEmpty()
            .ifBlank { stringValue(KEY_APK).ifBlank { fallback?.apk.orEmpty() } }
        // An empty or missing resource list is replaced by the fallback's resources.
        val resources = getJSONArray(KEY_RESOURCES_LIST).toResources()

        // Blank JSON strings count as absent and defer to the fallback. A versionCode from
        // latestVersion is used only when it is positive, while a top-level versionCode that is
        // present is used even when it is 0. localIconUri and the can-flags come only from the
        // fallback; without one, open and uninstall are allowed and the update check is off. auto
        // prefers the fallback and reads the JSON only when there is no fallback.
        return AppManagerAppUiState(
            id = positiveLongValueOrFallback(KEY_ID, fallback?.id ?: index),
            typeId = longValueOrFallback(KEY_TYPE_ID, fallback?.typeId ?: 0L),
            distributionProduct = stringValue(KEY_DISTRIBUTION_PRODUCT)
                .ifBlank { fallback?.distributionProduct.orEmpty() },
            distributionScope = stringValue(KEY_DISTRIBUTION_SCOPE)
                .ifBlank { fallback?.distributionScope.orEmpty() },
            name = stringValue(KEY_NAME).ifBlank { fallback?.name.orEmpty() },
            size = stringValue(KEY_SIZE).ifBlank { fallback?.size.orEmpty() },
            introduction = stringValue(KEY_INTRODUCTION).ifBlank { fallback?.introduction.orEmpty() },
            platform = stringValue(KEY_PLATFORM).ifBlank { fallback?.platform.orEmpty() },
            logo = normalizeRemoteUrl(rawLogo),
            apk = normalizeRemoteUrl(rawApk),
            packageName = stringValue(KEY_PACKAGE_NAME).ifBlank { fallback?.packageName.orEmpty() },
            typeDesc = stringValue(KEY_TYPE_DESC).ifBlank { fallback?.typeDesc.orEmpty() },
            versionCode = latestVersion?.longValueOrFallback(KEY_VERSION_CODE)
                ?.takeIf { it > 0L }
                ?: longValueOrFallback(KEY_VERSION_CODE, fallback?.versionCode ?: 0L),
            developer = stringValue(KEY_DEVELOPER).ifBlank { fallback?.developer.orEmpty() },
            remark = latestVersion?.stringValue(KEY_REMARK).orEmpty()
                .ifBlank { stringValue(KEY_REMARK).ifBlank { fallback?.remark.orEmpty() } },
            revision = longValueOrFallback(KEY_REVISION, fallback?.revision ?: 0L),
            resources = resources.ifEmpty { fallback?.resources.orEmpty() },
            statusDesc = stringValue(KEY_STATUS_DESC).ifBlank { fallback?.statusDesc.orEmpty() },
            appVersion = latestVersion?.stringValue(KEY_APP_VERSION).orEmpty()
                .ifBlank { stringValue(KEY_APP_VERSION).ifBlank { fallback?.appVersion.orEmpty() } },
            primaryCategoryId = primaryCategory?.id ?: fallback?.primaryCategoryId ?: 0L,
            primaryCategoryName = primaryCategory?.title ?: fallback?.primaryCategoryName.orEmpty(),
            secondaryCategoryId = secondaryCategory?.id ?: fallback?.secondaryCategoryId ?: 0L,
            secondaryCategoryName = secondaryCategory?.title ?: fallback?.secondaryCategoryName.orEmpty(),
            localIconUri = fallback?.localIconUri.orEmpty(),
            canOpen = fallback?.canOpen ?: true,
            canUninstall = fallback?.canUninstall ?: true,
            canCheckUpdate = fallback?.canCheckUpdate ?: false,
            auto = fallback?.auto ?: getBooleanValue(KEY_AUTO)
        )
    }

    /**
     * Entries with blank urls are dropped. Entries without a positive id get id 1, so several
     * resources may share that id.
     */
    private fun JSONArray?.toResources(): List<AppManagerResourceUiState> {
        if (this == null) return emptyList()
        return sortedObjects(this).mapNotNull { resourceNode ->
            val resourceUrl = normalizeRemoteUrl(resourceNode.stringValue("url"))
            if (resourceUrl.isBlank()) {
                null
            } else {
                AppManagerResourceUiState(
                    id = resourceNode.positiveLongValueOrFallback(KEY_ID, 1L),
                    url = resourceUrl
                )
            }
        }
    }

    /**
     * Null entries are skipped, and a missing sort or id counts as 0. sortedWith is stable, so
     * ties keep their array order.
     */
    private fun sortedObjects(node: JSONArray?): List<JSONObject> {
        if (node == null) return emptyList()
        return (0 until node.size).mapNotNull { node.getJSONObject(it) }
            .sortedWith(
                compareBy<JSONObject> { it.longValueOrFallback(KEY_SORT) }
                    .thenBy { it.longValueOrFallback(KEY_ID) }
            )
    }

    private fun JSONObject.stringValue(key: String): String {
        // A missing key gives an empty string, and surrounding whitespace is removed before any
        // blank check.
        return getString(key).orEmpty().trim()
    }

    private fun JSONObject.longValueOrFallback(key: String, fallback: Long = 0L): Long {
        // A missing key gives null and a value getLong cannot convert throws; runCatching turns
        // both into the fallback.
        return runCatching { getLong(key) }.getOrNull() ?: fallback
    }

    private fun JSONObject.positiveLongValueOrFallback(key: String, fallback: Long): Long {
        // Zero and negative values are also replaced by the fallback.
        return longValueOrFallback(key, fallback).takeIf { it > 0L } ?: fallback
    }

    private fun normalizeRemoteUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.startsWith("//")) "https:$trimmed" else trimmed
    }

    /**
     * Field names read from both the tree JSON and the detail JSON; children and appStores are the
     * arrays that drive the recursion.
     */
    private companion object {
        const val KEY_ID = "id"
        const val KEY_TYPE_ID = "typeId"
        const val KEY_DISTRIBUTION_PRODUCT = "distributionProduct"
        const val KEY_DISTRIBUTION_SCOPE = "distributionScope"
        const val KEY_NAME = "name"
        const val KEY_SIZE = "size"
        const val KEY_INTRODUCTION = "introduction"
        const val KEY_PLATFORM = "platform"
        const val KEY_LOGO = "logo"
        const val KEY_APK = "apk"
        const val KEY_PACKAGE_NAME = "packageName"
        const val KEY_TYPE_DESC = "typeDesc"
        const val KEY_VERSION_CODE = "versionCode"
        const val KEY_DEVELOPER = "developer"
        const val KEY_REMARK = "remark"
        const val KEY_REVISION = "revision"
        const val KEY_RESOURCES_LIST = "resourcesList"
        const val KEY_STATUS_DESC = "statusDesc"
        const val KEY_LATEST_VERSION = "latestVersion"
        const val KEY_APP_VERSION = "appVersion"
        const val KEY_AUTO = "auto"
        const val KEY_SORT = "sort"
        const val KEY_CHILDREN = "children"
        const val KEY_APP_STORES = "appStores"
    }
}
