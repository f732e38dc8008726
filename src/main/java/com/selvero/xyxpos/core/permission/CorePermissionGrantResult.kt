/*
 * Returns true only for a non-empty request in which every requested permission maps to true;
 * missing keys count as denied.
 */
package com.selvero.xyxpos.core.permission

fun hasAllRequestedPermissions(
    requested: Collection<String>,
    grants: Map<String, Boolean>,
): Boolean = requested.isNotEmpty() && requested.all { permission -> grants[permission] == true }
