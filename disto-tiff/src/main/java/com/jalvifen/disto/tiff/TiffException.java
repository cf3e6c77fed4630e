/*
 * Checked IOException subtype for malformed or unsupported TIFF data, optionally carrying a cause.
 */
package com.jalvifen.disto.tiff;

import java.io.IOException;

public class TiffException extends IOException {

    public TiffException(String message) {
        super(message);
    }

    public TiffException(String message, Throwable cause) {
        super(message, cause);
    }
}
