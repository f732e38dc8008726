/*
 * Holds one random UUID string, created when this object is first initialized.
 */
package com.selvero.xyxpos.core.util

import java.util.UUID

object CoreProcessIdentity {
    val id: String = UUID.randomUUID().toString()
}
