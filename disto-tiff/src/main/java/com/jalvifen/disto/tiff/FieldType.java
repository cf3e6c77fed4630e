package com.jalvifen.disto.tiff;

/**
 * The TIFF 6.0 field types of a directory entry, each with its type code and the size in bytes of
 * one value.
 */
public enum FieldType {

    BYTE(1, 1),
    ASCII(2, 1),
    SHORT(3, 2),
    LONG(4, 4),
    RATIONAL(5, 8),
    SBYTE(6, 1),
    UNDEFINED(7, 1),
    SSHORT(8, 2),
    SLONG(9, 4),
    SRATIONAL(10, 8),
    FLOAT(11, 4),
    DOUBLE(12, 8),
    IFD(13, 4);

    private final int code;
    private final int size;

    FieldType(int code, int size) {
        this.code = code;
        this.size = size;
    }

    /** The type code stored in an entry. */
    public int getCode() {
        return code;
    }

    /** The size in bytes of one value. */
    public int getSize() {
        return size;
    }

    /** The type with this code, or null for a code this library does not know. */
    public static FieldType fromCode(int code) {
        for (FieldType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
