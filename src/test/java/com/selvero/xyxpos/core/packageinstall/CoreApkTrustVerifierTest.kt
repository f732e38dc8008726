/*
 * Checks CoreApkTrustVerifier and CoreApkSignerPolicy against signed APK fixtures read from the
 * directory named by the stubs.dir system property. A package is first registered in Robolectric's
 * PackageManager shadow with its signing certificates. The verifier then compares a candidate
 * APK's package name and signer against that package. Without an expected package, the reference
 * is the installed manager APK's signer, unless verifyCatalogApk is used with a package name.
 */
package com.selvero.xyxpos.core.packageinstall

import android.app.Application
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs on the signed APK fixtures of stubs/server/prepare.sh (release and other signer). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreApkTrustVerifierTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun apk(name: String) = File(System.getProperty("stubs.dir"), "apks/$name").path

    @Test
    fun updateBySameSignerAcceptedOtherSignerRefused() {
        val pm = app.packageManager
        // GET_SIGNING_CERTIFICATES makes the archive info carry signing data, which the shadow
        // then reports for the installed package.
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo(apk("printer-1.apk"), PackageManager.GET_SIGNING_CERTIFICATES)!!)
        val pkg = "com.selvero.demo.printer"
        val update = CoreApkTrustVerifier.verify(app, apk("printer-2.apk"), pkg)
        // Same signer and matching package give a trusted result for printer-2, and the expected
        // result carries 2L.
        assertEquals(CoreApkTrustResult(true, pkg, 2L), update)
        val other = CoreApkTrustVerifier.verify(app, apk("printer-2-other-signer.apk"), pkg)
        assertEquals(false to "APK 签名与已安装应用不一致", other.trusted to other.reason)
        // A correctly signed APK is still refused when its package differs from the task's target
        // package.
        val wrongTarget = CoreApkTrustVerifier.verify(app, apk("printer-2.apk"), "com.selvero.demo.menu")
        assertEquals(false to "APK 包名与任务目标不一致", wrongTarget.trusted to wrongTarget.reason)
    }

    @Test
    fun firstInstallIsAnchoredOnTheManagerSignerExceptFromTheCatalog() {
        val pm = app.packageManager
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo(apk("manager-3.apk"), PackageManager.GET_SIGNING_CERTIFICATES)!!)
        assertTrue(CoreApkTrustVerifier.verify(app, apk("menu-3.apk")).trusted)
        val other = CoreApkTrustVerifier.verify(app, apk("printer-2-other-signer.apk"))
        assertEquals(false to "首次安装 APK 与当前管理应用签名不一致", other.trusted to other.reason)
        // Given the package name, the catalog path accepts the other signer's APK that plain
        // verify refused just above.
        assertTrue(CoreApkTrustVerifier.verifyCatalogApk(app, apk("printer-2-other-signer.apk"), "com.selvero.demo.printer").trusted)
    }

    @Test
    fun rotatedKeyAndMultipleSignersFollowPolicy() {
        fun single(vararg current: String, history: Set<String> = emptySet()) =
            CoreApkSignerIdentity(current.toSet(), history, hasMultipleSigners = false)
        val installed = single("aa")
        // A rotated key passes when its history holds the installed signer.
        assertTrue(CoreApkSignerPolicy.isTrusted(single("bb", history = setOf("aa", "bb")), installed))
        // Multiple signers must match exactly, and never match a single signer.
        val multi = CoreApkSignerIdentity(setOf("aa", "bb"), emptySet(), hasMultipleSigners = true)
        assertTrue(CoreApkSignerPolicy.isTrusted(multi, multi.copy()))
        // Multiple signers fail against an installed single signer even though aa appears in both.
        assertFalse(CoreApkSignerPolicy.isTrusted(multi, installed))
    }

    @Test
    fun unreadableApksAndBlankCatalogPackagesAreRefused() {
        val missing = CoreApkTrustVerifier.verify(app, File(app.cacheDir, "none.apk").path)
        assertFalse(missing.trusted)
        val garbage = File(app.cacheDir, "garbage.apk").apply { writeText("not an apk") }
        assertFalse(CoreApkTrustVerifier.verify(app, garbage.path, "com.example").trusted)
        // The garbage file is unreadable, yet the blank-name reason is returned, so the blank
        // check runs before the file is examined.
        val blank = CoreApkTrustVerifier.verifyCatalogApk(app, garbage.path, " ")
        assertEquals(false to "目录应用包名为空", blank.trusted to blank.reason)
    }
}
