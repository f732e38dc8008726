/*
 * Holds hooks that are injected during assembly for opening public resources.
 */
package com.selvero.xyxpos.core.network

/**
 * 公开资源的统一拉取入口：持有可在装配期注入的 provider。
 */
object CorePublicResourceRouter {
    /**
     * 当前进程是否处于「从机（绑定主机模式）」，由装配期注入；未注入时为 null。
     */
    @Volatile
    var isBoundSlave: (() -> Boolean)? = null

    @Volatile
    var open: ((String) -> CorePublicResource)? = null
}
