package com.selvero.xyxpos.core.packageinstall

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric's APK parser can't collect signing certificates (its StrictJarFile has no zip
 * reader), so the signer rule is exercised through the policy the verifier hands the identities to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreApkTrustVerifierTest {
    private fun single(vararg current: String, history: Set<String> = emptySet()) =
        CoreApkSignerIdentity(current.toSet(), history, hasMultipleSigners = false)

    @Test
    fun sameSignerAcceptedOtherSignerRefused() {
        val installed = single("aa")
        assertTrue(CoreApkSignerPolicy.isTrusted(single("aa"), installed))
        assertFalse(CoreApkSignerPolicy.isTrusted(single("bb"), installed))
        // A rotated key passes when its history holds the installed signer.
        assertTrue(CoreApkSignerPolicy.isTrusted(single("bb", history = setOf("aa", "bb")), installed))
        // Multiple signers must match exactly, and never match a single signer.
        val multi = CoreApkSignerIdentity(setOf("aa", "bb"), emptySet(), hasMultipleSigners = true)
        assertTrue(CoreApkSignerPolicy.isTrusted(multi, multi.copy()))
        assertFalse(CoreApkSignerPolicy.isTrusted(multi, installed))
        assertFalse(CoreApkSignerPolicy.isTrusted(single(), installed))
    }

    @Test
    fun unreadableApksAndBlankCatalogPackagesAreRefused() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val missing = CoreApkTrustVerifier.verify(app, File(app.cacheDir, "none.apk").path)
        assertFalse(missing.trusted)
        val garbage = File(app.cacheDir, "garbage.apk").apply { writeText("not an apk") }
        assertFalse(CoreApkTrustVerifier.verify(app, garbage.path, "com.example").trusted)
        val blank = CoreApkTrustVerifier.verifyCatalogApk(app, garbage.path, " ")
        assertEquals(false to "目录应用包名为空", blank.trusted to blank.reason)
    }
}
