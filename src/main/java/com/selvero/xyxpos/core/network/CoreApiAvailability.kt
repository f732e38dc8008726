package com.selvero.xyxpos.core.network

/** 网络层 API 可达性归类 */
enum class CoreApiAvailability { UNKNOWN, AVAILABLE, UNAVAILABLE }
