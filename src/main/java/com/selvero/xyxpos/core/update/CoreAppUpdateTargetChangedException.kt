/*
 * An IllegalStateException subtype visible only in this module, carrying just a message.
 */
package com.selvero.xyxpos.core.update

internal class CoreAppUpdateTargetChangedException(message: String) : IllegalStateException(message)
