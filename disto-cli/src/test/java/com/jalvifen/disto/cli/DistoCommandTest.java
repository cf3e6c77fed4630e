/*
 * Drives the whole command line through DistoCommand.execute, with captured writers and a user
 * home that each test redirects into its own temporary directory, so camera-list changes never
 * leak between tests. Frames are rendered synthetically: the scene is seen by a fictional 1200x800
 * camera through a known radial model and written as TIFFs that carry Make and Model tags. The
 * tests check version and usage output, editing and resetting the camera list, recovery of k1 by
 * calibrate, the inspect report, and whether correct straightens a distorted frame and guards its
 * options.
 */
package com.jalvifen.disto.cli;

import com.jalvifen.disto.calib.SceneRenderer;
import com.jalvifen.disto.geometry.DistortionModel;
import com.jalvifen.disto.geometry.Rotation;
import com.jalvifen.disto.geometry.SensorGeometry;
import com.jalvifen.disto.profile.LensProfile;
import com.jalvifen.disto.profile.ProfileIo;
import com.jalvifen.disto.resample.RasterImage;
import com.jalvifen.disto.tiff.TagDirectory;
import com.jalvifen.disto.tiff.TiffEntry;
import com.jalvifen.disto.tiff.TiffImage;
import com.jalvifen.disto.tiff.TiffReader;
import com.jalvifen.disto.tiff.TiffTags;
import com.jalvifen.disto.tiff.TiffWriter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DistoCommandTest {

    /**
     * The radial coefficient the frames are rendered with; calibrateRecoversTheModel must recover
     * it within 5% and correctStraightensTheLines undoes it.
     */
    private static final double K1 = -3e-4;
    /**
     * 7.2 mm over 1200 px and 4.8 mm over 800 px both give a 0.006 mm pitch, the pitch frame()
     * renders with.
     */
    private static final String ACME = "[{\"make\": \"Acme\", \"model\": \"TechCam 1\", "
            + "\"native_size_px\": [1200, 800], \"sensor_size_mm\": [7.2, 4.8]}]";

    @TempDir
    Path dir;
    private String out;
    private String err;

    @BeforeEach
    void scratchHome() {
        // Runs before each test so that the user's camera list is written under the temporary
        // directory, at home/.disto/cameras.json, as the reset test shows.
        System.setProperty("user.home", dir.resolve("home").toString());
    }

    /**
     * Returns the exit status: these tests expect 0 on success, 1 for usage with no command, and 2
     * for an error or a refusal.
     */
    private int run(String... args) {
        StringWriter outText = new StringWriter();
        StringWriter errText = new StringWriter();
        int status = DistoCommand.execute(new PrintWriter(outText, true), new PrintWriter(errText, true), args);
        out = outText.toString();
        err = errText.toString();
        return status;
    }

    /** A frame of the test scene through the barrel model, as the Acme camera sees it at a shift. */
    private Path frame(String name, double sx, double sy, DistortionModel model) {
        // Rendered at the camera's native size, so the command's pitch scaling leaves the 0.006 mm
        // pitch unchanged.
        SensorGeometry geometry = SensorGeometry.fromCalibration(1200, 800, 0.006, sx, sy, Rotation.ROT_0);
        TagDirectory tags = new TagDirectory();
        tags.addEntry(TiffEntry.ofAscii(TiffTags.MAKE, true, "Acme"));
        tags.addEntry(TiffEntry.ofAscii(TiffTags.MODEL, true, "TechCam 1"));
        Path file = dir.resolve(name);
        TiffWriter.write(new TiffImage(SceneRenderer.render(geometry, model), tags, true, null), file, false);
        return file;
    }

    private Path addAcme() throws Exception {
        Path list = Files.writeString(dir.resolve("acme.json"), ACME);
        assertEquals(0, run("cameras", "--add", list.toString()), err);
        return list;
    }

    @Test
    void versionAndUsage() {
        assertEquals(0, run("--version"));
        assertEquals(VersionProvider.versionLine() + System.lineSeparator(), out);
        // The build filters disto.properties; without that the version falls back to the default.
        assertNotEquals("0.0.0-dev", VersionProvider.version());
        // With no subcommand the status is 1 and the usage text goes to err.
        assertEquals(1, run());
        assertTrue(err.contains("Usage: disto"), err);
        assertEquals(0, run("help", "calibrate"));
        assertTrue(out.contains("<file>:<sx>,<sy>"), out);
    }

    @Test
    void camerasAreListedAddedRemovedAndReset() throws Exception {
        assertEquals(0, run("cameras"));
        assertTrue(out.contains("GFX100S") && out.contains("Factory camera list"), out);
        addAcme();
        Path wrapped = Files.writeString(dir.resolve("wrapped.json"),
                "{\"cameras\": [{\"make\": \"Other\", \"model\": \"Cam 2\", \"native_size_px\": [4000, 3000],"
                        + " \"pixel_pitch_mm\": 0.004}]}");
        assertEquals(0, run("cameras", "--add", wrapped.toString()), err);
        // A factory camera can be removed in the same call as a user-added one.
        assertEquals(0, run("cameras", "--remove", "Cam 2", "--remove", "Sony ILCE-7RM4"), err);
        assertEquals(0, run("cameras"));
        assertTrue(out.contains("TechCam 1") && !out.contains("Cam 2") && !out.contains("ILCE-7RM4"), out);

        assertEquals(2, run("cameras", "--remove", "nosuch"));
        assertEquals("error: No camera is named 'nosuch'. Run 'disto cameras' to list them.",
                err.strip());
        // The entry lacks a make and has a one-element native size; the rejection must come as a
        // single line of error.
        Path malformed = Files.writeString(dir.resolve("bad.json"), "[{\"model\": \"X\", \"native_size_px\": [10]}]");
        assertEquals(2, run("cameras", "--add", malformed.toString()));
        assertEquals(1, err.strip().lines().count(), err);

        // A reset deletes the user's list but keeps it as a .bak file that still holds the added
        // camera.
        assertEquals(0, run("cameras", "--reset"));
        Path home = dir.resolve("home/.disto");
        assertFalse(Files.exists(home.resolve("cameras.json")));
        assertTrue(Files.readString(home.resolve("cameras.json.bak")).contains("TechCam 1"));
    }

    @Test
    void calibrateRecoversTheModel() throws Exception {
        addAcme();
        DistortionModel barrel = DistortionModel.withRadial(K1, 0, 0);
        String a = frame("a.tif", 0, 0, barrel) + ":0,0";
        String b = frame("b.tif", 3, -1, barrel) + ":3,-1";
        // Entered as rear-standard readings: the opposite of the lens shift on both axes.
        String c = frame("c.tif", -3, 2, barrel) + ":3,-2";
        Path profile = dir.resolve("profile.json");

        // Two frames fall short of the three-frame minimum; the refusal comes before any file is
        // read, so no profile appears.
        assertEquals(2, run("calibrate", "--lens", "Test 35", "-o", profile.toString(), a, b));
        assertTrue(err.contains("at least 3 frames"), err);
        assertFalse(Files.exists(profile));

        // Under --rear xy every reading is negated, so a and b are entered negated here to recover
        // their rendered shifts, giving three distinct shifts.
        assertEquals(0, run("calibrate", "--lens", "Test 35", "-o", profile.toString(), "--rear", "xy",
                "--verbose", a.replace(":0,0", ":-0,-0"), b.replace(":3,-1", ":-3,1"), c), err);
        LensProfile written = ProfileIo.load(profile);
        assertEquals(K1, written.radial.k1, Math.abs(K1) * 0.05);
        assertEquals("Acme TechCam 1", written.calibration.camera);
        assertEquals(3, written.calibration.frames);
        assertTrue(written.calibration.rmsPx < 0.3);
        assertTrue(out.contains("b.tif: ") && out.contains("Residual by radius"), out);
    }

    @Test
    void inspectPrintsProfileAndImageGeometry() throws Exception {
        Path profile = dir.resolve("p.json");
        LensProfile lens = new LensProfile();
        lens.lens = "Inspected";
        ProfileIo.save(lens, profile);
        assertEquals(0, run("inspect", profile.toString()));
        assertTrue(out.contains("lens:              Inspected") && out.contains("infinity"), out);

        Path frame = frame("f.tif", 0, 0, DistortionModel.IDENTITY);
        assertEquals(2, run("inspect", frame.toString(), "--shift=3,-1"));
        assertTrue(err.contains("Acme TechCam 1 is not in the camera list"), err);
        assertEquals(0, run("inspect", frame.toString(), "--shift=3,-1", "--pixel-pitch", "0.006"));
        // At 0.006 mm, a shift of 3 mm and 1 mm is 500 px and 166.7 px, which from the centre
        // (600, 400) puts the axis at (100.0, 233.3).
        assertTrue(out.contains("optical axis:      (100.0, 233.3) px"), out);
        addAcme();
        // With --rear x the reading -3,1 becomes the lens shift 3,1; the pitch now comes from the
        // camera list.
        assertEquals(0, run("inspect", frame.toString(), "--shift=-3,1", "--rear", "x", "--orientation", "180"));
        assertTrue(out.contains("(camera list)") && out.contains("orientation:       180 deg"), out);
        assertTrue(out.contains("(entered -3.0,1.0 mm as rear-standard x)"), out);
        assertEquals(2, run("inspect", frame.toString(), "--orientation", "45"));
    }

    @Test
    void correctStraightensTheLines() throws Exception {
        addAcme();
        Path profile = dir.resolve("p.json");
        LensProfile lens = new LensProfile();
        lens.lens = "Barrel";
        lens.radial.k1 = K1;
        ProfileIo.save(lens, profile);
        Path input = frame("in.tif", 3, -1, DistortionModel.withRadial(K1, 0, 0));
        RasterImage straight = SceneRenderer.render(
                SensorGeometry.fromCalibration(1200, 800, 0.006, 3, -1, Rotation.ROT_0), DistortionModel.IDENTITY);
        Path output = dir.resolve("out.tif");

        assertEquals(0, run("correct", "-p", profile.toString(), "--shift=3,-1", "-o", output.toString(),
                input.toString()), err);
        RasterImage corrected = TiffReader.read(output).getRaster();
        double before = meanDifference(TiffReader.read(input).getRaster(), straight);
        double after = meanDifference(corrected, straight);
        // The corrected frame must be at least four times closer than the input to the same scene
        // rendered without distortion.
        assertTrue(after < before / 4, before + " -> " + after);
        assertTrue(TiffReader.read(output).getTags().getStringOrDefault(TiffTags.IMAGE_DESCRIPTION, "").contains("lens 'Barrel'"));

        // Writing to an existing output is refused until --overwrite is given.
        assertEquals(2, run("correct", "-p", profile.toString(), "--shift=3,-1", "-o", output.toString(),
                input.toString()));
        assertTrue(err.contains("--overwrite"), err);
        assertEquals(2, run("correct", "-p", profile.toString(), "--shift=3,-1", "--shifts", "x.csv",
                "-o", output.toString(), input.toString()));

        // Shifts are looked up by file name from the CSV, so each input may have its own shift.
        Path csv = Files.writeString(dir.resolve("shifts.csv"), "file,sx,sy\nin.tif,3,-1\nsecond.tif,0,0\n");
        Path second = Files.copy(input, dir.resolve("second.tif"));
        Path batch = dir.resolve("batch");
        assertEquals(0, run("correct", "-p", profile.toString(), "--shifts", csv.toString(), "--frame", "full",
                "--verbose", "-o", batch.toString(), input.toString(), second.toString()), err);
        // --frame full makes the output larger than the 1200x800 input, here 1220x814.
        assertTrue(out.contains("output: 1220x814"), out);
        assertTrue(Files.exists(batch.resolve("in_corr.tif")) && Files.exists(batch.resolve("second_corr.tif")));
    }

    private static double meanDifference(RasterImage a, RasterImage b) {
        double sum = 0;
        for (int i = 0; i < a.getSamples().length; i++) {
            // Masking with 0xFFFF reads each sample as an unsigned 16-bit value before taking the
            // difference.
            sum += Math.abs((a.getSamples()[i] & 0xFFFF) - (b.getSamples()[i] & 0xFFFF));
        }
        return sum / a.getSamples().length;
    }
}
