package com.jalvifen.disto.calib;

import com.jalvifen.disto.geometry.DistortionModel;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.resample.RasterImage;

/**
 * Test helper: renders what a camera sees of parallel straight dark lines on a light ground, fixed to
 * the lens, through a known distortion model.
 */
public final class SceneRenderer {

    /** Distance between the lines, in mm. */
    public static final double SPACING_MM = 0.45;
    private static final double HALF_WIDTH_MM = 0.015;
    /** The lines are turned a little so that they are not along the pixel rows. */
    private static final double ANGLE = Math.toRadians(7);

    private SceneRenderer() {
    }

    /** A 16-bit greyscale frame of the lines, as the sensor of {@code geometry} sees it. */
    public static RasterImage render(SensorGeometry geometry, DistortionModel model) {
        RasterImage image = new RasterImage(geometry.getWidth(), geometry.getHeight(), 1, 16);
        double pitch = geometry.getPixelPitch();
        double cos = Math.cos(ANGLE);
        double sin = Math.sin(ANGLE);
        double[] ideal = new double[2];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                model.undistort(geometry.xToMm(x + 0.5), geometry.yToMm(y + 0.5), ideal);
                double dark = coverage(-sin * ideal[0] + cos * ideal[1], pitch);
                image.setSample(x, y, 0, (int) Math.round(65535 * (0.9 - 0.8 * dark)));
            }
        }
        return image;
    }

    /** How much of a pixel around {@code position} the nearest line covers, across it. */
    private static double coverage(double position, double pitch) {
        double distance = Math.abs(position - Math.rint(position / SPACING_MM) * SPACING_MM);
        return Math.max(0, Math.min(1, (HALF_WIDTH_MM - distance) / pitch + 0.5));
    }
}
