/*
 * Holds the Swing controls for reading camera options and turns their state into command-line
 * arguments. The owner builds the check-box row with buildRearPanel and adds the other rows with
 * addFieldsTo. It later calls appendArgs when it assembles a command, while describeRear gives a
 * text readout of the same two check boxes. The enabled state of the pitch field also serves as a
 * flag: setOptionsEnabled switches both camera fields, but hasCameraInput and appendArgs check
 * only the pitch field's enabled state.
 */
package com.jalvifen.disto.gui;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The camera-reading options: rear-standard axes, orientation, and pixel pitch. */
final class CameraOptionsPanel {

    final JCheckBox lateralBox = new JCheckBox("Lateral (x)");
    final JCheckBox riseFallBox = new JCheckBox("Rise/fall (y)");
    /**
     * The first entry, "auto", means no orientation flag is passed; the other entries are sent
     * exactly as listed.
     */
    final JComboBox<String> orientationBox =
        new JComboBox<>(new String[] {"auto", "0", "90", "180", "270"});
    final JTextField pixelPitchField = new JTextField(8);
    final JTextField sensorWidthField = new JTextField(8);

    CameraOptionsPanel() {
        lateralBox.setToolTipText("The lateral readings come from the rear standard and are sign-inverted.");
        riseFallBox.setToolTipText("The rise/fall readings come from the rear standard and are sign-inverted.");
        pixelPitchField.setToolTipText("Only for files that name no camera: the pitch of the files' pixels, twice the sensor's for a half-size export.");
        sensorWidthField.setToolTipText("Only for full-resolution exports: the pitch is this over each file's width in pixels.");
        // Both camera fields start disabled, so appendArgs emits no pitch or sensor-width flag
        // until the owner enables them.
        setOptionsEnabled(false);
    }

    void setOptionsEnabled(boolean enabled) {
        pixelPitchField.setEnabled(enabled);
        sensorWidthField.setEnabled(enabled);
    }

    /**
     * True only when the fields are enabled and at least one holds non-blank text; a blank pitch
     * with a filled sensor width still counts.
     */
    boolean hasCameraInput() {
        return pixelPitchField.isEnabled()
            && (!pixelPitchField.getText().isBlank() || !sensorWidthField.getText().isBlank());
    }

    /** The check-box row; changes to either box run `onChange`. */
    JPanel buildRearPanel(Runnable onChange) {
        lateralBox.addItemListener(e -> onChange.run());
        riseFallBox.addItemListener(e -> onChange.run());
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.add(lateralBox);
        panel.add(riseFallBox);
        return panel;
    }

    /** e.g. "sx < 0 looks right, sy > 0 looks up". */
    String describeRear() {
        String sx = lateralBox.isSelected() ? "sx < 0" : "sx > 0";
        String sy = riseFallBox.isSelected() ? "sy < 0" : "sy > 0";
        return sx + " looks right, " + sy + " looks up";
    }

    /** Adds the orientation and camera rows (the check-box panel is placed by the caller). */
    void addFieldsTo(FormPanel form) {
        form.addRow("Orientation:", orientationBox);
        form.addRow("Pixel pitch (mm):", pixelPitchField);
        form.addRow("Sensor width (mm):", sensorWidthField);
    }

    void appendArgs(List<String> args) {
        // The axes are joined in x-then-y order. Both boxes checked gives "--rear xy", only
        // rise/fall gives "--rear y", and neither adds no flag at all.
        String axes = (lateralBox.isSelected() ? "x" : "") + (riseFallBox.isSelected() ? "y" : "");
        if (!axes.isEmpty()) {
            args.add("--rear");
            args.add(axes);
        }
        String orientation = (String) orientationBox.getSelectedItem();
        if (orientation != null && !orientation.equals("auto")) {
            args.add("--orientation");
            args.add(orientation);
        }
        // While the fields are disabled, any text they still hold is ignored, even if it was typed
        // in earlier.
        if (!pixelPitchField.isEnabled()) {
            return;
        }
        // The field label goes along with the text, and a null result adds no flag; the pitch and
        // sensor-width flags can both be emitted together.
        String pitch = Numbers.normalize(pixelPitchField.getText(), "Pixel pitch");
        if (pitch != null) {
            args.add("--pixel-pitch");
            args.add(pitch);
        }
        String sensor = Numbers.normalize(sensorWidthField.getText(), "Sensor width");
        if (sensor != null) {
            args.add("--sensor-width");
            args.add(sensor);
        }
    }
}
