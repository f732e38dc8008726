/*
 * Keeps a process-wide index from image URL strings to per-shop files on disk, and hands out those
 * files in place of URLs while the index is current. A loader takes a revision from beginLoad,
 * reads the shop's index with readIndex, then calls publish. Because beginLoad and clear each bump
 * the revision, a publish from an older load is dropped. resolve reads the volatile state without
 * locking and falls back to the URL.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context
import org.json.JSONObject
import java.io.File

object CoreTransferredImages {
    private val publicationLock = Any()

    @Volatile
    private var state = IndexState(revision = 0L, images = emptyMap(), isCurrent = { false })

    fun directory(context: Context, shopId: Long): File {
        require(shopId > 0L)
        return File(context.filesDir, "transferred-images/$shopId")
    }

    fun beginLoad(): Long = synchronized(publicationLock) {
        state = state.copy(revision = state.revision + 1L)
        state.revision
    }

    fun readIndex(context: Context, shopId: Long): Map<String, File> {
        val directory = directory(context, shopId)
        val indexFile = File(directory, "index.json")
        // A shop with no index file resolves nothing.
        if (!indexFile.isFile) return emptyMap()
        val json = JSONObject(indexFile.readText())
        return json.keys().asSequence().mapNotNull { key ->
            val fileName = json.getString(key)
            // Only hash-named image files inside the shop directory are accepted.
            require(fileName.matches(Regex("[a-f0-9]{64}\\.img")))
            // A listed file that is missing on disk is skipped, while a name failing the pattern
            // above throws and aborts the whole read.
            File(directory, fileName).takeIf(File::isFile)?.let { key to it }
        }.toMap()
    }

    fun publish(revision: Long, images: Map<String, File>, isCurrent: () -> Boolean) {
        synchronized(publicationLock) {
            // For example, if beginLoad returned 3 and clear then moved the revision to 4,
            // publish(3) is ignored.
            if (state.revision == revision) {
                state = IndexState(
                    revision = revision,
                    images = images,
                    isCurrent = isCurrent
                )
            }
        }
    }

    fun resolve(url: String): Any {
        val currentState = state
        // isCurrent is checked on every lookup, so an index can lapse without being cleared.
        return if (currentState.isCurrent()) {
            currentState.images[url] ?: url
        } else {
            url
        }
    }

    fun clear() {
        synchronized(publicationLock) {
            state = IndexState(
                revision = state.revision + 1L,
                images = emptyMap(),
                isCurrent = { false }
            )
        }
    }

    private data class IndexState(
        val revision: Long,
        val images: Map<String, File>,
        val isCurrent: () -> Boolean
    )
}
