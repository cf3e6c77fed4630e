package com.jalvifen.disto.gui;

import com.jalvifen.disto.cli.CorrectCommand;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The Correct tab: applies a lens profile to a batch of TIFFs, each with its
 * shift reading, and writes the corrected files to an output folder, with the
 * framing, resampling filter and thread count chosen here.
 */
final class CorrectPanel extends ToolPanel {

    // Outcomes of asking what to do with outputs that already exist: replace them,
    // leave them and correct the rest of the batch, or nothing.
    enum OverwriteChoice {OVERWRITE, SKIP, CANCEL}

    // The modal "overwrite?" question, replaceable so it can be answered without
    // the real dialog.
    @FunctionalInterface
    interface ConflictAsker {
        OverwriteChoice ask(Component parent, Path outDir, List<String> existingNames);
    }

    final FileChooserPanel lensProfileChooser = new FileChooserPanel(
            FileChooserPanel.ChooserMode.OPEN, "Choose a lens profile", null, "json");
    final FrameList frames = new FrameList();
    final CameraOptionsPanel cameraOptions = new CameraOptionsPanel();
    final JLabel shiftSummary = new JLabel();
    // The geometry section, built from the camera context, the frame list and the
    // camera options.
    final UnlistedCameraPanel unlistedCamera;
    final FileChooserPanel outputChooser = new FileChooserPanel(
            FileChooserPanel.ChooserMode.DIRECTORY, "Choose the output folder", null);
    final JComboBox<String> framingBox = new JComboBox<>(new String[]{"keep", "fit", "full"});
    final JComboBox<String> filterBox = new JComboBox<>(new String[]{"lanczos3", "bicubic"});
    final JSpinner threadsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 256, 1));
    final JCheckBox compressBox = new JCheckBox("Deflate-compress the output (slower)");
    final JCheckBox forceBox = new JCheckBox("Continue despite a cropped-looking export");
    final JCheckBox verboseBox = new JCheckBox("Verbose report", true);

    // Settable so the answer can be chosen without a visible dialog.
    ConflictAsker overwritePrompt = CorrectPanel::askOverwrite;

    CorrectPanel(Completer completer, CameraContext context) {
        super(completer);
        unlistedCamera = new UnlistedCameraPanel(context, frames, cameraOptions);

        framingBox.setToolTipText("keep: same size as the input; fit: no empty corners; "
                + "full: the whole corrected frame.");
        threadsSpinner.setToolTipText("0 uses every available core.");

        JPanel checks = new JPanel();
        checks.setLayout(new BoxLayout(checks, BoxLayout.PAGE_AXIS));
        checks.add(compressBox);
        checks.add(forceBox);
        checks.add(verboseBox);

        // Opens the destination folder in the platform's file manager.
        JButton openOutput = new JButton("Open folder");
        openOutput.addActionListener(e -> openOutputFolder());
        JPanel outputFolder = new JPanel(new BorderLayout(6, 0));
        outputFolder.add(outputChooser, BorderLayout.CENTER);
        outputFolder.add(openOutput, BorderLayout.LINE_END);

        FormPanel form = new FormPanel()
                .addLabel("Profile")
                .addRow("Lens profile:", lensProfileChooser)
                .addLabel("Shift readings")
                .addRow("From the rear standard:", cameraOptions.buildRearPanel(this::updateShiftSummary))
                .addHeading(shiftSummary)
                .addFullRow(frames, true)
                .addLabel("Geometry")
                .addFullRow(unlistedCamera, false);
        cameraOptions.addFieldsTo(form);
        // This fills the label once before the first change of the rear-standard options.
        updateShiftSummary();
        form.addLabel("Output")
                .addRow("Destination folder:", outputFolder)
                .addRow("Framing:", framingBox)
                .addRow("Resampling:", filterBox)
                .addRow("Threads:", threadsSpinner)
                .addRow("", checks);

        add(new JScrollPane(form), BorderLayout.CENTER);

        // Nothing further to do once the correction has run.
        JButton correctBtn = createButton("Correct", this::buildArgs, rc -> {
        });
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        bar.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        bar.add(correctBtn);
        add(bar, BorderLayout.PAGE_END);
    }

    private void updateShiftSummary() {
        shiftSummary.setText("Images \u2014 shift of each shot; " + cameraOptions.describeRear());
    }

    @Override
    String getTitle() {
        return "Correct";
    }

    /**
     * Builds the correct command's arguments, or {@code null} when the overwrite
     * question is cancelled. When every reading has the same shift, a single
     * {@code --shift} covers the whole batch; otherwise the shifts go in a CSV named
     * by {@code --shifts}. Checked I/O failures propagate unchanged without being
     * declared.
     */
    List<String> buildArgs() {
        try {
            Path lensProfile = lensProfileChooser.getPath();
            require(lensProfile != null, "Choose the lens profile to apply.");
            List<FrameList.Frame> readings = frames.entries();
            require(!readings.isEmpty(), "Add the TIFFs to correct.");
            Path outDir = outputChooser.getPath();
            require(outDir != null, "Choose the output folder.");
            // A folder that does not exist yet is accepted; it is created below.
            require(!Files.exists(outDir) || Files.isDirectory(outDir),
                    outDir + " is a file, not a folder.");

            // Two inputs with one leaf name would write one output and silently drop a
            // shot.
            Set<String> leaves = new HashSet<>();
            for (FrameList.Frame r : readings) {
                // Leaf names are compared exactly, case included. The shifts CSV identifies each
                // shot by this leaf name too.
                String leaf = r.path().getFileName().toString();
                require(leaves.add(leaf), "Two inputs are both named " + leaf
                        + "; correct them in separate runs.");
            }

            // Created up front so the conflict check sees what is actually in there.
            Files.createDirectories(outDir);
            // This is set only by the OVERWRITE answer and becomes the --overwrite flag.
            boolean overwrite = false;
            // Only the batch's own outputs ask: another file already in the folder
            // must not stop a run no input would overwrite.
            List<String> existing = new ArrayList<>();
            for (FrameList.Frame r : readings) {
                String name = CorrectCommand.correctedName(r.path());
                // The existing output names come from CorrectCommand.correctedName for each input.
                if (Files.exists(outDir.resolve(name))) existing.add(name);
            }
            if (!existing.isEmpty()) {
                // A null answer from a replacement asker would throw NullPointerException at this
                // switch.
                switch (overwritePrompt.ask(this, outDir, existing)) {
                    case OVERWRITE -> overwrite = true;
                    // Skipped inputs are dropped from the batch; when none are left
                    // there is nothing to run.
                    case SKIP -> {
                        // toList gives an unmodifiable list; readings is only read after this
                        // point.
                        readings = readings.stream()
                                .filter(r -> !existing.contains(CorrectCommand.correctedName(r.path())))
                                .toList();
                        require(!readings.isEmpty(), "Every output is already in " + outDir
                                + "; nothing to correct.");
                    }
                    case CANCEL -> {
                        return null;
                    }
                }
            }

            List<String> args = new ArrayList<>(List.of(
                    "correct", "-p", lensProfile.toString(), "-o", outDir.toString()));
            // readings is non-empty here, because the require checks above hold both before and
            // after SKIP.
            FrameList.Frame first = readings.get(0);
            // Shifts are compared for exact equality. One shot that differs by any amount sends
            // the whole batch to the CSV.
            boolean sameShift = readings.stream().allMatch(r ->
                    r.shiftX() == first.shiftX() && r.shiftY() == first.shiftY());
            if (sameShift) {
                args.add("--shift=" + Numbers.format(first.shiftX()) + "," + Numbers.format(first.shiftY()));
            } else {
                args.add("--shifts");
                args.add(writeShiftsFile(readings).toString());
            }
            // The rear-standard options add their own flags.
            cameraOptions.appendArgs(args);
            args.add("--frame");
            args.add((String) framingBox.getSelectedItem());
            args.add("--filter");
            args.add((String) filterBox.getSelectedItem());
            // The model holds Integer values, so this cast holds.
            int threads = (Integer) threadsSpinner.getValue();
            // With 0 no --threads flag is passed, which leaves the thread count to the command.
            if (threads > 0) {
                args.add("--threads");
                args.add(Integer.toString(threads));
            }
            if (compressBox.isSelected()) args.add("--compress");
            if (overwrite) args.add("--overwrite");
            if (forceBox.isSelected()) args.add("--force");
            if (verboseBox.isSelected()) args.add("--verbose");
            // Input paths come after every flag, in table order, minus any skipped inputs.
            for (FrameList.Frame r : readings) {
                args.add(r.path().toString());
            }
            return args;
        } catch (Throwable t) {
            // IllegalArgumentException from require passes through unchanged and still reaches the
            // warning dialog. IOException is shown as an error. sneakyThrow never returns; the
            // throw keyword only satisfies the return rules.
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the per-shot shifts for {@code --shifts} to a temporary CSV, deleted
     * when the program exits.
     */
    private static Path writeShiftsFile(List<FrameList.Frame> readings) throws IOException {
        // The header names the columns file, sx and sy. Each row starts with the leaf name, which
        // is unique because of the check in buildArgs.
        StringBuilder csv = new StringBuilder("file,sx,sy\n");
        for (FrameList.Frame r : readings) {
            csv.append(r.path().getFileName()).append(',')
                    .append(Numbers.format(r.shiftX())).append(',')
                    .append(Numbers.format(r.shiftY())).append('\n');
        }
        Path file = Files.createTempFile("disto-shifts-", ".csv");
        // deleteOnExit is registered before the write, so a file whose write fails is still
        // removed at exit. Each run adds one more file until then.
        file.toFile().deleteOnExit();
        Files.writeString(file, csv, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * The real dialog: either every output it names is replaced, or the batch runs
     * on and those inputs are left alone. The list is capped, so a long batch does
     * not bury the buttons.
     */
    private static OverwriteChoice askOverwrite(Component parent, Path outDir, List<String> existing) {
        // For example, 15 existing outputs list 12 names plus "… and 3 more".
        final int listed = 12;
        StringBuilder message = new StringBuilder(existing.size() == 1
                ? "This output is already in " + outDir + ":\n\n"
                : existing.size() + " outputs are already in " + outDir + ":\n\n");
        for (String name : existing.subList(0, Math.min(existing.size(), listed))) {
            message.append("  ").append(name).append('\n');
        }
        if (existing.size() > listed) {
            message.append("  \u2026 and ").append(existing.size() - listed).append(" more\n");
        }
        message.append("\nOverwrite them, or skip those inputs and correct the rest?");
        String[] options = {"Overwrite", "Skip", "Cancel"};
        return switch (JOptionPane.showOptionDialog(parent, message.toString(),
                "Correct", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1])) {
            // YES_OPTION and NO_OPTION are the indices of the first two options. Closing the
            // dialog returns CLOSED_OPTION, which falls to Cancel.
            case JOptionPane.YES_OPTION -> OverwriteChoice.OVERWRITE;
            case JOptionPane.NO_OPTION -> OverwriteChoice.SKIP;
            default -> OverwriteChoice.CANCEL;
        };
    }

    /**
     * Opens the destination folder with whatever the platform uses to show folders,
     * when it exists and desktop integration is supported.
     */
    private void openOutputFolder() {
        Path dir = outputChooser.getPath();
        // If any of these conditions fails, the button does nothing and gives no message.
        if (dir != null && Files.isDirectory(dir) && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(dir.toFile());
            } catch (IOException ignored) {
                // Opening the folder is a convenience; a failure is ignored.
            }
        }
    }

    // Rethrows any throwable unchanged, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so a checked exception passes
        // without a throws clause.
        throw (T) thrown;
    }
}
