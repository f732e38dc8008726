package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.network.CorePublicResource

/**
 * Only open and requireCurrent are mandatory. Range reopening and target validation are optional.
 */
class CoreAppUpdateSource(
    val open: (String) -> CorePublicResource,
    val resumeScope: String? = null,
    val openRange: ((String, Long) -> CorePublicResource)? = null,
    val validateTarget: ((String, String, Long, String) -> Unit)? = null,
    val requireCurrent: () -> Unit
)
