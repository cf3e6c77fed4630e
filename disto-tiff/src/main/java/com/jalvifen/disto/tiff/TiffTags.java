package com.jalvifen.disto.tiff;

/**
 * The handful of TIFF baseline tags this library knows by name, plus the numeric
 * constants it acts on. Anything not listed here is still read and preserved as a
 * raw {@link TiffEntry}; it just has no symbolic name.
 */
public final class TiffTags {

    /**
     * Holds constants only and is never instantiated.
     */
    private TiffTags() {
    }

    // --- Baseline image structure ------------------------------------------------
    public static final int NEW_SUBFILE_TYPE = 254;
    /**
     * Each value is the numeric tag code stored in the first two bytes of an IFD entry.
     */
    public static final int IMAGE_WIDTH = 256;
    public static final int IMAGE_LENGTH = 257;
    public static final int BITS_PER_SAMPLE = 258;
    public static final int COMPRESSION = 259;
    public static final int PHOTOMETRIC_INTERPRETATION = 262;
    public static final int IMAGE_DESCRIPTION = 270;
    public static final int MAKE = 271;
    public static final int MODEL = 272;
    /**
     * Offset and byte-count tags hold file positions and lengths, so the writer recomputes them
     * instead of copying them.
     */
    public static final int STRIP_OFFSETS = 273;
    public static final int ORIENTATION = 274;
    public static final int SAMPLES_PER_PIXEL = 277;
    public static final int ROWS_PER_STRIP = 278;
    public static final int STRIP_BYTE_COUNTS = 279;
    public static final int X_RESOLUTION = 282;
    public static final int Y_RESOLUTION = 283;
    public static final int PLANAR_CONFIGURATION = 284;
    public static final int RESOLUTION_UNIT = 296;
    public static final int SOFTWARE = 305;
    public static final int DATE_TIME = 306;
    public static final int PREDICTOR = 317;
    public static final int EXTRA_SAMPLES = 338;

    // --- Tiled storage -----------------------------------------------------------
    public static final int TILE_WIDTH = 322;
    public static final int TILE_LENGTH = 323;
    public static final int TILE_OFFSETS = 324;
    public static final int TILE_BYTE_COUNTS = 325;
    public static final int SAMPLE_FORMAT = 339;

    // --- Metadata the conversion preserves ---------------------------------------
    public static final int XMP = 700;
    public static final int ICC_PROFILE = 34675;

    // --- IFD pointers ------------------------------------------------------------
    public static final int EXIF_IFD = 34665;
    /**
     * These tags hold the offset of another IFD; the writer emits only the Exif pointer,
     * recomputed, and drops the others.
     */
    public static final int GPS_IFD = 34853;
    public static final int INTEROP_IFD = 40965;

    // --- Compression codes -------------------------------------------------------
    public static final int COMPRESSION_NONE = 1;
    /**
     * Codes for the Compression tag; the writer itself emits only NONE or DEFLATE.
     */
    public static final int COMPRESSION_LZW = 5;
    public static final int COMPRESSION_DEFLATE = 8;
    public static final int COMPRESSION_PACKBITS = 32773;
    public static final int COMPRESSION_DEFLATE_LEGACY = 32946;

    // --- Planar configuration codes ----------------------------------------------
    public static final int PLANAR_CHUNKY = 1;
    /**
     * Separate planes are rejected by the reader, and the writer always declares chunky.
     */
    public static final int PLANAR_SEPARATE = 2;

    // --- Predictor codes ---------------------------------------------------------
    public static final int PREDICTOR_NONE = 1;
    /**
     * The reader undoes horizontal differencing; the writer never emits a Predictor tag.
     */
    public static final int PREDICTOR_HORIZONTAL = 2;

    // --- Sample format codes -----------------------------------------------------
    public static final int SAMPLE_FORMAT_UNSIGNED = 1;

    /**
     * Returns a readable name for a tag, for diagnostics and dumps. Unknown tags come
     * back as {@code "Tag<number>"} rather than an empty string.
     */
    public static String tagName(int tag) {
        // Only tags with a case get a name; others, such as StripOffsets, come back as "Tag273".
        return switch (tag) {
            case IMAGE_WIDTH -> "ImageWidth";
            case IMAGE_LENGTH -> "ImageLength";
            case BITS_PER_SAMPLE -> "BitsPerSample";
            case COMPRESSION -> "Compression";
            case PHOTOMETRIC_INTERPRETATION -> "PhotometricInterpretation";
            case IMAGE_DESCRIPTION -> "ImageDescription";
            case MAKE -> "Make";
            case MODEL -> "Model";
            case ORIENTATION -> "Orientation";
            case SAMPLES_PER_PIXEL -> "SamplesPerPixel";
            case X_RESOLUTION -> "XResolution";
            case Y_RESOLUTION -> "YResolution";
            case RESOLUTION_UNIT -> "ResolutionUnit";
            case SOFTWARE -> "Software";
            case DATE_TIME -> "DateTime";
            case XMP -> "XMP";
            case ICC_PROFILE -> "ICCProfile";
            case EXIF_IFD -> "ExifIFD";
            case GPS_IFD -> "GPSIFD";
            default -> "Tag" + tag;
        };
    }
}
