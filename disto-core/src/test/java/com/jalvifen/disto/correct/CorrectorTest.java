/*
 * Exercises the correction path and framing. A zero profile must leave samples untouched even
 * under a shift, and an input smaller than the stated native sensor is refused unless forced. A
 * barrel profile must move an off-centre spot to where the model's undistort predicts. The three
 * framings must size their grids as CorrectionMap promises, and the bundled camera list must load.
 */
package com.jalvifen.disto.correct;

import com.jalvifen.disto.geometry.CorrectionMap;
import com.jalvifen.disto.geometry.DistortionModel;
import com.jalvifen.disto.geometry.FrameMode;
import com.jalvifen.disto.geometry.Rotation;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.resample.RasterImage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CorrectorTest {

    private static final double PITCH = 0.006;
    /** Barrel: a corner 4.3 mm out moves about 2 % inwards. */
    private static final double K1 = -0.001;

    private static LensProfile profile(double k1) {
        LensProfile profile = new LensProfile();
        profile.lens = "test lens";
        profile.radial.k1 = k1;
        return profile;
    }

    private static CorrectionSettings settings(double k1, CorrectionMode shift) {
        return CorrectionSettings.builder().setProfile(profile(k1)).setShift(shift)
                .setPixelPitch(PITCH).build();
    }

    @Test
    void zeroProfileKeepsTheInput() {
        RasterImage input = new RasterImage(64, 48, 3, 16);
        for (int i = 0; i < input.getSamples().length; i++) {
            // Multiplying by 7919 and narrowing to short gives a varied, wrapping pattern, so any
            // moved or blended sample would break the exact comparison below.
            input.getSamples()[i] = (short) (i * 7919);
        }
        // k1 is zero, so the 1.5,-2 mm shift alone must leave every sample as it was.
        CorrectionResult result = Corrector.correct(input, settings(0, new CorrectionMode(1.5, -2)), false);
        assertArrayEquals(input.getSamples(), result.corrected().getSamples());
    }

    @Test
    void croppedExportIsRefusedUnlessForced() {
        RasterImage input = new RasterImage(64, 40, 1, 16);
        CorrectionSettings settings = CorrectionSettings.builder().setProfile(profile(0))
                .setPixelPitch(PITCH).setNativeWidth(1200).setNativeHeight(800).build();
        // A 64 by 40 input against a 1200 by 800 native sensor counts as a cropped export: it
        // throws without force, and with force it runs but warns.
        assertThrows(IllegalArgumentException.class, () -> Corrector.correct(input, settings, false));
        assertTrue(Corrector.correct(input, settings, true).warnings().get(0).contains("--force was given"));
    }

    @Test
    void barrelProfileMovesAPointWhereTheModelSays() {
        // A bright spot off-centre in the distorted frame; the shift puts the axis left of centre.
        RasterImage input = new RasterImage(400, 300, 1, 16);
        double spotX = 330.0;
        double spotY = 60.0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                double d2 = (x - spotX) * (x - spotX) + (y - spotY) * (y - spotY);
                // A Gaussian spot peaking at 60000; at 2 px from its centre the value is 60000·e⁻¹
                // ≈ 22073.
                input.setSample(x, y, 0, (int) Math.round(60000 * Math.exp(-d2 / 4.0)));
            }
        }
        CorrectionMode shift = new CorrectionMode(-0.3, 0.2);
        CorrectionResult result = Corrector.correct(input, settings(-0.1, shift), false);

        SensorGeometry sensor = result.sensor();
        // The spot's centre, in mm on the result's own sensor geometry, goes through undistort and
        // back to pixel centres with the same half-pixel shift that toSource uses.
        double[] ideal = DistortionModel.withRadial(-0.1, 0, 0).undistort(
                sensor.xToMm(spotX + 0.5), sensor.yToMm(spotY + 0.5));
        double expectedX = sensor.xToPixel(ideal[0]) - 0.5;
        double expectedY = sensor.yToPixel(ideal[1]) - 0.5;
        // Guards against a trivial pass: the model must move the spot by more than 2 px.
        assertTrue(Math.abs(expectedX - spotX) > 2, "the test spot should move");

        double sum = 0;
        double sumX = 0;
        double sumY = 0;
        RasterImage out = result.corrected();
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                int v = out.getSample(x, y, 0);
                sum += v;
                sumX += v * x;
                sumY += v * y;
            }
        }
        // The intensity-weighted centroid of the output must land within 0.1 px of the predicted
        // centre, even though resampling spreads the spot's values.
        assertEquals(expectedX, sumX / sum, 0.1);
        assertEquals(expectedY, sumY / sum, 0.1);
    }

    @Test
    void framingOfABarrelCorrection() {
        // The sensor is shifted by 1.0,-0.5 mm, so the outline is not symmetric about the axis.
        SensorGeometry sensor = SensorGeometry.fromCalibration(1200, 800, PITCH, 1.0, -0.5, Rotation.ROT_0);
        DistortionModel barrel = DistortionModel.withRadial(K1, 0, 0);
        CorrectionMap keep = CorrectionMap.create(sensor, barrel, FrameMode.KEEP);
        CorrectionMap fit = CorrectionMap.create(sensor, barrel, FrameMode.FIT);
        CorrectionMap full = CorrectionMap.create(sensor, barrel, FrameMode.FULL);
        assertEquals(1200, keep.getOutputWidth());
        assertEquals(800, keep.getOutputHeight());
        // Barrel undistort spreads the frame outline outwards, so its bounding box (FULL) is
        // larger than the source and the inscribed box (FIT) is smaller.
        assertTrue(full.getOutputWidth() > keep.getOutputWidth() && full.getOutputHeight() > keep.getOutputHeight());
        assertTrue(fit.getOutputWidth() < full.getOutputWidth() && fit.getOutputHeight() < full.getOutputHeight());

        // No FIT output corner reaches outside the source frame (pixel centres, half a pixel in).
        double[] source = new double[2];
        for (int[] corner : corners(fit)) {
            fit.toSource(corner[0], corner[1], source);
            // -0.5 and 1199.5 are the source's outer pixel edges in pixel-centre coordinates.
            assertTrue(source[0] >= -0.5 && source[0] <= 1199.5, "x " + source[0]);
            assertTrue(source[1] >= -0.5 && source[1] <= 799.5, "y " + source[1]);
        }
        // Every input corner lands inside the FULL output: the output pixel that maps back to it is
        // within the output grid.
        for (int[] corner : new int[][] {{0, 0}, {1200, 0}, {0, 800}, {1200, 800}}) {
            double[] ideal = barrel.undistort(sensor.xToMm(corner[0]), sensor.yToMm(corner[1]));
            double[] topLeft = new double[2];
            full.toSource(0, 0, topLeft);
            // The ideal position of output pixel (0,0)'s centre is recovered by undistorting its
            // source point, giving an origin for measuring the corner.
            double[] topLeftIdeal = barrel.undistort(sensor.xToMm(topLeft[0] + 0.5), sensor.yToMm(topLeft[1] + 0.5));
            // The difference in mm over the pitch, plus half a pixel, puts the corner on the
            // output's pixel-edge scale, which runs from 0 to the width.
            double column = (ideal[0] - topLeftIdeal[0]) / PITCH + 0.5;
            double row = (ideal[1] - topLeftIdeal[1]) / PITCH + 0.5;
            assertTrue(column >= 0 && column <= full.getOutputWidth(), "column " + column);
            assertTrue(row >= 0 && row <= full.getOutputHeight(), "row " + row);
        }
    }

    private static int[][] corners(CorrectionMap map) {
        // w and h are the last column and row indices, so the list holds the output's four corner
        // pixels.
        int w = map.getOutputWidth() - 1;
        int h = map.getOutputHeight() - 1;
        return new int[][] {{0, 0}, {w, 0}, {0, h}, {w, h}};
    }

    @Test
    void factoryCamerasAreListedAndFound() {
        CameraDatabase factory = CameraDatabase.loadBundled();
        assertEquals(5, factory.getCameras().size());
        CameraDatabase.Camera gfx = factory.findCamera("FUJIFILM", "GFX100S").orElseThrow();
        // The pitch must equal the 43.8 mm sensor width over 11648 pixels, about 0.00376 mm.
        assertEquals(43.8 / 11648, gfx.pixelPitchMm, 1e-9);
    }
}
