package com.jalvifen.disto.geometry;

/**
 * The backwards mapping of a correction: for each pixel of the corrected (ideal) output, the
 * source pixel whose value belongs there.
 *
 * <p>The output grid has the source's pitch. An output pixel's centre, in millimetres from the
 * optical axis, goes through the forward model to where that ray landed on the sensor, and then
 * through the sensor geometry to source pixels. Integer pixel coordinates are pixel centres, while
 * {@link SensorGeometry} measures from pixel edges, hence the half pixel in each conversion.
 */
public final class CorrectionMap {

    private final SensorGeometry sensor;
    private final DistortionModel model;
    private final int outputWidth;
    private final int outputHeight;
    /** Where the output's left and top edges lie, in mm from the optical axis. */
    private final double originXMm;
    private final double originYMm;

    private CorrectionMap(final SensorGeometry sensor, final DistortionModel model,
                          final int outputWidth, final int outputHeight,
                          final double originXMm, final double originYMm) {
        this.sensor = sensor;
        this.model = model;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.originXMm = originXMm;
        this.originYMm = originYMm;
    }

    /**
     * The map for a source frame, a lens model and a framing: KEEP keeps the source's size and grid,
     * FULL takes the bounding box of the undistorted frame outline, FIT the largest axis-aligned box
     * inside it.
     */
    public static CorrectionMap create(final SensorGeometry sensor, final DistortionModel model,
                                       final FrameMode frame) {
        if (frame == FrameMode.KEEP) {
            return new CorrectionMap(sensor, model, sensor.getWidth(), sensor.getHeight(),
                    sensor.xToMm(0), sensor.yToMm(0));
        }
        final boolean full = frame == FrameMode.FULL;
        final int width = sensor.getWidth();
        final int height = sensor.getHeight();
        // Left, right, top and bottom in mm. FULL widens them to every outline point; FIT narrows
        // each side to the innermost point of its own edge.
        final double[] box = full
                ? new double[] {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE}
                : new double[] {-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE};
        final double[] ideal = new double[2];
        for (int side = 0; side < 4; side++) {
            final boolean vertical = side < 2;
            // Each edge is sampled at every pixel boundary along it.
            for (int k = 0, steps = vertical ? height : width; k <= steps; k++) {
                final double column = vertical ? (side == 0 ? 0 : width) : k;
                final double row = vertical ? k : (side == 2 ? 0 : height);
                model.undistort(sensor.xToMm(column), sensor.yToMm(row), ideal);
                if (full) {
                    box[0] = Math.min(box[0], ideal[0]);
                    box[1] = Math.max(box[1], ideal[0]);
                    box[2] = Math.min(box[2], ideal[1]);
                    box[3] = Math.max(box[3], ideal[1]);
                } else {
                    final double value = ideal[vertical ? 0 : 1];
                    box[side] = side % 2 == 0 ? Math.max(box[side], value) : Math.min(box[side], value);
                }
            }
        }
        final double pitch = sensor.getPixelPitch();
        final double spanX = (box[1] - box[0]) / pitch;
        final double spanY = (box[3] - box[2]) / pitch;
        // FULL rounds up so that the whole outline fits, FIT rounds down so that no pixel leaves it;
        // the grid is centred in the box.
        final int outputWidth = Math.max(1,
                (int) (full ? Math.ceil(spanX - 1e-9) : Math.floor(spanX + 1e-9)));
        final int outputHeight = Math.max(1,
                (int) (full ? Math.ceil(spanY - 1e-9) : Math.floor(spanY + 1e-9)));
        return new CorrectionMap(sensor, model, outputWidth, outputHeight,
                (box[0] + box[1] - outputWidth * pitch) / 2, (box[2] + box[3] - outputHeight * pitch) / 2);
    }

    /** @return the width of the corrected output, in pixels */
    public int getOutputWidth() {
        return outputWidth;
    }

    /** @return the height of the corrected output, in pixels */
    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * Writes into {@code out} the source pixel coordinate (pixel centres at integers) whose value
     * belongs at output pixel ({@code x}, {@code y}).
     */
    public void toSource(final int x, final int y, final double[] out) {
        final double pitch = sensor.getPixelPitch();
        model.distort(originXMm + (x + 0.5) * pitch, originYMm + (y + 0.5) * pitch, out);
        out[0] = sensor.xToPixel(out[0]) - 0.5;
        out[1] = sensor.yToPixel(out[1]) - 0.5;
    }
}
