package com.jalvifen.disto.resample;

/**
 * Interleaved fixed-point raster used by the resampling engine. Pixels are
 * stored row-major, sample-interleaved, as unsigned values in 8 or 16 bits
 * (held in {@code short[]}).
 */
public final class RasterImage {
    
    private final int         width;
    private final int         height;
    private final int         samplesPerPixel;
    private final int         bitDepth;
    private final short[] samples;
    
    /**
     * Creates a black raster.
     * @param width           pixels per row
     * @param height          rows
     * @param samplesPerPixel interleaved samples per pixel (1-4)
     * @param bitDepth        8 or 16
     */
    public RasterImage(int width, int height, int samplesPerPixel, int bitDepth) {
        // multiplyExact throws ArithmeticException when width·height·samples overflows int,
        // instead of allocating a wrongly sized buffer.
        this(width, height, samplesPerPixel, bitDepth,
                new short[Math.multiplyExact(Math.multiplyExact(width, height), samplesPerPixel)]);
    }
    
    /**
     * Wraps an existing unsigned-sample buffer.
     * @param width           pixels per row
     * @param height          rows
     * @param samplesPerPixel interleaved samples per pixel (1-4)
     * @param bitDepth        8 or 16
     * @param samples         row-major interleaved unsigned sample buffer
     */
    public RasterImage(int width, int height, int samplesPerPixel, int bitDepth,
                       short[] samples) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "Dimensions must be positive, got " + width + "x" + height);
        }
        if (samplesPerPixel < 1 || samplesPerPixel > 4) {
            throw new IllegalArgumentException(
                    "samplesPerPixel must be 1..4, got " + samplesPerPixel);
        }
        if (bitDepth != 8 && bitDepth != 16) {
            throw new IllegalArgumentException(
                    "Only 8- and 16-bit samples are supported, got " + bitDepth);
        }
        // This product is computed in long, so an overflowing size can never accidentally equal
        // the array length.
        long expected = (long) width * height * samplesPerPixel;
        if (samples.length != expected) {
            throw new IllegalArgumentException(
                    "Data length " + samples.length + " does not match " + width + "x" + height
                            + "x" + samplesPerPixel + " (" + expected + ")");
        }
        this.width = width;
        this.height = height;
        this.samplesPerPixel = samplesPerPixel;
        this.bitDepth = bitDepth;
        // The buffer is kept as given, not copied. The caller and getSamples() share it, so writes
        // through either side are visible here.
        this.samples = samples;
    }
    
    /** @return pixels per row */
    public int getWidth() {
        return width;
    }
    
    /** @return rows */
    public int getHeight() {
        return height;
    }
    
    /** @return interleaved samples per pixel */
    public int getSamplesPerPixel() {
        return samplesPerPixel;
    }
    
    /** @return 8 or 16 */
    public int getBitDepth() {
        return bitDepth;
    }
    
    /** @return the row-major interleaved unsigned sample buffer */
    public short[] getSamples() {
        return samples;
    }
    
    /** @return the full-scale unsigned sample value for this bit depth */
    public int getMaxValue() {
        // 8-bit rasters still store shorts; this ceiling, not the storage type, bounds their
        // values.
        return bitDepth == 8 ? 0xFF : 0xFFFF;
    }
    
    /**
     * @param x columns from the left
     * @param y rows from the top
     * @return absolute index of {@code sample} within the sample buffer
     */
    public int indexOf(int x, int y, int sample) {
        // There is no bounds check on x, y or sample. An x past the row end lands in the next row
        // instead of throwing. For example, width 10 with 3 samples gives (2·10 + 4)·3 + 1 = 73
        // for (4, 2, 1).
        return (y * width + x) * samplesPerPixel + sample;
    }
    
    /**
     * @param x columns from the left
     * @param y rows from the top
     * @return unsigned value of {@code sample} at the pixel
     */
    public int getSample(int x, int y, int sample) {
        // Masking undoes sign extension: 65535 is stored as (short) −1 and is read back as 65535.
        return samples[indexOf(x, y, sample)] & 0xFFFF;
    }
    
    /**
     * Writes one sample.
     * @param value already clamped to the unsigned range of this bit depth
     */
    public void setSample(int x, int y, int sample, int value) {
        // The cast keeps only the low 16 bits, so an unclamped 65536 would be stored as 0.
        samples[indexOf(x, y, sample)] = (short) value;
    }
    
    /**
     * @param newWidth  pixels per row
     * @param newHeight rows
     * @return a black raster with the same sample layout and this bit depth
     */
    public RasterImage resized(int newWidth, int newHeight) {
        // The new buffer is freshly allocated and therefore all zeros, which the resampler relies
        // on for black pixels.
        return new RasterImage(newWidth, newHeight, samplesPerPixel, bitDepth);
    }
    
    @Override
    public String toString() {
        return String.format("RasterImage[%dx%d, %d samples, %d-bit]",
                width, height, samplesPerPixel, bitDepth);
    }
}
