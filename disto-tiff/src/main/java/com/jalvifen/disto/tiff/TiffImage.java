/*
 * Pairs a decoded raster with its main tag directory, its byte order and a separate directory of
 * extension tags, and reads a few common tags with defaults. withRaster builds a new image around
 * the same directory objects, so tag edits through either image are seen by both.
 */
package com.jalvifen.disto.tiff;

import com.jalvifen.disto.resample.RasterImage;

public final class TiffImage {

    private final RasterImage raster;

    private final TagDirectory tags;
    private final boolean littleEndian;
    private final TagDirectory extensionTags;

    public TiffImage(RasterImage raster, TagDirectory tags, boolean littleEndian,
            TagDirectory extensionTags) {
        this.raster = raster;
        this.tags = tags;
        this.littleEndian = littleEndian;
        this.extensionTags = extensionTags;
    }

    public RasterImage getRaster() {
        return raster;
    }

    public TagDirectory getTags() {
        return tags;
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

    public TagDirectory getExtensionTags() {
        return extensionTags;
    }

    /**
     * Returns null when the tag is absent.
     */
    public String getMake() {
        return tags.getStringOrDefault(TiffTags.MAKE, null);
    }

    public String getModel() {
        return tags.getStringOrDefault(TiffTags.MODEL, null);
    }

    /** TIFF orientation, defaulting to 1 (top-left). */
    public int getOrientation() {
        // Returns 1 when the tag is absent; a stored value too large for an int throws
        // ArithmeticException.
        return tags.getIntOrDefault(TiffTags.ORIENTATION, 1);
    }

    /** Replace the raster, keeping all tags. */
    public TiffImage withRaster(RasterImage newRaster) {
        // The directories are shared, not copied, with the original image.
        return new TiffImage(newRaster, tags, littleEndian, extensionTags);
    }
}
