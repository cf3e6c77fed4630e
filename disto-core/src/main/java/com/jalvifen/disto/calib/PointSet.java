package com.jalvifen.disto.calib;

import com.jalvifen.disto.geometry.SensorGeometry;

/**
 * A set of points held as parallel X/Y coordinate arrays, together with an image size.
 * {@link #mapPoints} builds one from pixel coordinates through a {@link SensorGeometry}.
 */
public final class PointSet {

    private final double[] xs;
    private final double[] ys;
    private final int imageSize;

    /**
     * @param xs        X coordinates, one per point
     * @param ys        Y coordinates, one per point
     * @param imageSize image size in pixels carried with the points
     */
    public PointSet(double[] xs, double[] ys, int imageSize) {
        // Both arrays are stored as given, not copied, and the getters hand back these same
        // arrays, so later writes by either side show up in this set.
        if (xs.length != ys.length) {
            throw new IllegalArgumentException("Coordinate arrays must match in length");
        }
        this.xs = xs;
        this.ys = ys;
        this.imageSize = imageSize;
    }

    /** @return X coordinates */
    public double[] getXs() {
        return xs;
    }

    /** @return Y coordinates */
    public double[] getYs() {
        return ys;
    }

    /** @return the number of points in this set */
    public int getCount() {
        return xs.length;
    }

    /** @return the image size in pixels */
    public int getImageSize() {
        return imageSize;
    }

    /**
     * Mean distance from origin across all points.
     */
    public double meanRadius() {
        double sum = 0;
        for (int i = 0; i < xs.length; i++) {
            sum += Math.hypot(xs[i], ys[i]);
        }
        // An empty set divides 0 by 0, giving NaN.
        return sum / xs.length;
    }

    /**
     * Spatial extent of the point cloud: the diagonal of its bounding box.
     */
    public double diagonal() {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < xs.length; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        // A single point gives 0; an empty set leaves the bounds infinite, and Math.hypot of an
        // infinity returns Infinity.
        return Math.hypot(maxX - minX, maxY - minY);
    }

    /**
     * Maps the first {@code count} pixel coordinates through the given {@link SensorGeometry}.
     */
    public static PointSet mapPoints(double[] xs, double[] ys, int count, SensorGeometry geometry, int imageSize) {
        // Count must not exceed either input length. ImageSize is carried through unchanged, not
        // mapped.
        double[] mappedX = new double[count];
        double[] mappedY = new double[count];
        for (int i = 0; i < count; i++) {
            mappedX[i] = geometry.xToMm(xs[i]);
            mappedY[i] = geometry.yToMm(ys[i]);
        }
        return new PointSet(mappedX, mappedY, imageSize);
    }

}
