/*
 * Builds a pool whose core and maximum sizes are equal, so it never grows past maxPoolSize. Extra
 * tasks wait in an unbounded queue, and the core timeout lets idle threads end.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 连接读取用的后台线程池：至多 maxPoolSize 个守护线程，空闲 30 秒后回收，其余任务排队。
 */
internal fun connectivityExecutor(name: String, maxPoolSize: Int): Executor {
    // Threads are numbered from 1 within each pool.
    val counter = AtomicInteger()
    return ThreadPoolExecutor(
        maxPoolSize,
        maxPoolSize,
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
    ) { runnable ->
        Thread(runnable, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }
}
