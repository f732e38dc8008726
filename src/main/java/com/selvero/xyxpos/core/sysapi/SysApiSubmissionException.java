package com.selvero.xyxpos.core.sysapi;

/** SysApi power operation outcome is unknown after the command may have been accepted. */
public final class SysApiSubmissionException extends RuntimeException {
    /**
     * Names the power action whose result is unknown, such as reboot.
     */
    public final String operation;

    public SysApiSubmissionException(String operation, Throwable cause) {
        super("SysApi submission unconfirmed: " + operation, cause);
        this.operation = operation;
    }
}
