/*
 * Lists three self-update phases: available, downloading and failed.
 */
package com.selvero.xyxpos.manager.bean

enum class AppManagerSelfUpdatePhase {
    AVAILABLE,
    DOWNLOADING,
    FAILED
}
