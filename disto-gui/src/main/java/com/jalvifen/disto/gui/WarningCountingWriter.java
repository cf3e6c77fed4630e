package com.jalvifen.disto.gui;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that forwards to another and counts the warning lines that pass through.
 *
 * <p>Every write passes through unchanged; lines that begin with {@code warning:}
 * are counted. Writing and reading the count are synchronized, so the count can
 * be read from another thread than the one writing.
 */
final class WarningCountingWriter extends Writer {

    private final Writer out;
    private final StringBuilder line = new StringBuilder();
    private int warnings;

    WarningCountingWriter(Writer out) {
        this.out = out;
    }

    /** The warning lines passed through so far. */
    synchronized int warningCount() {
        return warnings;
    }

    @Override
    public synchronized void write(char[] buffer, int offset, int length) throws IOException {
        // The partial line is kept across calls, so a line split over several writes is still
        // counted. A last line with no closing '\n' is never counted.
        for (int i = offset; i < offset + length; i++) {
            char c = buffer[i];
            if (c == '\n') {
                if (line.toString().startsWith("warning:")) {
                    warnings++;
                }
                line.setLength(0);
            } else if (line.length() < 16) {
                // only the prefix decides, so a long line cannot grow the buffer
                line.append(c);
            }
        }
        // The chunk is forwarded whole after scanning, so the count already includes it even if
        // this write throws.
        out.write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * The line that closes a finished run.
     *
     * @param exitCode the run's exit code
     * @param warnings warning lines the run wrote
     * @return the outcome in words
     */
    static String describeResult(int exitCode, int warnings) {
        // A nonzero exit code takes precedence over warnings. (0, 1) gives "Done — 1 warning in
        // the console" and (0, 0) gives "Done".
        if (exitCode != 0) {
            return "Failed (exit code " + exitCode + ")";
        }
        return warnings == 0 ? "Done" : "Done — " + warnings + (warnings == 1 ? " warning" : " warnings") + " in the console";
    }
}
