package com.jalvifen.disto.gui;

import java.math.BigDecimal;

/** Tolerant parsing of the numeric text fields and display formatting. */
final class Numbers {
    private Numbers() {
    }

    /** {@code value} formatted with no scientific notation and no trailing zeros. */
    static String format(double value) {
        // Also true for -0.0, so both zeros print as plain "0" without going through BigDecimal.
        if (value == 0) {
            return "0";
        }
        // BigDecimal.valueOf goes through Double.toString, so 1.5E-7 prints as "0.00000015" and
        // 4.320 as "4.32". NaN and infinities throw NumberFormatException here.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Parses a field's text as a number, accepting either a dot or a comma as the
     * decimal separator (decimal-comma locales type {@code 4,32}).
     *
     * @throws IllegalArgumentException when the field is blank or not a number
     */
    static double parse(String text, String fieldName) {
        // Every comma becomes a dot, so grouped input like "1,234.5" turns into "1.234.5" and is
        // rejected.
        String normalized = text == null ? "" : text.trim().replace(',', '.');
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " is empty.");
        }
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    fieldName + " must be a number, got '" + text.trim() + "'.");
        }
    }

    /**
     * Canonical form of a numeric field: {@code null} when the field is blank,
     * otherwise the locale-normalized plain number.
     */
    static String normalize(String text, String fieldName) {
        // Blank means "not set" here, where parse would reject it.
        if (text == null || text.isBlank()) {
            return null;
        }
        return format(parse(text, fieldName));
    }
}
