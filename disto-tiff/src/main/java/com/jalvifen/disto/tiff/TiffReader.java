/*
 * Decodes the first image of a classic TIFF from a read-only memory mapping of the whole file. The
 * header check fixes the byte order on the buffer. The first IFD is parsed into a TagDirectory of
 * raw entries, and an optional Exif sub-IFD is parsed from the offset stored there. Pixel data is
 * then decoded strip by strip or tile by tile into a RasterImage: each block is copied out of the
 * mapping with bounds checks, decompressed and un-predicted by TiffCodec, and copied into the
 * raster's short sample array. The byte-order flag travels through every step, because entry
 * values and 16-bit samples both depend on it.
 */
package com.jalvifen.disto.tiff;

import com.jalvifen.disto.resample.RasterImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import lombok.SneakyThrows;

/**
 * Reads a TIFF file into a {@link TiffImage}.
 *
 * <p>The whole file is mapped into memory and decoded from the mapping.
 *
 * <p>Supported layout: classic (non-Big) TIFF, {@code CHUNKY} interleaving, 8- or
 * 16-bit unsigned samples, 1 to 4 samples per pixel, stored either as strips or as
 * tiles, optionally with the horizontal differencing predictor.
 */
public final class TiffReader {

    private TiffReader() {
    }

    /**
     * Reads a TIFF file, decoding its first image.
     */
    public static TiffImage read(Path file) throws IOException {
        // The channel is closed once mapping returns, but a MappedByteBuffer stays valid after its
        // channel closes, so every later read goes through this one buffer.
        ByteBuffer buffer = mapFile(file);
        // Besides returning the flag, this sets the buffer's order, so it must run before any
        // getShort or getInt in locateFirstIfd and parseIfd.
        boolean little = readByteOrder(buffer, file);
        TagDirectory ifd = locateFirstIfd(buffer, little, file);

        TagDirectory exifIfd = null;
        if (ifd.hasTag(TiffTags.EXIF_IFD)) {
            long offset = ifd.getEntry(TiffTags.EXIF_IFD).orElseThrow().getLong();
            // A zero or out-of-range Exif pointer leaves exifIfd null instead of failing the read.
            // The int cast cannot truncate, because the offset is below the capacity, which fits
            // in an int.
            if (offset > 0 && offset < buffer.capacity()) {
                exifIfd = parseIfd(buffer, (int) offset, little, file);
            }
        }

        // Pixels are decoded only after both directories are parsed; the raster, the main IFD, the
        // byte order and the Exif IFD are bundled together.
        RasterImage raster = decodeImage(buffer, ifd, little, file);
        return new TiffImage(raster, ifd, little, exifIfd);
    }

    /**
     * Reads only the first IFD of a file, with no pixel decoding.
     */
    public static TagDirectory readFirstIfd(Path file) throws IOException {
        // Same header steps as read, but it never touches pixel data or the Exif pointer.
        ByteBuffer buffer = mapFile(file);
        boolean little = readByteOrder(buffer, file);
        return locateFirstIfd(buffer, little, file);
    }

    // ----------------------------------------------------------------- file + header

    private static ByteBuffer mapFile(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = channel.size();
            // Eight bytes is the fixed header: a byte-order mark, the magic number and the
            // first-IFD offset at bytes 4 to 7, all read later by absolute index.
            if (size < 8) {
                throw new TiffException(file + " is too small to be a TIFF");
            }
            // ByteBuffer indices are ints, and FileChannel.map rejects sizes above
            // Integer.MAX_VALUE, so larger files are refused here with a clearer message.
            if (size > Integer.MAX_VALUE) {
                throw new TiffException(file + " is larger than 2 GB, which this reader does not "
                        + "support (BigTIFF is not implemented)");
            }
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        }
    }

    private static boolean readByteOrder(ByteBuffer buffer, Path file) throws TiffException {
        // Masking with 0xFF turns the signed bytes into 0 to 255 before they are compared with the
        // ASCII codes.
        int first = buffer.get(0) & 0xFF;
        int second = buffer.get(1) & 0xFF;

        boolean little;
        if (first == 0x49 && second == 0x49) {
            little = true; // "II"
        } else if (first == 0x4D && second == 0x4D) {
            little = false; // "MM"
        } else {
            throw new TiffException(file + " is not a TIFF (bad byte-order mark)");
        }
        // The order set here governs every later multi-byte read on this buffer, including the
        // magic number read just below.
        buffer.order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

        // In a little-endian file, bytes 2A 00 read as 42. The value 43 is reported separately so
        // that BigTIFF gets its own message.
        int magic = buffer.getShort(2) & 0xFFFF;
        if (magic == 43) {
            throw new TiffException(file + " is a BigTIFF, which this reader does not support");
        }
        if (magic != 42) {
            throw new TiffException(file + " is not a TIFF (magic " + magic + ", expected 42)");
        }
        return little;
    }

    private static TagDirectory locateFirstIfd(ByteBuffer buffer, boolean little, Path file)
            throws TiffException {
        // The mask reads the offset as unsigned 32-bit, so bytes FF FF FF FF give 4294967295 and
        // fail the capacity test instead of turning negative.
        long offset = buffer.getInt(4) & 0xFFFF_FFFFL;
        if (offset == 0 || offset >= buffer.capacity()) {
            throw new TiffException(file + " has no readable first IFD");
        }
        return parseIfd(buffer, (int) offset, little, file);
    }

    // ----------------------------------------------------------------- IFD parsing

    private static TagDirectory parseIfd(ByteBuffer buffer, int offset, boolean little, Path file)
            throws TiffException {
        TagDirectory directory = new TagDirectory();
        // The entry count is unsigned 16-bit; a count of 0 yields an empty directory.
        int count = buffer.getShort(offset) & 0xFFFF;

        int cursor = offset + 2;
        // Each entry is 12 bytes: tag, type, count, then 4 bytes of value or offset. The next-IFD
        // link after the entries is never read, so only this directory is returned.
        for (int i = 0; i < count; i++, cursor += 12) {
            if (cursor + 12 > buffer.capacity()) {
                throw new TiffException(file + " has a truncated IFD");
            }
            int tag = buffer.getShort(cursor) & 0xFFFF;
            int typeCode = buffer.getShort(cursor + 2) & 0xFFFF;
            long valueCount = buffer.getInt(cursor + 4) & 0xFFFF_FFFFL;

            // An unknown type code skips the entry without an error, so the directory can hold
            // fewer entries than count; the loop increment still advances the cursor by 12.
            FieldType type = FieldType.fromCode(typeCode);
            if (type == null) {
                // Unknown field type: the entry is skipped.
                continue;
            }

            // For example, a count of 3 with a 2-byte type gives 6 bytes. That exceeds 4, so the
            // bytes are fetched through the offset field.
            long byteSize = valueCount * type.getSize();
            if (byteSize < 0 || byteSize > Integer.MAX_VALUE) {
                throw new TiffException(file + ": tag " + tag + " declares an implausible length");
            }

            byte[] raw = new byte[(int) byteSize];
            // Zero-length values give an empty array and read nothing.
            if (byteSize <= 4) {
                // Small values sit inline in the entry, left justified.
                for (int j = 0; j < byteSize; j++) {
                    raw[j] = buffer.get(cursor + 8 + j);
                }
            } else {
                long dataOffset = buffer.getInt(cursor + 8) & 0xFFFF_FFFFL;
                // The sum is computed in long, so a large offset cannot wrap past the check; once
                // it passes, the int cast below cannot truncate.
                if (dataOffset + byteSize > buffer.capacity()) {
                    throw new TiffException(file + ": tag " + tag + " points past the end of the file");
                }
                for (int j = 0; j < byteSize; j++) {
                    raw[j] = buffer.get((int) dataOffset + j);
                }
            }

            // Raw bytes are kept with the byte order, so each entry decodes its values on demand.
            directory.addEntry(new TiffEntry(tag, type, valueCount, raw, little));
        }

        return directory;
    }

    // ----------------------------------------------------------------- image decoding

    @SneakyThrows
    private static RasterImage decodeImage(ByteBuffer buffer, TagDirectory ifd, boolean little, Path file) {
        int width = ifd.getRequiredInt(TiffTags.IMAGE_WIDTH);
        int height = ifd.getRequiredInt(TiffTags.IMAGE_LENGTH);
        // Absent tags fall back to one sample, no compression, chunky layout and no predictor.
        int samplesPerPixel = ifd.getIntOrDefault(TiffTags.SAMPLES_PER_PIXEL, 1);
        int compression = ifd.getIntOrDefault(TiffTags.COMPRESSION, TiffTags.COMPRESSION_NONE);
        int planarConfig = ifd.getIntOrDefault(TiffTags.PLANAR_CONFIGURATION, TiffTags.PLANAR_CHUNKY);
        int predictor = ifd.getIntOrDefault(TiffTags.PREDICTOR, TiffTags.PREDICTOR_NONE);

        // storeRows and storeTile assume that each strip or tile holds whole pixels with their
        // samples interleaved.
        if (planarConfig != TiffTags.PLANAR_CHUNKY) {
            throw new TiffException(file + " uses planar configuration " + planarConfig
                    + "; only chunky (interleaved) data is supported");
        }

        // Only the first BitsPerSample element sets the depth; an absent tag gives 1, which the
        // depth check below rejects.
        int bitsPerSample = ifd.getEntry(TiffTags.BITS_PER_SAMPLE)
                .map(TiffEntry::getIntArray)
                .map(bits -> bits[0])
                .orElse(1); // the TIFF spec default
        // Every element must equal the first, so {8, 8, 16} is rejected. When the tag is absent,
        // the fallback array holds only the default, and the loop passes.
        for (int bits : ifd.getEntry(TiffTags.BITS_PER_SAMPLE)
                .map(TiffEntry::getIntArray).orElse(new int[]{bitsPerSample})) {
            if (bits != bitsPerSample) {
                throw new TiffException(file + " mixes sample depths, which is not supported");
            }
        }
        if (bitsPerSample != 8 && bitsPerSample != 16) {
            throw new TiffException(file + " has " + bitsPerSample
                    + "-bit samples; only 8- and 16-bit unsigned TIFFs are supported");
        }

        int sampleFormat = ifd.getEntry(TiffTags.SAMPLE_FORMAT)
                .map(TiffEntry::getInt).orElse(TiffTags.SAMPLE_FORMAT_UNSIGNED);
        if (sampleFormat != TiffTags.SAMPLE_FORMAT_UNSIGNED) {
            throw new TiffException(file + " uses sample format " + sampleFormat
                    + "; only unsigned integer samples are supported");
        }

        // The range is checked before the size product below, so a zero sample count cannot reach
        // it.
        if (samplesPerPixel < 1 || samplesPerPixel > 4) {
            throw new TiffException(file + " has " + samplesPerPixel
                    + " samples per pixel; expected 1 to 4");
        }

        // The product is taken in long so it cannot wrap before the comparison; 50000 x 50000 x 1
        // is 2.5 billion and is rejected.
        if (width <= 0 || height <= 0
                || (long) width * height * samplesPerPixel > Integer.MAX_VALUE) {
            throw new TiffException(file + " declares implausible dimensions "
                    + width + "x" + height);
        }

        RasterImage raster = new RasterImage(width, height, samplesPerPixel, bitsPerSample);

        // The presence of TileOffsets alone chooses the tiled path; if StripOffsets is also
        // absent, decodeStrips reports it.
        if (ifd.hasTag(TiffTags.TILE_OFFSETS)) {
            decodeTiles(buffer, ifd, raster, compression, predictor, little, file);
        } else {
            decodeStrips(buffer, ifd, raster, compression, predictor, little, file);
        }
        return raster;
    }

    @SneakyThrows
    private static void decodeStrips(ByteBuffer buffer, TagDirectory ifd, RasterImage raster,
            int compression, int predictor, boolean little, Path file) {
        int width = raster.getWidth();
        int height = raster.getHeight();
        int channels = raster.getSamplesPerPixel();
        int bits = raster.getBitDepth();

        long[] offsets = ifd.getEntry(TiffTags.STRIP_OFFSETS).map(TiffEntry::getLongArray)
                .orElseThrow(() -> new TiffException(file + " has neither StripOffsets nor TileOffsets"));
        long[] byteCounts = ifd.getEntry(TiffTags.STRIP_BYTE_COUNTS).map(TiffEntry::getLongArray)
                .orElseThrow(() -> new TiffException(file + " is missing StripByteCounts"));
        // Extra byte counts beyond the offsets are ignored; fewer would index past the array.
        if (byteCounts.length < offsets.length) {
            throw new TiffException(file + " has fewer StripByteCounts than StripOffsets");
        }

        // RowsPerStrip defaults to the whole image, and a value of 0xFFFFFFFF means the same.
        int rowsPerStrip = ifd.getIntOrDefault(TiffTags.ROWS_PER_STRIP, height);
        // A zero or negative value is replaced by the height, giving a single strip that spans the
        // image.
        if (rowsPerStrip <= 0) {
            rowsPerStrip = height;
        }

        // bits / 8 is 1 or 2; a 1000-pixel RGB 16-bit row is 1000 * 3 * 2 = 6000 bytes.
        long bytesPerRow = (long) width * channels * (bits / 8);
        for (int strip = 0; strip < offsets.length; strip++) {
            // The product is taken in long so it cannot overflow. Strips whose first row lies past
            // the image end the loop.
            long firstRowLong = (long) strip * rowsPerStrip;
            if (firstRowLong >= height) {
                break;
            }
            int firstRow = (int) firstRowLong;
            // The last strip may be short: with height 100 and 32 rows per strip, strips start at
            // 0, 32, 64 and 96, and the last has 4 rows.
            int rows = Math.min(rowsPerStrip, height - firstRow);

            long stripBytes = rows * bytesPerRow;
            if (stripBytes > Integer.MAX_VALUE) {
                throw new TiffException(file + ": strip " + strip + " is too large to decode");
            }
            byte[] compressed = readBytes(buffer, offsets[strip], byteCounts[strip], file, "strip " + strip);
            byte[] pixels = TiffCodec.decompress(compressed, compression, (int) stripBytes);
            // Only a short result fails; any bytes beyond stripBytes are ignored by storeRows.
            if (pixels.length < stripBytes) {
                throw new TiffException(file + ": strip " + strip + " holds fewer bytes than expected");
            }
            if (predictor == TiffTags.PREDICTOR_HORIZONTAL) {
                // The predictor is undone in place over the strip's own row count before the
                // samples are copied.
                TiffCodec.applyPredictor(pixels, width, channels, bits, rows, little);
            }
            // A strip always spans full rows, so it starts at column 0 and covers the whole width.
            storeRows(pixels, raster, firstRow, rows, 0, width, little);
        }
    }

    @SneakyThrows
    private static void decodeTiles(ByteBuffer buffer, TagDirectory ifd, RasterImage raster,
            int compression, int predictor, boolean little, Path file) {
        int width = raster.getWidth();
        int height = raster.getHeight();
        int channels = raster.getSamplesPerPixel();
        int bits = raster.getBitDepth();

        int tileWidth = ifd.getRequiredInt(TiffTags.TILE_WIDTH);
        int tileLength = ifd.getRequiredInt(TiffTags.TILE_LENGTH);
        // No supplier is needed, because decodeImage calls this method only when TileOffsets
        // exists.
        long[] offsets = ifd.getEntry(TiffTags.TILE_OFFSETS).map(TiffEntry::getLongArray).orElseThrow();
        long[] byteCounts = ifd.getEntry(TiffTags.TILE_BYTE_COUNTS).map(TiffEntry::getLongArray)
                .orElseThrow(() -> new TiffException(file + " is missing TileByteCounts"));
        if (byteCounts.length < offsets.length) {
            throw new TiffException(file + " has fewer TileByteCounts than TileOffsets");
        }
        if (tileWidth <= 0 || tileLength <= 0) {
            throw new TiffException(file + " declares implausible tile dimensions "
                    + tileWidth + "x" + tileLength);
        }

        // Ceiling division in long: a width of 1000 with 256-wide tiles gives 4 tiles across.
        int tilesAcross = (int) (((long) width + tileWidth - 1) / tileWidth);
        // Every tile decodes to this full size, even at the right or bottom edge.
        long tileBytesLong = (long) tileWidth * channels * (bits / 8) * tileLength; // tiles are padded to full size
        if (tileBytesLong > Integer.MAX_VALUE) {
            throw new TiffException(file + " has tiles too large to decode");
        }
        int tileBytes = (int) tileBytesLong;

        for (int tile = 0; tile < offsets.length; tile++) {
            // Tiles are numbered row-major: with 4 across, tile 5 starts at column 256 and at row
            // tileLength.
            int tileColumn = (tile % tilesAcross) * tileWidth;
            long tileRowLong = (long) (tile / tilesAcross) * tileLength;
            if (tileRowLong >= height) {
                break;
            }
            int tileRow = (int) tileRowLong;

            byte[] compressed = readBytes(buffer, offsets[tile], byteCounts[tile], file, "tile " + tile);
            byte[] pixels = TiffCodec.decompress(compressed, compression, tileBytes);
            if (pixels.length < tileBytes) {
                throw new TiffException(file + ": tile " + tile + " holds fewer bytes than expected");
            }
            if (predictor == TiffTags.PREDICTOR_HORIZONTAL) {
                // The row length passed is the padded tileWidth, because that is how the tile's
                // rows are spaced.
                TiffCodec.applyPredictor(pixels, tileWidth, channels, bits, tileLength, little);
            }

            // Edge tiles extend past the image; only the part inside it is stored.
            int usefulRows = Math.min(tileLength, height - tileRow);
            // For the last of those 4 tiles, 1000 - 768 leaves 232 columns to store.
            int usefulCols = Math.min(tileWidth, width - tileColumn);
            storeTile(pixels, raster, tileColumn, tileRow, usefulRows, usefulCols, tileWidth, little);
        }
    }

    /**
     * Copies a band of decoded rows into the raster's sample buffer.
     */
    private static void storeRows(byte[] pixels, RasterImage raster, int firstRow, int rows,
            int firstColumn, int columns, boolean little) {
        int channels = raster.getSamplesPerPixel();
        int bits = raster.getBitDepth();
        short[] samples = raster.getSamples();
        int rasterWidth = raster.getWidth();

        for (int row = 0; row < rows; row++) {
            // This is a byte offset in pixels. The source rows are packed tightly at columns
            // pixels each.
            int sourceRow = row * columns * channels * (bits / 8);
            // This is a sample index, not a byte index: the raster holds one short per sample,
            // row-major.
            int destinationRow = ((firstRow + row) * rasterWidth + firstColumn) * channels;

            if (bits == 8) {
                int count = columns * channels;
                for (int i = 0; i < count; i++) {
                    samples[destinationRow + i] = (short) (pixels[sourceRow + i] & 0xFF);
                }
            } else {
                for (int i = 0; i < columns * channels; i++) {
                    int offset = sourceRow + i * 2;
                    // The two bytes combine in file order, so 34 12 in a little-endian file gives
                    // 0x1234. Values above 32767 become negative shorts, but the bit pattern is
                    // kept and & 0xFFFF recovers it.
                    int value = little
                            ? (pixels[offset + 1] & 0xFF) << 8 | pixels[offset] & 0xFF
                            : (pixels[offset] & 0xFF) << 8 | pixels[offset + 1] & 0xFF;
                    samples[destinationRow + i] = (short) value;
                }
            }
        }
    }

    /**
     * Copies the useful part of one decoded tile into the raster's sample buffer.
     *
     * @param strideColumns the tile's full (padded) width, which is the unit by which
     *                      successive tile rows are spaced in {@code pixels}
     */
    private static void storeTile(byte[] pixels, RasterImage raster, int firstColumn, int firstRow,
            int rows, int columns, int strideColumns, boolean little) {
        int channels = raster.getSamplesPerPixel();
        int bits = raster.getBitDepth();
        short[] samples = raster.getSamples();
        int rasterWidth = raster.getWidth();

        for (int row = 0; row < rows; row++) {
            // Unlike storeRows, rows are spaced by the padded tile width. With 256-wide RGB 8-bit
            // tiles, row 2 begins at byte 1536 even when only 232 columns are copied.
            int sourceRow = row * strideColumns * channels * (bits / 8);
            int destinationRow = ((firstRow + row) * rasterWidth + firstColumn) * channels;

            if (bits == 8) {
                for (int i = 0; i < columns * channels; i++) {
                    samples[destinationRow + i] = (short) (pixels[sourceRow + i] & 0xFF);
                }
            } else {
                for (int i = 0; i < columns * channels; i++) {
                    int offset = sourceRow + i * 2;
                    int value = little
                            ? (pixels[offset + 1] & 0xFF) << 8 | pixels[offset] & 0xFF
                            : (pixels[offset] & 0xFF) << 8 | pixels[offset + 1] & 0xFF;
                    samples[destinationRow + i] = (short) value;
                }
            }
        }
    }

    /**
     * Copies a region out of the memory-mapped file, bounds-checked against the claimed
     * offset and byte count so a corrupt file cannot read outside the mapping.
     */
    @SneakyThrows
    private static byte[] readBytes(ByteBuffer buffer, long offset, long byteCount, Path file, String what) {
        // Once this passes, the sum fits within the capacity, so neither int cast below can
        // truncate. A byte count of 0 yields an empty array.
        if (offset < 0 || byteCount < 0 || offset + byteCount > buffer.capacity()) {
            throw new TiffException(file + ": " + what + " lies outside the file");
        }
        byte[] bytes = new byte[(int) byteCount];
        for (int i = 0; i < bytes.length; i++) {
            // Absolute get leaves the shared buffer's position untouched, so reads never disturb
            // one another's state.
            bytes[i] = buffer.get((int) offset + i);
        }
        return bytes;
    }
}
