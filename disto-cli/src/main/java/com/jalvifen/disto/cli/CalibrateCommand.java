/*
 * Turns frame arguments of the form file:sx,sy into a lens profile. Every argument is parsed into
 * a path and a lens shift first, with rear-standard axes inverted, and the frame and
 * distinct-shift counts are checked. Each TIFF is then read, its camera geometry resolved, and its
 * raster handed to one shared Calibration together with a sensor geometry at that file's own pitch
 * and shift. Once the edge count is checked, the model is fitted with the terms the flags select,
 * and a LensProfile is filled from the coefficients and the first file's camera, saved and
 * summarised. A shortfall against the minimums fails unless --force turns it into a warning, but
 * zero edges always fails.
 */
package com.jalvifen.disto.cli;

import com.jalvifen.disto.calib.Calibration;
import com.jalvifen.disto.correct.CorrectionMode;
import com.jalvifen.disto.correct.Corrector;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.profile.CameraStore;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.profile.ProfileIo;
import com.jalvifen.disto.resample.RasterImage;
import com.jalvifen.disto.tiff.TiffImage;
import com.jalvifen.disto.tiff.TiffReader;

import java.io.PrintWriter;
import java.nio.file.Path;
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
 * {@code disto calibrate}: builds a lens profile from frames of straight lines, each shot at
 * another shift.
 */
@Command(name = "calibrate",
        description = "Build a lens profile from frames of straight lines shot at different shifts, "
                + "which together cover the image circle.",
        sortOptions = false,
        mixinStandardHelpOptions = true)
public final class CalibrateCommand implements Callable<Integer> {

    /** Frames, and different shifts among them, that a calibration needs without --force. */
    static final int MIN_FRAMES = 3;
    /** Straight edges, over all frames, that a calibration needs without --force. */
    static final int MIN_EDGES = 20;

    /**
     * Injected by picocli; the out and err writers are taken from it so that a caller such as
     * DistoCommand.execute can capture what the command prints.
     */
    @Spec
    CommandLine.Model.CommandSpec spec;

    @Option(names = "--lens", required = true, paramLabel = "<name>", description = "Lens name to record in the profile.")
    String lens;
    @Option(names = "--focal-length", paramLabel = "<mm>", description = "Focal length to record, in mm.")
    Double focalLengthMm;
    @Option(names = "--focus", paramLabel = "<m>", description = "Focus distance to record, in metres. Default: infinity.")
    Double focusDistanceM;
    @Option(names = "--developer", paramLabel = "<name>", description = "RAW developer the frames were exported with.")
    String developer;
    @Option(names = {"-o", "--output"}, required = true, paramLabel = "<profile.json>", description = "Profile to write.")
    Path output;
    @Option(names = "--no-k2", description = "Fit k1 only, for a lens with very simple distortion.")
    boolean noK2;
    @Option(names = "--k3", description = "Fit k3 too, for a lens whose residual climbs at the image-circle edge.")
    boolean k3;
    @Option(names = "--tangential", description = "Fit the tangential terms p1 and p2, for a visibly decentred lens.")
    boolean tangential;
    /**
     * Null when --rear is absent, which RearAxes.parse reads as no inverted axis.
     */
    @Option(names = "--rear", paramLabel = "<x|y|xy>", description = "Shift values are rear-standard readings on "
            + "these axes and are sign-inverted: the picture looks the opposite way to the back's movement.")
    String rearAxes;
    @Option(names = "--orientation", defaultValue = "auto", paramLabel = "<auto|0|90|180|270>",
            description = "Sensor rotation relative to the lens axes. Default: ${DEFAULT-VALUE}.")
    String orientationOption;
    /**
     * CameraGeometry.resolve checks this before --sensor-width and the camera list, so it wins
     * when both options are given.
     */
    @Option(names = "--pixel-pitch", paramLabel = "<mm>",
            description = "Pitch of the frames' pixels, when the camera is not in the list: the sensor's "
                    + "pitch for a full-resolution export, twice it for a half-size one.")
    Double pixelPitchMm;
    @Option(names = "--sensor-width", paramLabel = "<mm>", description =
            "Sensor width; the pitch is this over each file's width in pixels, so only for full-resolution exports.")
    Double sensorWidthMm;
    @Option(names = "--force", description = "Continue despite too few frames, shifts or edges, or a cropped-looking export.")
    boolean force;
    @Option(names = "--verbose", description = "Report the edges found in each frame and the residual by radius.")
    boolean verbose;

    /**
     * The arity makes picocli reject a call with no frame, so frames is never empty in call(); one
     * or two frames still reach the MIN_FRAMES check.
     */
    @Parameters(arity = "1..*", paramLabel = "<file>:<sx>,<sy>",
            description = "Frames, each with the shift in mm it was shot at.")
    List<String> frames;

    @Override
    @SneakyThrows
    public Integer call() {
        PrintWriter out = spec.commandLine().getOut();
        PrintWriter err = spec.commandLine().getErr();
        // Parsed before the camera database is loaded, so a bad --rear value fails before any file
        // is touched.
        RearAxes rear = RearAxes.parse(rearAxes);
        CameraDatabase cameras = CameraStore.defaultStore().loadDatabase();

        // Every frame argument is parsed before any file is read, so a typo fails at once.
        Path[] paths = new Path[frames.size()];
        CorrectionMode[] shifts = new CorrectionMode[frames.size()];
        // Holds lens shifts after the rear inversion, so two readings that invert to the same
        // shift count once.
        Set<List<Double>> distinct = new HashSet<>();
        for (int i = 0; i < frames.size(); i++) {
            String frame = frames.get(i);
            // The file name may hold colons itself, so the shift starts after the last one.
            int colon = frame.lastIndexOf(':');
            // A result of -1 means there is no colon, and 0 means the file name is empty; for
            // "a.tif:3,-1" the colon is at 5, giving the path "a.tif" and the shift "3,-1".
            if (colon <= 0)
                throw new CliException("Expected a frame as <file>:<sx>,<sy>, got '" + frame + "'");
            paths[i] = Path.of(frame.substring(0, colon));
            shifts[i] = rear.apply(CorrectionMode.parse(frame.substring(colon + 1)));
            distinct.add(List.of(shifts[i].getOffsetX(), shifts[i].getOffsetY()));
        }
        // Both counts must reach three: for example, three frames all at 0,0 give 3 frames but 1
        // shift, and are refused.
        if (frames.size() < MIN_FRAMES || distinct.size() < MIN_FRAMES)
            refuseUnlessForced(err, "Calibrating needs at least " + MIN_FRAMES + " frames at different shifts, got "
                    + frames.size() + " frames at " + distinct.size() + " shifts.");

        Calibration calibration = new Calibration();
        // Only the first file's camera and image are kept; they name the camera and the pitch in
        // the profile, while every later file's geometry serves only its own frame.
        CameraGeometry.Resolved camera = null;
        TiffImage firstImage = null;
        for (int i = 0; i < paths.length; i++) {
            TiffImage image = TiffReader.read(paths[i]);
            CameraGeometry.Resolved geometry = CameraGeometry.resolve(image, cameras, pixelPitchMm, sensorWidthMm,
                    orientationOption);
            if (camera == null) {
                camera = geometry;
                firstImage = image;
            }
            RasterImage raster = image.getRaster();
            boolean swap = geometry.rotation().swapsAxes();
            String shapeWarning = Corrector.checkAspectRatio(raster.getWidth(), raster.getHeight(),
                    geometry.nativeWidth(), geometry.nativeHeight(), swap, force);
            if (shapeWarning != null) err.println("warning: " + paths[i].getFileName() + ": " + shapeWarning);
            // The pitch of this file's pixels, scaled from the native pitch as the correction does.
            int nativeAlong = swap ? geometry.nativeHeight() : geometry.nativeWidth();
            double scale = nativeAlong > 0 ? (double) raster.getWidth() / nativeAlong : 1.0;
            SensorGeometry sensor = SensorGeometry.fromCalibration(raster.getWidth(), raster.getHeight(),
                    geometry.pixelPitchMm() / scale, shifts[i].getOffsetX(), shifts[i].getOffsetY(),
                    geometry.rotation());
            int found = calibration.addFrame(raster, sensor);
            if (verbose) out.println(paths[i].getFileName() + ": " + found + " edges, shift " + shifts[i]);
        }
        int edges = calibration.getEdgeCount();
        // Even --force cannot skip this check, because Calibration.fit throws when it has no
        // edges.
        if (edges == 0)
            throw new CliException("No straight edges were found in the frames, so there is nothing to fit.");
        if (edges < MIN_EDGES)
            refuseUnlessForced(err, "Only " + edges + " straight edges were found; calibrating needs at least "
                    + MIN_EDGES + ".");

        // k1 is always fitted; --no-k2 removes k2, and k3 and the tangential terms are fitted only
        // on request.
        Calibration.Result result = calibration.fit(!noK2, k3, tangential);
        LensProfile profile = new LensProfile();
        profile.lens = lens;
        profile.focalLengthMm = focalLengthMm;
        profile.focusDistanceM = focusDistanceM;
        profile.radial.k1 = result.model().getK1();
        profile.radial.k2 = result.model().getK2();
        profile.radial.k3 = result.model().getK3();
        profile.tangential.p1 = result.model().getP1();
        profile.tangential.p2 = result.model().getP2();
        profile.calibratedIcRadiusMm = result.maxRadiusMm();
        profile.toolVersion = VersionProvider.versionLine();
        LensProfile.Calibration details = new LensProfile.Calibration();
        // Falls back to the EXIF make and model of the first file when the camera is not in the
        // list.
        details.camera = camera.camera() != null ? camera.camera()
                : CorrectCommand.exifName(firstImage.getMake(), firstImage.getModel());
        details.pixelPitchMm = camera.pixelPitchMm();
        // Written only when the native size is known, which happens only when the pitch came from
        // the camera list.
        if (camera.nativeWidth() > 0) details.nativeSizePx = new int[] {camera.nativeWidth(), camera.nativeHeight()};
        details.developer = developer;
        details.frames = frames.size();
        details.lines = result.edgesUsed();
        details.rmsPx = result.rmsPx();
        details.residualByRadiusMm = result.residualByRadiusMm();
        profile.calibration = details;
        ProfileIo.save(profile, output);

        // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
        out.printf(Locale.ROOT, "Wrote %s: k1=%.6g k2=%.6g k3=%.6g p1=%.6g p2=%.6g, RMS %.3f px over %d edges"
                        + " from %d frames%n", output, profile.radial.k1, profile.radial.k2, profile.radial.k3,
                profile.tangential.p1, profile.tangential.p2, result.rmsPx(), result.edgesUsed(), frames.size());
        if (verbose) {
            out.println("Residual by radius (mm inner, mm outer, RMS px):");
            // Each row is inner radius, outer radius and RMS, for 5 mm rings that hold at least
            // one point.
            for (double[] row : result.residualByRadiusMm())
                out.printf(Locale.ROOT, "  %6.1f  %6.1f  %6.3f%n", row[0], row[1], row[2]);
        }
        return 0;
    }

    /** Refuses with the message, or with --force warns and lets the calibration go on. */
    private void refuseUnlessForced(PrintWriter err, String message) {
        // The test shows a refusal ending with exit status 2 and no profile written; the
        // frame-count refusal comes before any file is read.
        if (!force) throw new CliException(message + " Pass --force to calibrate anyway.");
        err.println("warning: " + message + " Continuing because --force was given.");
    }
}
