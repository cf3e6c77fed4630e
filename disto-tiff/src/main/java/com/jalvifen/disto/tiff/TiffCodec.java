/*
 * Decodes and encodes TIFF strip payloads. decompress picks a decoder from the compression tag
 * value: zlib inflate, PackBits or LZW. Each decoder fills a new buffer of expectedLength bytes,
 * and uncompressed strips are passed through as the same array. deflate produces the zlib stream
 * the writer side stores. applyPredictor then undoes horizontal differencing in place, so callers
 * decompress first and apply the predictor to the decoded bytes.
 */
package com.jalvifen.disto.tiff;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import lombok.SneakyThrows;

public final class TiffCodec {

    private TiffCodec() { }

    /**
     * Decompress one strip to exactly {@code expectedLength} bytes.
     */
    @SneakyThrows
    public static byte[] decompress(byte[] strip, int compression, int expectedLength) {
        return switch (compression) {
            // Uncompressed strips come back as the same array, with no check against
            // expectedLength.
            case TiffTags.COMPRESSION_NONE -> strip;
            case TiffTags.COMPRESSION_DEFLATE_LEGACY, TiffTags.COMPRESSION_DEFLATE -> inflate(strip, expectedLength);
            case TiffTags.COMPRESSION_PACKBITS -> unpackBits(strip, expectedLength);
            case TiffTags.COMPRESSION_LZW -> unpackLzw(strip, expectedLength);
            default -> throw new TiffException("Unsupported compression scheme " + compression
                    + "; re-export as uncompressed, LZW, Deflate or PackBits");
        };
    }

    /** Deflate output (zlib-wrapped), as expected by the "Deflate"/"ZIP" scheme. */
    public static byte[] deflate(byte[] raw) {
        // BEST_SPEED is the fastest zlib level and gives a lower compression ratio.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw);
            deflater.finish();
            // The capacity is only an initial guess; the stream grows if the output is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2 + 64);
            byte[] buf = new byte[16384];
            while (!deflater.finished()) {
                // After finish(), each deflate call returns how many bytes it put in buf, and
                // looping until finished drains all pending output.
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    private static byte[] inflate(byte[] data, int expectedLength) throws TiffException {
        Inflater inflater = new Inflater();
        // The output is fixed at expectedLength, so any compressed data past that size is never
        // inflated.
        byte[] out = new byte[expectedLength];
        int written = 0;
        try {
            inflater.setInput(data);
            while (written < expectedLength && !inflater.finished()) {
                int n = inflater.inflate(out, written, expectedLength - written);
                // Zero output with needsInput means the stream ended early, and needsDictionary
                // means a preset dictionary is required. Breaking here avoids spinning forever,
                // and the length check below then reports the short strip.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                written += n;
            }
        } catch (DataFormatException ex) {
            throw new TiffException("Corrupt Deflate data: " + ex.getMessage(), ex);
        } finally {
            // end() frees zlib's native memory on success and on failure alike.
            inflater.end();
        }
        if (written < expectedLength) {
            throw new TiffException("Deflate strip decoded to " + written
                    + " bytes, expected " + expectedLength);
        }
        return out;
    }

    /** Packbits: RLE that never exceeds expectedLength output (bounds-checked). */
    private static byte[] unpackBits(byte[] data, int expectedLength) throws TiffException {
        byte[] out = new byte[expectedLength];
        int i = 0;
        int o = 0;
        // Decoding stops when the output is full or the input is used up; if the input is short,
        // the tail of the output stays zero.
        while (o < expectedLength && i < data.length) {
            // The control byte is signed: 0..127 means a literal run of control+1 bytes, -1..-127
            // means the next byte repeated 1-control times, and -128 is skipped as a no-op.
            int control = data[i++];
            if (control >= 0) {
                int count = control + 1;
                // Both the source bytes and the output space are checked before copying.
                if (i + count > data.length || o + count > expectedLength) {
                    throw new TiffException("Corrupt PackBits data: literal run overruns the buffer");
                }
                System.arraycopy(data, i, out, o, count);
                i += count;
                o += count;
            } else if (control != -128) {
                int count = 1 - control;
                if (i >= data.length || o + count > expectedLength) {
                    throw new TiffException("Corrupt PackBits data: replicate run overruns the buffer");
                }
                // For example, control -3 gives count 4, so the following byte is written four
                // times.
                Arrays.fill(out, o, o + count, data[i++]);
                o += count;
            }
        }
        return out;
    }

    /** TIFF LZW (MSB-first, early change). */
    private static byte[] unpackLzw(byte[] data, int expectedLength) throws TiffException {
        byte[] out = new byte[expectedLength];
        int o = 0;
        // Up to 4096 dictionary codes (12 bits). Each code stores its prefix code, its last byte
        // and its string length, so a string is rebuilt by walking prefixes backward. The roots
        // 0..255 have no prefix.
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        int[] length = new int[4096];
        for (int i = 0; i < 256; i++) {
            prefix[i] = -1;
            suffix[i] = (byte) i;
            length[i] = 1;
        }
        // Code 256 resets the dictionary, 257 ends the data, and new entries start at 258.
        int clearCode = 256;
        int endCode = 257;
        int nextCode = 258;
        int codeSize = 9;
        int prev = -1;
        // The bit buffer is filled MSB-first: each new byte enters at the low end, `bits` counts
        // the valid low bits, and codes are taken from the top of those bits.
        long buffer = 0;
        int bits = 0;
        int byteIndex = 0;
        byte[] stack = new byte[4096];
        while (true) {
            while (bits < codeSize) {
                if (byteIndex >= data.length) {
                    // Running out of input ends decoding without an error; the result still has
                    // expectedLength bytes, and anything not decoded stays zero.
                    return o == expectedLength ? out : Arrays.copyOf(out, expectedLength);
                }
                buffer = (buffer << 8) | (data[byteIndex++] & 0xFF);
                bits += 8;
            }
            // For example, with codeSize 9 and 16 valid bits, the buffer is shifted right by 7 and
            // masked with 0x1FF.
            int code = (int) ((buffer >>> (bits - codeSize)) & ((1 << codeSize) - 1));
            bits -= codeSize;
            if (code == endCode) {
                break;
            }
            // A clear resets the dictionary to the roots and the width to 9, and the next code is
            // then emitted on its own.
            if (code == clearCode) {
                nextCode = 258;
                codeSize = 9;
                prev = -1;
                continue;
            }
            int current;
            if (prev == -1) {
                current = code;
            } else if (code < nextCode) {
                current = code;
            } else if (code == nextCode) {
                current = prev;
            } else {
                throw new TiffException("Corrupt LZW data: code " + code
                        + " is beyond the dictionary (" + nextCode + ")");
            }
            // Walk the chain of the chosen code, then grow the dictionary.
            int len = length[current];
            int cursor = current;
            // Fills stack from the end backward by following prefix links, so stack[0..len) holds
            // the string in forward order.
            for (int i = len - 1; i >= 0; i--) {
                stack[i] = suffix[cursor];
                cursor = prefix[cursor];
            }
            byte firstChar = stack[0];
            // For example, if prev decodes to "ab" and code equals nextCode, the output becomes
            // "aba".
            if (code == nextCode && prev != -1) {
                stack[len] = firstChar;
                len++;
            }
            // Output beyond expectedLength is dropped, and decoding ends once the buffer is full.
            int toCopy = Math.min(len, expectedLength - o);
            System.arraycopy(stack, 0, out, o, toCopy);
            o += toCopy;
            if (o >= expectedLength) {
                break;
            }
            // The new entry is prev's string plus the first byte of the current string. No entry
            // is added right after a clear, and once 4096 codes exist, codes are still decoded but
            // the dictionary stops growing.
            if (prev != -1 && nextCode < 4096) {
                prefix[nextCode] = prev;
                suffix[nextCode] = firstChar;
                length[nextCode] = length[prev] + 1;
                nextCode++;
                // Early change: switch width one code before the boundary.
                if (nextCode + 1 >= (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            prev = code;
        }
        return out;
    }

    /** Undoes TIFF Predictor 2 (horizontal differencing), in place. */
    @SneakyThrows
    public static void applyPredictor(byte[] strip, int width, int samplesPerPixel,
            int bitsPerSample, int rows, boolean littleEndian) {
        // For 8- and 16-bit samples, rows must fit in the strip. The row length is computed in
        // long to avoid int overflow and compared with strip.length/rows so no product is needed.
        // For example, 100 pixels × 3 samples × 2 bytes gives 600 bytes per row, so 10 rows need
        // at least 6000 bytes.
        if (bitsPerSample == 8 || bitsPerSample == 16) {
            long rowLength = (long) width * samplesPerPixel * (bitsPerSample / 8);
            if (width < 0 || samplesPerPixel < 0 || rows < 0
                    || (rows > 0 && rowLength > strip.length / rows)) {
                throw new TiffException("Predictor 2 strip of " + strip.length + " bytes is too short for "
                        + rows + " rows of " + width + " x " + samplesPerPixel + " samples");
            }
        }
        int rowBytes = width * samplesPerPixel * (bitsPerSample / 8);
        if (bitsPerSample == 8) {
            for (int r = 0; r < rows; r++) {
                int base = r * rowBytes;
                // Each byte adds the byte one pixel earlier in the same row, left to right, so it
                // uses an already restored value. Byte addition wraps modulo 256, and the first
                // pixel of each row is left unchanged.
                for (int i = samplesPerPixel; i < rowBytes; i++) {
                    strip[base + i] += strip[base + i - samplesPerPixel];
                }
            }
        } else if (bitsPerSample == 16) {
            for (int r = 0; r < rows; r++) {
                int base = r * rowBytes;
                // p counts samples, not bytes; each sum is masked to 16 bits, so it wraps modulo
                // 65536 as differencing expects.
                for (int p = samplesPerPixel; p < width * samplesPerPixel; p++) {
                    int value = readShort(strip, base + p * 2, littleEndian)
                            + readShort(strip, base + (p - samplesPerPixel) * 2, littleEndian);
                    writeShort(strip, base + p * 2, value & 0xFFFF, littleEndian);
                }
            }
        } else {
            // Any other depth is rejected; the size check above ran only for 8 and 16 bits.
            throw new TiffException("Predictor 2 is only supported for 8- and 16-bit samples, got "
                    + bitsPerSample);
        }
    }

    /**
     * Returns the 16-bit value as unsigned, 0..65535, in the given byte order.
     */
    private static int readShort(byte[] data, int offset, boolean littleEndian) {
        int b0 = data[offset] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        return littleEndian ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    private static void writeShort(byte[] data, int offset, int value, boolean littleEndian) {
        if (littleEndian) {
            data[offset] = (byte) value;
            data[offset + 1] = (byte) (value >>> 8);
        } else {
            data[offset] = (byte) (value >>> 8);
            data[offset + 1] = (byte) value;
        }
    }
}
