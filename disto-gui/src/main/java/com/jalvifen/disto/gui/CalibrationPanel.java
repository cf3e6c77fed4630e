/*
 * Turns the calibration form into the argument list for a `calibrate` run. The constructor lays
 * out lens fields, shift readings, the frame list, the unlisted-camera strip, the camera option
 * rows, model checkboxes and output choices, in that order. The same frame list and camera options
 * object are shared with the unlisted-camera strip, so its scans follow what the operator edits.
 * `commandLine` checks the lens name, the frames and the save path with `require`. It then appends
 * options in a fixed order and ends with one positional argument per frame.
 */
package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Calibration: the lens, the shift-stamped frames, the model to fit and where
 * to save the profile.
 */
final class CalibrationPanel extends ToolPanel {

    final JTextField lensName = new JTextField(24);
    final JTextField focalLength = new JTextField(6);
    final JTextField focusDistance = new JTextField("inf", 6);
    final JTextField developer = new JTextField(16);
    final FrameList frames = new FrameList();
    final CameraOptionsPanel cameraOptions = new CameraOptionsPanel();
    final JLabel shiftsStatus = new JLabel();
    final JCheckBox k2Box = new JCheckBox("k2", true);
    final JCheckBox k3Box = new JCheckBox("k3 (lens whose residual climbs at the image-circle edge)");
    final JCheckBox tangentialBox = new JCheckBox("p1, p2 (visibly decentred lens)");
    final FileChooserPanel saveProfile = new FileChooserPanel(
            FileChooserPanel.ChooserMode.SAVE, "Save profile as", "profile.json");
    final JCheckBox forceBox = new JCheckBox("Proceed despite too few frames or edges");
    final JCheckBox verboseBox = new JCheckBox("Verbose report", true);
    final UnlistedCameraPanel unlistedCamera;

    CalibrationPanel(Completer completer, CameraContext context) {
        super(completer);
        // The strip is built here rather than at its field because it needs `context`. It is given
        // the very `frames` and `cameraOptions` instances the form shows.
        this.unlistedCamera = new UnlistedCameraPanel(context, frames, cameraOptions);

        focusDistance.setToolTipText("'inf', or the focus distance in metres.");
        k2Box.setToolTipText("Untick to fit only k1, for a lens with very simple distortion.");

        JPanel modelChecks = new JPanel();
        modelChecks.setLayout(new BoxLayout(modelChecks, BoxLayout.PAGE_AXIS));
        // k1 is always part of the fit: this ticked, disabled box only shows that, and
        // `commandLine` never reads it.
        JCheckBox k1 = new JCheckBox("k1", true);
        k1.setEnabled(false);
        modelChecks.add(k1);
        modelChecks.add(k2Box);
        modelChecks.add(k3Box);
        modelChecks.add(tangentialBox);

        JPanel outputChecks = new JPanel();
        outputChecks.setLayout(new BoxLayout(outputChecks, BoxLayout.PAGE_AXIS));
        outputChecks.add(forceBox);
        outputChecks.add(verboseBox);

        FormPanel form = new FormPanel()
                .addLabel("Lens")
                .addRow("Lens name:", lensName)
                .addRow("Focal length (mm):", focalLength)
                .addRow("Focus distance:", focusDistance)
                .addRow("RAW developer:", developer)

                .addLabel("Shift readings")
                .addRow("From the rear standard:", cameraOptions.buildRearPanel(this::updateShiftsStatus))
                .addHeading(shiftsStatus)
                .addFullRow(frames, true)

                .addLabel("Geometry")
                .addFullRow(unlistedCamera, false);
        // These rows land after the Geometry strip and before the Model section, so the order of
        // these calls sets the form's row order.
        cameraOptions.addFieldsTo(form);
        // Fills the heading once at construction; the same method is also handed to
        // `buildRearPanel` as its callback.
        updateShiftsStatus();
        form.addLabel("Model")
                .addRow("Fit:", modelChecks)

                .addLabel("Output")
                .addRow("Save profile as:", saveProfile)
                .addRow("", outputChecks);

        add(new JScrollPane(form), BorderLayout.CENTER);
        JButton calibrate = createButton("Calibrate", this::commandLine, i -> { });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        footer.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        footer.add(calibrate);
        add(footer, BorderLayout.PAGE_END);
    }

    /** The condition for the shift readings beside their heading: what is required, what is missing. */
    private void updateShiftsStatus() {
        // The fixed part states the frame requirement; `describeRear` adds the part that depends
        // on the rear-standard settings.
        shiftsStatus.setText("Frames — at least three, at different shifts; " + cameraOptions.describeRear());
    }

    @Override
    String getTitle() {
        return "Calibrate";
    }

    List<String> commandLine() {
        String lens = lensName.getText().trim();
        require(!lens.isEmpty(), "Enter the lens name to record in the profile.");
        require(!frames.entries().isEmpty(), "Add the frames to calibrate from.");
        Path output = saveProfile.getPath();
        require(output != null, "Choose where to save the profile.");

        List<String> args = new ArrayList<>(List.of("calibrate", "--lens", lens));
        // A null result adds no `--focal-length` pair, so the focal length may be left out.
        String focal = Numbers.normalize(focalLength.getText(), "Focal length");
        if (focal != null) {
            args.add("--focal-length");
            args.add(focal);
        }
        String focus = focusDistance.getText().trim();
        // Blank, "inf" or "infinity" (in any case) adds no `--focus`. Any other text is parsed and
        // re-formatted, so "1.5" yields `--focus` followed by the formatted 1.5.
        if (!focus.isEmpty() && !focus.equalsIgnoreCase("inf") && !focus.equalsIgnoreCase("infinity")) {
            args.add("--focus");
            args.add(Numbers.format(Numbers.parse(focus, "Focus distance")));
        }
        if (!developer.getText().isBlank()) {
            args.add("--developer");
            args.add(developer.getText().trim());
        }
        args.add("-o");
        args.add(output.toString());
        // k2 starts ticked, so only unticking it adds a flag. k3 and the tangential terms are
        // opt-in flags.
        if (!k2Box.isSelected()) {
            args.add("--no-k2");
        }
        if (k3Box.isSelected()) {
            args.add("--k3");
        }
        if (tangentialBox.isSelected()) {
            args.add("--tangential");
        }
        // Camera options come after the model flags and before `--force` and `--verbose`.
        cameraOptions.appendArgs(args);
        if (forceBox.isSelected()) {
            args.add("--force");
        }
        if (verboseBox.isSelected()) {
            args.add("--verbose");
        }
        // Frames follow every option, one argument each: the path, a colon, the formatted shift X,
        // a comma and the formatted shift Y. For a frame `a.dng` with shifts 5 and -3, that is
        // "a.dng:" + format(5) + "," + format(-3).
        for (FrameList.Frame frame : frames.entries()) {
            args.add(frame.path() + ":" + Numbers.format(frame.shiftX()) + "," + Numbers.format(frame.shiftY()));
        }
        return args;
    }
}
