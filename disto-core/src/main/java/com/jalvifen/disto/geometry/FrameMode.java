package com.jalvifen.disto.geometry;

import java.util.Locale;

/**
 * How the output frame of a warp is chosen: keep, fit or full.
 */
public enum FrameMode {

    KEEP,

    FIT,

    FULL;

    /**
     * The mode named by a word such as a command-line flag value; case is not significant.
     *
     * @throws IllegalArgumentException for a word that names no mode, listing the valid ones
     */
    public static FrameMode parse(final String s) {
        // Locale.ROOT keeps "FIT" lowering to "fit" under locales with special casing rules, such
        // as Turkish. A null word throws NullPointerException.
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "keep" -> KEEP;
            case "fit" -> FIT;
            case "full" -> FULL;
            default -> throw new IllegalArgumentException(
                "Unknown frame mode '" + s + "'; expected keep, fit or full");
        };
    }
}
