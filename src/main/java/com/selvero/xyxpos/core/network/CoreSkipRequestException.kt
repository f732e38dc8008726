package com.selvero.xyxpos.core.network

import java.io.IOException

/**
 * 请求被核心网络层主动拦截时抛出的异常。
 */
class CoreSkipRequestException(override val message: String = "skip request") : IOException(message)
