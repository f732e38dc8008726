/*
 * Functional interface that supplies header names and values to attach to requests, so it can be
 * given as a lambda.
 */
package com.selvero.xyxpos.core.network

/**
 * 公共请求头提供者。
 *
 * 返回需要附加到网络请求上的请求头键值对。
 */
fun interface CoreNetworkHeadersProvider {
    fun getHeaders(): Map<String, String>
}
