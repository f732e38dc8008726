/*
 * Decides whether an APK file on disk may be installed and returns a CoreApkTrustResult holding
 * the verdict, a failure reason, the package name and the version code. Both public entry points
 * call the private verify, which runs its checks in a fixed order and returns at the first one
 * that fails: the file, the parsed archive, the package name, the installed-state lookup, the
 * choice of signer anchor, the downloaded signers, and finally CoreApkSignerPolicy against the
 * anchor. The two entry points differ only in whether a first install must match the manager app's
 * own signers. Signer sets are compared as SHA-256 fingerprints, read from signingInfo on API 28+
 * and from the legacy signatures array below that.
 */
package com.selvero.xyxpos.core.packageinstall

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.io.File
import java.security.MessageDigest

object CoreApkTrustVerifier {
    private const val SHA_256 = "SHA-256"

    /**
     * Default entry point: when the package is not installed yet, the manager app's signers become
     * the anchor. A null or blank expectedPackageName skips the package-name check.
     */
    @JvmStatic
    fun verify(
        context: Context,
        apkPath: String,
        expectedPackageName: String? = null,
    ): CoreApkTrustResult = verify(
        context = context,
        apkPath = apkPath,
        expectedPackageName = expectedPackageName,
        requireManagerSignerForFirstInstall = true,
    )

    /**
     * Catalog entry point: the expected name is mandatory, and a first install gets no anchor, so
     * only the non-empty-signer check applies to it.
     */
    fun verifyCatalogApk(context: Context, apkPath: String, expectedPackageName: String): CoreApkTrustResult {
        // This check runs before trimming, so an all-whitespace name such as "  " is rejected
        // here.
        if (expectedPackageName.isBlank()) {
            return CoreApkTrustResult(
                trusted = false,
                reason = "目录应用包名为空",
            )
        }
        return verify(
            context = context,
            apkPath = apkPath,
            expectedPackageName = expectedPackageName,
            requireManagerSignerForFirstInstall = false,
        )
    }

    private fun verify(
        context: Context,
        apkPath: String,
        expectedPackageName: String?,
        requireManagerSignerForFirstInstall: Boolean,
    ): CoreApkTrustResult {
        val appContext = context.applicationContext
        val apkFile = File(apkPath)
        // A missing path, a directory or a zero-byte file is rejected before the package manager
        // is asked to parse anything.
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            return CoreApkTrustResult(
                trusted = false,
                reason = "APK 文件无效",
            )
        }

        val packageManager = appContext.packageManager
        // The helper turns a parse exception into null, so any unparseable archive lands in this
        // branch.
        val downloadedPackageInfo = packageManager.getArchivePackageInfo(apkFile.absolutePath)
            ?: return CoreApkTrustResult(
                trusted = false,
                reason = "无法解析 APK 包信息",
            )
        val packageName = downloadedPackageInfo.packageName.orEmpty()
        if (packageName.isBlank()) {
            return CoreApkTrustResult(
                trusted = false,
                reason = "APK 包名为空",
            )
        }
        // Trimming makes " com.a " match "com.a"; a null or blank value disables the comparison.
        val expectedPackage = expectedPackageName?.trim().orEmpty()
        if (expectedPackage.isNotEmpty() && packageName != expectedPackage) {
            return CoreApkTrustResult(
                trusted = false,
                reason = "APK 包名与任务目标不一致",
                packageName = packageName,
            )
        }

        // The helper returns null for NameNotFoundException, meaning the package is not installed;
        // any other exception aborts with an untrusted result.
        val installedPackageInfo = try {
            packageManager.getInstalledPackageInfo(packageName)
        } catch (throwable: Exception) {
            return CoreApkTrustResult(
                trusted = false,
                reason = "无法确认目标应用安装状态: ${throwable.stackTraceToString()}",
                packageName = packageName,
            )
        }
        // For a first install, the manager app's own signers serve as the trust anchor.
        val signerAnchor = installedPackageInfo
            ?: if (requireManagerSignerForFirstInstall) {
                // runCatching turns a failure to read the app's own package into a null anchor,
                // which the check below then rejects.
                packageManager.runCatching { getInstalledPackageInfo(appContext.packageName) }.getOrNull()
            } else {
                null
            }
        // A null anchor passes only when requireManagerSignerForFirstInstall is false, which
        // happens on the catalog path when nothing is installed.
        if (signerAnchor == null && requireManagerSignerForFirstInstall) {
            return CoreApkTrustResult(
                trusted = false,
                reason = "无法读取 APK 签名信任锚",
                packageName = packageName,
            )
        }

        // An empty set means the archive yielded no readable certificates; the comparison below
        // needs at least one.
        val downloadSignerIdentity = downloadedPackageInfo.signerIdentity()
        if (downloadSignerIdentity.currentSigners.isEmpty()) {
            return CoreApkTrustResult(
                trusted = false,
                reason = "无法读取 APK 签名证书",
                packageName = packageName,
            )
        }
        // With no anchor, as on a catalog first install, the signer policy is not consulted.
        val anchorSignerIdentity = signerAnchor?.signerIdentity()
        if (anchorSignerIdentity != null &&
            !CoreApkSignerPolicy.isTrusted(downloadSignerIdentity, anchorSignerIdentity)
        ) {
            return CoreApkTrustResult(
                trusted = false,
                reason = if (installedPackageInfo == null) {
                    "首次安装 APK 与当前管理应用签名不一致"
                } else {
                    "APK 签名与已安装应用不一致"
                },
                packageName = packageName,
            )
        }

        // The version code comes from the downloaded archive, not from any installed copy.
        return CoreApkTrustResult(
            trusted = true,
            packageName = packageName,
            versionCode = downloadedPackageInfo.compatVersionCode,
        )
    }

    /**
     * API 33+ needs the PackageInfoFlags overload; on either path runCatching turns any exception
     * into null.
     */
    private fun PackageManager.getArchivePackageInfo(apkPath: String): PackageInfo? = runCatching {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getPackageArchiveInfo(apkPath, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        } else {
            @Suppress("DEPRECATION")
            getPackageArchiveInfo(apkPath, signingCertificateFlag())
        }
    }.getOrNull()

    /**
     * Only NameNotFoundException is caught, so other failures propagate to the caller's try or
     * runCatching.
     */
    private fun PackageManager.getInstalledPackageInfo(packageName: String): PackageInfo? = try {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        } else {
            @Suppress("DEPRECATION")
            getPackageInfo(packageName, signingCertificateFlag())
        }
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * On API 28+ this flag fills signingInfo; below that, GET_SIGNATURES fills the signatures
     * array that signerIdentity reads.
     */
    private fun signingCertificateFlag(): Int {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return PackageManager.GET_SIGNING_CERTIFICATES
        }
        @Suppress("DEPRECATION")
        return PackageManager.GET_SIGNATURES
    }

    private fun PackageInfo.signerIdentity(): CoreApkSignerIdentity {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val signingInfo = signingInfo
            val hasMultipleSigners = signingInfo?.hasMultipleSigners() == true
            val currentSigners = signingInfo?.apkContentsSigners.orEmpty().fingerprints()
            // With multiple signers the history is set to the current fingerprints, so both sets
            // are equal.
            val historySigners = if (hasMultipleSigners) {
                currentSigners
            } else {
                signingInfo?.signingCertificateHistory.orEmpty().fingerprints()
            }
            return CoreApkSignerIdentity(
                currentSigners = currentSigners,
                signingHistory = historySigners,
                hasMultipleSigners = hasMultipleSigners,
            )
        }
        // Before API 28 there is no rotation history, so history equals the current set, and
        // multiple signers means more than one distinct fingerprint.
        @Suppress("DEPRECATION")
        val currentSigners = signatures.orEmpty().fingerprints()
        return CoreApkSignerIdentity(
            currentSigners = currentSigners,
            signingHistory = currentSigners,
            hasMultipleSigners = currentSigners.size > 1,
        )
    }

    /**
     * longVersionCode also carries the major version; before API 28 the int versionCode is
     * widened.
     */
    private val PackageInfo.compatVersionCode: Long
        get() = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }

    /**
     * Each certificate's bytes are hashed, and each digest byte is masked to 0..255 and printed as
     * two lowercase hex digits: -1 gives "ff" and 10 gives "0a", for 64 characters in all. toSet
     * drops duplicate certificates.
     */
    private fun Array<out Signature>.fingerprints(): Set<String> = map { signature ->
        val digest = MessageDigest.getInstance(SHA_256).digest(signature.toByteArray())
        digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }.toSet()
}
