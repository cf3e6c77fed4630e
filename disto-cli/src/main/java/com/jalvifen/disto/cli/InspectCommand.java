/*
 * Prints a text report for either a lens profile or a TIFF image, choosing between them by the
 * target's file extension. Picocli fills the option fields before calling call, which checks that
 * the file is readable and then sends one of the two reports to the command line's output writer.
 * The profile report prints the stored model and coefficients, plus calibration details when
 * present, and skips fields that are null. The image report reads the TIFF and resolves camera
 * geometry from the camera database and the options. It then turns the entered shift into a lens
 * shift and builds a SensorGeometry, whose optical axis and corner radius it prints along with the
 * metadata tags the file carries.
 */
package com.jalvifen.disto.cli;

import com.jalvifen.disto.correct.CorrectionMode;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.profile.CameraStore;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.profile.ProfileIo;
import com.jalvifen.disto.tiff.TiffImage;
import com.jalvifen.disto.tiff.TiffReader;
import com.jalvifen.disto.tiff.TiffTags;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

/**
 * {@code inspect}: print a profile's lens data, or the geometry a shift resolves to on a
 * specific frame.
 */
@Command(
        name = "inspect",
        description = "Print a profile, or the geometry resolved for an image.",
        mixinStandardHelpOptions = true,
        sortOptions = false)
public final class InspectCommand implements Callable<Integer> {

    /**
     * Injected by picocli and used only to reach the output writer, so the report goes to whatever
     * writer the CommandLine is configured with rather than straight to System.out.
     */
    @Spec
    CommandSpec spec;

    @Parameters(arity = "1", paramLabel = "<profile.json|image.tif>",
            description = "Profile or image to describe.")
    Path target;

    /**
     * Only the image path reads this and the option fields below it; a profile report ignores
     * them.
     */
    @Option(names = "--shift", paramLabel = "<sx>,<sy>", defaultValue = "0,0",
            description = "Shift to resolve the optical axis for. Default: ${DEFAULT-VALUE}.")
    String shiftOption;

    @Option(names = "--orientation", paramLabel = "<auto|0|90|180|270>", defaultValue = "auto",
            description = "Sensor rotation. Default: ${DEFAULT-VALUE}.")
    String orientationOption;

    /**
     * Stays null when the option is not given and is passed to RearAxes.parse unchanged.
     */
    @Option(names = "--rear", paramLabel = "<x|y|xy>",
            description = "Shift values are rear-standard readings on these axes and are "
                    + "sign-inverted: the picture looks the opposite way to the back's movement.")
    String rearAxes;

    /**
     * Both pitch options may be null and are handed as they are to CameraGeometry.resolve.
     */
    @Option(names = "--pixel-pitch", paramLabel = "<mm>",
            description = "Override the pixel pitch: the pitch of this file's pixels, "
                    + "so twice the sensor's for a half-size export.")
    Double pixelPitchMm;

    @Option(names = "--sensor-width", paramLabel = "<mm>",
            description = "Sensor width; the pitch is this over each file's width in pixels, "
                    + "so only for full-resolution exports.")
    Double sensorWidthMm;

    @Override
    public Integer call() {
        var out = spec.commandLine().getOut();
        // Checking up front gives a plain CliException for a missing or unreadable path before
        // either loader runs.
        if (!Files.isReadable(target)) {
            throw new CliException("Cannot read " + target);
        }
        // The decision rests on the name alone, compared case-insensitively: "lens.JSON" loads as
        // a profile, while "lens.json.bak" or any other name is read as a TIFF.
        if (looksLikeJson(target)) {
            printProfile(ProfileIo.load(target), out);
        } else {
            printImage(out);
        }
        return 0;
    }

    // ----- profile ---------------------------------------------------------------------------

    private void printProfile(LensProfile p, PrintWriter out) {
        out.println("Profile: " + target);
        out.println("  lens:              " + p.lens);
        out.println("  schema:            " + p.schema);
        out.println("  model:             " + p.model + " (" + p.units + ")");
        // Optional numeric fields are printed only when set; a null focus distance is shown as
        // infinity instead.
        if (p.focalLengthMm != null) {
            out.printf(Locale.ROOT, "  focal length:      %.1f mm%n", p.focalLengthMm);
        }
        out.println("  focus distance:    "
                + (p.focusDistanceM == null ? "infinity" : p.focusDistanceM + " m"));
        if (p.calibratedIcRadiusMm != null) {
            out.printf(Locale.ROOT, "  calibrated to:     %.1f mm image-circle radius%n",
                    p.calibratedIcRadiusMm);
        }
        // %.6g keeps six significant digits, so very small coefficients switch to exponent form,
        // and Locale.ROOT keeps the decimal point a period whatever the default locale.
        out.printf(Locale.ROOT, "  radial:            k1=%.6g  k2=%.6g  k3=%.6g%n",
                p.radial.k1, p.radial.k2, p.radial.k3);
        out.printf(Locale.ROOT, "  tangential:        p1=%.6g  p2=%.6g%n",
                p.tangential.p1, p.tangential.p2);
        out.println("  tool version:      " + p.toolVersion);

        if (p.calibration != null) {
            var c = p.calibration;
            out.println("  calibration:");
            out.println("    camera:          " + c.camera);
            if (c.pixelPitchMm != null) {
                out.printf(Locale.ROOT, "    pixel pitch:     %.5f mm%n", c.pixelPitchMm);
            }
            // The size is printed only when exactly two values are stored, read as width then
            // height.
            if (c.nativeSizePx != null && c.nativeSizePx.length == 2) {
                out.println("    native size:     " + c.nativeSizePx[0] + "x" + c.nativeSizePx[1]
                        + " px");
            }
            out.println("    developer:       " + c.developer);
            out.println("    frames / lines:  " + c.frames + " / " + c.lines);
            if (c.rmsPx != null) {
                out.printf(Locale.ROOT, "    RMS residual:    %.3f px%n", c.rmsPx);
            }
            if (c.residualByRadiusMm != null && !c.residualByRadiusMm.isEmpty()) {
                out.println("    residual by radius (mm inner, mm outer, RMS px):");
                // Rows with fewer than three values are skipped without a message, and any values
                // after the third are ignored.
                for (double[] row : c.residualByRadiusMm) {
                    if (row.length >= 3) {
                        out.printf(Locale.ROOT, "      %6.1f  %6.1f  %6.3f%n",
                                row[0], row[1], row[2]);
                    }
                }
            }
        }
    }

    // ----- image -----------------------------------------------------------------------------

    @SneakyThrows
    private void printImage(PrintWriter out) {
        // @SneakyThrows lets checked exceptions from reading the file or loading the database
        // propagate without a throws clause.
        var image = TiffReader.read(target);
        var camera = CameraGeometry.resolve(image, CameraStore.defaultStore().loadDatabase(),
                pixelPitchMm, sensorWidthMm, orientationOption);
        var rear = RearAxes.parse(rearAxes);
        var entered = CorrectionMode.parse(shiftOption);
        // The converted shift drives the geometry, and the entered one is kept only for the report
        // line.
        var shift = rear.apply(entered);
        int w = image.getRaster().getWidth(), h = image.getRaster().getHeight();

        // Scale the native pitch to this file's pixels, then resolve the optical axis.
        int workW = camera.rotation().swapsAxes() ? camera.nativeHeight() : camera.nativeWidth();
        // workW is the native extent along the file's horizontal axis, which is the native height
        // when a 90 or 270 degree rotation swaps the axes. For example, a 6000 px native width
        // exported at 3000 px gives a scale of 0.5 and turns a 0.004 mm pitch into 0.008 mm; a
        // native width of zero falls back to a scale of 1.
        double scale = workW > 0 ? (double) w / workW : 1.0;
        double pitch = camera.pixelPitchMm() / scale;
        // The file's own width, height and effective pitch go in, so the axis comes out in this
        // file's pixel coordinates.
        var geometry = SensorGeometry.fromCalibration(
                w, h,
                pitch,
                shift.getOffsetX(), shift.getOffsetY(),
                camera.rotation());

        out.println("Image: " + target);
        out.println("  dimensions:        " + w + "x" + h + " px, " + image.getRaster().getSamplesPerPixel()
                + " samples, " + image.getRaster().getBitDepth() + "-bit");
        out.println("  byte order:        " + (image.isLittleEndian() ? "little-endian" : "big-endian"));
        out.println("  camera:            " + (camera.camera() == null ? "unidentified" : camera.camera()));
        out.println("  EXIF Make/Model:   " + image.getMake() + " / " + image.getModel());
        out.printf(Locale.ROOT, "  pixel pitch:       %.5f mm native (%s)%n",
                camera.pixelPitchMm(), camera.pitchSource());
        // The 1e-6 tolerance keeps floating-point noise from reporting an export scale on a
        // full-size file.
        if (Math.abs(scale - 1.0) > 1e-6) {
            out.printf(Locale.ROOT, "  export scale:      %.4fx -> effective pitch %.5f mm%n",
                    scale, pitch);
        }
        out.println("  orientation:       " + camera.rotation().getDegrees() + " deg"
                + " (EXIF tag " + image.getOrientation() + ")");
        // When the axes are not plain lens-shift readings, the line also shows the raw input and
        // how it was read.
        out.println("  lens shift:        " + shift
                + (rear.isLensShift() ? "" : "  (entered " + entered + " as " + rear.describe() + ")"));
        out.printf(Locale.ROOT, "  optical axis:      (%.1f, %.1f) px%s%n",
                geometry.getAxisX(), geometry.getAxisY(),
                axisIsOutside(geometry) ? "  [outside the frame]" : "");
        out.printf(Locale.ROOT, "  corner radius:     %.1f mm from the axis%n", geometry.diagonalExtentMm());

        out.println("  metadata carried through:");
        // Each of the three tags is reported as absent, present, or present with a byte count,
        // depending on reportTag.
        reportTag(out, image, TiffTags.ICC_PROFILE, "ICC profile");
        reportTag(out, image, TiffTags.XMP, "XMP packet");
        reportTag(out, image, TiffTags.EXIF_IFD, "EXIF sub-IFD");
        if (image.getExtensionTags() != null) {
            out.println("    EXIF fields:     " + image.getExtensionTags().getTagCount());
        }
    }

    /**
     * Looks up the tag entry. A missing entry prints "absent", the EXIF sub-IFD prints only
     * "present", and any other tag prints its entry's byte size.
     */
    private static void reportTag(PrintWriter out, TiffImage image, int id,
            String label) {
        var t = image.getTags().getEntry(id).orElse(null);
        if (t == null) {
            out.println("    " + label + ": absent");
        } else if (id == TiffTags.EXIF_IFD) {
            out.println("    " + label + ": present");
        } else {
            out.println("    " + label + ": " + t.getByteSize() + " bytes");
        }
    }

    /**
     * The comparisons are strict, so an axis lying exactly on an edge counts as inside. With a
     * width of 4000, an x of 4000.0 is inside while 4000.1 is outside.
     */
    private static boolean axisIsOutside(SensorGeometry g) {
        return g.getAxisX() < 0 || g.getAxisX() > g.getWidth() || g.getAxisY() < 0 || g.getAxisY() > g.getHeight();
    }

    private static boolean looksLikeJson(Path p) {
        return p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
    }

}
