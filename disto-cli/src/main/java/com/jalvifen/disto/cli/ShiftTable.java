package com.jalvifen.disto.cli;

import com.jalvifen.disto.correct.CorrectionMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-file lens shifts for a batch run, read from {@code file,sx,sy} rows. Keyed by file name
 * only, so any directories in the first column are ignored.
 */
public final class ShiftTable {

    /**
     * Keyed by bare file name, so files of the same name in different directories share one entry.
     * A later row replaces an earlier one.
     */
    private final Map<String, CorrectionMode> shifts = new HashMap<>();

    /** Parses a shifts CSV; a first line with a non-numeric shift is taken as a header. */
    public static ShiftTable load(Path csv) {
        try {
            var table = new ShiftTable();
            List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Plain split with no quoting. Columns past the third are ignored, and split drops
                // trailing empty fields, so "a,1," is rejected as too short.
                var cols = line.split(",");
                if (cols.length < 3) {
                    throw new CliException(csv + " line " + (i + 1)
                            + ": expected 'file,sx,sy', got '" + line + "'");
                }
                // Only the first physical line can be a header. A header after a blank or comment
                // line is parsed as data and fails.
                if (i == 0 && !isNumber(cols[1].trim())) {
                    continue; // header
                }
                String name = Path.of(cols[0].trim()).getFileName().toString();
                try {
                    table.shifts.put(name, new CorrectionMode(
                            Double.parseDouble(cols[1].trim()),
                            Double.parseDouble(cols[2].trim())));
                } catch (NumberFormatException ex) {
                    throw new CliException(csv + " line " + (i + 1)
                            + ": shift values must be numbers, got '" + line + "'");
                }
            }
            // Rejected here so a batch fails once up front, not at every file lookup.
            if (table.shifts.isEmpty()) {
                throw new CliException(csv + " contains no shift rows");
            }
            return table;
        } catch (IOException ex) {
            // The throw lets the method end without a return. sneakyThrow never returns and
            // rethrows the IOException unwrapped.
            throw sneakyThrow(ex);
        }
    }

    private static boolean isNumber(String s) {
        try {
            // Double.parseDouble also accepts forms such as "NaN" and "Infinity", so a header
            // using those words is read as data.
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** @throws CliException when the file has no entry */
    public CorrectionMode shiftFor(Path file) {
        // Looked up by file name only, matching how the keys are stored.
        var shift = shifts.get(file.getFileName().toString());
        if (shift == null) {
            throw new CliException("No shift given for " + file.getFileName()
                    + " in the --shifts table");
        }
        return shift;
    }

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at run time, so the original exception propagates as is.
        throw (T) thrown;
    }
}
