package com.selvero.xyxpos.core.network

/**
 * 标记基础数据请求方法，交给 OkHttp 请求发射节流器处理。
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CoreBasicDataRequest
