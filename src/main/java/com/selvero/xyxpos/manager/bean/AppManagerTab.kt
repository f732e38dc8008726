/*
 * Top-bar tabs, each carrying a full and a compact title resource.
 */
package com.selvero.xyxpos.manager.bean

import androidx.annotation.StringRes
import com.selvero.xyxpos.manager.R

/** 应用管理顶部标签页。 */
enum class AppManagerTab(@StringRes val titleResId: Int, @StringRes val compactTitleResId: Int = titleResId) {
    LIBRARY(R.string.manager_application_library, R.string.manager_library_short),
    INSTALLED(R.string.manager_installed_app, R.string.manager_installed_short),
    /**
     * No compact title is given, so it falls back to this full title.
     */
    INSTALLING(R.string.manager_installing_2),
    UPDATES(R.string.manager_apply_updates)
}
