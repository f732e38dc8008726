package com.selvero.xyxpos.core.preference

/**
 * 等待秘密槽位超时时抛出；读取路径会原样抛出它，而不按信封损坏处理。
 */
class SecretSlotWaitTimeoutException(
    key: String,
    waitMillis: Long,
) : IllegalStateException("秘密存储等待本轮耗尽 key=$key waitMillis=$waitMillis")
