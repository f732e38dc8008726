/*
 * Keeps one process-wide device serial, chosen in this order: a serial confirmed through SysApi
 * (restored from preferences or read after a connection), then a valid in-memory value, then a
 * fallback from the ro.serialno property, the Android ID or a generated persisted id. Every write
 * to the cache goes through updateCachedDeviceSn. Under the object lock it refuses to replace a
 * confirmed valid value unless explicitly asked, posts change notifications to listeners on the
 * main thread, and opens a one-shot latch once a valid value exists. Background callers of
 * awaitDeviceSn block on that latch up to a timeout, while the main thread never waits on it.
 */
package com.selvero.xyxpos.core.util

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.sysapi.SysApiDeviceHelper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 设备唯一编号工具。
 *
 * 若获取到有效的 SysApi 序列号，会通过替换确认接口覆盖 fallback。
 */
object DeviceIdentifierUtils {

    private const val TAG = "DeviceIdentifierUtils"
    /**
     * Prefix for generated ids, used only when manufacturer, model and device are all null or
     * blank.
     */
    private const val DEFAULT_DEVICE_SN = "unknown_device"
    private const val DEVICE_SN_WAIT_TIMEOUT_MILLIS = 2_000L

    private const val PREFS_NAME = "core_device_identifier"
    private const val KEY_CONFIRMED_SYS_API_SN = "confirmed_sys_api_sn"
    /**
     * Persisted generated id, so the same fallback survives process restarts.
     */
    private const val KEY_GENERATED_SN = "generated_sn"
    /**
     * Android ID value that fallback resolution skips as unusable.
     */
    private const val INVALID_ANDROID_ID = "9774d56d682e549c"

    /**
     * Read without the lock on fast paths, but written only inside updateCachedDeviceSn's
     * synchronized block.
     */
    @Volatile
    private var cachedDeviceSn: String? = null

    /**
     * Set to true only when a SysApi-confirmed value is cached; nothing in this object ever resets
     * it to false.
     */
    @Volatile
    private var cachedDeviceSnConfirmed = false

    /**
     * Count of one, so once opened it stays open and later awaits return at once.
     */
    private val deviceSnReadyLatch = CountDownLatch(1)
    /**
     * Copy-on-write, so notification can iterate while other threads add or remove listeners.
     */
    private val deviceSnChangedListeners = CopyOnWriteArraySet<DeviceSnChangedListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun addDeviceSnChangedListener(listener: DeviceSnChangedListener?) {
        if (listener == null) {
            return
        }
        deviceSnChangedListeners.add(listener)
    }

    @JvmStatic
    fun removeDeviceSnChangedListener(listener: DeviceSnChangedListener?) {
        if (listener == null) {
            return
        }
        deviceSnChangedListeners.remove(listener)
    }

    /**
     * Returns a confirmed serial if one exists, else a valid cached one, else caches an
     * unconfirmed fallback; a confirmed value stored concurrently still wins inside
     * updateCachedDeviceSn.
     */
    @JvmStatic
    fun init(context: Context): String {
        val confirmedSn = restoreConfirmedDeviceSn(context)
        if (confirmedSn.isNotBlank()) {
            return confirmedSn
        }

        val cachedSn = cachedDeviceSn.orEmpty()
        if (isValidDeviceSn(cachedSn)) {
            return cachedSn
        }

        return updateCachedDeviceSn(
            candidateSn = resolveFallbackDeviceSn(context),
            confirmed = false,
            replaceConfirmed = false
        )
    }

    /**
     * 读取最近一次已由 SysApi 确认成功的设备 SN。
     * 只有完成有效 SN 校验后才落盘，因此这里不需要再次接触 SysApi。
     */
    @JvmStatic
    fun restoreConfirmedDeviceSn(context: Context): String {
        val appContext = context.applicationContext
        val cachedSn = cachedDeviceSn.orEmpty()
        // Fast path that skips the preferences read once a confirmed value is in memory.
        if (cachedDeviceSnConfirmed && isValidDeviceSn(cachedSn)) {
            return cachedSn
        }

        val confirmedSn = CorePreferenceStorage.preferences(appContext, PREFS_NAME)
            .getString(KEY_CONFIRMED_SYS_API_SN, "")
            .orEmpty()
            .trim()
        // An empty string means no confirmed serial is stored.
        if (!isValidDeviceSn(confirmedSn)) {
            return ""
        }
        // replaceConfirmed is false, so a different value confirmed by another thread meanwhile is
        // returned instead.
        return updateCachedDeviceSn(
            candidateSn = confirmedSn,
            confirmed = true,
            replaceConfirmed = false
        )
    }

    /**
     * SysApi 连接后刷新系统扩展能力获取的设备序列号。
     * guard 由调用方负责判断当前回调是否仍属于有效连接会话。
     */
    @JvmStatic
    fun refreshAfterSysApiConnected(
        context: Context,
        guard: SysApiConnectionGuard
    ): String {
        val appContext = context.applicationContext
        // Read outside the lock; any exception becomes an empty string, which counts as invalid.
        val sysSerialNo = runCatching { SysApiDeviceHelper.getSerialNo(appContext).orEmpty().trim() }
            .onFailure { error ->
                CoreLogger.e(TAG, "SysApi读取设备SN失败", error)
            }
            .getOrDefault("")
        val prefs = CorePreferenceStorage.preferences(appContext, PREFS_NAME)
        val isValidSysSerialNo = isValidDeviceSn(sysSerialNo)
        // The stored confirmed value is only needed as a fallback when the live read is invalid.
        val confirmedSysSerialNo = if (isValidSysSerialNo) {
            ""
        } else {
            prefs.getString(KEY_CONFIRMED_SYS_API_SN, "").orEmpty().trim()
        }
        // The editor is built before locking but applied only after the guard passes, so a stale
        // session persists nothing.
        val sysSerialNoEditor = if (isValidSysSerialNo) {
            prefs.edit().putString(KEY_CONFIRMED_SYS_API_SN, sysSerialNo)
        } else {
            null
        }
        return synchronized(this) {
            // Stale session: return the current cache and leave memory and preferences unchanged.
            if (!guard.isCurrent()) {
                return@synchronized cachedDeviceSn.orEmpty()
            }

            if (!isValidSysSerialNo) {
                // Prefers the in-memory confirmed value, then the stored confirmed value, then
                // whatever the cache holds, which may be empty.
                val fallbackSn = when {
                    cachedDeviceSnConfirmed && isValidDeviceSn(cachedDeviceSn.orEmpty()) ->
                        cachedDeviceSn.orEmpty()

                    isValidDeviceSn(confirmedSysSerialNo) ->
                        updateCachedDeviceSn(confirmedSysSerialNo, true, false)

                    else -> cachedDeviceSn.orEmpty()
                }
                CoreLogger.w(TAG, "SysApi连接后未获取到有效SN，保留原值 cachedSn=$fallbackSn")
                return@synchronized fallbackSn
            }

            // Persists the value, then replaces even a confirmed one: cache "A" confirmed plus
            // live read "B" gives cache "B" and listeners receive (A, B). The nested lock in
            // updateCachedDeviceSn is reentrant.
            checkNotNull(sysSerialNoEditor).apply()
            updateCachedDeviceSn(sysSerialNo, true, true)
        }
    }

    @JvmStatic
    fun cachedDeviceSn(): String {
        // Raw cache, possibly empty, with no validity check.
        return cachedDeviceSn.orEmpty()
    }

    /**
     * 记录外部已建立的设备 SN。
     * 该入口只补全进程内兜底缓存，不生成持久化新 SN，也不覆盖 SysApi 已确认 SN。
     */
    @JvmStatic
    fun cacheEstablishedDeviceSn(deviceSn: String): String {
        val normalizedSn = deviceSn.trim()
        // Invalid input leaves the cache untouched; a valid one is stored unconfirmed and never
        // displaces a confirmed serial.
        if (!isValidDeviceSn(normalizedSn)) {
            return cachedDeviceSn()
        }
        return updateCachedDeviceSn(
            candidateSn = normalizedSn,
            confirmed = false,
            replaceConfirmed = false
        )
    }

    @JvmStatic
    fun getDeviceSn(context: Context): String {
        val cachedSn = cachedDeviceSn
        // Any non-blank cached value is returned without isValidDeviceSn.
        if (!cachedSn.isNullOrBlank()) {
            return cachedSn
        }

        return synchronized(this) {
            CoreLogger.w(TAG, "设备SN缓存未初始化，触发兜底初始化")
            // Re-checked under the lock, so concurrent first callers do not each run init; later
            // ones see the value the first stored.
            cachedDeviceSn ?: init(context)
        }
    }

    /**
     * 如果当前还没有可用 SN，这里最多等待 timeoutMillis（默认 2 秒）；超时后使用 fallback。
     * 主线程不等待，直接使用降级值。
     */
    @JvmStatic
    @JvmOverloads
    fun awaitDeviceSn(context: Context, timeoutMillis: Long = DEVICE_SN_WAIT_TIMEOUT_MILLIS): String {
        val confirmedSn = restoreConfirmedDeviceSn(context)
        if (confirmedSn.isNotBlank()) {
            return confirmedSn
        }

        val cachedSn = cachedDeviceSn.orEmpty()
        if (isValidDeviceSn(cachedSn)) {
            return cachedSn
        }

        // The main thread gets a fallback right away instead of blocking on the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CoreLogger.w(TAG, "主线程不能等待设备SN，立即使用稳定降级值")
            return getDeviceSn(context)
        }

        val startedAt = SystemClock.elapsedRealtime()
        val ready = try {
            // A negative timeout becomes 0, which is a non-blocking poll; an interrupt restores
            // the flag and falls through to the fallback.
            deviceSnReadyLatch.await(timeoutMillis.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        val refreshedSn = cachedDeviceSn.orEmpty()
        // Even after the latch opens, the current cache must still be valid.
        if (ready && isValidDeviceSn(refreshedSn)) {
            return refreshedSn
        }

        // Caches an unconfirmed fallback, which a later SysApi confirmation can replace, notifying
        // listeners.
        val fallbackSn = init(context)
        CoreLogger.w(
            TAG,
            "等待设备SN超时 cost=${SystemClock.elapsedRealtime() - startedAt}ms, fallbackSn=$fallbackSn"
        )
        return fallbackSn
    }

    @JvmStatic
    fun defaultDeviceDisplayName(): String {
        val model = Build.MODEL.orEmpty().trim()
        // A blank model or "unknown" in any case yields an empty string.
        return model.takeUnless { it.isBlank() || it.equals("unknown", ignoreCase = true) }.orEmpty()
    }

    private fun resolveFallbackDeviceSn(context: Context): String {
        val appContext = context.applicationContext
        val systemSerialNo = readSystemProperty("ro.serialno")
        val androidId = runCatching {
            Settings.Secure.getString(
                appContext.contentResolver,
                Settings.Secure.ANDROID_ID
            ).orEmpty()
        }.onFailure { error ->
            CoreLogger.e(TAG, "Android ID读取失败", error)
        }.getOrDefault("")
        // Order: valid ro.serialno, then a non-blank Android ID other than the rejected value,
        // then the persisted generated id.
        return when {
            isValidDeviceSn(systemSerialNo) -> systemSerialNo
            androidId.isNotBlank() && androidId != INVALID_ANDROID_ID -> androidId
            else -> loadOrCreateGeneratedFallbackSn(appContext)
        }
    }

    private fun updateCachedDeviceSn(
        candidateSn: String,
        confirmed: Boolean,
        replaceConfirmed: Boolean
    ): String {
        // Results are captured inside the lock so that listener posting and the latch countdown
        // happen outside it.
        var oldSn = ""
        var updatedSn = candidateSn
        var deviceSnChanged = false
        var confirmationChanged = false
        synchronized(this) {
            val currentSn = cachedDeviceSn.orEmpty()
            // An unconfirmed candidate never displaces a confirmed value: with cache "X" confirmed
            // and fallback "Y", "X" is returned and no one is notified.
            if (!replaceConfirmed && cachedDeviceSnConfirmed && isValidDeviceSn(currentSn)) {
                updatedSn = currentSn
            } else {
                oldSn = currentSn
                cachedDeviceSn = candidateSn
                updatedSn = candidateSn
                if (confirmed) {
                    // A newly confirmed but unchanged serial still notifies, with oldSn equal to
                    // newSn.
                    confirmationChanged = !cachedDeviceSnConfirmed
                    cachedDeviceSnConfirmed = true
                }
                deviceSnChanged = oldSn != candidateSn
            }
        }
        if (deviceSnChanged || confirmationChanged) {
            notifyDeviceSnChanged(oldSn, updatedSn)
        }
        if (isValidDeviceSn(updatedSn)) {
            deviceSnReadyLatch.countDown()
        }
        return updatedSn
    }

    private fun loadOrCreateGeneratedFallbackSn(context: Context): String {
        val prefs = CorePreferenceStorage.preferences(context.applicationContext, PREFS_NAME)
        val savedSn = prefs.getString(KEY_GENERATED_SN, "").orEmpty()
        if (isValidDeviceSn(savedSn)) {
            return savedSn
        }

        // Example: "Mfr", "P 10" and "d1" join to "Mfr_P 10_d1", the space becomes "_", the result
        // is cut to 32 chars, then "_" and 16 hex chars of a random UUID are appended.
        val readableDevice = listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE
        ).filterNotNull()
            .filter { it.isNotBlank() }
            .joinToString(separator = "_")
            .ifBlank { DEFAULT_DEVICE_SN }
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .take(32)
        val generatedSn = "${readableDevice}_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        // apply writes asynchronously, so the value is returned before it reaches disk.
        prefs.edit().putString(KEY_GENERATED_SN, generatedSn).apply()
        return generatedSn
    }

    private fun readSystemProperty(key: String): String {
        // Reached by reflection because SystemProperties is not public SDK API; any failure yields
        // an empty string.
        return runCatching {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val get = systemPropertiesClass.getMethod(
                "get",
                String::class.java,
                String::class.java
            )
            (get.invoke(null, key, "") as? String).orEmpty().trim()
        }.onFailure { error ->
            CoreLogger.e(TAG, "系统属性读取失败 key=$key", error)
        }.getOrDefault("")
    }

    private fun isValidDeviceSn(value: String): Boolean {
        // After trimming, blank values and case-insensitive "unknown", "unknow" and "null" are
        // rejected.
        val normalized = value.trim()
        return normalized.isNotBlank() &&
            !normalized.equals("unknown", ignoreCase = true) &&
            !normalized.equals("unknow", ignoreCase = true) &&
            !normalized.equals("null", ignoreCase = true)
    }

    /**
     * isCurrent is called while the object lock is held.
     */
    interface SysApiConnectionGuard {
        fun isCurrent(): Boolean
    }

    fun interface DeviceSnChangedListener {
        fun onDeviceSnChanged(oldSn: String, newSn: String)
    }

    private fun notifyDeviceSnChanged(oldDeviceSn: String, newDeviceSn: String) {
        // Skips posting when nobody listens; listeners are read when the Runnable runs, so ones
        // added after posting are called too.
        if (deviceSnChangedListeners.isEmpty()) {
            return
        }
        val notifyListeners = Runnable {
            deviceSnChangedListeners.forEach { listener ->
                runCatching { listener.onDeviceSnChanged(oldDeviceSn, newDeviceSn) }
                    .onFailure { error ->
                        CoreLogger.e(TAG, "设备SN变更监听回调失败", error)
                    }
            }
        }
        mainHandler.post(notifyListeners)
    }
}
