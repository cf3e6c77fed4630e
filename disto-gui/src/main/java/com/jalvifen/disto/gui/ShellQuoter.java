package com.jalvifen.disto.gui;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Joins arguments into a single POSIX shell command line, single-quoting any
 * argument that contains characters outside a safe set.
 */
final class ShellQuoter {
    /** Characters safe to leave unquoted in most POSIX shells. */
    private static final Pattern SAFE_ARG_PATTERN = Pattern.compile("[A-Za-z0-9_@%+=:,./-]+");

    private ShellQuoter() {
    }

    /** Joins the given already-tokenized arguments into a single shell command line. */
    static String join(List<String> args) {
        StringBuilder line = new StringBuilder();
        for (String arg : args) {
            if (!line.isEmpty()) {
                line.append(' ');
            }
            // Inside single quotes only the quote itself is special, so each ' becomes '\'' and
            // "it's" turns into 'it'\''s'. An empty argument fails the pattern and becomes ''.
            line.append(SAFE_ARG_PATTERN.matcher(arg).matches() ? arg : "'" + arg.replace("'", "'\\''") + "'");
        }
        return line.toString();
    }
}
