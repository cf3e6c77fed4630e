package com.jalvifen.disto.calib;

import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.resample.RasterImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the straight edges of one frame: thin, sub-pixel edge points from the luminance gradient,
 * linked into edges of a consistent direction, each kept as a {@link PointSet} in sensor
 * millimetres.
 */
final class EdgeFinder {

    /** The light blur before the gradient, in pixels. */
    static final double BLUR_SIGMA = 1.0;
    /** The shortest edge kept, in pixels. */
    static final int MIN_LENGTH_PX = 50;
    /** The longest edges of a frame that are kept. */
    static final int MAX_EDGES = 300;
    /** The points an edge is thinned to, evenly, when it has more. */
    static final int MAX_POINTS = 200;
    /** A gradient below this (full scale per pixel) is never an edge, whatever the frame holds. */
    static final float MIN_GRADIENT = 0.01f;
    /** Neighbouring edge points join when their gradient directions differ by less than 25 degrees. */
    static final double MIN_DIRECTION_COS = Math.cos(Math.toRadians(25));
    /** An edge bends by at most this part of its length and still counts as a (distorted) line. */
    static final double MAX_SAGITTA = 1.0 / 25;

    private EdgeFinder() {
    }

    static List<PointSet> findEdges(RasterImage image, SensorGeometry geometry) {
        Raster luminance = Raster.fromLuminance(image).blur(BLUR_SIGMA);
        int width = luminance.getWidth();
        int height = luminance.getHeight();
        float[] gx = new float[width * height];
        float[] gy = new float[width * height];
        float[] magnitude = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                gx[i] = (luminance.getClamped(x + 1, y) - luminance.getClamped(x - 1, y)) / 2;
                gy[i] = (luminance.getClamped(x, y + 1) - luminance.getClamped(x, y - 1)) / 2;
                magnitude[i] = (float) Math.hypot(gx[i], gy[i]);
            }
        }
        float threshold = threshold(magnitude);

        // Thinning: a point is kept where its magnitude peaks along the gradient, and placed at the
        // vertex of the parabola through it and its two neighbours along that direction.
        double[] edgeX = new double[width * height];
        double[] edgeY = new double[width * height];
        boolean[] isEdge = new boolean[width * height];
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                float m = magnitude[i];
                if (m < threshold) {
                    continue;
                }
                int dx = (int) Math.round(gx[i] / m);
                int dy = (int) Math.round(gy[i] / m);
                float before = magnitude[i - dy * width - dx];
                float after = magnitude[i + dy * width + dx];
                if (m < before || m <= after) {
                    continue;
                }
                double curvature = before - 2.0 * m + after;
                double offset = curvature < 0 ? (before - after) / (2 * curvature) : 0;
                edgeX[i] = x + offset * dx;
                edgeY[i] = y + offset * dy;
                isEdge[i] = true;
            }
        }

        // Linking: connected points whose gradient directions agree.
        List<int[]> chains = new ArrayList<>();
        List<Double> lengths = new ArrayList<>();
        boolean[] visited = new boolean[width * height];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int seed = 0; seed < isEdge.length; seed++) {
            if (!isEdge[seed] || visited[seed]) {
                continue;
            }
            List<Integer> chain = new ArrayList<>();
            visited[seed] = true;
            queue.add(seed);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                chain.add(i);
                int x = i % width;
                int y = i / width;
                for (int ny = y - 1; ny <= y + 1; ny++) {
                    for (int nx = x - 1; nx <= x + 1; nx++) {
                        int j = ny * width + nx;
                        if (nx < 0 || ny < 0 || nx >= width || ny >= height || !isEdge[j] || visited[j]) {
                            continue;
                        }
                        double cos = (gx[i] * gx[j] + gy[i] * gy[j]) / (magnitude[i] * magnitude[j]);
                        if (cos >= MIN_DIRECTION_COS) {
                            visited[j] = true;
                            queue.add(j);
                        }
                    }
                }
            }
            if (chain.size() < MIN_LENGTH_PX) {
                continue;
            }
            int[] points = chain.stream().mapToInt(Integer::intValue).toArray();
            double length = lineLength(points, edgeX, edgeY);
            if (length >= MIN_LENGTH_PX) {
                chains.add(points);
                lengths.add(length);
            }
        }

        // The longest edges first, up to the cap; each thinned evenly to at most MAX_POINTS points,
        // at pixel-edge coordinates (a pixel's centre is half a pixel in).
        int[] order = RadixSort.sortIndices(lengths.stream().mapToDouble(Double::doubleValue).toArray());
        List<PointSet> edges = new ArrayList<>();
        for (int k = 0; k < order.length && k < MAX_EDGES; k++) {
            int[] points = chains.get(order[k]);
            int count = Math.min(points.length, MAX_POINTS);
            double[] xs = new double[count];
            double[] ys = new double[count];
            for (int n = 0; n < count; n++) {
                int i = points[(int) ((long) n * points.length / count)];
                xs[n] = edgeX[i] + 0.5;
                ys[n] = edgeY[i] + 0.5;
            }
            edges.add(PointSet.mapPoints(xs, ys, count, geometry, Math.max(width, height)));
        }
        return edges;
    }

    /**
     * The gradient an edge point needs: a fifth of the strong edges' gradient (the 99.5th
     * percentile), well above the noise (the median), and never below {@link #MIN_GRADIENT}.
     */
    private static float threshold(float[] magnitude) {
        long positive = 0;
        for (float m : magnitude) {
            if (m > 0) {
                positive++;
            }
        }
        if (positive == 0) {
            return Float.MAX_VALUE;
        }
        float strong = RadixSort.selectFloat(magnitude, Math.min(positive - 1, (long) (positive * 0.995)));
        float median = RadixSort.selectFloat(magnitude, positive / 2);
        return Math.max(MIN_GRADIENT, Math.max(strong / 5, 3 * median));
    }

    /**
     * The length of a chain along its fitted line, or 0 when the chain bends too far from that line
     * to be a line.
     */
    private static double lineLength(int[] points, double[] edgeX, double[] edgeY) {
        int n = points.length;
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int k = 0; k < n; k++) {
            xs[k] = edgeX[points[k]];
            ys[k] = edgeY[points[k]];
        }
        double[] residuals = new double[n];
        LineFit line = LineFit.fitWithResiduals(xs, ys, n, residuals);
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        double worst = 0;
        for (int k = 0; k < n; k++) {
            // Position along the line: the normal turned by 90 degrees.
            double along = -line.getNormalY() * xs[k] + line.getNormalX() * ys[k];
            min = Math.min(min, along);
            max = Math.max(max, along);
            worst = Math.max(worst, Math.abs(residuals[k]));
        }
        double length = max - min;
        return worst <= Math.max(2.0, length * MAX_SAGITTA) ? length : 0;
    }
}
