/*
 * Tells primary storage roots apart from other volumes.
 */
package com.selvero.xyxpos.core.storage

enum class CoreLocalImageStorageKind { INTERNAL, EXTERNAL }
