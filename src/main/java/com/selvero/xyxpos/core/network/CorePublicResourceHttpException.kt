package com.selvero.xyxpos.core.network

import java.io.IOException

/**
 * 公开资源拉取失败时携带对端 HTTP 状态码的异常。
 */
class CorePublicResourceHttpException(
    val statusCode: Int,
) : IOException("PUBLIC_RESOURCE_HTTP_$statusCode")
