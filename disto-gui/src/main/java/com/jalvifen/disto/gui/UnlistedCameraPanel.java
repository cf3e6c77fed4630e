package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The strip that reports files whose camera is not in the camera list, or that
 * name no camera, with a button to add the unlisted cameras.
 *
 * <p>It rescans whenever the file list, the scan or the pitch fields change, and
 * hides itself when there is nothing to report.
 */
final class UnlistedCameraPanel extends JPanel {

    private final CameraContext context;
    private final FrameList files;
    private final CameraOptionsPanel pitchPanel;
    final JLabel message = new JLabel();
    
    final JButton addButton = new JButton("Add to Camera List…");
    private List<CameraContext.UnlistedFile> unlistedFiles = List.of();

    UnlistedCameraPanel(CameraContext context, FrameList files, CameraOptionsPanel pitchPanel) {
        super(new BorderLayout(12, 0));
        this.context = context;
        this.files = files;
        this.pitchPanel = pitchPanel;
        // Each unlisted file is handed over in turn, in scan order.
        this.addButton.addActionListener(e -> {
            for (CameraContext.UnlistedFile file : unlistedFiles) {
                context.addUnlisted(this, file);
            }
        });
        add(message, BorderLayout.CENTER);
        add(addButton, BorderLayout.LINE_END);
        // The frame list change is handled after the current event finishes. The new files are
        // handed to the camera context before the strip reports.
        files.addChangeListener(() -> SwingUtilities.invokeLater(this::addCamera));
        // A finished scan can change what the strip says.
        context.addScanListener(this::refresh);
        // Typing in the pitch fields changes what the strip has to say.
        DocumentListener revalidate = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                refresh();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                refresh();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                refresh();
            }
        };
        // Only the pixel-pitch and sensor-width fields are watched.
        pitchPanel.pixelPitchField.getDocument().addDocumentListener(revalidate);
        pitchPanel.sensorWidthField.getDocument().addDocumentListener(revalidate);
        applyWarningColor();
        // The first refresh sets the initial message and visibility before the panel is shown.
        refresh();
    }

    /** Hand the files now on the screen to the camera context, then report on them. */
    void addCamera() {
        context.addFrames(this, files.paths());
        refresh();
    }

    /** Scan what the screen now holds and report unlisted cameras and files naming none. */
    void refresh() {
        List<String> lines = new ArrayList<>();
        CameraContext.ScanResult scan = context.scan(files.paths());
        // The pitch fields are enabled only when the scan allows manual entry.
        pitchPanel.setOptionsEnabled(scan.allowsManualEntry());
        unlistedFiles = scan.unlistedFiles();
        if (!unlistedFiles.isEmpty()) {
            List<String> names = unlistedFiles.stream()
                    .map(file -> file.model().displayName()).toList();
            lines.add(joinNames(names) + (names.size() == 1 ? " is" : " are")
                    + " not in the camera list: add " + (names.size() == 1 ? "it" : "them") + ".");
        }
        int noCamera = scan.noCameraFiles().size();
        if (scan.allowsManualEntry()) {
            if (!pitchPanel.hasCameraInput()) {
                lines.add((noCamera == 1 ? "This file names" : "These files name")
                        + " no camera: enter the pixel pitch or sensor width below.");
            }
        } else if (noCamera > 0) {
            boolean single = noCamera == 1;
            // For example, 2 of 5 gives "2 of 5 files name no camera, so their pitch cannot be
            // found: remove them, or list them on their own to enter the pitch below."
            lines.add(noCamera + " of " + scan.totalFiles() + (single ? " files names" : " files name")
                    + " no camera, so " + (single ? "its" : "their") + " pitch cannot be found: remove "
                    + (single ? "it" : "them") + ", or list " + (single ? "it" : "them") + " on "
                    + (single ? "its" : "their") + " own to enter the pitch below.");
        }
        message.setText(lines.isEmpty() ? "" : "<html>" + String.join("<br>", lines) + "</html>");
        addButton.setVisible(!unlistedFiles.isEmpty());
        // The whole strip hides when there is nothing to report. Revalidating relays out the form
        // around it.
        setVisible(!lines.isEmpty());
        revalidate();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // JPanel's constructor calls updateUI before the field initialisers run, so message is
        // still null on that first call.
        if (message != null) {
            applyWarningColor();
        }
    }

    /** The theme's warning colour, or the plain label colour when the theme has none. */
    private void applyWarningColor() {
        Color warning = UIManager.getColor("Component.warning.focusedBorderColor");
        message.setForeground(warning != null ? warning : UIManager.getColor("Label.foreground"));
    }

    /** "iPhone 7 Plus", "iPhone 7 Plus and SONY ILCE-7RM4". */
    private static String joinNames(List<String> names) {
        // This is only called with at least one name. Three names give "A, B and C".
        if (names.size() == 1) {
            return names.get(0);
        }
        return String.join(", ", names.subList(0, names.size() - 1))
                + " and " + names.get(names.size() - 1);
    }
}
