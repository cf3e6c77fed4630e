/*
 * Represents one TIFF directory entry: tag number, field type, element count and raw value bytes
 * kept in file byte order. Typed getters decode an element on demand at an offset computed from
 * its index and the type's width, applying the entry's byte order. The static factories go the
 * other way, encoding Java values into bytes in the requested order. The constructor and getData
 * share the byte array with the caller rather than copying it.
 */
package com.jalvifen.disto.tiff;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class TiffEntry {

    private final int tag;
    private final FieldType type;
    /**
     * Number of elements, not bytes.
     */
    private final long count;
    /** Value bytes in file byte order. */
    private final byte[] data;
    private final boolean littleEndian;

    public TiffEntry(int tag, FieldType type, long count, byte[] data, boolean littleEndian) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.data = data;
        this.littleEndian = littleEndian;
    }

    public int getTag() {
        return tag;
    }

    public FieldType getType() {
        return type;
    }

    public long getCount() {
        return count;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

    /**
     * Computed as a long so that large counts cannot overflow int.
     */
    public long getByteSize() {
        return count * type.getSize();
    }

    /** Values of 4 bytes or less are stored inside the directory entry itself. */
    public boolean isInline() {
        return getByteSize() <= 4;
    }

    /**
     * Decodes two bytes at a byte offset, swapped according to the entry's order.
     */
    private int readUnsignedShort(int offset) {
        int b0 = data[offset] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        return littleEndian ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    /**
     * Returned as a long so values at or above 2^31 stay positive.
     */
    private long readUnsignedInt(int offset) {
        long b0 = data[offset] & 0xFF;
        long b1 = data[offset + 1] & 0xFF;
        long b2 = data[offset + 2] & 0xFF;
        long b3 = data[offset + 3] & 0xFF;
        return littleEndian
                ? (b3 << 24) | (b2 << 16) | (b1 << 8) | b0
                : (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Integer value of any integer-typed element. RATIONAL elements are
     * truncated (0 when the denominator is 0).
     */
    public long getIntegerAt(int index) {
        // index is an element index, scaled by the element width; an index past the data throws
        // ArrayIndexOutOfBoundsException.
        switch (type) {
            case BYTE:
            case UNDEFINED:
                return data[index] & 0xFFL;
            case SBYTE:
                return data[index];
            case SHORT:
                return readUnsignedShort(index * 2);
            case SSHORT:
                // The short cast reads the bits as signed, so 0xFFFF becomes -1.
                return (short) readUnsignedShort(index * 2);
            case LONG:
            case IFD:
                return readUnsignedInt(index * 4);
            case SLONG:
                // Likewise, 0xFFFFFFFF becomes -1 through the int cast.
                return (int) readUnsignedInt(index * 4);
            case RATIONAL: {
                long denominator = readUnsignedInt(index * 8 + 4);
                // Integer division truncates, so 7/2 yields 3.
                return denominator == 0 ? 0 : readUnsignedInt(index * 8) / denominator;
            }
            default:
                throw new IllegalStateException("Tag " + tag + " has type " + type
                        + ", which is not an integer type");
        }
    }

    /** Single value as a long (first element). */
    public long getLong() {
        return getIntegerAt(0);
    }

    /** Single value as an int, rejecting values that do not fit. */
    public int getInt() {
        // Throws ArithmeticException for an unsigned LONG such as 0x80000000 that exceeds
        // Integer.MAX_VALUE.
        return Math.toIntExact(getIntegerAt(0));
    }

    public int[] getIntArray() {
        // count must fit an int, or toIntExact throws.
        int length = Math.toIntExact(count);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = Math.toIntExact(getIntegerAt(i));
        }
        return values;
    }

    public long[] getLongArray() {
        int length = Math.toIntExact(count);
        long[] values = new long[length];
        for (int i = 0; i < length; i++) {
            values[i] = getIntegerAt(i);
        }
        return values;
    }

    public double getDoubleAt(int index) {
        switch (type) {
            case RATIONAL: {
                long denominator = readUnsignedInt(index * 8 + 4);
                return denominator == 0 ? 0.0 : (double) readUnsignedInt(index * 8) / denominator;
            }
            case SRATIONAL: {
                int denominator = (int) readUnsignedInt(index * 8 + 4);
                // Both halves are read as signed ints, so for example -1/2 gives -0.5.
                return denominator == 0 ? 0.0 : (double) (int) readUnsignedInt(index * 8) / denominator;
            }
            case FLOAT:
                return Float.intBitsToFloat((int) readUnsignedInt(index * 4));
            case DOUBLE: {
                long low = readUnsignedInt(index * 8);
                long high = readUnsignedInt(index * 8 + 4);
                // readUnsignedInt has already ordered each 4-byte word, so in little-endian files
                // the first word is the low half of the double.
                long bits = littleEndian ? (high << 32) | low : (low << 32) | high;
                return Double.longBitsToDouble(bits);
            }
            default:
                // Any other type falls back to integer decoding, which throws
                // IllegalStateException for non-integer types such as ASCII.
                return getIntegerAt(index);
        }
    }

    public String getString() {
        // Drop the trailing NUL terminator and any padding NULs.
        int length = data.length;
        while (length > 0 && data[length - 1] == 0) {
            length--;
        }
        // Interior NULs are kept; only trailing ones are removed before UTF-8 decoding.
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    // ---- factories ----

    public static TiffEntry ofShorts(int tag, boolean littleEndian, int... values) {
        // Each value is truncated to its low 16 bits.
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            if (littleEndian) {
                bytes[i * 2] = (byte) value;
                bytes[i * 2 + 1] = (byte) (value >>> 8);
            } else {
                bytes[i * 2] = (byte) (value >>> 8);
                bytes[i * 2 + 1] = (byte) value;
            }
        }
        return new TiffEntry(tag, FieldType.SHORT, values.length, bytes, littleEndian);
    }

    public static TiffEntry ofLongs(int tag, boolean littleEndian, long... values) {
        // Each value is truncated to its low 32 bits.
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            long value = values[i];
            if (littleEndian) {
                bytes[i * 4] = (byte) value;
                bytes[i * 4 + 1] = (byte) (value >>> 8);
                bytes[i * 4 + 2] = (byte) (value >>> 16);
                bytes[i * 4 + 3] = (byte) (value >>> 24);
            } else {
                bytes[i * 4] = (byte) (value >>> 24);
                bytes[i * 4 + 1] = (byte) (value >>> 16);
                bytes[i * 4 + 2] = (byte) (value >>> 8);
                bytes[i * 4 + 3] = (byte) value;
            }
        }
        return new TiffEntry(tag, FieldType.LONG, values.length, bytes, littleEndian);
    }

    public static TiffEntry ofAscii(int tag, boolean littleEndian, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // copyOf appends a zero byte as the NUL terminator, and count includes it: "abc" becomes 4
        // bytes.
        byte[] terminated = Arrays.copyOf(bytes, bytes.length + 1);
        return new TiffEntry(tag, FieldType.ASCII, terminated.length, terminated, littleEndian);
    }

    public static TiffEntry ofBytes(int tag, boolean littleEndian, byte[] data) {
        // Cloned, so later changes to the caller's array do not affect the entry.
        return new TiffEntry(tag, FieldType.UNDEFINED, data.length, data.clone(), littleEndian);
    }

    public static TiffEntry ofRational(int tag, boolean littleEndian, long numerator, long denominator) {
        byte[] bytes = new byte[8];
        // The numerator sits at bytes 0..3 and the denominator at 4..7, each truncated to 32 bits.
        writeLong(bytes, 0, numerator, littleEndian);
        writeLong(bytes, 4, denominator, littleEndian);
        return new TiffEntry(tag, FieldType.RATIONAL, 1, bytes, littleEndian);
    }

    private static void writeLong(byte[] bytes, int offset, long value, boolean littleEndian) {
        if (littleEndian) {
            bytes[offset] = (byte) value;
            bytes[offset + 1] = (byte) (value >>> 8);
            bytes[offset + 2] = (byte) (value >>> 16);
            bytes[offset + 3] = (byte) (value >>> 24);
        } else {
            bytes[offset] = (byte) (value >>> 24);
            bytes[offset + 1] = (byte) (value >>> 16);
            bytes[offset + 2] = (byte) (value >>> 8);
            bytes[offset + 3] = (byte) value;
        }
    }

    @Override
    public String toString() {
        return TiffTags.tagName(tag) + " (" + type + " x" + count + ")";
    }
}
