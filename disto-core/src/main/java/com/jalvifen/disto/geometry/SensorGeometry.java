package com.jalvifen.disto.geometry;

/**
 * The image / sensor frame: its size, and where the optical axis falls on it.
 *
 * <p>It answers three questions: how big is the frame, how big is a pixel, and which pixel is the
 * optical centre.
 *
 * <p>The axis is held in <em>pixel</em> coordinates: {@link #xToMm} subtracts {@link #getAxisX}
 * and multiplies by the pitch.
 *
 * <p>The {@linkplain #fromCalibration calibrated constructor} turns the recorded offset, measured
 * from the centre of the frame in millimetres, into a corner-origin pixel axis, folding in the
 * display rotation once.
 */
public final class SensorGeometry {

    private final int width;
    private final int height;
    private final double pixelPitch;
    private final double axisX;
    private final double axisY;

    private SensorGeometry(final int width, final int height, final double pixelPitch,
                           final double axisX, final double axisY) {
        this.width = width;
        this.height = height;
        this.pixelPitch = pixelPitch;
        this.axisX = axisX;
        this.axisY = axisY;
    }

    /**
     * The frame built from a calibration, with the optical axis at the geometric centre moved by
     * the recorded offset in millimetres, rotated to the given orientation.
     *
     * @param widthPx      image width in px
     * @param heightPx     image height in px
     * @param pixelPitchMm the calibrated pitch in millimetres
     * @param cxMm         the recorded axis offset in x, in millimetres
     * @param cyMm         the recorded axis offset in y, in millimetres
     * @param orientation  the display rotation
     * @throws IllegalArgumentException for non-positive dimensions or a non-positive or
     *                                  non-finite pitch
     */
    public static SensorGeometry fromCalibration(final int widthPx, final int heightPx,
                                                 final double pixelPitchMm,
                                                 final double cxMm, final double cyMm,
                                                 final Rotation orientation) {
        if (widthPx <= 0 || heightPx <= 0) {
            throw new IllegalArgumentException(
                "Image dimensions must be positive, got " + widthPx + "x" + heightPx);
        }
        // NaN fails only the isFinite test, since NaN <= 0 is false. Both tests are needed to keep
        // every later division by the pitch finite.
        if (pixelPitchMm <= 0 || !Double.isFinite(pixelPitchMm)) {
            throw new IllegalArgumentException(
                "Pixel pitch must be a positive finite number, got " + pixelPitchMm);
        }
        // The negated offset in px, before rotation.
        final double dx = -cxMm / pixelPitchMm;
        final double dy = -cyMm / pixelPitchMm;
        final double offsetX;
        final double offsetY;
        // Each case maps the negated offset onto image axes; at ROT_0 the y sign is flipped back.
        // For a 4000x3000 frame with pitch 0.004 mm, cx = 0.04 and cy = 0.02, ROT_0 puts the axis
        // at (1990, 1505).
        switch (orientation) {
            case ROT_0 -> {
                offsetX = dx;
                offsetY = -dy;
            }
            case ROT_90 -> {
                offsetX = dy;
                offsetY = dx;
            }
            case ROT_180 -> {
                offsetX = -dx;
                offsetY = dy;
            }
            case ROT_270 -> {
                offsetX = -dy;
                offsetY = -dx;
            }
            // Unreachable for the four constants. A null orientation throws NullPointerException
            // at the switch itself.
            default -> throw new IllegalStateException("Unhandled orientation: " + orientation);
        }
        // Dividing by 2.0 keeps the half-pixel of an odd size: a 4001 px width gives a centre of
        // 2000.5.
        final double axisX = widthPx / 2.0 + offsetX;
        final double axisY = heightPx / 2.0 + offsetY;
        return new SensorGeometry(widthPx, heightPx, pixelPitchMm, axisX, axisY);
    }

    /** A frame with its geometry given directly. */
    public static SensorGeometry of(final int width, final int height, final double pixelPitch,
                                    final double axisX, final double axisY) {
        // Unlike fromCalibration, nothing is checked here. The pixel conversions stay finite only
        // for a positive pitch.
        return new SensorGeometry(width, height, pixelPitch, axisX, axisY);
    }

    /** The frame width in px. */
    public int getWidth() {
        return width;
    }

    /** The frame height in px. */
    public int getHeight() {
        return height;
    }

    /** The physical pixel pitch in millimetres. */
    public double getPixelPitch() {
        return pixelPitch;
    }

    /** The optical-axis column on the sensor in px. */
    public double getAxisX() {
        return axisX;
    }

    /** The optical-axis row on the sensor in px. */
    public double getAxisY() {
        return axisY;
    }

    /**
     * Converts a column (in px) to the x-position (in mm) on the sensor plane, from the optical axis.
     */
    public double xToMm(final double columnPx) {
        return (columnPx - axisX) * pixelPitch;
    }

    /**
     * Converts a row (in px) to the sensor-plane y-position (in mm), from the optical axis.
     */
    public double yToMm(final double rowPx) {
        return (rowPx - axisY) * pixelPitch;
    }

    /**
     * The inverse of {@link #xToMm}: the column (in px) of a sensor-plane x-position (in mm).
     */
    public double xToPixel(final double sensorXMm) {
        return sensorXMm / pixelPitch + axisX;
    }

    /**
     * The inverse of {@link #yToMm}: the row (in px) of a sensor-plane y-position (in mm).
     */
    public double yToPixel(final double sensorYMm) {
        return sensorYMm / pixelPitch + axisY;
    }

    /**
     * The sensor-plane radius (in mm) from the optical axis to the farthest corner of the frame.
     */
    public double diagonalExtentMm() {
        // The edges are 0 and width, not width - 1, so the extent reaches the outer edge of the
        // last pixel.
        final double x0 = xToMm(0);
        final double x1 = xToMm(width);
        final double y0 = yToMm(0);
        final double y1 = yToMm(height);
        // The axis may be off-centre, so each axis takes its farther side. Width 4000, axis 1990
        // and pitch 0.004 give 8.04 mm in x.
        return Math.hypot(
            Math.max(Math.abs(x0), Math.abs(x1)),
            Math.max(Math.abs(y0), Math.abs(y1)));
    }

    @Override
    public String toString() {
        return String.format("SensorGeometry[%dx%d px, pitch=%.5f mm, axis=(%.1f, %.1f) px]",
                             width, height, pixelPitch, axisX, axisY);
    }
}
