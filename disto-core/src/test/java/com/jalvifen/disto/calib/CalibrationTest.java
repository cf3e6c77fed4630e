/*
 * Checks calibration end to end. SceneRenderer draws lines through a known radial model on a 1200
 * by 800 sensor at three lens shifts, and each frame must give more than ten edges. The fit must
 * then recover k1 within 5 % with a small residual. A featureless frame must give no edges, and
 * fitting with nothing added throws.
 */
package com.jalvifen.disto.calib;

import com.jalvifen.disto.geometry.DistortionModel;
import com.jalvifen.disto.geometry.Rotation;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.resample.RasterImage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CalibrationTest {

    private static final double PITCH = 0.006;
    /**
     * Lens shifts in mm, one rendered frame per pair; the first is unshifted.
     */
    private static final double[][] SHIFTS = {{0, 0}, {3, -1}, {-3, 2}};

    private static Calibration calibrate(DistortionModel truth) {
        Calibration calibration = new Calibration();
        for (double[] shift : SHIFTS) {
            SensorGeometry geometry = SensorGeometry.fromCalibration(1200, 800, PITCH, shift[0], shift[1],
                    Rotation.ROT_0);
            assertTrue(calibration.addFrame(SceneRenderer.render(geometry, truth), geometry) > 10);
        }
        return calibration;
    }

    @Test
    void recoversABarrelModel() {
        double k1 = -3e-4;
        Calibration.Result result = calibrate(DistortionModel.withRadial(k1, 0, 0)).fit(true, false, false);
        assertEquals(k1, result.model().getK1(), Math.abs(k1) * 0.05, result.model().toString());
        assertTrue(result.rmsPx() < 0.3, "rms " + result.rmsPx());
        // With a half-frame of 3.6 by 2.4 mm and a shift of magnitude 3,2, the farthest corner
        // lies about sqrt(6.6² + 4.4²) ≈ 7.93 mm from the axis, which these bounds bracket.
        assertTrue(result.maxRadiusMm() > 7 && result.maxRadiusMm() < 8.2, "radius " + result.maxRadiusMm());
        assertEquals(2, result.residualByRadiusMm().size());
    }

    @Test
    void frameWithoutEdgesGivesNone() {
        RasterImage flat = new RasterImage(300, 200, 3, 8);
        java.util.Arrays.fill(flat.getSamples(), (short) 128);
        Calibration calibration = new Calibration();
        assertEquals(0, calibration.addFrame(flat,
                SensorGeometry.fromCalibration(300, 200, PITCH, 0, 0, Rotation.ROT_0)));
        assertThrows(IllegalStateException.class, () -> calibration.fit(true, false, false));
    }
}
