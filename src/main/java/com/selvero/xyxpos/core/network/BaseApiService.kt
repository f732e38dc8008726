package com.selvero.xyxpos.core.network

/**
 * 通用 Retrofit 接口：设备身份 Service 的类型。The project calls none of its requests yet, so it
 * declares none.
 */
interface BaseApiService
