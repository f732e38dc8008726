/*
 * Lists storage roots and folder contents for a local image picker, doing blocking file IO on
 * Dispatchers.IO. Both roots and list check public-file read permission first and throw
 * SecurityException without it. Entries from roots carry a storage kind, and their paths feed
 * list, which uses isImage to keep only folders and image files.
 */
package com.selvero.xyxpos.core.storage

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.permission.CorePermissionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale

/** Shared IO-layer handler for local image module: permission checking and file listing. */
object CoreLocalImageFiles {
    suspend fun roots(context: Context): List<CoreLocalImageEntry> = withContext(Dispatchers.IO) {
        requirePermission(context)
        val internal = Environment.getExternalStorageDirectory().canonicalPath
        // The insertion-ordered set puts primary storage first and merges duplicate volume paths.
        val paths = linkedSetOf(internal)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(StorageManager::class.java)!!
                .storageVolumes
                .filter { it.state == Environment.MEDIA_MOUNTED || it.state == Environment.MEDIA_MOUNTED_READ_ONLY }
                .forEach { volume -> volume.directory?.let { paths += it.canonicalPath } }
        } else {
            // Before Android R, each app-specific dir such as /storage/ABCD/Android/data/pkg/files
            // is cut back to its volume root /storage/ABCD.
            ContextCompat.getExternalFilesDirs(context, null).filterNotNull()
                .filter {
                    Environment.getExternalStorageState(it).let { state ->
                        state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY
                    }
                }
                .forEach { paths += it.absolutePath.substringBefore("/Android/data/") }
        }
        // Paths that are not directories are dropped; the kind is INTERNAL only when the path
        // equals the canonical primary storage path.
        paths.map(::File)
            .filter(File::isDirectory)
            .map {
                CoreLocalImageEntry(
                    path = it.path,
                    name = it.path,
                    directory = true,
                    storageKind = if (it.path == internal) CoreLocalImageStorageKind.INTERNAL else CoreLocalImageStorageKind.EXTERNAL,
                )
            }
    }

    /**
     * A null listFiles result (missing or unreadable path) becomes IOException; dot-files are
     * hidden, and directories sort first (false before true), then case-insensitive names.
     */
    suspend fun list(context: Context, path: String): List<CoreLocalImageEntry> = withContext(Dispatchers.IO) {
        requirePermission(context)
        (File(path).listFiles() ?: throw IOException("Cannot read image directory: $path"))
            .asSequence()
            .filterNot { it.name.startsWith('.') }
            .filter { it.isDirectory || isImage(it) }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
            .map { CoreLocalImageEntry(it.absolutePath, it.name, it.isDirectory) }
            .toList()
    }

    /**
     * Only existing regular files pass, and the extension check ignores case, so photo.JPG counts.
     */
    fun isImage(file: File): Boolean =
        file.isFile && file.extension.lowercase(Locale.ROOT) in setOf("jpg", "jpeg", "png", "webp", "bmp")

    private fun requirePermission(context: Context) {
        if (!CorePermissionManager.canReadPublicFiles(context)) {
            throw SecurityException("Public file access not granted")
        }
    }
}
