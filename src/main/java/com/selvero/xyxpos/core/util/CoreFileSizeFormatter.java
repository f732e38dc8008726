/*
 * Formats a byte count in steps of 1024 as B, KB, MB or GB, cutting the fraction to hundredths.
 * For example, 1536 gives "1.5 KB".
 */
package com.selvero.xyxpos.core.util;

/**
 * Shared byte formatter for human-readable sizes.
 */
public final class CoreFileSizeFormatter {
    private CoreFileSizeFormatter() {
    }

    public static String format(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return amount(bytes, 1024L) + " KB";
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return amount(bytes, 1024L * 1024L) + " MB";
        }
        return amount(bytes, 1024L * 1024L * 1024L) + " GB";
    }

    private static float amount(long bytes, long scale) {
        // The integer division truncates rather than rounds: 1535 bytes gives 511*100/1024 = 49,
        // so the result is 1.49.
        return (float) (bytes / scale + (bytes % scale) * 100L / scale / 100.0);
    }
}
