/*
 * Turns an update manifest JSON into a CoreAppUpdateInfo for this package. The parser picks the
 * one infoList entry whose packageName matches and checks the version, size, file name, SHA-256
 * and URL. It returns a plain Update when the package has no entry or no apkUrl. Any invalid field
 * throws instead.
 */
package com.selvero.xyxpos.core.update

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy
import com.selvero.xyxpos.update.base.UpdateParser
import com.selvero.xyxpos.update.model.Update

/**
 * 只解析与当前包名一致的更新条目。
 */
internal class CoreAppUpdateParser(
    private val packageName: String,
    private val allowCleartextHttp: Boolean,
    private val source: CoreAppUpdateSource? = null,
) : UpdateParser() {

    override fun parse(response: String): Update {
        // The bound source is checked before any parsing.
        source?.requireCurrent?.invoke()
        val root = requireNotNull(JSON.parseObject(response)) { "APP_UPDATE_MANIFEST_EMPTY" }
        val infoList = requireNotNull(root.getJSONArray("infoList")) { "APP_UPDATE_INFO_LIST_MISSING" }
        // Non-object items and entries for other packages are dropped; two matches for this
        // package are rejected instead of picking one.
        val entries = infoList.filterIsInstance<JSONObject>()
            .filter { it.getString("packageName") == packageName }
        require(entries.size <= 1) { "APP_UPDATE_PACKAGE_DUPLICATED package=$packageName" }
        val entry = entries.firstOrNull() ?: return Update()
        val apkUrl = entry.getString("apkUrl").orEmpty().trim()
        // A blank or missing apkUrl is treated as no update, not as an error.
        if (apkUrl.isEmpty()) return Update()
        val version = entry.getString("versionName").orEmpty()
        // 调用以检查版本号，返回值不使用
        isNewAppVersion("0", version)
        // fastjson yields 0 for a missing fileSize, so the check below rejects it.
        val fileSize = entry.getLongValue("fileSize")
        require(fileSize > 0L) {
            "APP_UPDATE_FILE_SIZE_INVALID package=$packageName fileSize=$fileSize"
        }
        val apkName = entry.getString("apkName").orEmpty()
        // apkName must be one plain file name, so the file built from it stays inside the version
        // directory.
        require(
            apkName.isNotBlank() &&
                apkName != "." &&
                apkName != ".." &&
                apkName.none { it == '/' || it == '\\' || it == '\u0000' },
        ) {
            "APP_UPDATE_FILE_NAME_INVALID apkName=$apkName"
        }

        return CoreAppUpdateInfo(packageName, apkName, fileSize).apply {
            source = this@CoreAppUpdateParser.source
            sha256 = entry.getString("sha256").orEmpty()
            // An empty value is allowed and means no SHA-256 check; anything else must be exactly
            // 64 hex digits.
            require(sha256.isEmpty() || sha256.matches(Regex("[0-9a-fA-F]{64}"))) {
                "APP_UPDATE_SHA256_INVALID value=$sha256"
            }
            versionCode = entry.getIntValue("versionCode")
            versionName = version
            isForced = entry.getBooleanValue("necessaryUpdate")
            setIgnore(false)
            updateContent = entry.getString("remark").orEmpty()
            // The URL passes through the transport policy, and cleartext http is allowed only when
            // allowCleartextHttp is set.
            updateUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(
                apkUrl,
                allowCleartextHttp,
            )
            md5 = entry.getString("md5").orEmpty()
        }
    }
}
