/*
 * Keeps per-shop binary files on disk under a 64-character hex key and hands each one to a caller
 * together with its SHA-256. use takes a per-file lock. useLocked then marks the file active, runs
 * one sweep the first time, downloads the file through fetch when it is missing or empty, and
 * publishes it with its digest. fetch writes to a temporary .part file and must reserve its size
 * through a callback before the write can count. trim evicts the least recently modified files
 * that are neither leased nor active, until stored plus reserved bytes fit capacity. The monitor
 * guards all shared maps and the reserved counter.
 */
package com.selvero.xyxpos.core.ui.image

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.io.use

/**
 * 按商户目录缓存公共文件；已缓存文件与下载预留的总量不超过 capacity。
 */
internal class CorePublicFileCache(
    private val root: File,
    private val capacity: Long = 1_024L * 1_024L * 1_024L,
    private val leaseMillis: Long = 120_000L,
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    data class Resource(val file: File, val sha256: String)

    private val monitor = Any()
    private val fileLocks = linkedMapOf<File, FileLock>()
    // Maps a file to its lease expiry in now() milliseconds; trim drops expired entries and never
    // evicts a file that still holds a lease.
    private val leases = linkedMapOf<File, Long>()
    private val resources = linkedMapOf<File, Resource>()
    // Files currently inside useLocked; trim never evicts these.
    private val active = linkedSetOf<File>()
    // Part files still being written, so the stale-part sweep in trim skips them.
    private val downloads = linkedSetOf<File>()
    // Bytes promised to in-progress downloads, counted against capacity alongside stored files.
    private var reserved = 0L
    private var initialized = false

    fun <T> use(
        shopId: Long,
        key: String,
        load: (File, (Long) -> Unit) -> Unit,
        consume: (Resource) -> T,
    ): T {
        // The key must be exactly 64 lowercase hex characters, so an uppercase digest is rejected.
        require(shopId > 0L && key.matches(Regex("[a-f0-9]{64}")))
        val shopDir = File(root, shopId.toString())
        val binFile = File(shopDir, "$key.bin")
        // Serializes callers on the same shop and key, so only one of them downloads while the
        // others wait.
        return withFileLock(binFile) {
            useLocked(shopDir, binFile, key, load, consume)
        }
    }

    private fun <T> useLocked(
        shopDir: File,
        binFile: File,
        key: String,
        load: (File, (Long) -> Unit) -> Unit,
        consume: (Resource) -> T,
    ): T {
        synchronized(monitor) {
            check(shopDir.isDirectory || shopDir.mkdirs())
            active += binFile
        }
        try {
            synchronized(monitor) {
                if (!initialized) {
                    // The first use sweeps leftover part files and evicts down to capacity with no
                    // incoming bytes.
                    trim(0L)
                    initialized = true
                }
            }
            // An existing but empty file is treated as missing and fetched again.
            if (!(binFile.isFile && binFile.length() != 0L)) {
                fetch(shopDir, binFile, key, load)
            }
            return publish(binFile, consume)
        } catch (error: Throwable) {
            // A failed use drops the lease so the file becomes evictable.
            synchronized(monitor) { leases.remove(binFile) }
            throw error
        } finally {
            synchronized(monitor) { active.remove(binFile) }
        }
    }

    private fun fetch(
        shopDir: File,
        binFile: File,
        key: String,
        load: (File, (Long) -> Unit) -> Unit,
    ) {
        // The file is created and registered in downloads under one monitor hold, so a concurrent
        // trim cannot delete it as stale.
        val part = synchronized(monitor) {
            File.createTempFile("$key-", ".part", shopDir).also(downloads::add)
        }
        var allowedBytes = 0L
        try {
            // The callback reserves space once. With capacity 1000, 600 bytes stored and a
            // declared size of 500, trim must evict until 600+500 fits, then reserved grows by
            // 500. A second call, zero, or more than capacity fails require.
            load(part) { bytes ->
                synchronized(monitor) {
                    require(bytes in 1..capacity && allowedBytes == 0L)
                    trim(bytes)
                    reserved += bytes
                    allowedBytes = bytes
                }
            }
            val bytes = part.length()
            // The written size must be between 1 and the reserved amount; a load that never
            // reserved space always fails here.
            if (bytes !in 1L..allowedBytes) {
                throw IllegalStateException("RESOURCE_CACHE_RESERVATION_EXCEEDED")
            }
            synchronized(monitor) {
                if (!part.renameTo(binFile)) {
                    throw IllegalStateException("RESOURCE_CACHE_COMMIT_FAILED")
                }
                // The content was replaced, so any cached digest for this path is stale.
                resources.remove(binFile)
            }
        } finally {
            // Runs on every path; after a successful rename the part path no longer exists, and
            // the reservation is returned either way.
            synchronized(monitor) {
                part.delete()
                downloads -= part
                reserved -= allowedBytes
            }
        }
    }

    private fun <T> publish(binFile: File, consume: (Resource) -> T): T {
        // 摘要在全局锁外计算
        val resource = synchronized(monitor) { resources[binFile] } ?: Resource(binFile, digest(binFile))
        return synchronized(monitor) {
            resources[binFile] = resource
            // consume runs under the global monitor. The lease and the new modification time,
            // which moves the file to the back of the eviction order, are applied only after
            // consume returns.
            consume(resource).also {
                leases[binFile] = now() + leaseMillis
                binFile.setLastModified(System.currentTimeMillis())
            }
        }
    }

    // users counts holders and waiters, so the entry is removed only when the last one leaves.
    private class FileLock(val monitor: Any = Any(), var users: Int = 0)

    private fun <T> withFileLock(file: File, action: () -> T): T {
        val lock = synchronized(monitor) {
            fileLocks.getOrPut(file, ::FileLock).also { it.users += 1 }
        }
        try {
            return synchronized(lock.monitor) { action() }
        } finally {
            synchronized(monitor) {
                lock.users -= 1
                if (lock.users == 0) fileLocks.remove(file)
            }
        }
    }

    // Callers hold monitor. With capacity 1000, files of 600 (older) and 300 bytes and 200
    // incoming, the total of 1100 deletes the 600-byte file if it is free, leaving 500.
    private fun trim(incoming: Long) {
        val current = now()
        leases.entries.removeAll { it.value <= current }
        val canonicalRoot = root.canonicalFile
        val files = buildList {
            // Only directories named as positive integers directly under root are scanned.
            root.listFiles().orEmpty().forEach { shopDir ->
                if (!shopDir.isDirectory || !shopDir.name.matches(Regex("[1-9][0-9]*")) ||
                    shopDir.canonicalFile.parentFile != canonicalRoot
                ) return@forEach
                shopDir.listFiles().orEmpty().filter {
                    it.isFile && it.name.matches(Regex("[a-f0-9]{64}-.+\\.part")) &&
                        it !in downloads && it.canonicalFile.parentFile == shopDir.canonicalFile
                }.forEach { stale ->
                    if (!stale.delete()) throw IOException("RESOURCE_CACHE_DELETE_FAILED path=$stale")
                }
                addAll(shopDir.listFiles().orEmpty().filter {
                    it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.bin")) &&
                        it.canonicalFile.parentFile == shopDir.canonicalFile
                })
            }
        }
        resources.keys.retainAll(files.toSet())
        var total = files.sumOf(File::length) + reserved + incoming
        files.sortedBy(File::lastModified).forEach { file ->
            if (total <= capacity) return
            if (file in leases || file in active) return@forEach
            val bytes = file.length()
            if (!file.delete()) throw IOException("RESOURCE_CACHE_DELETE_FAILED path=$file bytes=$bytes")
            total -= bytes
            resources.remove(file)
        }
        // Fails when leased or active files keep the total above capacity.
        if (total > capacity) throw IOException("RESOURCE_CACHE_BUSY bytes=$total capacity=$capacity")
    }

    // Streams the file in 64 KiB chunks and returns the hex-encoded hash.
    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHexString()
    }
}
