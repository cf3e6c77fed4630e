package com.jalvifen.disto.cli;

/**
 * A user-facing failure, reported by its message.
 */
public class CliException extends RuntimeException {
    /**
     * Only the message reaches the user; this form keeps no cause.
     */
    public CliException(String message) {
        super(message);
    }

    public CliException(String message, Throwable cause) {
        super(message, cause);
    }
}
