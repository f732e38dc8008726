/*
 * Decides whether a downloaded APK's signers match those of the trusted package.
 */
package com.selvero.xyxpos.core.packageinstall

internal object CoreApkSignerPolicy {
    /**
     * 单签名时要求下载包的签名历史（为空则用当前签名）包含全部可信签名；
     * 多签名时要求双方当前签名集合完全一致；其余情况不可信。
     */
    fun isTrusted(downloaded: CoreApkSignerIdentity, trusted: CoreApkSignerIdentity): Boolean {
        // If either side has no current signer, the package is untrusted.
        if (downloaded.currentSigners.isEmpty() || trusted.currentSigners.isEmpty()) return false
        if (!downloaded.hasMultipleSigners && !trusted.hasMultipleSigners) {
            // History covers key rotation, e.g. history {A,B} accepts trusted {B}.
            val downloadedIdentities = downloaded.signingHistory.ifEmpty { downloaded.currentSigners }
            return downloadedIdentities.containsAll(trusted.currentSigners)
        }
        // A single-signer and multi-signer pair reaches here and yields false.
        return downloaded.hasMultipleSigners &&
            trusted.hasMultipleSigners &&
            downloaded.currentSigners == trusted.currentSigners
    }
}
