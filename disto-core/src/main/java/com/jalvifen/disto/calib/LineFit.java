package com.jalvifen.disto.calib;

/**
 * Line in normal form n . p = rho, fitted by total least squares: the principal axis of the
 * points, so perpendicular rather than vertical distances are minimised.
 */
public final class LineFit {

    private final double normalX;   // cos(phi), unit normal
    private final double normalY;   // sin(phi), unit normal
    private final double offset;    // rho = n . p   (signed distance from origin)

    private LineFit(double normalX, double normalY, double offset) {
        this.normalX = normalX;
        this.normalY = normalY;
        this.offset = offset;
    }

    /** @return x-component of the line's unit normal */
    public double getNormalX() {
        return normalX;
    }

    /** @return y-component of the line's unit normal */
    public double getNormalY() {
        return normalY;
    }

    /** @return the line offset rho (signed distance from the origin) */
    public double getOffset() {
        return offset;
    }

    /** @return signed distance of point (x,y) from the line, in same unit as input (normal is unit-length) */
    public double residual(double x, double y) {
        return normalX * x + normalY * y - offset;
    }

    public static LineFit fit(double xs[], double ys[], int count) {
        // Coincident points pass this check. All sums are then 0, atan2(0, 0) is 0, and the fit is
        // a near-horizontal line (normal about (0, 1)) through that point.
        if (count < 2) {
            throw new IllegalArgumentException("A line needs at least 2 points, got " + count);
        }
        double sx = 0;
        double sy = 0;
        for (int i = 0; i < count; i++) {
            sx += xs[i];
            sy += ys[i];
        }
        double cx = sx / count;
        double cy = sy / count;
        double sumXX = 0;
        double sumYY = 0;
        double sumXY = 0;
        for (int i = 0; i < count; i++) {
            double dx = xs[i] - cx;
            double dy = ys[i] - cy;
            sumXX += dx * dx;
            sumYY += dy * dy;
            sumXY += dx * dy;
        }
        // Principal direction of the cloud; normal is perpendicular to it.
        double theta = 0.5 * Math.atan2(2 * sumXY, sumXX - sumYY);
        // Turning the direction by 90 degrees keeps the normal unit length. Example: points on y =
        // x give theta = pi/4 and normal (-0.707, 0.707), so rho = 0.
        double normalX = Math.cos(theta + Math.PI / 2);
        double normalY = Math.sin(theta + Math.PI / 2);
        return new LineFit(normalX, normalY, normalX * cx + normalY * cy);
    }

    /**
     * OutResiduals must hold at least count entries. Its values are signed, in input units.
     */
    public static LineFit fitWithResiduals(double[] xs, double[] ys, int count, double[] outResiduals) {
        LineFit line = fit(xs, ys, count);
        for (int i = 0; i < count; i++) {
            outResiduals[i] = line.residual(xs[i], ys[i]);
        }
        return line;
    }

    @Override
    public String toString() {
        // Phi is recovered from the normal, in (-pi, pi].
        return String.format("LineFit[phi=%.4f rad, rho=%.4f]", Math.atan2(normalY, normalX), offset);
    }

}
