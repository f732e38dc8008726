/*
 * A single-method interface that returns parameter names mapped to values.
 */
package com.selvero.xyxpos.core.network

/** 提供每次请求都会自动合并的公共请求参数。 */
fun interface CoreNetworkCommonParamsProvider {
    fun getParams(): Map<String, Any?>
}
