/*
 * Holds one install attempt of a downloaded app package and moves it to and from JSON, so the
 * record can be stored and read back. json writes schema 1 and parse refuses any other schema, and
 * info turns the record into a CoreAppUpdateInfo for the given source.
 */
package com.selvero.xyxpos.core.update

import java.io.File
import org.json.JSONObject

internal data class CoreAppInstallRecord(
    val packageName: String,
    val version: String,
    val path: String,
    val length: Long,
    val sha256: String,
    val scope: String?,
    val host: Boolean,
    val attempt: String,
    val sessionId: Int = -1,
    val state: CoreAppInstallState = CoreAppInstallState.READY,
    val status: Int? = null,
    val message: String = ""
) {
    /**
     * With org.json a null value is not stored, so a null scope or status leaves its key out;
     * parse reads a missing key back as null.
     */
    fun json() = JSONObject()
        .put("schema", 1)
        .put("packageName", packageName)
        .put("version", version)
        .put("path", path)
        .put("length", length)
        .put("sha256", sha256)
        .put("scope", scope)
        .put("host", host)
        .put("attempt", attempt)
        .put("sessionId", sessionId)
        .put("state", state.name)
        .put("status", status)
        .put("message", message)

    /**
     * The file name is taken from the last part of path, so "/a/b/app.apk" gives "app.apk".
     */
    fun info(source: CoreAppUpdateSource) = CoreAppUpdateInfo(packageName, File(path).name, length).apply {
        versionName = version
        sha256 = this@CoreAppInstallRecord.sha256
        this.source = source
    }

    companion object {
        fun parse(json: JSONObject): CoreAppInstallRecord {
            check(json.getInt("schema") == 1)
            return CoreAppInstallRecord(
                json.getString("packageName"),
                json.getString("version"),
                json.getString("path"),
                json.getLong("length"),
                json.getString("sha256"),
                if (json.has("scope")) json.getString("scope") else null,
                json.getBoolean("host"),
                json.getString("attempt"),
                json.getInt("sessionId"),
                CoreAppInstallState.valueOf(json.getString("state")),
                if (json.has("status")) json.getInt("status") else null,
                json.getString("message")
            )
        }
    }
}
