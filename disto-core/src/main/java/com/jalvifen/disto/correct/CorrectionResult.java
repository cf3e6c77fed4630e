package com.jalvifen.disto.correct;

import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.resample.RasterImage;

import java.util.List;

/**
 * What {@link Corrector#correct} gives back: the corrected raster, the frame geometry it used, the
 * pitch of the file's pixels and its scale against the native sensor, the frame's corner radius,
 * any warnings, and the time taken.
 */
public record CorrectionResult(RasterImage corrected, SensorGeometry sensor, double effectivePixelPitch,
                               double geometryScale, double diagonalMm, List<String> warnings,
                               long elapsedMs) {
}
