/*
 * Names the two routes a download can be opened on.
 */
package com.selvero.xyxpos.core.download

enum class CoreDownloadRoute {
    MASTER,
    DIRECT
}
