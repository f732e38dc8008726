/*
 * Gives Robolectric an Os.rename that actually moves the file, using java.nio. CoreDownloadsTest
 * lists it in @Config shadows, so download code that renames a finished temporary file finds it at
 * the new path.
 */
package com.selvero.xyxpos.core.download

import android.system.Os
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's Os.rename does nothing; this one renames like the device's rename(2). */
@Implements(Os::class)
class ShadowOsRename {
    companion object {
        @JvmStatic
        @Implementation
        fun rename(oldPath: String, newPath: String) {
            // REPLACE_EXISTING overwrites an existing target as rename(2) does; ATOMIC_MOVE throws
            // instead of copying when the move cannot be atomic.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
