package com.jalvifen.disto.geometry;

/**
 * A radial (and optional tangential) lens distortion model, Brown-Conrady style, expressed in
 * millimetres from the optical centre.
 *
 * <p>The forward model maps an ideal (undistorted) point to where it lands on the real, distorted
 * sensor:
 * <pre>
 *     r2      = x*x + y*y
 *     radial  = 1 + k1*r2 + k2*r2*r2 + k3*r2*r2*r2
 *     xd      = x*radial + p1*(r2 + 2*x*x) + 2*p2*x*y
 *     yd      = y*radial + 2*p1*x*y + p2*(r2 + 2*y*y)
 * </pre>
 *
 * <p>Converting a real (distorted) point back to an ideal one has no closed form, so it is solved
 * numerically with a fixed-point iteration.
 *
 * <p>This class is immutable; the {@link #undistort(double, double, double[])} overload writes
 * into a caller-supplied scratch pair so it allocates nothing.
 */
public final class DistortionModel {

    /** The identity model: both directions return their input unchanged. */
    public static final DistortionModel IDENTITY = new DistortionModel(0, 0, 0, 0, 0);

    private final double k1;
    private final double k2;
    private final double k3;
    private final double p1;
    private final double p2;

    /**
     * No coefficient is checked here. The identity shortcut in undistort needs exact zeros, so a
     * tiny nonzero value takes the iterative path.
     */
    public DistortionModel(final double k1, final double k2, final double k3, final double p1, final double p2) {
        this.k1 = k1;
        this.k2 = k2;
        this.k3 = k3;
        this.p1 = p1;
        this.p2 = p2;
    }

    /** A purely radial model (no tangential terms). */
    public static DistortionModel withRadial(final double k1, final double k2, final double k3) {
        return new DistortionModel(k1, k2, k3, 0, 0);
    }

    // The iteration below is fixed-point on the *forward* model, so it is not guaranteed to
    // converge for every input. The caps keep a pathological input from spinning; non-convergence
    // then yields a finite, wrong point instead of a hang.
    private static final double CONVERGENCE_TOLERANCE = 1e-9;
    /**
     * Each pass costs one radial evaluation, so the inverse does at most 20 of them per point.
     */
    private static final int MAX_ITERATIONS = 20;

    public double getK1() {
        return k1;
    }

    public double getK2() {
        return k2;
    }

    public double getK3() {
        return k3;
    }

    public double getP1() {
        return p1;
    }

    public double getP2() {
        return p2;
    }

    /** Whether this model has any tangential (decentering) terms. */
    public boolean hasTangential() {
        return p1 != 0.0 || p2 != 0.0;
    }

    /** Whether all five coefficients are zero, so that both directions return their input. */
    public boolean isIdentity() {
        return k1 == 0.0 && k2 == 0.0 && k3 == 0.0 && p1 == 0.0 && p2 == 0.0;
    }

    /** The radial factor {@code 1 + k1*r2 + k2*r2^2 + k3*r2^3} for a given squared radius. */
    public double radialScale(final double r2) {
        // This is the polynomial in Horner form, one multiply per term. With k1 = 0.1, k2 = k3 = 0
        // and r2 = 2 the factor is 1.2.
        return 1.0 + r2 * (k1 + r2 * (k2 + r2 * k3));
    }

    /** Forward model: ideal point {@code (x, y)} to its distorted position, written into
     *  {@code out}. */
    public double[] distort(final double x, final double y, final double[] out) {
        final double r2 = x * x + y * y;
        final double scale = radialScale(r2);
        double xd = x * scale;
        double yd = y * scale;
        // Skipping the tangential terms when both are zero gives the same result with fewer
        // operations.
        if (p1 != 0.0 || p2 != 0.0) {
            final double xy = x * y;
            xd += p1 * (r2 + 2 * x * x) + 2 * p2 * xy;
            yd += 2 * p1 * xy + p2 * (r2 + 2 * y * y);
        }
        out[0] = xd;
        out[1] = yd;
        return out;
    }

    /** Forward model, allocating overload. */
    public double[] distort(final double x, final double y) {
        return distort(x, y, new double[2]);
    }

    /**
     * Inverse model: the ideal point whose {@linkplain #distort distorted} image is
     * {@code (dx, dy)}, written into {@code out}.
     *
     * <p>Allocates nothing. When all coefficients are zero the inputs are returned unchanged.
     */
    public double[] undistort(final double dx, final double dy, final double[] out) {
        // The loop would return the input after one pass here anyway; this shortcut only saves
        // that pass.
        if (isIdentity()) {
            out[0] = dx;
            out[1] = dy;
            return out;
        }

        // Fixed-point iteration for dx = x * radial(r2) + tangential(x,y):
        //     x <- (dx - tangentialX(x,y)) / radial(r2)
        //     y <- (dy - tangentialY(x,y)) / radial(r2)
        // It stops once a step moves the point by less than the tolerance, at the iteration cap,
        // or when the radial factor is no longer positive.
        double x = dx;
        double y = dy;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            final double r2 = x * x + y * y;
            final double scale = radialScale(r2);
            // A zero factor would divide by zero and a negative one would flip the point through
            // the centre, so the last estimate is kept instead.
            if (scale <= 0.0) {
                break;
            }
            double xt = 0.0;
            double yt = 0.0;
            if (p1 != 0.0 || p2 != 0.0) {
                final double xy = x * y;
                xt = p1 * (r2 + 2 * x * x) + 2 * p2 * xy;
                yt = 2 * p1 * xy + p2 * (r2 + 2 * y * y);
            }
            final double nx = (dx - xt) / scale;
            final double ny = (dy - yt) / scale;
            // The step size is the sum of the absolute moves in x and y, in the same millimetres
            // as the input.
            final double change = Math.abs(nx - x) + Math.abs(ny - y);
            x = nx;
            y = ny;
            // The test comes after the update, so the returned point is always the newest
            // estimate.
            if (change < CONVERGENCE_TOLERANCE) {
                break;
            }
        }
        out[0] = x;
        out[1] = y;
        return out;
    }

    /** Inverse model, allocating overload. */
    public double[] undistort(final double dx, final double dy) {
        return undistort(dx, dy, new double[2]);
    }

    @Override
    public String toString() {
        return String.format(
                "DistortionModel[k1=%.6g, k2=%.6g, k3=%.6g, p1=%.6g, p2=%.6g]", k1, k2, k3, p1, p2);
    }
}
