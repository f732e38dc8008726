package com.selvero.xyxpos.manager.data

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 应用管理 DMS 接口。
 *
 * 返回原始响应体，由调用方解析 JSON。
 */
interface AppManagerApiService {

    /** 用设备序列号换取 DMS token；携带客户端 Basic 凭据，不带 Bearer。 */
    @Headers(AppManagerHttpMethodParams.Header.DEVICE_LOGIN_AUTHORIZATION)
    @POST(AppManagerHttpMethodParams.Login.Method.DEVICE_LOGIN)
    fun refreshDmsToken(
        @Query(AppManagerHttpMethodParams.Login.Key.MOBILE) sn: String,
        @Query(AppManagerHttpMethodParams.Login.Key.GRANT_TYPE) grantType: String,
        @Query(AppManagerHttpMethodParams.Login.Key.SCOPE) scope: String,
    ): Single<ResponseBody>

    /** 可安装应用分类树。 */
    @GET(AppManagerHttpMethodParams.App.Method.APP_MANAGER_LIST_TREE)
    fun fetchAppList(): Single<ResponseBody>

    /** 单个应用详情。 */
    @GET(AppManagerHttpMethodParams.App.Method.APP_MANAGER_DETAIL)
    fun fetchAppDetail(
        @Path(AppManagerHttpMethodParams.App.Key.APP_ID) appId: Long,
    ): Single<ResponseBody>
}
