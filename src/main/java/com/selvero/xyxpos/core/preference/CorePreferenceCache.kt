/*
 * Keeps the access token and a cached activation flag in memory, backed by secret storage for the
 * token and shared preferences for the flag. Token changes enter through confirmAccessToken, which
 * bumps a revision under one lock. persistConfirmedAccessToken then stores that confirmation only
 * while its revision is still current. getAccessToken loads lazily from storage but drops the
 * loaded value if a confirmation arrived in the meantime.
 */
package com.selvero.xyxpos.core.preference

import android.content.Context
import com.selvero.xyxpos.core.network.CoreAccessTokenConfirmation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object CorePreferenceCache {
    private const val SECURE_KEY_ACCESS_TOKEN = "core_access_token"
    private const val KEY_ACTIVATION_CACHED_ACTIVE = "activation_cached_active"

    private val accessTokenStateLock = Any()

    /**
     * Publishes null for blank tokens too, so observers never see a blank token, even though
     * accessToken keeps the raw value.
     */
    private val mutableAccessToken = MutableStateFlow<String?>(null)

    internal val accessTokenState: StateFlow<String?> = mutableAccessToken.asStateFlow()

    // Bumped on every confirmed token change so that stale loads and writes can detect they are outdated.
    private var accessTokenRevision = 0L

    @Volatile
    private var accessTokenLoaded = false

    @Volatile
    private var accessToken: String? = null

    @Volatile
    private var activationCachedActive = false

    @Volatile
    private var activationCachedLoaded = false

    /**
     * Marks the token as loaded so getAccessToken no longer reads storage; for example, revision 4
     * becomes 5, and a load that took its snapshot at 4 is then discarded.
     */
    internal fun confirmAccessToken(token: String?): CoreAccessTokenConfirmation = synchronized(accessTokenStateLock) {
        accessTokenRevision += 1
        val revision = accessTokenRevision
        accessTokenLoaded = true
        accessToken = token
        mutableAccessToken.value = token.takeIf { !it.isNullOrBlank() }
        CoreAccessTokenConfirmation(tokenValue = token, revision = revision)
    }

    private fun requireAccessTokenRevision(expected: Long) {
        synchronized(accessTokenStateLock) {
            if (accessTokenRevision != expected) {
                throw AccessTokenRevisionObsoleteException(expected = expected, current = accessTokenRevision)
            }
        }
    }

    /**
     * Runs the caller's check first, then throws AccessTokenRevisionObsoleteException if a newer
     * confirmation has bumped the revision.
     */
    private inline fun CoreAccessTokenConfirmation.requireCurrent(validateOrigin: () -> Unit) {
        validateOrigin()
        requireAccessTokenRevision(revision)
    }

    /**
     * Checks the confirmation before the write, inside the callback given to CoreSecretStorage,
     * and after the write, so a newer confirmation makes this call throw instead of reporting
     * success; a null token removes the stored entry.
     */
    internal fun persistConfirmedAccessToken(
        context: Context,
        confirmation: CoreAccessTokenConfirmation,
        validateOrigin: () -> Unit
    ): Boolean {
        confirmation.requireCurrent(validateOrigin)
        val persisted = when (val token = confirmation.tokenValue) {
            null -> CoreSecretStorage.remove(context, SECURE_KEY_ACCESS_TOKEN) {
                confirmation.requireCurrent(validateOrigin)
            }

            else -> CoreSecretStorage.putString(context, SECURE_KEY_ACCESS_TOKEN, token) {
                confirmation.requireCurrent(validateOrigin)
            }
        }
        confirmation.requireCurrent(validateOrigin)
        return persisted
    }

    fun getAccessToken(context: Context): String? {
        val snapshotRevision: Long
        synchronized(accessTokenStateLock) {
            if (accessTokenLoaded) {
                return accessToken
            }
            snapshotRevision = accessTokenRevision
        }
        val storedToken = try {
            CoreSecretStorage.getString(context, SECURE_KEY_ACCESS_TOKEN) {
                requireAccessTokenRevision(snapshotRevision)
            }
        } catch (error: AccessTokenRevisionObsoleteException) {
            synchronized(accessTokenStateLock) {
                if (accessTokenLoaded) return accessToken
            }
            throw error
        }
        return synchronized(accessTokenStateLock) {
            // A changed revision means a confirmation superseded this read, and loaded already
            // being true means another loader finished first; either way the existing value is
            // kept and returned.
            if (accessTokenRevision == snapshotRevision && !accessTokenLoaded) {
                accessToken = storedToken
                accessTokenLoaded = true
                mutableAccessToken.value = storedToken.takeIf { !it.isNullOrBlank() }
            }
            accessToken
        }
    }

    fun saveCachedActivationStatus(context: Context, active: Boolean) {
        activationCachedActive = active
        activationCachedLoaded = true
        CorePreferenceStorage.putBoolean(
            context = context,
            key = KEY_ACTIVATION_CACHED_ACTIVE,
            value = active
        )
    }

    /**
     * Unlike saveCachedActivationStatus, this writes synchronously and updates memory only after
     * commit succeeds, so a failed write leaves the cache unchanged and returns false.
     */
    fun saveCachedActivationStatusCommitted(context: Context, active: Boolean): Boolean {
        val committed = CorePreferenceStorage.preferences(context)
            .edit()
            .putBoolean(KEY_ACTIVATION_CACHED_ACTIVE, active)
            .commit()
        if (!committed) return false
        activationCachedActive = active
        activationCachedLoaded = true
        return true
    }

    fun getCachedActivationActive(context: Context): Boolean {
        if (!activationCachedLoaded) {
            activationCachedActive = CorePreferenceStorage.getBoolean(
                context = context,
                key = KEY_ACTIVATION_CACHED_ACTIVE,
                defaultValue = false
            )
            activationCachedLoaded = true
        }
        return activationCachedActive
    }

    /**
     * Sets loaded to true so that later reads return false from memory without reading storage.
     */
    fun clearCachedActivationStatus(context: Context) {
        activationCachedLoaded = true
        activationCachedActive = false
        CorePreferenceStorage.remove(
            context = context,
            key = KEY_ACTIVATION_CACHED_ACTIVE
        )
    }

    /**
     * Because this is a CancellationException, coroutine code treats an outdated read or write as
     * cancellation, not as an ordinary failure.
     */
    private class AccessTokenRevisionObsoleteException(
        expected: Long,
        current: Long
    ) : CancellationException("设备Token准备来源已变化 expected=$expected current=$current")
}
