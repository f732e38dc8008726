/*
 * Checks CoreSecretStorage, which keeps each secret as a sealed envelope in the
 * xyxpos_secure_secrets preferences, and CorePreferenceStorage, which keeps plain strings. The
 * tests read that preferences file directly to inspect envelopes, copy them and confirm removals.
 * They rely on the preference key being the secret's name.
 */
package com.selvero.xyxpos.core.preference

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Secrets sealed with a key from the (stand-in) Android Keystore; plain preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreSecretStorageTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val envelopes get() = context.getSharedPreferences("xyxpos_secure_secrets", Context.MODE_PRIVATE)

    @Before
    fun registerKeystore() = AndroidKeyStoreProvider.install()

    @Test
    fun secretIsStoredSealedReadBackAndRemoved() {
        assertTrue(CoreSecretStorage.putString(context, "token", "s3cret-令牌"))
        val envelope = envelopes.getString("token", null)!!
        // The stored envelope carries a v1: prefix and not the plain text. The value includes
        // non-ASCII characters, which must survive the round trip.
        assertTrue(envelope.startsWith("v1:"))
        assertFalse(envelope.contains("s3cret"))
        assertEquals("s3cret-令牌", CoreSecretStorage.getString(context, "token"))
        assertTrue(CoreSecretStorage.remove(context, "token"))
        assertNull(CoreSecretStorage.getString(context, "token"))
    }

    @Test
    fun envelopeCopiedUnderAnotherKeyFailsAndIsCleared() {
        assertTrue(CoreSecretStorage.putString(context, "a", "alpha"))
        envelopes.edit().putString("b", envelopes.getString("a", null)).commit()
        // An envelope only opens under the name it was sealed for. The failed read returns null
        // and deletes the copied entry, while a still reads back.
        assertNull(CoreSecretStorage.getString(context, "b"))
        assertFalse(envelopes.contains("b"))
        assertEquals("alpha", CoreSecretStorage.getString(context, "a"))
    }

    @Test
    fun oversizedValueFailsAndLeavesNoOldValue() {
        assertTrue(CoreSecretStorage.putString(context, "big", "small"))
        // 16 * 1024 + 1 = 16_385 characters is rejected, and the earlier value under big is
        // removed as well, not kept.
        assertFalse(CoreSecretStorage.putString(context, "big", "x".repeat(16 * 1024 + 1)))
        assertNull(CoreSecretStorage.getString(context, "big"))
    }

    @Test
    fun immutableSecretKeepsItsFirstValue() {
        assertTrue(CoreSecretStorage.putImmutableString(context, "id", "one") {})
        // Writing the same value again succeeds; a different value throws IllegalStateException
        // and the first value stays.
        assertTrue(CoreSecretStorage.putImmutableString(context, "id", "one") {})
        assertThrows(IllegalStateException::class.java) {
            CoreSecretStorage.putImmutableString(context, "id", "two") {}
        }
        assertEquals("one", CoreSecretStorage.getString(context, "id"))
    }

    @Test
    fun plainPreferenceNullRemovesAndNamedFilesAreSeparate() {
        CorePreferenceStorage.putString(context, "k", "v")
        CorePreferenceStorage.putString(context, "k", "other", name = "second")
        assertEquals("v", CorePreferenceStorage.getString(context, "k"))
        CorePreferenceStorage.putString(context, "k", null)
        // Putting null removes the key, so the default d comes back. name = second selects a
        // separate file that keeps its own value.
        assertEquals("d", CorePreferenceStorage.getString(context, "k", "d"))
        assertEquals("other", CorePreferenceStorage.getString(context, "k", name = "second"))
    }
}
