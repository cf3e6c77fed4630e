package com.jalvifen.disto.gui;

import com.jalvifen.disto.geometry.DistortionModel;
import com.jalvifen.disto.profile.LensProfile;

/**
 * The {@link DistortionModel} a map view draws, with the radius that gives it a draw size
 * ({@code icRadiusMm}, 35 mm until a profile supplies its calibrated value) and
 * the profile's pixel pitch and lens name. The shift helpers return micrometres
 * for positions given in millimetres.
 */
final class LensModel {

    /**
     * The draw radius in mm until a profile's calibrated value replaces it.
     */
    static final double DEFAULT_RADIUS_MM = 35.0;

    private final DistortionModel distortion;
    private final double radiusMm;
    private final boolean calibrated;
    private final Double pixelPitchMm;
    private final String lens;

    private LensModel(DistortionModel distortion, double radiusMm, boolean calibrated, Double pixelPitchMm, String lens) {
        this.distortion = distortion;
        this.radiusMm = radiusMm;
        this.calibrated = calibrated;
        this.pixelPitchMm = pixelPitchMm;
        this.lens = lens;
    }

    static LensModel fromProfile(LensProfile profile) {
        Double radius = profile.calibratedIcRadiusMm;
        // A null, zero or negative calibrated radius falls back to DEFAULT_RADIUS_MM and counts as
        // not calibrated.
        boolean calibrated = radius != null && radius > 0;
        Double pitch = profile.calibration != null ? profile.calibration.pixelPitchMm : null;
        // A pitch that is not positive is stored as null, meaning unknown.
        return new LensModel(profile.toDistortionModel(),
                calibrated ? radius : DEFAULT_RADIUS_MM, calibrated,
                pitch != null && pitch > 0 ? pitch : null,
                profile.lens);
    }

    /**
     * Whether there is geometry worth drawing: a non-identity fit.
     */
    boolean hasDistortion() {
        return !distortion.isIdentity();
    }

    double getRadiusMm() {
        return radiusMm;
    }

    /**
     * Whether the draw size comes from a profile's calibrated value rather than the default.
     */
    boolean isCalibrated() {
        return calibrated;
    }

    /**
     * The calibrated pixel pitch in mm, or {@code null} when unknown.
     */
    Double getPixelPitchMm() {
        return pixelPitchMm;
    }

    String getLens() {
        return lens;
    }

    /**
     * Signed radial shift in micrometres at image radius {@code r} (mm) along the positive x axis.
     */
    double radialShift(double r) {
        return radialComponent(r, 0.0);
    }

    /**
     * Signed radial-direction component at (x, y): push outward (pincushion)
     * positive, pull inward (barrel) negative (in micrometres).
     */
    double radialComponent(double x, double y) {
        double r = Math.hypot(x, y);
        // At the centre the radial direction is undefined, so 0 is returned rather than dividing
        // by zero.
        if (r == 0) return 0;
        double[] out = distortion.distort(x, y);
        // The displacement, in mm, is projected on the unit vector (x, y)/r and then scaled to µm.
        // For example, (10, 0) moved to (10.02, 0) gives +20 µm.
        return ((out[0] - x) * x + (out[1] - y) * y) / r * 1000.0;
    }

    /**
     * Signed tangential (swirl) displacement at (x, y) in micrometres: positive
     * counter-clockwise. Zero for a purely radial distortion.
     */
    double tangentialComponent(double x, double y) {
        double r = Math.hypot(x, y);
        if (r == 0) return 0;
        double[] out = distortion.distort(x, y);
        // This is the cross product of position and displacement over r. For example, (10, 0)
        // moved to (10, 0.01) gives +10 µm, which is counter-clockwise.
        return ((out[1] - y) * x - (out[0] - x) * y) / r * 1000.0;
    }

    /**
     * Signed relative radial shift at (x, y), in percent of the radius (negative
     * = barrel, positive = pincushion): the per-pixel form of the same curve.
     */
    double relativeDistortion(double x, double y) {
        double r = Math.hypot(x, y);
        // For example, +20 µm at r = 10 mm gives 20 / 10000 x 100 = 0.2 %.
        return r == 0 ? 0 : radialComponent(x, y) / (r * 1000.0) * 100.0;
    }
}
