package com.jalvifen.disto.cli;

import com.jalvifen.disto.tiff.i;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

/**
 * {@code disto correct}: applies a lens profile to TIFFs, given the shift of each shot.
 */
@Command(name = "correct",
        description = "Apply a lens profile to exported TIFFs, given the shift used for each shot.",
        sortOptions = false,
        mixinStandardHelpOptions = true)
public final class CorrectCommand implements Callable<Integer> {

    @Spec
    CommandLine.Model.CommandSpec spec;

    @Option(names = {"-p", "--profile"}, required = true, paramLabel = "<profile.json>", description = "Lens profile to apply.")
    Path profilePath;
    @Option(names = "--shift", paramLabel = "<sx>,<sy>", description = "Shift in mm applied to every input: "
            + "the direction the picture looks. sx > 0 looks right, sy > 0 looks up (lens shift right / lens rise). "
            + "A rear-standard movement looks the opposite way, so enter its opposite.")
    String shiftOption;
    @Option(names = "--shifts", paramLabel = "<shifts.csv>",
            description = "Per-file shifts as 'file,sx,sy' rows.")
    Path shiftsCsv;
    @Option(names = "--rear", paramLabel = "<x|y|xy>", description = "Shift values are rear-standard readings on "
            + "these axes and are sign-inverted: the picture looks the opposite way to the back's movement.")
    String rearAxes;
    @Option(names = {"-o", "--output"}, required = true, paramLabel = "<file|dir>",
            description = "Output file, or a directory for batch runs.")
    Path output;
    @Option(names = "--frame", defaultValue = "keep", paramLabel = "<mode>",
            description = "Output framing: keep, fit or full. Default: ${DEFAULT-VALUE}.")
    String frameOption;
    @Option(names = "--filter", defaultValue = "lanczos3", paramLabel = "<kernel>",
            description = "Resampling kernel: lanczos3 or bicubic. Default: ${DEFAULT-VALUE}.")
    String filterOption;
    @Option(names = "--orientation", defaultValue = "auto", paramLabel = "<auto|0|90|180|270>",
            description = "Sensor rotation relative to the lens axes. Default: ${DEFAULT-VALUE}.")
    String orientationOption;
    @Option(names = "--pixel-pitch", paramLabel = "<mm>",
            description = "Pitch of the input files' pixels, when the camera is not in the list: the sensor's "
                    + "pitch for a full-resolution export, twice it for a half-size one.")
    Double pixelPitchMm;
    @Option(names = "--sensor-width", paramLabel = "<mm>", description =
            "Sensor width; the pitch is this over each file's width in pixels, so only for full-resolution exports.")
    Double sensorWidthMm;
    @Option(names = "--threads", defaultValue = "0", paramLabel = "<n>",
            description = "Worker threads; 0 uses every available core.")
    int threads;
    @Option(names = "--compress", description = "Write Deflate-compressed output instead of uncompressed.")
    boolean compress;
    @Option(names = "--overwrite", description = "Replace outputs that already exist instead of refusing them. "
            + "Inputs are never overwritten.")
    boolean overwrite;
    @Option(names = "--force", description = "Continue despite a cropped-looking export.")
    boolean force;
    @Option(names = "--verbose", description = "Report resolved geometry and timing per file.")
    boolean verbose;

    /** Each mismatched camera is reported once, not once per file. */
    private final Set<String> mismatchesReported = new HashSet<>();

    @Parameters(arity = "1..*", paramLabel = "<input.tif>", description = "TIFFs to correct.")
    List<Path> inputs;

    @Override
    @SneakyThrows
    public Integer call() {
        PrintWriter out = spec.commandLine().getOut();
        PrintWriter err = spec.commandLine().getErr();

        // Both options given, or neither, is refused.
        if ((shiftOption == null) == (shiftsCsv == null))
            throw new c("Give exactly one of --shift or --shifts.");

        com.jalvifen.disto.profile.c profile = com.jalvifen.disto.profile.d.a(profilePath);
        com.jalvifen.disto.geometry.c frame = com.jalvifen.disto.geometry.c.a(frameOption);
        com.jalvifen.disto.resample.a filter = com.jalvifen.disto.resample.a.a(filterOption);
        // The camera list is loaded once per run, not once per file.
        com.jalvifen.disto.profile.b cameras = com.jalvifen.disto.profile.a.a().g();
        d rear = d.a(rearAxes);
        com.jalvifen.disto.correct.d shift = shiftOption != null
                ? com.jalvifen.disto.correct.d.a(shiftOption) : null;
        e shiftTable = shiftsCsv != null ? e.a(shiftsCsv) : null;

        // A run is a batch when there are several inputs or when -o is an existing directory. One
        // input with an -o that does not exist yet is written to that exact path.
        boolean batch = inputs.size() > 1 || java.nio.file.Files.isDirectory(output);
        if (batch && java.nio.file.Files.exists(output) && !java.nio.file.Files.isDirectory(output))
            throw new c("Correcting several files needs -o to name a directory, but " + output + " is a file.");
        if (batch) java.nio.file.Files.createDirectories(output);

        for (Path input : inputs) {
            // Inputs with the same file name from different directories map to the same
            // destination. The second one then meets the existing-file check in correctOne.
            Path destination = batch ? output.resolve(correctedName(input)) : output;
            // An exception on one file ends the run; outputs already written stay.
            correctOne(input, destination, profile, frame, filter, cameras, shift, shiftTable, rear, out, err);
        }
        return 0;
    }

    @SneakyThrows
    private void correctOne(Path input, Path destination, com.jalvifen.disto.profile.c profile,
            com.jalvifen.disto.geometry.c frame, com.jalvifen.disto.resample.a filter,
            com.jalvifen.disto.profile.b cameras,
            com.jalvifen.disto.correct.d fixedShift, e shiftTable, d rear,
            PrintWriter out, PrintWriter err) {
        // The input check runs before the --overwrite check, so even --overwrite cannot replace an
        // input. Every input is checked, not only this one.
        if (java.nio.file.Files.exists(destination)) {
            // isSameFile on a path that does not exist throws, hence the exists test first.
            for (Path in : inputs)
                if (java.nio.file.Files.exists(in) && java.nio.file.Files.isSameFile(in, destination))
                    throw new c("Refusing to overwrite the input file " + in);
            if (!overwrite)
                throw new c(destination + " already exists; remove it, choose another output or pass --overwrite.");
        }
        com.jalvifen.disto.tiff.e raw = com.jalvifen.disto.tiff.f.a(input);
        // When fixedShift is null, the check in call guarantees that shiftTable is set.
        com.jalvifen.disto.correct.d entered = fixedShift != null ? fixedShift : shiftTable.b(input);
        // The rear inversion is applied after the source is chosen, so it covers both --shift and
        // --shifts.
        com.jalvifen.disto.correct.d shift = rear.a(entered);

        b.a geometry = b.a(raw, cameras, pixelPitchMm, sensorWidthMm, orientationOption);
        String shapeWarning = com.jalvifen.disto.correct.c.a(
                raw.a().a(), raw.a().b(), geometry.b(), geometry.c(), geometry.d().b(), force);
        if (shapeWarning != null) err.println("warning: " + input.getFileName() + ": " + shapeWarning);
        String mismatch = cameraMismatch(profile, geometry, raw);
        // Set.add returns false for a camera already seen, which keeps the warning to once per
        // run. The key is normalised the same way as the comparison in cameraMismatch.
        if (mismatch != null && mismatchesReported.add(com.jalvifen.disto.profile.b.b(mismatch)))
            err.println("warning: " + input.getFileName() + ": taken with " + mismatch
                    + ", but the profile was calibrated with " + profile.calibration.camera
                    + ". Check that the pitch is right for this camera and the result looks straight.");

        com.jalvifen.disto.correct.a configuration = com.jalvifen.disto.correct.a.j()
                .a(profile)
                .a(shift)
                .a(geometry.d())
                .a(frame)
                .a(filter)
                .a(geometry.a())
                .a(geometry.b())
                .b(geometry.c())
                .c(threads)
                .a();
        // force is passed here too, not only to the shape check.
        com.jalvifen.disto.correct.b result = com.jalvifen.disto.correct.c.a(raw.a(), configuration, force);

        for (String note : result.f())
            err.println("warning: " + input.getFileName() + ": " + note);

        com.jalvifen.disto.tiff.e corrected = raw.a(result.a());
        // Provenance is stamped before writing so it ends up in the output file.
        stampProvenance(corrected, profile, shift, result);
        write(corrected, destination);

        if (verbose) {
            out.printf(java.util.Locale.ROOT,
                    "%s -> %s%n"
                    + "  camera: %s%n"
                    + "  pitch: %.5f mm (%s)%s%n"
                    + "  shift: %s (%s), orientation %d deg%n"
                    + "  optical axis: (%.1f, %.1f) px%n"
                    + "  corner radius: %.1f mm%n"
                    + "  output: %dx%d, %s, %d ms%n",
                    input.getFileName(), destination.getFileName(),
                    geometry.f() == null ? "unidentified" : geometry.f(),
                    result.c(), geometry.e(),
                    result.d() == 1.0 ? "" : String.format(
                            java.util.Locale.ROOT, ", export scaled %.3fx", result.d()),
                    shift, rear.a() ? "lens shift" : "entered " + entered + " as " + rear.b(),
                    geometry.d().a(),
                    result.b().d(), result.b().e(),
                    result.e(),
                    result.a().a(), result.a().b(), filter.b(),
                    result.g());
        } else {
            // Without --verbose, one line per file.
            out.println(input.getFileName() + " -> " + destination.getFileName());
        }
    }

    /**
     * Writes the output. An existing file is replaced only once the new one is complete: it is written
     * to a hidden sibling first and then moved over the old file.
     */
    @SneakyThrows
    private void write(com.jalvifen.disto.tiff.e image, Path destination) {
        // Only an existing destination goes through a staging file; a new one is written directly.
        if (!java.nio.file.Files.exists(destination)) {
            i.a(image, destination, compress);
            return;
        }
        // The staging file sits beside the destination, so the move stays on the same file system.
        Path staging = destination.resolveSibling("." + destination.getFileName() + ".disto-partial");
        // Clears a leftover from an earlier run that stopped partway.
        java.nio.file.Files.deleteIfExists(staging);
        try {
            i.a(image, staging, compress);
            java.nio.file.Files.move(staging, destination,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move nothing is left to delete. After a failure this removes the
            // partial file, and the old destination is untouched.
            java.nio.file.Files.deleteIfExists(staging);
        }
    }

    /**
     * The camera the input was taken with when it differs from the one the profile was calibrated with;
     * null when they agree, or when the profile or the input names no camera.
     */
    static String cameraMismatch(com.jalvifen.disto.profile.c profile, b.a geometry,
            com.jalvifen.disto.tiff.e raw) {
        String calibrated = profile.calibration == null ? null : profile.calibration.camera;
        // A profile without calibration data or without a camera name never warns.
        if (calibrated == null || calibrated.isBlank()) return null;

        String fromExif = exifName(raw.e(), raw.f());
        // The identified camera name wins; the EXIF make and model are the fallback.
        String camera = geometry.f() != null ? geometry.f() : fromExif;
        if (camera == null) return null;
        String wanted = com.jalvifen.disto.profile.b.b(calibrated);
        // Either name may match. The warning names the identified camera when there is one.
        boolean match = wanted.equals(com.jalvifen.disto.profile.b.b(camera))
                || (fromExif != null && wanted.equals(com.jalvifen.disto.profile.b.b(fromExif)));
        return match ? null : camera;
    }

    private static String exifName(String make, String model) {
        if (model == null || model.isBlank()) return null;
        // Make "Canon " and model " EOS R5" give "Canon EOS R5". A blank model gives null even
        // when a make is present.
        return make == null || make.isBlank() ? model.trim() : make.trim() + " " + model.trim();
    }

    /** Records what was applied in the file's ImageDescription and Software tags. */
    private void stampProvenance(com.jalvifen.disto.tiff.e image, com.jalvifen.disto.profile.c profile,
                                 com.jalvifen.disto.correct.d shift,
                                 com.jalvifen.disto.correct.b result) {
        // Locale.ROOT keeps the decimal point. Shifts get one decimal; %.6g keeps six significant
        // digits, so a k1 of -0.0123 prints as -0.0123000.
        String description = String.format(java.util.Locale.ROOT,
                "Corrected by %s; lens '%s'; shift %.1f,%.1f mm; k1=%.6g k2=%.6g k3=%.6g",
                f.b(), profile.lens, shift.b(), shift.c(),
                profile.radial.k1, profile.radial.k2, profile.radial.k3);
        describe(image, description);
    }

    private static void describe(com.jalvifen.disto.tiff.e image, String addition) {
        // TIFF tags 270 (ImageDescription) and 305 (Software).
        String existing = image.b().a(270, null);
        // An existing description is kept and the new text is appended after " | ". Correcting an
        // already corrected file appends again.
        String combined = (existing == null || existing.isBlank()) ? addition : existing + " | " + addition;
        image.b().a(com.jalvifen.disto.tiff.d.a(
                270, image.c(), combined));
        // Software is replaced, not appended.
        image.b().a(com.jalvifen.disto.tiff.d.a(
                305, image.c(), f.b()));
    }

    /** {@code name.tif} becomes {@code name_corr.tif}. */
    public static String correctedName(Path input) {
        String name = input.getFileName().toString();
        // lastIndexOf splits at the last dot, so "a.b.tif" becomes "a.b_corr.tif". A name with no
        // dot gets ".tif": "scan" becomes "scan_corr.tif".
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? ".tif" : name.substring(dot);
        return stem + "_corr" + extension;
    }
}
