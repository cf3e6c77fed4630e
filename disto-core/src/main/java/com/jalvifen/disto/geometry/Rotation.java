package com.jalvifen.disto.geometry;

/**
 * A clockwise display rotation, in whole 90-degree steps.
 */
public enum Rotation {

    ROT_0(0),
    ROT_90(90),
    ROT_180(180),
    ROT_270(270);

    private final int degrees;

    Rotation(final int degrees) {
        this.degrees = degrees;
    }

    /** The rotation in degrees (clockwise), one of 0, 90, 180, 270. */
    public int getDegrees() {
        return degrees;
    }

    /** Whether the axes swap, which happens only for the quarter-turns. */
    public boolean swapsAxes() {
        // A half-turn leaves width and height in place; only the quarter-turns exchange them.
        return this == ROT_90 || this == ROT_270;
    }

    /**
     * The rotation for a degree value, taken modulo 360 and so tolerating negative values.
     *
     * @throws IllegalArgumentException if the value is not a multiple of 90
     */
    public static Rotation fromDegrees(final int degrees) {
        // floorMod, unlike %, never goes negative: -90 becomes 270 and 450 becomes 90. A value off
        // the 90-degree grid, such as 45, reaches the default.
        return switch (Math.floorMod(degrees, 360)) {
            case 0 -> ROT_0;
            case 90 -> ROT_90;
            case 180 -> ROT_180;
            case 270 -> ROT_270;
            default -> throw new IllegalArgumentException(
                "Orientation must be a multiple of 90 degrees, got " + degrees);
        };
    }

    /**
     * The rotation an EXIF {@code Orientation} tag names.
     *
     * <p>Handles the four pure rotations (0 is treated like 1). The four mirrored values
     * (2, 4, 5, 7) would need a flip as well and {@link Rotation} cannot express one, so they are
     * refused rather than silently turned the wrong way round.
     *
     * @throws IllegalArgumentException for a mirrored or unrecognised tag
     */
    public static Rotation fromExifOrientation(final int exifOrientation) {
        return switch (exifOrientation) {
            // Tag 0 lies outside the EXIF range of 1 to 8 and is read as no rotation.
            case 1, 0 -> ROT_0;
            // Tags 6 and 8 are the two quarter-turns, mapped to 90 and 270 degrees clockwise.
            case 6 -> ROT_90;
            case 3 -> ROT_180;
            case 8 -> ROT_270;
            case 2, 4, 5, 7 -> throw new IllegalArgumentException(
                "Mirrored EXIF orientation " + exifOrientation
                + " is not supported; re-export without flipping");
            default -> throw new IllegalArgumentException(
                "Unrecognised EXIF orientation tag: " + exifOrientation);
        };
    }
}
