/*
 * Downloads an update package to a target file along one of two paths. When the update info
 * carries a source with both a range opener and a resume scope, it uses a resumable download
 * checked against size and SHA-256. That download is keyed by scope, package name and version.
 * Otherwise it streams into a sibling .part file, then commits it through the builder's file
 * checker or a rename, and reports progress and completion. The source's requireCurrent hook is
 * re-run between steps.
 */
package com.selvero.xyxpos.core.update

import android.system.Os
import com.selvero.xyxpos.core.download.CoreDownloadLog
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.update.base.DownloadWorker
import org.json.JSONObject
import java.io.File

class CoreMasterRoutedDownloadWorker : DownloadWorker() {
    override fun download(url: String, target: File) {
        val info = update as? CoreAppUpdateInfo
        val source = info?.source
        val openRange = source?.openRange
        val scope = source?.resumeScope
        // All four values must be present; a missing range opener or resume scope drops to the
        // streaming path below.
        if (info != null && source != null && openRange != null && scope != null) {
            CoreDownloadManager.writeVerifiedResumable(
                url = url,
                target = target,
                owner = "app-update-slave",
                identity = JSONObject()
                    .put("scope", scope)
                    .put("packageName", info.packageName)
                    .put("version", info.versionName)
                    .toString(),
                length = info.fileSize,
                sha256 = info.sha256,
                validate = source.requireCurrent,
                progress = { downloaded, total -> sendDownloadProgress(downloaded, total) },
                openResource = { offset -> openRange(url, offset) },
            )
            source.requireCurrent()
            sendDownloadComplete(target)
            return
        }
        // The temporary file sits in the target's directory, so the Os.rename below stays on one
        // filesystem.
        val candidate = File(target.parentFile, "${target.name}.part")
        try {
            // Without update info the expected size is -1.
            val expectedBytes = info?.fileSize ?: -1L
            source?.requireCurrent?.invoke()
            CoreDownloadManager.writeTo(
                urlOrPath = url,
                temporary = candidate,
                owner = "app-update-apk",
                expectedBytes = expectedBytes,
                validate = { source?.requireCurrent?.invoke() },
                progress = { downloaded, total -> sendDownloadProgress(downloaded, total) },
                openResource = source?.let { safeSource -> { safeSource.open(url) } },
            )
            source?.requireCurrent?.invoke()
            val fileChecker = builder.fileChecker
            // A CoreAppUpdateFileChecker decides how the candidate becomes the target and returns
            // the resulting file. Later steps therefore report committed rather than target.
            val committed = if (info != null && fileChecker is CoreAppUpdateFileChecker) {
                fileChecker.commitCandidate(info, candidate, target)
            } else {
                source?.requireCurrent?.invoke()
                Os.rename(candidate.absolutePath, target.absolutePath)
                target
            }
            val actualBytes = committed.length()
            CoreDownloadLog.i(
                tag = "CoreAppUpdate",
                message = "更新包流下载完成 url=$url path=$committed bytes=$actualBytes expected=$expectedBytes",
            )
            sendDownloadProgress(committed.length(), expectedBytes)
            sendDownloadComplete(committed)
        } finally {
            // This also runs on success. After a rename the .part path is already gone, so the
            // delete mainly clears leftovers when a step throws.
            candidate.delete()
        }
    }
}
