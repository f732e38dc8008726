package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.update.model.Update
import java.util.UUID

/** AppUpdater 缓存模型的明确承载类型。 */
internal class CoreAppUpdateInfo(
    val packageName: String,
    val apkName: String,
    val fileSize: Long,
) : Update() {
    /** 下载开始前绑定的清单来源，安装前再次校验。 */
    internal var source: CoreAppUpdateSource? = null
    /** 清单未提供 SHA-256 时用于生成唯一的下载路径。 */
    internal val downloadToken: String = UUID.randomUUID().toString()
    /** 清单声明的 SHA-256，空值表示该发布通道没有提供哈希。 */
    internal var sha256: String = ""
}
