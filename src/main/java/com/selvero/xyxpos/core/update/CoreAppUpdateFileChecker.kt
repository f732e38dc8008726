/*
 * Validates a downloaded update APK against the manifest data in CoreAppUpdateInfo before the file
 * is reused or installed. The inherited update and file fields hold the state; each entry point
 * sets or relies on them and then calls verify. Verify checks, in order, the file size, the
 * package trust result, the combined version string and any MD5 or SHA-256 digests the manifest
 * gave. source.requireCurrent is invoked before and after these checks. When persistHost is
 * non-null, a passing file goes to CoreAppPackageInstaller.prepareVerified, and commitCandidate
 * renames a verified candidate to its final path.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import android.system.Os
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.packageinstall.CoreApkTrustVerifier
import com.selvero.xyxpos.update.base.FileChecker
import com.selvero.xyxpos.update.model.Update
import java.io.File
import java.security.MessageDigest
import kotlin.collections.listOfNotNull
import kotlin.text.toHexString

internal class CoreAppUpdateFileChecker(
    private val context: Context,
    private val persistHost: Boolean? = null,
) : FileChecker() {

    internal fun verifyCandidate(info: CoreAppUpdateInfo, candidate: File) {
        // A fresh checker without persistHost runs the checks, so prepareVerified is skipped and
        // this instance's update and file stay unchanged.
        CoreAppUpdateFileChecker(context).verifyDeferred(info, candidate)
    }

    internal fun commitCandidate(
        info: CoreAppUpdateInfo,
        candidate: File,
        requested: File,
    ): File {
        verifyCandidate(info, candidate)
        // Any non-null persistHost, even false, selects the per-digest artifact path, using the
        // candidate's own computed digest when the manifest has no SHA-256; a null persistHost
        // keeps the caller's requested file.
        val target = persistHost?.let {
            appUpdateArtifactFile(
                context,
                info,
                info.sha256.ifEmpty { CoreAppInstallJournal.digest(candidate) },
            )
        } ?: requested
        // If this throws, the candidate is left where it is and nothing is renamed.
        info.source?.requireCurrent?.invoke()
        // Os.rename throws ErrnoException on failure, so update and file are assigned only after a
        // successful move.
        Os.rename(candidate.absolutePath, target.absolutePath)
        update = info
        file = target
        return target
    }

    internal fun verifyDeferred(info: CoreAppUpdateInfo, target: File) {
        update = info
        file = target
        onCheckBeforeInstall()
    }

    /**
     * requireCurrent sits outside the try, so its exception propagates; only verification failures
     * are logged and reported as false.
     */
    override fun onCheckBeforeDownload(): Boolean {
        (update as CoreAppUpdateInfo).source?.requireCurrent?.invoke()
        return try {
            verify()
            true
        } catch (error: Exception) {
            CoreLogger.e("CoreAppUpdate", "更新缓存不可复用 path=$file", error)
            false
        }
    }

    override fun onCheckBeforeInstall() {
        val info = update as CoreAppUpdateInfo
        val source = info.source
        source?.requireCurrent?.invoke()
        try {
            verify()
        } catch (error: Exception) {
            // The rejected file is removed before the original error is rethrown; a failed delete
            // is only logged.
            if (file.exists() && !file.delete()) {
                CoreLogger.w("CoreAppUpdate", "删除无效更新包失败 path=$file")
            }
            throw error
        }
        source?.requireCurrent?.invoke()
        persistHost?.let { keepInstalledApk ->
            CoreAppPackageInstaller.prepareVerified(context, info, file, keepInstalledApk)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun verify() {
        val info = update as CoreAppUpdateInfo
        // A missing path fails isFile here, before any expensive hashing or archive parsing.
        check(file.isFile && file.length() == info.fileSize) {
            "APP_UPDATE_FILE_SIZE_MISMATCH path=$file expected=${info.fileSize} actual=${file.length()}"
        }
        val trustResult = CoreApkTrustVerifier.verify(
            context,
            file.absolutePath,
            info.packageName,
        )
        check(trustResult.trusted) {
            "APP_UPDATE_APK_REJECTED path=$file result=$trustResult"
        }
        val archive = requireNotNull(
            context.packageManager.getPackageArchiveInfo(file.absolutePath, 0),
        )
        // The manifest versionName must equal the APK's versionName plus its versionCode, so an
        // APK with "2.3" and code 15 matches only "2.3.15".
        check(
            "${archive.versionName}.${trustResult.versionCode}" == info.versionName,
        ) {
            "APP_UPDATE_VERSION_MISMATCH expected=${info.versionName} actual=${archive.versionName}.${trustResult.versionCode}"
        }
        // Empty manifest values add no digest; with both present, one read of the file feeds both.
        val digests = listOfNotNull(
            info.md5?.takeIf(String::isNotEmpty)?.let {
                Triple("MD5", it, MessageDigest.getInstance("MD5"))
            },
            info.sha256.takeIf(String::isNotEmpty)?.let {
                Triple("SHA-256", it, MessageDigest.getInstance("SHA-256"))
            },
        )
        if (digests.isNotEmpty()) {
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digests.forEach { (_, _, digest) -> digest.update(buffer, 0, read) }
                }
            }
            digests.forEach { (algorithm, expected, digest) ->
                val actual = digest.digest().toHexString()
                check(actual.equals(expected, ignoreCase = true)) {
                    "APP_UPDATE_DIGEST_MISMATCH algorithm=$algorithm expected=$expected actual=$actual path=$file"
                }
            }
        }
    }
}
