package com.selvero.xyxpos.manager.data

/**
 * 下载完成的 APK 未通过包名、签名或版本校验；downloadedBytes 是被拒绝文件的字节数。
 */
class AppManagerApkValidationException(
    val downloadedBytes: Long,
) : IllegalStateException("APK 校验失败 bytes=$downloadedBytes")
