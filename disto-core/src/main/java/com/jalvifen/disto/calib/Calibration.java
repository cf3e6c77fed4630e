package com.jalvifen.disto.calib;

import com.jalvifen.disto.geometry.DistortionModel;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.resample.RasterImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits a {@link DistortionModel} to the straight edges of frames shot at different shifts: the
 * coefficients that make every edge straight once its points are undistorted.
 *
 * <p>Frames are added one by one, each with its own {@link SensorGeometry}; {@link #fit} then
 * minimises the edges' residuals from their fitted lines, in pixels of their frame, with
 * Levenberg-Marquardt and a numerical Jacobian. Outlier edges are dropped once and the fit run
 * again.
 */
public final class Calibration {

    /** Width of the rings of the residual-by-radius table, in mm. */
    static final double RING_MM = 5.0;
    /** An edge whose RMS is this many times the median edge RMS is an outlier... */
    static final double OUTLIER_FACTOR = 4.0;
    /** ...unless it is within this many pixels. */
    static final double OUTLIER_FLOOR_PX = 0.1;
    private static final int MAX_ITERATIONS = 100;

    /** The edges found so far, in sensor mm, and the pitch of the frame each came from. */
    private final List<PointSet> edges = new ArrayList<>();
    private final List<Double> pitches = new ArrayList<>();

    /**
     * Finds the straight edges of one frame and keeps them for the fit.
     *
     * @return the number of edges found in this frame
     */
    public int addFrame(RasterImage image, SensorGeometry geometry) {
        List<PointSet> found = EdgeFinder.findEdges(image, geometry);
        for (PointSet edge : found) {
            edges.add(edge);
            pitches.add(geometry.getPixelPitch());
        }
        return found.size();
    }

    /** @return the number of edges found in all frames so far */
    public int getEdgeCount() {
        return edges.size();
    }

    /**
     * The fitted model and what it achieved.
     *
     * @param model              the coefficients
     * @param rmsPx              the RMS residual of the used edges, in pixels
     * @param edgesUsed          the edges left after dropping outliers
     * @param maxRadiusMm        the largest distance from the optical axis the used edges reach
     * @param residualByRadiusMm rows [inner mm, outer mm, RMS px] for the rings that hold points
     */
    public record Result(DistortionModel model, double rmsPx, int edgesUsed, double maxRadiusMm,
                         List<double[]> residualByRadiusMm) {
    }

    /**
     * Fits k1, and k2, k3 and the tangential p1 and p2 as asked.
     *
     * @throws IllegalStateException when no edge has been found
     */
    public Result fit(boolean fitK2, boolean fitK3, boolean fitTangential) {
        if (edges.isEmpty()) {
            throw new IllegalStateException("No straight edges were found, so there is nothing to fit");
        }
        List<Integer> active = new ArrayList<>(List.of(0));
        if (fitK2) {
            active.add(1);
        }
        if (fitK3) {
            active.add(2);
        }
        if (fitTangential) {
            active.add(3);
            active.add(4);
        }
        double radius = 0;
        for (PointSet edge : edges) {
            for (int i = 0; i < edge.getCount(); i++) {
                radius = Math.max(radius, Math.hypot(edge.getXs()[i], edge.getYs()[i]));
            }
        }
        List<Integer> used = new ArrayList<>();
        for (int e = 0; e < edges.size(); e++) {
            used.add(e);
        }
        double[] params = minimise(used, active, radius, new double[5]);

        // Drop the outlier edges once, then fit again from where the first fit ended.
        double[] edgeRms = edgeRms(used, model(params, radius));
        double median = RadixSort.selectDouble(edgeRms, edgeRms.length / 2);
        double limit = Math.max(OUTLIER_FACTOR * median, OUTLIER_FLOOR_PX);
        List<Integer> kept = new ArrayList<>();
        for (int k = 0; k < used.size(); k++) {
            if (edgeRms[k] <= limit) {
                kept.add(used.get(k));
            }
        }
        if (kept.size() < used.size()) {
            params = minimise(kept, active, radius, params);
        }
        return summarise(kept, model(params, radius));
    }

    /**
     * The model from the scaled parameters: each coefficient is scaled by the power of the largest
     * radius its term carries, so that all parameters are of a size.
     */
    private static DistortionModel model(double[] params, double radius) {
        double r2 = radius * radius;
        return new DistortionModel(params[0] / r2, params[1] / (r2 * r2), params[2] / (r2 * r2 * r2),
                params[3] / radius, params[4] / radius);
    }

    /** Levenberg-Marquardt over the active parameters, from the given start. */
    private double[] minimise(List<Integer> used, List<Integer> active, double radius, double[] start) {
        int p = active.size();
        double[] params = start.clone();
        double[] residuals = residuals(used, model(params, radius));
        double cost = sumOfSquares(residuals);
        double lambda = 1e-3;
        double step = 1e-6;
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            double[][] jacobian = new double[p][];
            for (int j = 0; j < p; j++) {
                double[] moved = params.clone();
                moved[active.get(j)] += step;
                double[] shifted = residuals(used, model(moved, radius));
                for (int n = 0; n < shifted.length; n++) {
                    shifted[n] = (shifted[n] - residuals[n]) / step;
                }
                jacobian[j] = shifted;
            }
            double[][] normal = new double[p][p];
            double[] gradient = new double[p];
            for (int a = 0; a < p; a++) {
                for (int b = 0; b < p; b++) {
                    normal[a][b] = dot(jacobian[a], jacobian[b]);
                }
                gradient[a] = -dot(jacobian[a], residuals);
            }
            boolean improved = false;
            while (lambda < 1e12) {
                double[][] damped = new double[p][];
                for (int a = 0; a < p; a++) {
                    damped[a] = normal[a].clone();
                    damped[a][a] += lambda * Math.max(normal[a][a], 1e-12);
                }
                double[] delta = solve(damped, gradient.clone());
                double[] candidate = params.clone();
                for (int a = 0; a < p; a++) {
                    candidate[active.get(a)] += delta[a];
                }
                double[] candidateResiduals = residuals(used, model(candidate, radius));
                double candidateCost = sumOfSquares(candidateResiduals);
                if (candidateCost < cost) {
                    improved = cost - candidateCost > 1e-12 * cost;
                    params = candidate;
                    residuals = candidateResiduals;
                    cost = candidateCost;
                    lambda = Math.max(lambda / 10, 1e-12);
                    break;
                }
                lambda *= 10;
            }
            if (!improved) {
                break;
            }
        }
        return params;
    }

    /**
     * Every point's distance from its edge's line, once undistorted, in pixels of its frame. The
     * distance is scaled back by how much the undistortion enlarged the edge, so that a model cannot
     * shrink the residuals by shrinking the frame.
     */
    private double[] residuals(List<Integer> used, DistortionModel model) {
        int total = 0;
        for (int e : used) {
            total += edges.get(e).getCount();
        }
        double[] out = new double[total];
        int offset = 0;
        double[] point = new double[2];
        for (int e : used) {
            PointSet edge = edges.get(e);
            int n = edge.getCount();
            double[] xs = new double[n];
            double[] ys = new double[n];
            for (int i = 0; i < n; i++) {
                model.undistort(edge.getXs()[i], edge.getYs()[i], point);
                xs[i] = point[0];
                ys[i] = point[1];
            }
            double[] edgeResiduals = new double[n];
            LineFit.fitWithResiduals(xs, ys, n, edgeResiduals);
            double scale = edge.diagonal() / new PointSet(xs, ys, edge.getImageSize()).diagonal() / pitches.get(e);
            for (int i = 0; i < n; i++) {
                out[offset + i] = edgeResiduals[i] * scale;
            }
            offset += n;
        }
        return out;
    }

    /** The RMS residual of each used edge, in pixels, in the order of {@code used}. */
    private double[] edgeRms(List<Integer> used, DistortionModel model) {
        double[] residuals = residuals(used, model);
        double[] rms = new double[used.size()];
        int offset = 0;
        for (int k = 0; k < used.size(); k++) {
            int n = edges.get(used.get(k)).getCount();
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += residuals[offset + i] * residuals[offset + i];
            }
            rms[k] = Math.sqrt(sum / n);
            offset += n;
        }
        return rms;
    }

    private Result summarise(List<Integer> used, DistortionModel model) {
        double[] residuals = residuals(used, model);
        double maxRadius = 0;
        List<double[]> rings = new ArrayList<>();
        int offset = 0;
        for (int e : used) {
            PointSet edge = edges.get(e);
            for (int i = 0; i < edge.getCount(); i++) {
                double r = Math.hypot(edge.getXs()[i], edge.getYs()[i]);
                maxRadius = Math.max(maxRadius, r);
                int ring = (int) (r / RING_MM);
                while (rings.size() <= ring) {
                    rings.add(new double[] {rings.size() * RING_MM, (rings.size() + 1) * RING_MM, 0, 0});
                }
                rings.get(ring)[2] += residuals[offset + i] * residuals[offset + i];
                rings.get(ring)[3]++;
            }
            offset += edge.getCount();
        }
        List<double[]> table = new ArrayList<>();
        for (double[] ring : rings) {
            if (ring[3] > 0) {
                table.add(new double[] {ring[0], ring[1], Math.sqrt(ring[2] / ring[3])});
            }
        }
        return new Result(model, Math.sqrt(sumOfSquares(residuals) / residuals.length), used.size(), maxRadius,
                table);
    }

    private static double sumOfSquares(double[] values) {
        return dot(values, values);
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    /** Solves the small system {@code a x = b} by Gaussian elimination with partial pivoting. */
    private static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            double[] rowSwap = a[col];
            a[col] = a[pivot];
            a[pivot] = rowSwap;
            double valueSwap = b[col];
            b[col] = b[pivot];
            b[pivot] = valueSwap;
            for (int row = col + 1; row < n; row++) {
                double factor = a[row][col] / a[col][col];
                for (int k = col; k < n; k++) {
                    a[row][k] -= factor * a[col][k];
                }
                b[row] -= factor * b[col];
            }
        }
        double[] x = new double[n];
        for (int row = n - 1; row >= 0; row--) {
            double sum = b[row];
            for (int k = row + 1; k < n; k++) {
                sum -= a[row][k] * x[k];
            }
            x[row] = sum / a[row][row];
        }
        return x;
    }
}
