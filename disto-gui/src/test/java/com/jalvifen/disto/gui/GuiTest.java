/*
 * Drives the Swing panels without showing them: a camera editor backed by a store file in a
 * temporary folder, a camera scan over TIFFs written on the spot, the command lines that the
 * calibration and correction panels build, and the profile chart. Dialogs are replaced by Answers
 * and running by NO_RUN, so each test sets fields and table cells directly and checks the files,
 * lists and arguments the panels produce.
 */
package com.jalvifen.disto.gui;

import com.jalvifen.disto.profile.CameraStore;
import com.jalvifen.disto.resample.RasterImage;
import com.jalvifen.disto.tiff.TagDirectory;
import com.jalvifen.disto.tiff.TiffEntry;
import com.jalvifen.disto.tiff.TiffImage;
import com.jalvifen.disto.tiff.TiffTags;
import com.jalvifen.disto.tiff.TiffWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The panels' own logic, headless: no window is shown and no command is run. */
class GuiTest {

    @TempDir
    Path dir;

    /**
     * Never calls onDone and attaches nothing, so a panel can build its arguments but no command
     * runs.
     */
    private static final Completer NO_RUN = new Completer() {
        @Override
        public void complete(List<String> args, IntConsumer onDone) {
        }

        @Override
        public void attach(JComponent component) {
        }
    };

    /** Answers every question with yes and records the errors it was shown. */
    private static final class Answers implements CameraEditorPanel.CameraDialogs {
        final List<String> errors = new ArrayList<>();

        @Override
        public Choice askSaveDiscard(String question) {
            return Choice.DISCARD;
        }

        @Override
        public boolean confirm(String question, String confirmLabel) {
            return true;
        }

        @Override
        public void showError(String message) {
            errors.add(message);
        }
    }

    /**
     * Every editor uses home/cameras.json under the test folder, so a second editor made here
     * reads what an earlier one saved.
     */
    private CameraEditorPanel editor(Answers answers) {
        return new CameraEditorPanel(new CameraStore(dir.resolve("home/cameras.json")), answers);
    }

    /**
     * Writes an uncompressed little-endian 64 by 48, one-sample, 8-bit TIFF; a null make or model
     * leaves that tag out, so a scan sees no camera there.
     */
    private Path tiff(String name, String make, String model) {
        TagDirectory tags = new TagDirectory();
        if (make != null) tags.addEntry(TiffEntry.ofAscii(TiffTags.MAKE, true, make));
        if (model != null) tags.addEntry(TiffEntry.ofAscii(TiffTags.MODEL, true, model));
        Path file = dir.resolve(name);
        TiffWriter.write(new TiffImage(new RasterImage(64, 48, 1, 8), tags, true, null), file, false);
        return file;
    }

    @Test
    void cameraEditorSavesAndRemovesCameras() throws Exception {
        Answers answers = new Answers();
        CameraEditorPanel editor = editor(answers);
        int[] changes = {0};
        editor.addChangeListener(() -> changes[0]++);
        Path file = dir.resolve("home/cameras.json");
        // The store starts with five cameras and writes no file until a save.
        assertEquals(5, editor.getCameras().size());
        assertFalse(Files.exists(file));

        editor.startAdding();
        editor.modelField.setText("TechCam 1");
        editor.makeField.setText("Acme");
        editor.nativeWidthField.setText("1200");
        editor.nativeHeightField.setText("800");
        // A comma is read as the decimal point here, as with "2,5" and "0,006" later.
        editor.sensorWidthField.setText("7,2");
        editor.sensorHeightField.setText("9.9");
        // A height of 9.9 mm is refused with an error and no file is written; the 4.8 mm accepted
        // next is 800 px at the 0.006 mm a pixel that 7.2 mm over 1200 px gives.
        assertFalse(editor.saveForm());
        assertTrue(answers.errors.get(0).contains("height gives"), answers.errors.toString());
        assertFalse(Files.exists(file));

        editor.sensorHeightField.setText("4.8");
        assertTrue(editor.saveForm());
        assertTrue(Files.readString(file).contains("TechCam 1"));
        assertEquals(1, changes[0]);
        // The make matches regardless of case.
        assertTrue(editor.findCamera("ACME", "TechCam 1").isPresent());

        editor.selectRow(0);
        editor.removeSelected();
        assertFalse(Files.readString(file).contains("CFV 100C"));
        // Five again: the five it starts with, plus the one added, less the one removed from row
        // 0.
        assertEquals(5, editor(answers).getCameras().size());
    }

    @Test
    void scanSortsFilesByCamera() {
        CameraContext context = new CameraContext(editor(new Answers()));
        Path listed = tiff("listed.tif", "FUJIFILM", "GFX100S");
        Path unlisted = tiff("unlisted.tif", "Acme", "TechCam 1");
        Path again = tiff("again.tif", "ACME", "TechCam  1");
        Path none = tiff("none.tif", "Acme", null);

        // Only "unlisted" is reported: "again" differs by the make's case and a doubled space yet
        // counts as the same camera, "none" has a make but no model, and the missing file fails to
        // read and is skipped, though it still counts in totalFiles.
        CameraContext.ScanResult scan = context.scan(List.of(listed, unlisted, again, none, dir.resolve("missing.tif")));
        assertEquals(1, scan.unlistedFiles().size());
        assertEquals(unlisted, scan.unlistedFiles().get(0).path());
        assertEquals("Acme TechCam 1", scan.unlistedFiles().get(0).model().displayName());
        assertEquals(64, scan.unlistedFiles().get(0).model().getNativeWidth());
        assertEquals(List.of(none), scan.noCameraFiles());
        assertEquals(5, scan.totalFiles());
        // Manual entry needs every file to lack a camera: false here, true for "none" alone, false
        // for no files since the no-camera list is then empty.
        assertFalse(scan.allowsManualEntry());
        assertTrue(context.scan(List.of(none)).allowsManualEntry());
        assertFalse(context.scan(List.of()).allowsManualEntry());
    }

    @Test
    void panelsBuildTheirCommandLines() throws Exception {
        CameraContext context = new CameraContext(editor(new Answers()));
        Path a = tiff("a.tif", null, null);
        Path b = tiff("b.tif", null, null);

        CalibrationPanel calibrate = new CalibrationPanel(NO_RUN, context);
        calibrate.lensName.setText(" Test 35 ");
        calibrate.focusDistance.setText("2,5");
        // notes.txt is dropped for its extension, leaving rows a and b.
        calibrate.frames.addFiles(List.of(a, b, dir.resolve("notes.txt")));
        // Row 1 is b: its sx becomes -3.5, while "x" is refused with a beep and its sy stays 0.
        calibrate.frames.table.setValueAt("-3,5", 1, 1);
        calibrate.frames.table.setValueAt("x", 1, 2);
        calibrate.saveProfile.setPath(dir.resolve("p.json"));
        calibrate.k2Box.setSelected(false);
        calibrate.cameraOptions.lateralBox.setSelected(true);
        calibrate.unlistedCamera.refresh();
        calibrate.cameraOptions.pixelPitchField.setText("0,006");
        // The lens name is trimmed and each comma decimal is written with a point.
        assertEquals(List.of("calibrate", "--lens", "Test 35", "--focus", "2.5", "-o", dir.resolve("p.json").toString(),
                "--no-k2", "--rear", "x", "--pixel-pitch", "0.006", "--verbose", a + ":0,0", b + ":-3.5,0"),
                calibrate.commandLine());

        CorrectPanel correct = new CorrectPanel(NO_RUN, context);
        correct.lensProfileChooser.setPath(dir.resolve("p.json"));
        correct.frames.addFiles(List.of(a, b));
        // A shift still being typed, not confirmed with Enter, is the one that is run.
        correct.frames.table.editCellAt(1, 1);
        ((JTextField) correct.frames.table.getEditorComponent()).setText("3");
        Path out = Files.createDirectories(dir.resolve("out"));
        correct.outputChooser.setPath(out);
        // buildArgs commits the pending 3 as b's sx before writing the shifts file whose path
        // follows --shifts; the files come last, in table order.
        List<String> args = correct.buildArgs();
        int csv = args.indexOf("--shifts") + 1;
        assertEquals("file,sx,sy\na.tif,0,0\nb.tif,3,0\n", Files.readString(Path.of(args.get(csv))));
        assertEquals(List.of(a.toString(), b.toString()), args.subList(args.size() - 2, args.size()));

        // An existing output for b makes buildArgs ask; SKIP drops b, so only a is passed, with
        // its shift as --shift and no --overwrite.
        Files.writeString(out.resolve("b_corr.tif"), "");
        correct.overwritePrompt = (parent, folder, existing) -> {
            assertEquals(List.of("b_corr.tif"), existing);
            return CorrectPanel.OverwriteChoice.SKIP;
        };
        args = correct.buildArgs();
        assertTrue(args.contains("--shift=0,0") && !args.contains("--overwrite"), args.toString());
        assertEquals(a.toString(), args.get(args.size() - 1));
        // CANCEL makes buildArgs return null.
        correct.overwritePrompt = (parent, folder, existing) -> CorrectPanel.OverwriteChoice.CANCEL;
        assertEquals(null, correct.buildArgs());
    }

    @Test
    void profileListShowsAProfileCurveOrTheReason() throws Exception {
        // With no stored cameras the corner comes from the recorded size and pitch: hypot(3000,
        // 4000) is 5000 px, times 0.004 mm, halved, 10 mm.
        ProfileList list = new ProfileList(List::of);
        Path profile = Files.writeString(dir.resolve("p.json"), "{\"lens\": \"Chart\", \"radial\": {\"k1\": -0.001},"
                + " \"calibration\": {\"native_size_px\": [3000, 4000], \"pixel_pitch_mm\": 0.004}}");
        list.setPath(profile);
        assertTrue(list.chart.isVisible());
        assertEquals("Chart", list.title.getText());
        // A profile without a lens field fails to load; its message becomes the title and the
        // chart is hidden.
        list.setPath(Files.writeString(dir.resolve("bad.json"), "{\"radial\": {}}"));
        assertFalse(list.chart.isVisible());
        assertTrue(list.title.getText().contains("missing the 'lens' field"), list.title.getText());
        // A path not ending in .json is never read, so the title is just cleared although the file
        // does not exist.
        list.setPath(dir.resolve("frame.tif"));
        assertFalse(list.chart.isVisible());
        assertEquals("", list.title.getText());
    }
}
