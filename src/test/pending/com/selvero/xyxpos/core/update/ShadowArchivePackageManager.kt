package com.selvero.xyxpos.core.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageManager

/**
 * Robolectric answers archive look-ups (setPackageArchiveInfo) only through the int-flags overload;
 * this routes the API 33 PackageInfoFlags one, declared on PackageManager, there too.
 */
@Implements(value = PackageManager::class, isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowPackageManager() {
    @Implementation
    protected fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo? =
        getShadowPackageArchiveInfo(path, flags.value.toInt())
}
