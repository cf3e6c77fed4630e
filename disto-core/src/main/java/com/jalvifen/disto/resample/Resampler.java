package com.jalvifen.disto.resample;

import com.jalvifen.disto.geometry.CorrectionMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Applies a {@link CorrectionMap} to a {@link RasterImage} using a separable
 * convolution kernel, rows of the source sampled onto rows of a fresh output
 * raster. Backwards (inverse) mapping: the map is queried for the
 * source-space coordinate of every output pixel.
 *
 * <p>Pixels whose source coordinate falls outside the source extent by more
 * than the kernel support are left black; near-border samples use
 * edge-clamped taps. Row bands are processed in parallel; each output pixel
 * is written by exactly one thread.</p>
 */
public final class Resampler {

    private final ResampleFilter filter;
    private final int threads;

    /**
     * Creates a resampler.
     * @param filter  kernel to use
     * @param threads worker threads; {@code <= 0} means one per available core
     */
    public Resampler(ResampleFilter filter, int threads) {
        this.filter = filter;
        // The count is fixed here; later calls never re-query the core count.
        this.threads = threads > 0 ? threads : Runtime.getRuntime().availableProcessors();
    }

    /** @return a resampler with the default filter (lanczos3) and thread count */
    public static Resampler createDefault() {
        return new Resampler(ResampleFilter.LANCZOS3, 0);
    }

    /**
     * Maps the source through the correction map.
     * @param source distorted raster
     * @param map    backwards-mapping geometry; its output extent sets the
     *               size of the returned raster
     * @return the corrected raster
     */
    public RasterImage resample(RasterImage source, CorrectionMap map) {
        RasterImage target = source.resized(map.getOutputWidth(), map.getOutputHeight());
        int height = target.getHeight();
        // There are never more workers than rows. A single worker runs on the calling thread
        // without creating a pool.
        int workers = Math.min(threads, height);
        if (workers <= 1) {
            resampleRows(source, target, map, 0, height);
            return target;
        }
        // Ceiling division. For example, 10 rows over 4 workers gives 3 rows each, with bands 0–3,
        // 3–6, 6–9 and 9–10.
        int rowsPerWorker = (height + workers - 1) / workers;
        List<Callable<Void>> tasks = new ArrayList<>(workers);
        for (int worker = 0; worker < workers; worker++) {
            int startRow = worker * rowsPerWorker;
            int endRow = Math.min(height, startRow + rowsPerWorker);
            // Rounding up can exhaust the rows early: 9 rows over 4 workers gives bands 0–3, 3–6
            // and 6–9, and the fourth band would be empty.
            if (startRow >= endRow) {
                break;
            }
            // Bands are disjoint, so the shared target is written without locking. Source and map
            // are read by all tasks concurrently.
            tasks.add(() -> {
                resampleRows(source, target, map, startRow, endRow);
                return null;
            });
        }
        // Closing the pool waits for every task, so no worker outlives this method.
        try (ExecutorService pool = Executors.newFixedThreadPool(workers)) {
            // invokeAll waits for all bands. get() then rethrows the first failure in band order.
            for (Future<Void> future : pool.invokeAll(tasks)) {
                future.get();
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before the checked exception is converted into an
            // unchecked one.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Resampling interrupted", interrupted);
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            // Unchecked failures are rethrown as they are, so callers see the original exception
            // type.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Resampling failed", cause);
        }
        return target;
    }

    private void resampleRows(RasterImage source, RasterImage target, CorrectionMap map,
                              int startRow, int endRow) {
        int channels = target.getSamplesPerPixel();
        int support = filter.support();
        int kernelSize = 2 * support;
        // Scratch arrays are allocated once per band and reused for every pixel. Each task owns
        // its own set, so nothing is shared across threads.
        double[] weightX = new double[kernelSize];
        double[] weightY = new double[kernelSize];
        double[] source2d = new double[2];
        double[] accum = new double[channels];
        int maxValue = target.getMaxValue();
        for (int y = startRow; y < endRow; y++) {
            resampleRow(source, target, map, y, support, kernelSize,
                    channels, maxValue, weightX, weightY, source2d, accum);
        }
    }

    private void resampleRow(RasterImage source, RasterImage target, CorrectionMap map, int y,
                             int support, int kernelSize, int channels, int maxValue,
                             double[] weightX, double[] weightY, double[] source2d, double[] accum) {
        int width = target.getWidth();
        for (int x = 0; x < width; x++) {
            map.toSource(x, y, source2d);
            if (!convolvePixel(source, source2d[0], source2d[1],
                    weightX, weightY, support, kernelSize, channels, accum)) {
                // The target was zero-filled at creation, so skipped pixels remain black.
                continue; // stays black
            }
            for (int sample = 0; sample < channels; sample++) {
                // Lanczos and bicubic kernels have negative lobes that can overshoot, so values
                // are rounded and then clamped into 0..maxValue.
                int value = (int) Math.round(accum[sample]);
                target.setSample(x, y, sample, clamp(value, 0, maxValue));
            }
        }
    }

    /** @return false when the source coordinate is too far outside the source. */
    private boolean convolvePixel(RasterImage source, double sourceX, double sourceY,
                                  double[] weightX, double[] weightY, int support,
                                  int kernelSize, int channels, double[] accum) {
        int x0 = (int) Math.floor(sourceX);
        int y0 = (int) Math.floor(sourceY);
        // Coordinates up to one support beyond any edge are still convolved. Their taps are
        // clamped to the edge pixels below.
        if (x0 < -support || y0 < -support
                || x0 > source.getWidth() + support || y0 > source.getHeight() + support) {
            return false;
        }
        // Because x0 is the floor, both fractions lie in [0, 1).
        double fracX = sourceX - x0;
        double fracY = sourceY - y0;

        double sumWeightX = 0.0;
        double sumWeightY = 0.0;
        for (int k = 0; k < kernelSize; k++) {
            // Taps run from x0 − support + 1 to x0 + support. For support 3 that is offsets −2..3,
            // six taps at distances tap − frac.
            int tap = k - support + 1; // tap centered over the support
            weightX[k] = filter.weight(tap - fracX);
            weightY[k] = filter.weight(tap - fracY);
            sumWeightX += weightX[k];
            sumWeightY += weightY[k];
        }
        // A kernel whose weights sum to zero on one axis would make the
        // normalizing division produce NaN or infinity. Leave such pixels
        // black instead, mirroring the out-of-bounds case.
        if (sumWeightX == 0.0 || sumWeightY == 0.0) {
            return false;
        }

        for (int sample = 0; sample < channels; sample++) {
            double sum = 0.0;
            for (int j = 0; j < kernelSize; j++) {
                // Taps outside the source reuse the nearest edge row or column, which replicates
                // the border.
                int ty = clamp(y0 + j - support + 1, 0, source.getHeight() - 1);
                double rowSum = 0.0;
                for (int i = 0; i < kernelSize; i++) {
                    int tx = clamp(x0 + i - support + 1, 0, source.getWidth() - 1);
                    rowSum += weightX[i] * source.getSample(tx, ty, sample);
                }
                sum += weightY[j] * rowSum;
            }
            // Since the kernel is separable, the 2-D weight total equals sumWeightX·sumWeightY.
            // Dividing by it keeps flat regions at their original value.
            accum[sample] = sum / (sumWeightX * sumWeightY);
        }
        return true;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** @return the kernel in use */
    public ResampleFilter getFilter() {
        return filter;
    }

    /** @return worker thread count */
    public int getThreads() {
        return threads;
    }
}
