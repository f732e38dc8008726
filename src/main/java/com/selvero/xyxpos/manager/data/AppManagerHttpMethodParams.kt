/*
 * Collects the string constants for the app manager's HTTP calls: shared headers, the device login
 * token path with its form keys and fixed values, and the paths for the installable app tree and
 * for app details.
 */
package com.selvero.xyxpos.manager.data

/**
 * 应用管理网络方法常量集合。
 *
 * 这里维护不同业务域的接口 path、请求字段和通用头。
 */
object AppManagerHttpMethodParams {

    /** 通用请求头。 */
    object Header {
        const val AUTHORIZATION = "Authorization"
        const val CLIENT_TOC = "CLIENT-TOC"
        const val CLIENT_TOC_DETAIL = "Y"
        const val ACCEPT_LANGUAGE = "Accept-Language"
        const val DEFAULT_LOGIN_TOKEN = "Basic <CLIENT_CREDENTIALS>"
        /**
         * Combines the header name and the default token into a single "name: value" header line.
         */
        const val DEVICE_LOGIN_AUTHORIZATION = "$AUTHORIZATION: $DEFAULT_LOGIN_TOKEN"
    }

    /** 登录域接口。 */
    object Login {
        object Method {
            const val DEVICE_LOGIN = "admin/oauth2/token"
        }

        object Key {
            const val GRANT_TYPE = "grant_type"
            const val MOBILE = "mobile"
            const val SCOPE = "scope"
        }

        object Value {
            const val GRANT_TYPE = "mobile"
            const val SCOPE = "server"
        }
    }

    /** 应用管理域接口。 */
    object App {
        object Method {
            const val APP_MANAGER_LIST_TREE = "admin/rest/de/installableAppListTree"
            /**
             * {appId} is a path placeholder whose name matches Key.APP_ID.
             */
            const val APP_MANAGER_DETAIL = "admin/rest/de/appInfo/{appId}"
        }

        object Key {
            const val APP_ID = "appId"
        }
    }
}
