package com.selvero.xyxpos.core.network

import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * 通用 Retrofit 接口：按相对路径或完整地址发起 GET / POST，响应体原样返回，由调用方交给
 * [CoreResponseBodyParser] 解析。
 */
interface BaseApiService {
    @GET
    fun get(@Url url: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any> = emptyMap()): Single<ResponseBody>

    @POST
    fun post(@Url url: String, @Body body: RequestBody): Single<ResponseBody>
}
