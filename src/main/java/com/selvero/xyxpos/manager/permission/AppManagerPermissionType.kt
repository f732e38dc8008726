/*
 * Separates ordinary runtime permissions from the install-packages permission a permission entry
 * can represent.
 */
package com.selvero.xyxpos.manager.permission

enum class AppManagerPermissionType {
    RUNTIME,
    INSTALL_PACKAGES
}
