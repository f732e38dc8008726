/*
 * Declares an empty final class with no fields or methods.
 */
package com.selvero.xyxpos.core.sysapi;

public final class CoreCommandExecutor$$ExternalSyntheticBackportWithForwarding0 {
}
