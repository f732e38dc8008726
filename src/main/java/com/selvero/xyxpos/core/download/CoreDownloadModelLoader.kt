/*
 * Replaces Glide's loader for GlideUrl models so image URLs are fetched through
 * CoreDownloadManager. A fetcher opens the URL with the single-argument open and, unless the load
 * was cancelled or interrupted, retries on the DIRECT route when that fails; the DIRECT_DOWNLOAD
 * option goes straight to DIRECT. loadData, cancel and cleanup share the opened resource and a
 * cancelled flag under one lock, so a resource opened after cancellation is closed instead of
 * being handed to Glide.
 */
package com.selvero.xyxpos.core.download

import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.ui.image.CorePublicMediaOptions
import java.io.InputStream
import java.util.concurrent.CancellationException

object CoreDownloadModelLoader {

    @JvmStatic
    fun registerComponents(
        registry: Registry
    ) {

        // replace drops every loader registered for GlideUrl to InputStream, so this factory
        // becomes the only one for that pair.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            ResourceLoaderFactory()
        )
    }

    private class ResourceLoaderFactory :
        ModelLoaderFactory<GlideUrl, InputStream> {

        override fun build(
            multiFactory: MultiModelLoaderFactory
        ): ModelLoader<GlideUrl, InputStream> {

            return object : ModelLoader<GlideUrl, InputStream> {

                override fun buildLoadData(
                    model: GlideUrl,
                    width: Int,
                    height: Int,
                    options: Options
                ): ModelLoader.LoadData<InputStream> {

                    // The GlideUrl itself stays the cache key; the direct flag defaults to false
                    // when the option is unset.
                    return ModelLoader.LoadData(
                        model,
                        ResourceFetcher(
                            model.toStringUrl(),
                            options
                                .get(CorePublicMediaOptions.DIRECT_DOWNLOAD)
                                ?: false
                        )
                    )
                }

                override fun handles(
                    model: GlideUrl
                ): Boolean {

                    // Claims every GlideUrl, since it is the only loader registered for this pair.
                    return true
                }
            }
        }

        override fun teardown() {
        }
    }

    /**
     * One fetcher serves one load; Glide may call cancel from another thread than loadData, hence
     * the shared state guarded below.
     */
    private class ResourceFetcher(
        private val url: String,
        private val directDownload: Boolean
    ) : DataFetcher<InputStream> {

        private val lifecycleLock = Any()
        private var resource: CorePublicResource? = null

        /**
         * Volatile so checks made outside the lock see a cancel set on another thread.
         */
        @Volatile
        private var cancelled = false

        override fun loadData(
            priority: Priority,
            callback: DataFetcher.DataCallback<in InputStream>
        ) {

            // A load cancelled before it began returns without calling the callback.
            if (cancelled) return

            try {
                val opened = if (directDownload) {
                    CoreDownloadManager.open(url, CoreDownloadRoute.DIRECT)
                } else {
                    try {
                        CoreDownloadManager.open(url)
                    } catch (primary: Exception) {
                        // Cancellation or interruption is rethrown as is, so a stopped load is not
                        // retried on the direct route.
                        if (
                            cancelled ||
                            primary is CancellationException ||
                            Thread.currentThread().isInterrupted
                        ) {
                            throw primary
                        }
                        CoreDownloadLog.w(
                            "CoreDownloadModelLoader",
                            "图片主机通道失败，直接下载 url=$url",
                            primary
                        )
                        try {
                            CoreDownloadManager.open(
                                url,
                                CoreDownloadRoute.DIRECT
                            )
                        } catch (direct: Exception) {
                            // The first failure stays attached as suppressed, so the logged error
                            // carries both routes' causes.
                            direct.addSuppressed(primary)
                            throw direct
                        }
                    }
                }
                // Checking cancelled and storing the resource in one locked step means that if
                // cancel or cleanup ran while open was blocking, the resource is closed here
                // rather than stored where nothing would close it.
                val ready = synchronized(lifecycleLock) {
                    if (cancelled) {
                        false
                    } else {
                        resource = opened
                        true
                    }
                }
                if (!ready) {
                    opened.closeResource()
                } else {
                    callback.onDataReady(opened.stream)
                }
            } catch (error: Exception) {
                CoreDownloadLog.w(
                    "CoreDownloadModelLoader",
                    "图片加载失败 url=$url cancelled=$cancelled",
                    error
                )
                // A failure after cancellation is only logged; Glide is not called back for a load
                // it has already dropped.
                if (!cancelled) {
                    callback.onLoadFailed(error)
                }
            }
        }

        override fun cleanup() {
            // Taking and clearing the field under the lock, then closing outside it, means each
            // resource is closed once, by cleanup or by loadData, never by both.
            val current = synchronized(lifecycleLock) {
                cancelled = true
                val stored = resource
                resource = null
                stored
            }
            current?.run { closeResource() }
        }

        /**
         * cancel only aborts the transport of an already opened resource and leaves closing it to
         * cleanup; the transport is cancelled outside the lock so a slow cancel does not hold up
         * loadData.
         */
        override fun cancel() {
            synchronized(lifecycleLock) {
                cancelled = true
                resource
            }?.run { cancelTransport() }
        }

        private fun CorePublicResource.cancelTransport() {
            try {
                this.cancel()
            } catch (error: Exception) {
                CoreDownloadLog.w(
                    "CoreDownloadModelLoader",
                    "图片取消失败 url=$url",
                    error
                )
            }
        }

        /**
         * If closing the stream throws, the transport is cancelled as a fallback release.
         */
        private fun CorePublicResource.closeResource() {
            try {
                stream.close()
            } catch (error: Exception) {
                CoreDownloadLog.w(
                    "CoreDownloadModelLoader",
                    "图片流清理失败 url=$url",
                    error
                )
                cancelTransport()
            }
        }

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }

        override fun getDataSource(): DataSource {

            // REMOTE tells Glide the data came from the network, which its disk-cache strategy
            // uses to decide what to store.
            return DataSource.REMOTE
        }
    }
}
