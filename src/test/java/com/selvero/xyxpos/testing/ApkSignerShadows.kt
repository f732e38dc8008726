package com.selvero.xyxpos.testing

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Lets the framework's APK parser read v2 signatures under Robolectric: the memory-mapped data
 * source it picks for non-incremental files can't reach java.nio's DirectByteBuffer here.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}

/** Replaces Robolectric's SigningInfo shadow, which drops what the parser read, so the real getters run. */
@Implements(SigningInfo::class)
class ShadowRealSigningInfo
