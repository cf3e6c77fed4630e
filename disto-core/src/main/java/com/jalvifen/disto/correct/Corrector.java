/*
 * Corrects lens distortion in one image. It checks the image shape against the native sensor,
 * derives an effective pixel pitch, and builds sensor geometry from the settings' shift and
 * rotation. Warnings gathered along the way cover a forced shape mismatch, 8-bit input and a frame
 * wider than the calibrated image circle. The image is then resampled through a correction map
 * made from the geometry and the profile's distortion model. The result carries the output image,
 * the derived values, the warnings and the time taken in milliseconds.
 */
package com.jalvifen.disto.correct;

import com.jalvifen.disto.geometry.CorrectionMap;
import com.jalvifen.disto.geometry.DistortionModel;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.resample.RasterImage;
import com.jalvifen.disto.resample.Resampler;

import java.util.ArrayList;
import java.util.List;

public final class Corrector {

    private static final double ASPECT_TOLERANCE = 0.002; // relative, ~0.2%

    private Corrector() {
    }

    public static CorrectionResult correct(RasterImage input, CorrectionSettings settings, boolean force) {
        long startNanos = System.nanoTime();
        List<String> warnings = new ArrayList<>();
        int width = input.getWidth();
        int height = input.getHeight();
        // An unforced mismatch throws here, before any geometry or resampling work starts.
        String shapeWarning = checkAspectRatio(width, height, settings.getNativeWidth(),
                settings.getNativeHeight(), settings.getRotation().swapsAxes(), force);
        if (shapeWarning != null) {
            warnings.add(shapeWarning);
        }
        // Effective pitch scales by the same factor as the image relative to the native sensor width.
        int nativeAlong = settings.getRotation().swapsAxes()
                ? settings.getNativeHeight() : settings.getNativeWidth();
        // Example: a native width of 6000 and an image 3000 wide give a scale of 0.5, so a pitch
        // of 0.004 mm becomes 0.008 mm. With a 90-degree-style rotation the native height is the
        // extent along the image width.
        double geometryScale = nativeAlong > 0 ? (double) width / nativeAlong : 1.0;
        // A width of 0 makes the scale 0, so the native pitch is used unchanged.
        double effectivePixelPitch = settings.getPixelPitch() / (geometryScale > 0 ? geometryScale : 1.0);
        if (input.getBitDepth() == 8) {
            warnings.add("Input is 8-bit; correcting in 8 bits will show banding in smooth gradients. Re-export at 16 bits where possible.");
        }
        SensorGeometry sensor = SensorGeometry.fromCalibration(
                width, height, effectivePixelPitch,
                settings.getShift().getOffsetX(), settings.getShift().getOffsetY(),
                settings.getRotation());
        double diagonalMm = sensor.diagonalExtentMm();
        Double calibratedIcRadiusMm = settings.getProfile().calibratedIcRadiusMm;
        // The image-circle warning is given only when the profile has a calibrated radius.
        if (calibratedIcRadiusMm != null && diagonalMm > calibratedIcRadiusMm) {
            warnings.add(String.format(
                    "This frame reaches %.1f mm from the optical axis but the profile is only calibrated to %.1f mm; correction near the corners is extrapolated.",
                    diagonalMm, calibratedIcRadiusMm));
        }
        DistortionModel distortionModel = settings.getProfile().toDistortionModel();
        RasterImage corrected = new Resampler(settings.getInterpolation(), settings.getThreads()).resample(
                input, CorrectionMap.create(sensor, distortionModel, settings.getFrame()));
        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
        return new CorrectionResult(corrected, sensor, effectivePixelPitch, geometryScale,
                diagonalMm, warnings, elapsedMs);
    }

    /**
     * Returns null when the shape matches or the native size is unknown. On a mismatch it throws
     * unless force is set, in which case it returns a warning.
     */
    public static String checkAspectRatio(int width, int height, int nativeWidth, int nativeHeight,
            boolean swapAxes, boolean force) {
        if (nativeWidth <= 0 || nativeHeight <= 0) {
            return null;
        }
        // When axes are swapped the native ratio is inverted. A 6000x4000 sensor gives 0.6667,
        // which matches a 4000x6000 image.
        double nativeRatio = swapAxes
                ? (double) nativeHeight / nativeWidth : (double) nativeWidth / nativeHeight;
        double actualRatio = (double) width / height;
        // The difference is taken relative to the native ratio, so the tolerance does not depend
        // on orientation or scale.
        if (Math.abs(actualRatio - nativeRatio) / nativeRatio <= ASPECT_TOLERANCE) {
            return null;
        }
        String message = String.format(
                "Image is %dx%d (ratio %.4f) but the sensor's native ratio is %.4f. The export looks cropped, which invalidates the optical-axis position.",
                width, height, actualRatio, nativeRatio);
        if (!force) {
            throw new IllegalArgumentException(message + " Re-export uncropped, or pass --force.");
        }
        return message + " Continuing because --force was given.";
    }

}
