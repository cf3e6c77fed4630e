package com.jalvifen.disto.correct;

import java.util.Locale;

/**
 * The lens shift of a shot, in millimetres: sx > 0 is a shift to the right seen from behind the
 * camera, sy > 0 a rise.
 */
public final class CorrectionMode {

    /** No shift. */
    public static final CorrectionMode DEFAULT = new CorrectionMode(0, 0);

    private final double offsetX;
    private final double offsetY;

    public CorrectionMode(double offsetX, double offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * The shift written {@code sx,sy}.
     *
     * @throws IllegalArgumentException for anything but two numbers with a comma between
     */
    public static CorrectionMode parse(String text) {
        String[] parts = text.split(",", -1);
        try {
            if (parts.length == 2) {
                return new CorrectionMode(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("Expected a shift as <sx>,<sy> in mm, e.g. 12,-5; got '" + text + "'");
    }

    /** @return the shift along x, in mm */
    public double getOffsetX() {
        return offsetX;
    }

    /** @return the shift along y, in mm */
    public double getOffsetY() {
        return offsetY;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%.1f,%.1f mm", offsetX, offsetY);
    }
}
