/*
 * Checks TiffWriter against TiffReader, and TiffReader against the TIFF writer that ImageIO
 * provides. The first test writes seeded noise with main tags and an extension directory, then
 * expects the same samples, bit depth, byte order and tag values back. The second has ImageIO
 * write LZW, PackBits or Deflate files, some with a predictor, and compares every sample the
 * reader decodes with the source image.
 */
package com.jalvifen.disto.tiff;

import com.jalvifen.disto.resample.RasterImage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TiffRoundTripTest {

    @TempDir
    Path dir;

    /**
     * Seeded from width and bit depth, so every run repeats the same samples; values run from 0 to
     * the maximum inclusive, and 16-bit values above 32767 become negative shorts, which the
     * short-array comparison treats alike on both sides.
     */
    private static RasterImage noise(int width, int height, int samples, int bits) {
        RasterImage raster = new RasterImage(width, height, samples, bits);
        Random random = new Random(width * 31L + bits);
        for (int i = 0; i < raster.getSamples().length; i++) {
            raster.getSamples()[i] = (short) random.nextInt(raster.getMaxValue() + 1);
        }
        return raster;
    }

    /**
     * The four rows give each bit depth both with and without compression, and each in both byte
     * orders.
     */
    @ParameterizedTest
    @CsvSource({"8, false, true", "8, true, false", "16, false, false", "16, true, true"})
    void writtenTiffReadsBackTheSame(int bits, boolean compress, boolean little) throws Exception {
        TagDirectory tags = new TagDirectory();
        tags.addEntry(TiffEntry.ofAscii(TiffTags.MAKE, little, "Hasselblad"));
        tags.addEntry(TiffEntry.ofAscii(TiffTags.MODEL, little, "CFV 100C"));
        tags.addEntry(TiffEntry.ofShorts(TiffTags.ORIENTATION, little, 6));
        // Extension tags travel as a directory of their own, separate from the main tags, and come
        // back through getExtensionTags.
        TagDirectory exif = new TagDirectory();
        exif.addEntry(TiffEntry.ofAscii(0x9003, little, "2026:08:01 12:00:00"));
        exif.addEntry(TiffEntry.ofRational(0x829A, little, 1, 125));
        // Odd width and height, three samples a pixel.
        RasterImage raster = noise(301, 97, 3, bits);

        Path file = dir.resolve("out.tif");
        TiffWriter.write(new TiffImage(raster, tags, little, exif), file, compress);
        TiffImage read = TiffReader.read(file);

        assertArrayEquals(raster.getSamples(), read.getRaster().getSamples());
        assertEquals(bits, read.getRaster().getBitDepth());
        assertEquals(little, read.isLittleEndian());
        assertEquals("Hasselblad", read.getMake());
        assertEquals("CFV 100C", read.getModel());
        assertEquals(6, read.getOrientation());
        assertEquals("2026:08:01 12:00:00", read.getExtensionTags().getStringOrDefault(0x9003, null));
        // The rational 1/125 comes back as a double, compared within 1e-12.
        assertEquals(1.0 / 125, read.getExtensionTags().getEntry(0x829A).orElseThrow().getDoubleAt(0), 1e-12);
    }

    @ParameterizedTest
    @CsvSource({"LZW, 8, 2", "LZW, 16, 1", "PackBits, 8, 1", "Deflate, 16, 1", "Deflate, 8, 2"})
    void imageIoTiffsDecodeToTheSameSamples(String compression, int bits, int predictor) throws Exception {
        // Eight bits gives a three-band byte image, sixteen a one-band unsigned short image.
        int type = bits == 8 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_USHORT_GRAY;
        BufferedImage image = new BufferedImage(257, 131, type);
        WritableRaster pixels = image.getRaster();
        Random random = new Random(bits);
        for (int y = 0; y < 131; y++) {
            for (int x = 0; x < 257; x++) {
                for (int b = 0; b < pixels.getNumBands(); b++) {
                    // Smooth with a little noise, so that every codec has runs and literals to handle.
                    pixels.setSample(x, y, b, ((x * 3 + y + b * 50) << (bits - 8)) % (1 << bits)
                            + random.nextInt(4));
                }
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // ImageIO only accepts a compression type in explicit mode; in any other mode
        // setCompressionType throws.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(compression);
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        // Predictor 1, no prediction, is left to the default metadata; 2 is added as a field, and
        // the check after reading takes a missing tag as 1.
        if (predictor != 1) {
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
            directory.addTIFFField(new TIFFField(
                    BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_PREDICTOR), predictor));
            metadata = directory.getAsMetadata();
        }
        Path file = dir.resolve("imageio.tif");
        // Closing the stream finishes the file before TiffReader opens it.
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, metadata), param);
        }

        TiffImage read = TiffReader.read(file);
        assertEquals(predictor, read.getTags().getIntOrDefault(TiffTags.PREDICTOR, 1));
        RasterImage raster = read.getRaster();
        // One sample a pixel per band: three for the colour image, one for grey.
        assertEquals(pixels.getNumBands(), raster.getSamplesPerPixel());
        for (int y = 0; y < 131; y++) {
            for (int x = 0; x < 257; x++) {
                for (int b = 0; b < pixels.getNumBands(); b++) {
                    // The message locates the first mismatch by x, y and band.
                    assertEquals(pixels.getSample(x, y, b), raster.getSample(x, y, b), x + "," + y + "," + b);
                }
            }
        }
    }
}
