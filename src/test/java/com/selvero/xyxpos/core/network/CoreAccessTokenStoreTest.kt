/*
 * Checks that CoreAccessTokenStore keeps the token and its renewal time in memory when a token is
 * confirmed, and clears both when the token is cleared. Writing to CoreSecretStorage is a separate
 * later call, and it is refused with a CancellationException once a newer confirmation exists.
 */
package com.selvero.xyxpos.core.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import com.selvero.xyxpos.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The access token store confirms, persists and reads tokens and publishes their renewal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreAccessTokenStoreTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The Keystore provider is installed before each test because persisted tokens go through
        // CoreSecretStorage, which seals values with a Keystore key.
        AndroidKeyStoreProvider.install()
    }

    @Test
    fun confirmPersistReadAndRenewal() {
        // The arguments are the token, its lifetime in seconds and the current elapsed clock in
        // milliseconds, as the expected renewal below implies.
        val confirmation = CoreAccessTokenStore.confirmOAuthAccessToken("tok-1", 3_600L, 10_000L)

        assertEquals("tok-1", confirmation.tokenValue)
        assertEquals("tok-1", CoreAccessTokenStore.accessTokenState.value)
        // A tenth of the lifetime, capped at 60 s, before expiry.
        assertEquals(CoreAccessTokenRenewal("tok-1", 10_000L + 3_600_000L - 60_000L), CoreAccessTokenStore.renewalState.value)
        assertTrue(CoreAccessTokenStore.persistConfirmedAccessToken(app, confirmation) {})
        assertEquals("tok-1", CoreSecretStorage.getString(app, "core_access_token"))
        assertEquals("tok-1", CoreAccessTokenStore.getAccessToken(app))

        // Re-confirming the same token keeps the earlier refresh time.
        CoreAccessTokenStore.confirmOAuthAccessToken("tok-1", 3_600L, 99_000L)
        // A fresh computation at 99_000 would give 3_639_000; the assertion expects the earlier
        // 10_000 + 3_600_000 − 60_000 = 3_550_000.
        assertEquals(3_550_000L, CoreAccessTokenStore.renewalState.value!!.refreshAtElapsedMillis)

        val cleared = CoreAccessTokenStore.clearAccessToken()
        assertNull(CoreAccessTokenStore.renewalState.value)
        assertNull(CoreAccessTokenStore.accessTokenState.value)
        // Persisting the confirmation returned by clearAccessToken deletes the stored entry, so a
        // later read gets null.
        assertTrue(CoreAccessTokenStore.persistConfirmedAccessToken(app, cleared) {})
        assertNull(CoreSecretStorage.getString(app, "core_access_token"))
    }

    @Test
    fun supersededConfirmationIsNotWritten() {
        val older = CoreAccessTokenStore.confirmOAuthAccessToken("tok-old", 600L, 0L)
        CoreAccessTokenStore.confirmOAuthAccessToken("tok-new", 600L, 0L)
        try {
            // The older confirmation was superseded by tok-new, so persisting it throws and writes
            // nothing; getAccessToken still returns tok-new, which can only come from memory since
            // storage is empty.
            CoreAccessTokenStore.persistConfirmedAccessToken(app, older) {}
            fail("stale confirmation persisted")
        } catch (expected: java.util.concurrent.CancellationException) {
        }
        assertNull(CoreSecretStorage.getString(app, "core_access_token"))
        assertEquals("tok-new", CoreAccessTokenStore.getAccessToken(app))
    }

    @Test
    fun renewalRejectsMissingOrOverflowingLifetimes() {
        assertNull(accessTokenRenewal("tok", null, 0L))
        assertNull(accessTokenRenewal("tok", 0L, 0L))
        assertNull(accessTokenRenewal(" ", 600L, 0L))
        // One second past Long.MAX_VALUE / 1000 overflows once scaled to milliseconds, so no
        // renewal is produced.
        assertNull(accessTokenRenewal("tok", Long.MAX_VALUE / 1000L + 1L, 0L))
        // 300 s is 300_000 ms; a tenth, 30_000, is under the 60 s cap, so refresh falls at 300_000
        // − 30_000 = 270_000.
        assertEquals(CoreAccessTokenRenewal("tok", 270_000L), accessTokenRenewal("tok", 300L, 0L))
    }
}
