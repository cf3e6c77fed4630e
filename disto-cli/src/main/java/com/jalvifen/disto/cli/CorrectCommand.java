/*
 * Corrects one or more TIFF files with a lens profile and writes each result. call() checks that
 * exactly one shift source is given. It then loads the profile, frame mode, filter, camera
 * database, rear-axis rule and shift source once, decides between single-file and batch output,
 * and runs correctOne on each input in order. correctOne guards the destination, reads the TIFF,
 * picks and converts the shift, resolves the pixel geometry, warns about a camera mismatch, runs
 * Corrector, stamps provenance tags and writes the file. mismatchesReported lives for the whole
 * run, so a camera mismatch seen in many files is reported only once.
 */
package com.jalvifen.disto.cli;

import com.jalvifen.disto.correct.CorrectionMode;
import com.jalvifen.disto.correct.CorrectionResult;
import com.jalvifen.disto.correct.CorrectionSettings;
import com.jalvifen.disto.correct.Corrector;
import com.jalvifen.disto.geometry.FrameMode;
import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.profile.CameraStore;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.profile.ProfileIo;
import com.jalvifen.disto.resample.ResampleFilter;
import com.jalvifen.disto.tiff.TiffEntry;
import com.jalvifen.disto.tiff.TiffImage;
import com.jalvifen.disto.tiff.TiffReader;
import com.jalvifen.disto.tiff.TiffTags;
import com.jalvifen.disto.tiff.TiffWriter;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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

        // The two null tests are equal when both options are missing or both are given. For
        // example, with neither option it compares true with true and refuses.
        if ((shiftOption == null) == (shiftsCsv == null))
            throw new CliException("Give exactly one of --shift or --shifts.");

        LensProfile profile = ProfileIo.load(profilePath);
        FrameMode frame = FrameMode.parse(frameOption);
        ResampleFilter filter = ResampleFilter.forName(filterOption);
        CameraDatabase cameras = CameraStore.defaultStore().loadDatabase();
        RearAxes rear = RearAxes.parse(rearAxes);
        // A --shift value is parsed once and reused for every input; in that case shiftTable stays
        // null.
        CorrectionMode shift = shiftOption != null
                ? CorrectionMode.parse(shiftOption) : null;
        ShiftTable shiftTable = shiftsCsv != null ? ShiftTable.load(shiftsCsv) : null;

        // The run is a batch when there are several inputs, or when -o is an existing directory. A
        // single shot.tif with -o set to an existing directory is therefore written as that
        // directory's shot_corr.tif.
        boolean batch = inputs.size() > 1 || Files.isDirectory(output);
        // This can only fail with several inputs, because an existing directory never meets the
        // not-a-directory test.
        if (batch && Files.exists(output) && !Files.isDirectory(output))
            throw new CliException("Correcting several files needs -o to name a directory, but " + output + " is a file.");
        // This creates any missing parent directories and does nothing if the directory already
        // exists.
        if (batch) Files.createDirectories(output);

        // Files are corrected one after another. A failure on one stops the run, and the outputs
        // already written stay in place.
        for (Path input : inputs) {
            Path destination = batch ? output.resolve(correctedName(input)) : output;
            correctOne(input, destination, profile, frame, filter, cameras, shift, shiftTable, rear, out, err);
        }
        return 0;
    }

    @SneakyThrows
    private void correctOne(Path input, Path destination, LensProfile profile,
            FrameMode frame, ResampleFilter filter,
            CameraDatabase cameras,
            CorrectionMode fixedShift, ShiftTable shiftTable, RearAxes rear,
            PrintWriter out, PrintWriter err) {
        // The destination checks run before the input is read, so a refused file costs no
        // decoding. The input comparison comes before the --overwrite test, so even --overwrite
        // cannot replace an input. isSameFile also catches different spellings of the same path,
        // and the exists test keeps a missing input out of the comparison.
        if (Files.exists(destination)) {
            for (Path in : inputs)
                if (Files.exists(in) && Files.isSameFile(in, destination))
                    throw new CliException("Refusing to overwrite the input file " + in);
            if (!overwrite)
                throw new CliException(destination + " already exists; remove it, choose another output or pass --overwrite.");
        }
        TiffImage raw = TiffReader.read(input);
        // A fixed shift wins. Otherwise the table must be present, because call() ensured that
        // exactly one source was given.
        CorrectionMode entered = fixedShift != null ? fixedShift : shiftTable.shiftFor(input);
        // The entered value is kept separately from the converted shift so the verbose report can
        // show both.
        CorrectionMode shift = rear.apply(entered);

        // Geometry is resolved per file from the image, the camera database, the --pixel-pitch and
        // --sensor-width overrides and the orientation option.
        CameraGeometry.Resolved geometry = CameraGeometry.resolve(raw, cameras, pixelPitchMm, sensorWidthMm, orientationOption);
        String mismatch = cameraMismatch(profile, geometry, raw);
        // Set.add returns false for a name already reported. The key is the normalised camera
        // name, so spelling variants of one camera warn only once per run.
        if (mismatch != null && mismatchesReported.add(CameraDatabase.normalize(mismatch)))
            err.println("warning: " + input.getFileName() + ": taken with " + mismatch
                    + ", but the profile was calibrated with " + profile.calibration.camera
                    + ". Check that the pitch is right for this camera and the result looks straight.");

        // The shift passed here is the converted one, and the pitch and native size come from the
        // resolved geometry rather than straight from the options.
        CorrectionSettings configuration = CorrectionSettings.builder()
                .setProfile(profile)
                .setShift(shift)
                .setRotation(geometry.rotation())
                .setFrame(frame)
                .setInterpolation(filter)
                .setPixelPitch(geometry.pixelPitchMm())
                .setNativeWidth(geometry.nativeWidth())
                .setNativeHeight(geometry.nativeHeight())
                .setThreads(threads)
                .build();
        // The shape check runs inside correct: it refuses without force, or returns the warning.
        CorrectionResult result = Corrector.correct(raw.getRaster(), configuration, force);

        // Warnings returned by the corrector are printed per file, prefixed with the input's name.
        for (String note : result.warnings())
            err.println("warning: " + input.getFileName() + ": " + note);

        // The corrected raster goes into an image derived from the input, and the provenance tags
        // are then added to that image.
        TiffImage corrected = raw.withRaster(result.corrected());
        // Stamping must happen before the write so the tags reach the output file.
        stampProvenance(corrected, profile, shift, result);
        write(corrected, destination);

        if (verbose) {
            // The scale note appears only when geometryScale is not exactly 1.0. For example, 0.5
            // adds ", export scaled 0.500x" after the pitch source.
            out.printf(Locale.ROOT,
                    "%s -> %s%n"
                    + "  camera: %s%n"
                    + "  pitch: %.5f mm (%s)%s%n"
                    + "  shift: %s (%s), orientation %d deg%n"
                    + "  optical axis: (%.1f, %.1f) px%n"
                    + "  corner radius: %.1f mm%n"
                    + "  output: %dx%d, %s, %d ms%n",
                    input.getFileName(), destination.getFileName(),
                    geometry.camera() == null ? "unidentified" : geometry.camera(),
                    result.effectivePixelPitch(), geometry.pitchSource(),
                    result.geometryScale() == 1.0 ? "" : String.format(
                            Locale.ROOT, ", export scaled %.3fx", result.geometryScale()),
                    shift, rear.isLensShift() ? "lens shift" : "entered " + entered + " as " + rear.describe(),
                    geometry.rotation().getDegrees(),
                    result.sensor().getAxisX(), result.sensor().getAxisY(),
                    result.diagonalMm(),
                    result.corrected().getWidth(), result.corrected().getHeight(), filter.name(),
                    result.elapsedMs());
        } else {
            // Without --verbose, each file produces one line of the form "input -> output".
            out.println(input.getFileName() + " -> " + destination.getFileName());
        }
    }

    /**
     * Writes the output. An existing file is replaced only once the new one is complete: it is written
     * to a hidden sibling first and then moved over the old file.
     */
    @SneakyThrows
    private void write(TiffImage image, Path destination) {
        // When the destination does not exist there is no old file to keep, so the image is
        // written straight to it.
        if (!Files.exists(destination)) {
            TiffWriter.write(image, destination, compress);
            return;
        }
        // The staging file sits next to the destination, for example out.tif gives
        // .out.tif.disto-partial, so the later move stays in the same directory.
        Path staging = destination.resolveSibling("." + destination.getFileName() + ".disto-partial");
        // Any file left behind by an earlier run under the staging name is cleared before writing.
        Files.deleteIfExists(staging);
        try {
            TiffWriter.write(image, staging, compress);
            Files.move(staging, destination,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // If the write or the move fails, this removes the staging file. After a successful
            // move the file no longer exists, so the call does nothing.
            Files.deleteIfExists(staging);
        }
    }

    /**
     * The camera the input was taken with when it differs from the one the profile was calibrated with;
     * null when they agree, or when the profile or the input names no camera.
     */
    static String cameraMismatch(LensProfile profile, CameraGeometry.Resolved geometry,
            TiffImage raw) {
        // A profile with no calibration block, or a null or blank camera name, never produces a
        // warning.
        String calibrated = profile.calibration == null ? null : profile.calibration.camera;
        if (calibrated == null || calibrated.isBlank()) return null;

        String fromExif = exifName(raw.getMake(), raw.getModel());
        // The camera resolved through the database is preferred, with the EXIF make and model as
        // the fallback.
        String camera = geometry.camera() != null ? geometry.camera() : fromExif;
        if (camera == null) return null;
        String wanted = CameraDatabase.normalize(calibrated);
        // The EXIF name is also tried, so a profile that names the camera the way EXIF does still
        // agrees when the database name is spelled differently. A mismatch returns the preferred
        // name.
        boolean match = wanted.equals(CameraDatabase.normalize(camera))
                || (fromExif != null && wanted.equals(CameraDatabase.normalize(fromExif)));
        return match ? null : camera;
    }

    static String exifName(String make, String model) {
        // With make "Canon " and model " EOS R5" this gives "Canon EOS R5". A blank make gives the
        // trimmed model alone, and a blank model gives null.
        if (model == null || model.isBlank()) return null;
        return make == null || make.isBlank() ? model.trim() : make.trim() + " " + model.trim();
    }

    /** Records what was applied in the file's ImageDescription and Software tags. */
    private void stampProvenance(TiffImage image, LensProfile profile,
                                 CorrectionMode shift,
                                 CorrectionResult result) {
        // The shift is written with one decimal and k1, k2 and k3 with six significant digits. The
        // shift recorded is the converted one actually applied.
        String description = String.format(Locale.ROOT,
                "Corrected by %s; lens '%s'; shift %.1f,%.1f mm; k1=%.6g k2=%.6g k3=%.6g",
                VersionProvider.versionLine(), profile.lens, shift.getOffsetX(), shift.getOffsetY(),
                profile.radial.k1, profile.radial.k2, profile.radial.k3);
        describe(image, description);
    }

    private static void describe(TiffImage image, String addition) {
        // An existing description is kept and the new text is appended after " | ", so a file
        // corrected twice carries both records.
        String existing = image.getTags().getStringOrDefault(TiffTags.IMAGE_DESCRIPTION, null);
        String combined = (existing == null || existing.isBlank()) ? addition : existing + " | " + addition;
        image.getTags().addEntry(TiffEntry.ofAscii(
                TiffTags.IMAGE_DESCRIPTION, image.isLittleEndian(), combined));
        image.getTags().addEntry(TiffEntry.ofAscii(
                TiffTags.SOFTWARE, image.isLittleEndian(), VersionProvider.versionLine()));
    }

    /** {@code name.tif} becomes {@code name_corr.tif}. */
    public static String correctedName(Path input) {
        // "shot.TIFF" becomes "shot_corr.TIFF" and "a.b.tif" becomes "a.b_corr.tif", because the
        // last dot is used. A name without a dot gets ".tif" added, so "shot" becomes
        // "shot_corr.tif".
        String name = input.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? ".tif" : name.substring(dot);
        return stem + "_corr" + extension;
    }
}
