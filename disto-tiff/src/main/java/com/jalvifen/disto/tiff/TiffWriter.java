package com.jalvifen.disto.tiff;

import com.jalvifen.disto.resample.RasterImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import lombok.SneakyThrows;

/**
 * Writes a {@link TiffImage} as a single-image classic TIFF.
 *
 * <p>Pixels are written as horizontal strips of roughly 2 MB each before compression.
 *
 * <p>Metadata is preserved by copying the source IFD's tags and replacing only the
 * image-structure ones.
 */
public final class TiffWriter {

    /** Tags this writer recomputes or drops and therefore never copies from the source. */
    private static final Set<Integer> MANAGED_TAGS = Set.of(
            TiffTags.IMAGE_WIDTH, TiffTags.IMAGE_LENGTH,
            TiffTags.BITS_PER_SAMPLE, TiffTags.COMPRESSION, TiffTags.SAMPLES_PER_PIXEL,
            TiffTags.ROWS_PER_STRIP, TiffTags.STRIP_OFFSETS, TiffTags.STRIP_BYTE_COUNTS,
            TiffTags.PREDICTOR, TiffTags.PLANAR_CONFIGURATION, TiffTags.SAMPLE_FORMAT,
            TiffTags.PHOTOMETRIC_INTERPRETATION,
            TiffTags.TILE_WIDTH, TiffTags.TILE_LENGTH, TiffTags.TILE_OFFSETS, TiffTags.TILE_BYTE_COUNTS,
            TiffTags.EXIF_IFD, TiffTags.GPS_IFD, TiffTags.INTEROP_IFD,
            TiffTags.NEW_SUBFILE_TYPE);

    /** Target strip size in bytes before deflate compression is applied. */
    private static final int MAX_STRIP_BYTES = 2 << 20;

    private TiffWriter() {
    }

    /**
     * Writes the image to a new file; the file must not exist yet.
     *
     * @param compress true to Deflate-compress the pixel data; false stores it raw
     */
    @SneakyThrows
    public static void write(TiffImage image, Path file, boolean compress) {
        // A bare file name has no parent, and then nothing is created.
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        RasterImage raster = image.getRaster();
        boolean little = image.isLittleEndian();

        int width = raster.getWidth();
        int height = raster.getHeight();
        int channels = raster.getSamplesPerPixel();
        int bits = raster.getBitDepth();

        // Example: 4000 pixels wide, 3 channels, 16 bits is 24000 bytes per row, so 2097152 /
        // 24000 = 87 rows per strip; at least 1 even when a row exceeds the target, and never more
        // than the height.
        int rowsPerStrip = Math.max(1, Math.min(height,
                MAX_STRIP_BYTES / Math.max(1, width * channels * (bits / 8))));
        // Rounded up: 3000 rows at 87 per strip gives 35 strips, the last holding 42 rows.
        int stripCount = (height + rowsPerStrip - 1) / rowsPerStrip;

        // Every strip is packed (and compressed if asked) up front so its size is known.
        List<byte[]> strips = new ArrayList<>(stripCount);
        for (int strip = 0; strip < stripCount; strip++) {
            int firstRow = strip * rowsPerStrip;
            byte[] packed = packSamples(raster, firstRow, Math.min(rowsPerStrip, height - firstRow), little);
            strips.add(compress ? TiffCodec.deflate(packed) : packed);
        }

        long[] offsets = new long[stripCount];
        long[] byteCounts = new long[stripCount];
        int headerSize = 8;
        long cursor = headerSize;

        // Header is 8 bytes, then strips follow, each word-aligned.
        for (int strip = 0; strip < stripCount; strip++) {
            // Offsets must be known before the IFD is built, since StripOffsets is one of its
            // entries; the write loop below pads identically so they match.
            offsets[strip] = cursor;
            byteCounts[strip] = strips.get(strip).length;
            cursor += strips.get(strip).length;
            // Padding each strip also leaves the final cursor even, so the IFD that follows starts
            // on a word boundary.
            if ((cursor & 1) != 0) { // keep offsets word-aligned
                cursor += 1;
            }
        }

        // Build the main IFD from the source tags plus the recomputed image-structure tags.
        TagDirectory ifd = buildIfd(image, raster, little, compress, rowsPerStrip, offsets, byteCounts);

        // The IFD and the data it spills to follow the pixels.
        TagDirectory exifIfd = image.getExtensionTags();
        // computeLayout also adds the Exif pointer entry to ifd, so it must run before the IFD is
        // written.
        Layout layout = computeLayout(cursor, ifd, exifIfd, little);

        // CREATE_NEW makes the open fail if the file exists; @SneakyThrows lets that IOException
        // propagate unchecked.
        try (OutputStream raw = new BufferedOutputStream(Files.newOutputStream(file,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), 64 << 10)) {
            CountingOutput out = new CountingOutput(raw);

            // Header points at the first IFD.
            writeHeader(out, little, layout.firstIfdOffset);

            // Strip data, with the same word-alignment padding counted above.
            for (int strip = 0; strip < stripCount; strip++) {
                out.write(strips.get(strip));
                // Must mirror the padding in the offset loop, or every later offset would be off
                // by one.
                if ((out.getPosition() & 1) != 0) {
                    out.write(new byte[]{0});
                }
            }

            // IFD then its overflow data block.
            writeIfd(out, ifd, little, layout.dataOffset, 0);

            // Optional Exif IFD.
            if (exifIfd != null) {
                // Lands directly after the main IFD's data block, where the ExifIFD pointer says;
                // this holds while writeIfd pads blocks the same way externalDataSize counts them.
                writeIfd(out, layout.exifIfd, little, layout.exifIfdOffset, 0);
            }
        }
    }

    private static TagDirectory buildIfd(TiffImage image, RasterImage raster, boolean little, boolean compress,
            int rowsPerStrip, long[] offsets, long[] byteCounts) {
        TagDirectory ifd = new TagDirectory();

        // Copy through everything that is not recomputed.
        for (Map.Entry<Integer, TiffEntry> entry : image.getTags().getTags().entrySet()) {
            if (!MANAGED_TAGS.contains(entry.getKey())) {
                ifd.addEntry(entry.getValue());
            }
        }

        int width = raster.getWidth();
        int height = raster.getHeight();
        int channels = raster.getSamplesPerPixel();
        int bits = raster.getBitDepth();

        ifd.addEntry(TiffEntry.ofLongs(TiffTags.IMAGE_WIDTH, little, new long[]{width}));
        ifd.addEntry(TiffEntry.ofLongs(TiffTags.IMAGE_LENGTH, little, new long[]{height}));

        int[] bitsPerSample = new int[channels];
        Arrays.fill(bitsPerSample, bits);
        ifd.addEntry(TiffEntry.ofShorts(TiffTags.BITS_PER_SAMPLE, little, bitsPerSample));

        ifd.addEntry(TiffEntry.ofShorts(TiffTags.COMPRESSION, little,
                new int[]{compress ? TiffTags.COMPRESSION_DEFLATE : TiffTags.COMPRESSION_NONE}));

        int photometric = channels >= 3 ? 2 : 1; // RGB : BlackIsZero
        ifd.addEntry(TiffEntry.ofShorts(TiffTags.PHOTOMETRIC_INTERPRETATION, little, new int[]{photometric}));
        ifd.addEntry(TiffEntry.ofShorts(TiffTags.SAMPLES_PER_PIXEL, little, new int[]{channels}));
        ifd.addEntry(TiffEntry.ofShorts(TiffTags.PLANAR_CONFIGURATION, little,
                new int[]{TiffTags.PLANAR_CHUNKY}));
        ifd.addEntry(TiffEntry.ofLongs(TiffTags.ROWS_PER_STRIP, little, new long[]{rowsPerStrip}));
        ifd.addEntry(TiffEntry.ofLongs(TiffTags.STRIP_OFFSETS, little, offsets));
        ifd.addEntry(TiffEntry.ofLongs(TiffTags.STRIP_BYTE_COUNTS, little, byteCounts));

        int[] sampleFormat = new int[channels];
        Arrays.fill(sampleFormat, TiffTags.SAMPLE_FORMAT_UNSIGNED);
        ifd.addEntry(TiffEntry.ofShorts(TiffTags.SAMPLE_FORMAT, little, sampleFormat));

        // A copied ExtraSamples tag from the source is kept unchanged.
        if (channels == 4 && !ifd.hasTag(TiffTags.EXTRA_SAMPLES)) {
            // Declare the 4th band as unassociated alpha.
            ifd.addEntry(TiffEntry.ofShorts(TiffTags.EXTRA_SAMPLES, little, new int[]{2}));
        }
        return ifd;
    }

    /**
     * Computes where the main IFD, its overflow data block and, when an Exif sub-IFD is
     * to be written, that IFD's overflow data block land in the file.
     */
    private static Layout computeLayout(long cursor, TagDirectory ifd, TagDirectory exifIfd, boolean little) {
        Layout layout = new Layout();
        layout.firstIfdOffset = cursor;
        // The +1 reserves the Exif pointer entry added below. Example: 15 entries plus the pointer
        // give 2 + 16 * 12 + 4 = 198 bytes of IFD.
        layout.dataOffset = layout.firstIfdOffset + 2 + (ifd.getTagCount() + (exifIfd != null ? 1 : 0)) * 12L + 4;
        // Measured before the pointer entry is added; being one inline LONG, it does not change
        // the size.
        long dataSize = externalDataSize(ifd);

        if (exifIfd != null) {
            long exifData = layout.dataOffset + dataSize;

            // The Exif sub-IFD keeps the source's tags but drops its Interoperability pointer:
            // this writer never emits one, so keeping the pointer would dangle.
            TagDirectory subset = new TagDirectory();
            for (Map.Entry<Integer, TiffEntry> entry : exifIfd.getTags().entrySet()) {
                if (entry.getKey() != TiffTags.INTEROP_IFD) {
                    subset.addEntry(entry.getValue());
                }
            }
            // This is the offset of the Exif IFD's data block, which is what writeIfd expects, not
            // of the IFD itself.
            layout.exifIfdOffset = exifData + 2 + subset.getTagCount() * 12L + 4;
            layout.exifIfd = subset;
            ifd.addEntry(TiffEntry.ofLongs(TiffTags.EXIF_IFD, little, new long[]{exifData}));
        }
        return layout;
    }

    /**
     * Calculates how many bytes the IFD spills to its data block, accounting for entries
     * whose values do not fit inline. The block lies directly after the IFD, so this is
     * also where the Exif sub-IFD must begin.
     */
    private static long externalDataSize(TagDirectory ifd) {
        long total = 0;
        for (TiffEntry entry : ifd.getTags().values()) {
            if (!entry.isInline()) {
                long size = entry.getByteSize();
                // Matches writeIfd, which pads each odd-sized block with one zero byte: a 5-byte
                // value takes 6.
                total += size + (size & 1); // word-align each block
            }
        }
        return total;
    }

    private static void writeHeader(CountingOutput out, boolean little, long firstIfdOffset)
            throws IOException {
        byte[] header = new byte[8];
        if (little) {
            header[0] = 'I';
            header[1] = 'I';
        } else {
            header[0] = 'M';
            header[1] = 'M';
        }
        putShort(header, 2, 42, little);
        putInt(header, 4, firstIfdOffset, little);
        out.write(header);
    }

    /**
     * Writes one IFD followed by its overflow data block. {@code expectedOffset} is the file
     * offset at which that data block lands; {@code nextIfdOffset} links a following IFD
     * (0 = none).
     */
    private static void writeIfd(CountingOutput out, TagDirectory ifd, boolean little,
            long expectedOffset, long nextIfdOffset) throws IOException {
        // TIFF requires entries in ascending tag order; data-block offsets are assigned in this
        // same order.
        TreeMap<Integer, TiffEntry> sorted = new TreeMap<>(ifd.getTags()); // ascending tag order

        byte[] ifdBuffer = new byte[2 + sorted.size() * 12 + 4];
        putShort(ifdBuffer, 0, sorted.size(), little);

        // Values that do not fit inline, in entry order.
        ByteArrayOutputStream dataBlock = new ByteArrayOutputStream();

        int cursor = 2;
        for (TiffEntry entry : sorted.values()) {
            putShort(ifdBuffer, cursor, entry.getTag(), little);
            putShort(ifdBuffer, cursor + 2, entry.getType().getCode(), little);
            putInt(ifdBuffer, cursor + 4, entry.getCount(), little);
            if (entry.isInline()) {
                byte[] data = entry.getData();
                // Left-justified; unused bytes stay zero.
                for (int i = 0; i < data.length && i < 4; i++) {
                    ifdBuffer[cursor + 8 + i] = data[i];
                }
            } else {
                // Each out-of-line value lands at the block start plus the bytes already queued
                // before it.
                putInt(ifdBuffer, cursor + 8, expectedOffset + dataBlock.size(), little);
                byte[] data = entry.getData();
                dataBlock.write(data, 0, data.length);
                // Word-align every block.
                if ((dataBlock.size() & 1) != 0) {
                    dataBlock.write(0);
                }
            }
            cursor += 12;
        }

        // 0 ends the IFD chain, so only one image is written.
        putInt(ifdBuffer, cursor, nextIfdOffset, little);

        out.write(ifdBuffer);
        out.write(dataBlock.toByteArray());
    }

    /**
     * Packs a band of rows out of the sample array as raw bytes in the target byte order.
     */
    private static byte[] packSamples(RasterImage raster, int firstRow, int rows, boolean little) {
        int width = raster.getWidth();
        int channels = raster.getSamplesPerPixel();
        int bits = raster.getBitDepth();
        short[] samples = raster.getSamples();

        byte[] out = new byte[rows * width * channels * (bits / 8)];
        int cursor = 0;
        for (int r = 0; r < rows; r++) {
            int firstSample = (firstRow + r) * width * channels;
            if (bits == 8) {
                for (int i = 0; i < width * channels; i++) {
                    // The cast keeps the low 8 bits, which hold the whole value for 8-bit data.
                    out[cursor++] = (byte) samples[firstSample + i];
                }
            } else {
                for (int i = 0; i < width * channels; i++) {
                    // Masking undoes the sign of 16-bit values stored as negative shorts.
                    int value = samples[firstSample + i] & 0xFFFF;
                    if (little) {
                        out[cursor++] = (byte) value;
                        out[cursor++] = (byte) (value >>> 8);
                    } else {
                        out[cursor++] = (byte) (value >>> 8);
                        out[cursor++] = (byte) value;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Where each block of the output file lands: the main IFD, its overflow data block,
     * and, when an Exif sub-IFD is written, that IFD's overflow data block and its
     * filtered directory.
     */
    private static final class Layout {
        long firstIfdOffset;
        long dataOffset;
        long exifIfdOffset;
        TagDirectory exifIfd;
    }

    /** Counts bytes as they pass through, so offsets can be checked while streaming. */
    private static final class CountingOutput {
        private final OutputStream out;
        private long position;

        CountingOutput(OutputStream out) {
            this.out = out;
        }

        void write(byte[] bytes) throws IOException {
            out.write(bytes);
            position += bytes.length;
        }

        long getPosition() {
            return position;
        }
    }

    private static void putShort(byte[] b, int offset, int value, boolean little) {
        if (little) {
            b[offset] = (byte) value;
            b[offset + 1] = (byte) (value >>> 8);
        } else {
            b[offset] = (byte) (value >>> 8);
            b[offset + 1] = (byte) value;
        }
    }

    private static void putInt(byte[] b, int offset, long value, boolean little) {
        if (little) {
            b[offset] = (byte) value;
            b[offset + 1] = (byte) (value >>> 8);
            b[offset + 2] = (byte) (value >>> 16);
            b[offset + 3] = (byte) (value >>> 24);
        } else {
            b[offset] = (byte) (value >>> 24);
            b[offset + 1] = (byte) (value >>> 16);
            b[offset + 2] = (byte) (value >>> 8);
            b[offset + 3] = (byte) value;
        }
    }
}
