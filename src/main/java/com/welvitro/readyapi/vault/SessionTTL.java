package com.welvitro.readyapi.vault;

/**
 * How long the session just established (or re-established) will stay valid.
 *
 * <p>{@link #EMPTY} means there is no expiry to report.
 */
public record SessionTTL(long seconds) {

    /** No session expiry to report. */
    public static final SessionTTL EMPTY = new SessionTTL(0L);

    public boolean isPresent() {
        // Zero and negative values both mean no expiry, not only EMPTY.
        return seconds > 0L;
    }
}
