/*
 * Puts request paths under the endpoint's base path and stores the path relative to that base in a
 * request tag, which backendBusinessPath reads back. Requests to another scheme, host or port pass
 * through unchanged.
 */
package com.selvero.xyxpos.core.network

import okhttp3.HttpUrl
import okhttp3.Request

/** 返回 Tag 中记录的业务路径，没有时取请求的 encodedPath。 */
internal fun Request.backendBusinessPath(): String =
  tag(EndpointBusinessPath::class.java)?.encodedPath ?: url.encodedPath

internal fun Request.withEndpointBasePath(endpoint: HttpUrl): Request {
  val current = url
  if (
    current.scheme != endpoint.scheme ||
    current.host != endpoint.host ||
    current.port != endpoint.port
  ) {
    return this
  }

  val basePath = endpoint.encodedPath.trimEnd('/')
  if (basePath.isEmpty()) return this
  val requestPath = current.encodedPath
  // With base "/api": "/orders" becomes "/api/orders" and "/api/orders" stays as it is, both
  // tagged "/orders". "/api" alone is tagged "/". "/apiary" does not start with "/api/", so it is
  // prefixed to "/api/apiary".
  val alreadyUnderBasePath = requestPath == basePath || requestPath.startsWith("$basePath/")
  val businessPath = if (alreadyUnderBasePath) {
    requestPath.removePrefix(basePath).ifEmpty { "/" }
  } else {
    requestPath
  }
  // 请求路径不在 endpoint 基础路径下时，补上基础路径。
  val routed = if (alreadyUnderBasePath) current
  else current.newBuilder().encodedPath(basePath + requestPath).build()

  return newBuilder()
    .url(routed)
    .tag(EndpointBusinessPath::class.java, EndpointBusinessPath(businessPath))
    .build()
}
