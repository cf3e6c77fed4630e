package com.jalvifen.disto.calib;

import com.jalvifen.disto.resample.RasterImage;

public final class Raster {

    private final int width;
    private final int height;
    private final float[] data; // row-major: data[y*width + x]

    public Raster(int width, int height) {
        this.width = width;
        this.height = height;
        // MultiplyExact throws ArithmeticException when width * height overflows int, instead of
        // allocating a wrong-sized array.
        this.data = new float[Math.multiplyExact(width, height)];
    }

    /**
     * The array is kept as is, with no copy and no check that its length is width * height.
     */
    public Raster(int width, int height, float[] preloadedData) {
        this.width = width;
        this.height = height;
        this.data = preloadedData;
    }

    /** @return the raster width, in pixels */
    public int getWidth() {
        return width;
    }

    /** @return the raster height, in pixels */
    public int getHeight() {
        return height;
    }

    /** @return the whole raster as a row-major single-band float array */
    public float[] getData() {
        return data;
    }

    /**
     * Sample (x, y), with NO coordinate clamping: callers whose (x, y) may go out of bounds must use
     * {@link #getClamped}.
     */
    public float getPixel(int x, int y) {
        // When y is valid, an x outside [0, width) reads a neighbouring row instead of throwing.
        return data[y * width + x];
    }

    /** Write (x, y), with no coordinate clamping. */
    public void setPixel(int x, int y, float value) {
        data[y * width + x] = value;
    }

    /** Sample (x, y). Clamps the coordinates to the image so near-edge taps do not go out of bounds. */
    public float getClamped(int x, int y) {
        int cx = x < 0 ? 0 : (x >= width ? width - 1 : x);
        int cy = y < 0 ? 0 : (y >= height ? height - 1 : y);
        return data[cy * width + cx];
    }

    /**
     * Float luminance raster from a RasterImage, normalised by its maximum value.
     * Rec.709 luminance (0.2126/0.7152/0.0722) for colour, the single sample for greyscale.
     */
    public static Raster fromLuminance(RasterImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int samplesPerPixel = image.getSamplesPerPixel();
        Raster raster = new Raster(width, height);
        float invMax = 1.0f / image.getMaxValue();
        // Only the first three samples are weighted, so a fourth sample is ignored. With one or
        // two samples, only sample 0 is used.
        if (samplesPerPixel >= 3) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The weights sum to 1, so a sample at the maximum in every channel maps to
                    // 1.0.
                    raster.setPixel(x, y,
                            (0.2126f * image.getSample(x, y, 0) + 0.7152f * image.getSample(x, y, 1)
                                   + 0.0722f * image.getSample(x, y, 2)) * invMax);
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    raster.setPixel(x, y, image.getSample(x, y, 0) * invMax);
                }
            }
        }
        return raster;
    }

    /** Separable Gaussian blur, clamp-to-edge borders; a sigma below 0.1 returns a copy. */
    public Raster blur(double sigma) {
        // Even this path returns fresh data, so the result never shares an array with this raster.
        if (sigma < 0.1) {
            return new Raster(width, height, data.clone());
        }
        // Three sigma covers nearly all of the Gaussian. Example: sigma 1.5 gives radius 5 and 11
        // taps, and the minimum keeps at least 3 taps.
        int radius = Math.max(1, (int) Math.ceil(3 * sigma));
        float[] kernel = new float[2 * radius + 1];
        double kernelSum = 0;
        for (int i = -radius; i <= radius; i++) {
            double weight = Math.exp(-(i * i) / (2 * sigma * sigma));
            kernel[i + radius] = (float) weight;
            kernelSum += weight;
        }
        // Normalising makes a flat region keep its value, including at clamped borders.
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= (float) kernelSum;
        }
        // Horizontal pass
        Raster horizontal = new Raster(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int i = -radius; i <= radius; i++) {
                    sum += kernel[i + radius] * getClamped(x + i, y);
                }
                horizontal.setPixel(x, y, sum);
            }
        }
        // Vertical pass
        Raster result = new Raster(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int i = -radius; i <= radius; i++) {
                    sum += kernel[i + radius] * horizontal.getClamped(x, y + i);
                }
                result.setPixel(x, y, sum);
            }
        }
        return result;
    }

}
