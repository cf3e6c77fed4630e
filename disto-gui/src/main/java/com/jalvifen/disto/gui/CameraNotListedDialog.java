package com.jalvifen.disto.gui;

import java.awt.Component;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.jalvifen.disto.profile.CameraDatabase;

/**
 * The dialog that offers to add a file's camera to the camera list when the list
 * lacks it.
 */
final class CameraNotListedDialog {

    private CameraNotListedDialog() {
    }

    /**
     * One dialog for the unlisted file, prefilled from what it reported; it is
     * shown again while the entries are invalid.
     *
     * @param parent window the dialog centres over
     * @param file   the image and its unlisted camera
     * @return the camera as entered, or empty when the operator declined
     */
    static Optional<CameraDatabase.Camera> askToAddCamera(Component parent, CameraContext.UnlistedFile file) {
        CameraDatabase.Camera reported = file.model();
        // A null make is shown as an empty field.
        JTextField make = new JTextField(reported.make == null ? "" : reported.make, 20);
        JTextField model = new JTextField(reported.model, 20);
        JTextField nativeWidth = new JTextField(Integer.toString(reported.getNativeWidth()), 6);
        JTextField nativeHeight = new JTextField(Integer.toString(reported.getNativeHeight()), 6);
        // The sensor size is left empty for the operator to take from the spec sheet. Focus goes
        // to the width field.
        JTextField sensorWidth = new JTextField(6);
        JTextField sensorHeight = new JTextField(6);
        JTextField notes = new JTextField(30);
        JLabel pitchHint = new JLabel(" ");
        // Every edit of the four size fields recomputes the pixel-pitch hint.
        DocumentListener recompute = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }

            private void update() {
                pitchHint.setText(CameraEditorPanel.pixelPitchHint(nativeWidth, nativeHeight, sensorWidth, sensorHeight));
            }
        };
        for (JTextField field : new JTextField[]{nativeWidth, nativeHeight, sensorWidth, sensorHeight}) {
            field.getDocument().addDocumentListener(recompute);
        }
        sensorWidth.setToolTipText("Sensor width in millimetres, as the spec sheet gives it.");
        sensorHeight.setToolTipText("Sensor height in millimetres.");
        requestFocusWhenShown(sensorWidth);

        String displayName = reported.displayName();
        // The label renders HTML, so the camera name and file name are escaped. Without that, a
        // '<' in either would be read as markup.
        FormPanel form = new FormPanel()
                .addFullRow(new JLabel("<html><b>" + escapeHtml(displayName) + "</b>, the camera named in "
                        + escapeHtml(file.path().getFileName().toString()) + ", is not in the camera list.<br>"
                        + "Add it with its sensor size, from the spec sheet, and disto will find the pixel pitch for its files from now on.</html>"), false)
                .addRow("Make:", make)
                .addRow("Model:", model)
                .addRow("Native size:", CameraEditorPanel.fieldRow(nativeWidth, nativeHeight, "px", null))
                .addRow("", smallLabel("Taken from " + file.path().getFileName()
                        + "; correct it if that export was downscaled or cropped."))
                .addRow("Sensor size:", CameraEditorPanel.fieldRow(sensorWidth, sensorHeight, "mm", pitchHint))
                .addRow("Notes:", notes);

        Object[] buttons = new Object[]{"Add to Camera List", "Not Now"};
        // Only index 0, "Add to Camera List", repeats the loop. "Not Now" (1) and closing the
        // window (-1) both return empty. After an invalid entry the same form shows again with
        // what was typed.
        while (JOptionPane.showOptionDialog(parent, form, "Camera not in the list",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]) == 0) {
            try {
                // buildCamera reports invalid entries with an IllegalArgumentException. Its
                // message is shown before the form reopens.
                return Optional.of(CameraEditorPanel.buildCamera(
                        make, model, nativeWidth, nativeHeight, sensorWidth, sensorHeight, notes));
            } catch (IllegalArgumentException invalid) {
                JOptionPane.showMessageDialog(parent, invalid.getMessage(),
                        "Camera not in the list", JOptionPane.ERROR_MESSAGE);
            }
        }
        return Optional.empty();
    }

    /** A dim note under the native size, in FlatLaf's small style class. */
    private static JComponent smallLabel(String text) {
        JLabel label = new JLabel(text);
        label.putClientProperty("FlatLaf.styleClass", "small");
        return label;
    }

    /** Put the keyboard focus where typing should begin once the dialog is visible. */
    private static void requestFocusWhenShown(JTextField target) {
        // requestFocusInWindow only takes effect once the field is in a showing window. The
        // listener removes itself after the first time, so a re-shown form does not pull focus
        // back.
        target.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                target.requestFocusInWindow();
                target.removeAncestorListener(this);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // nothing to do when the ancestor leaves
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
                // no movement to react to
            }
        });
    }

    private static String escapeHtml(String text) {
        // '&' is replaced first so the entities added afterwards are not escaped again. For
        // example, "A<B" becomes "A&lt;B".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
