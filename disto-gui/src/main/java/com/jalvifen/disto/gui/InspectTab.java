/*
 * Builds the Inspect tab: a chooser for a profile or TIFF, shift and camera options that apply
 * only to images, and a profile list below. Picking a file runs onProfileChanged. It hides the
 * image-only rows for .json paths and enables the camera fields only for a non-profile path whose
 * camera-context scan allows manual entry. It then passes the path to the profile list. buildArgs,
 * given to the Inspect button, assembles the "inspect" command line and adds shift and camera
 * flags only for images.
 */
package com.jalvifen.disto.gui;

import com.jalvifen.disto.profile.CameraDatabase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/** Inspects a profile, or a TIFF at a given shift. */
final class InspectTab extends ToolPanel {

    final FileChooserPanel profileChooser = new FileChooserPanel(
        FileChooserPanel.ChooserMode.OPEN,
        "Choose a profile or TIFF",
        null,
        "json",
        "tif",
        "tiff");
    /**
     * Both shifts start at 0; the row label gives their unit as millimetres.
     */
    final JTextField shiftXField = new JTextField("0", 5);
    final JTextField shiftYField = new JTextField("0", 5);
    final CameraOptionsPanel cameraOptions = new CameraOptionsPanel();
    final JLabel readoutLabel = new JLabel();
    final ProfileList profileList;
    /**
     * Everything from the "For images only" heading down, kept as one component range so it can be
     * hidden in a single loop.
     */
    final List<Component> imageOnlyComponents;
    private final CameraContext context;

    InspectTab(Completer completer, Supplier<List<CameraDatabase.Camera>> storedCameras,
        CameraContext context) {
        super(completer);
        this.context = context;
        profileList = new ProfileList(storedCameras);
        profileChooser.addChangeListener(this::onProfileChanged);

        JPanel shiftRow = new JPanel();
        shiftRow.setLayout(new BoxLayout(shiftRow, BoxLayout.LINE_AXIS));
        shiftRow.add(new JLabel("sx "));
        shiftRow.add(shiftXField);
        shiftRow.add(new JLabel("  sy "));
        shiftRow.add(shiftYField);
        shiftRow.add(new JLabel(" mm   "));
        shiftRow.add(readoutLabel);
        shiftXField.setMaximumSize(shiftXField.getPreferredSize());
        shiftYField.setMaximumSize(shiftYField.getPreferredSize());

        FormPanel form = new FormPanel()
            .addLabel("Profile (.json) or image (.tif)")
            .addRow("File:", profileChooser);
        // Taken before the image rows are added, so componentsFrom returns exactly those rows,
        // including the camera rows from addFieldsTo.
        int imageRowsStart = form.getComponentCount();
        form.addLabel("For images only")
            .addRow("From the rear standard:", cameraOptions.buildRearPanel(this::updateReadout))
            .addRow("Shift:", shiftRow);
        cameraOptions.addFieldsTo(form);
        imageOnlyComponents = form.componentsFrom(imageRowsStart);
        // Fills the readout once at startup; later updates come from the check-box listeners.
        updateReadout();

        add(new JScrollPane(form), BorderLayout.PAGE_START);
        add(profileList, BorderLayout.CENTER);

        JButton inspectButton = createButton("Inspect", this::buildArgs, e -> {});
        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonBar.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        buttonBar.add(inspectButton);
        add(buttonBar, BorderLayout.PAGE_END);
    }

    private void onProfileChanged() {
        Path path;
        try {
            path = profileChooser.getPath();
        } catch (InvalidPathException e) {
            path = null;
        }
        boolean profileSelected = isProfilePath(path);
        for (Component component : imageOnlyComponents) {
            component.setVisible(!profileSelected);
        }
        // Short-circuiting means the camera scan runs only for a non-null path that is not a
        // profile.
        cameraOptions.setOptionsEnabled(
            !profileSelected && path != null && context.scan(List.of(path)).allowsManualEntry());
        // Revalidates after the visibility changes so the layout collapses or restores the hidden
        // rows.
        revalidate();
        profileList.setPath(path);
    }

    private static boolean isProfilePath(Path path) {
        // getFileName is null for a root path, and the test ignores case, so "X.JSON" counts as a
        // profile.
        return path != null
            && path.getFileName() != null
            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
    }

    private void updateReadout() {
        readoutLabel.setText(cameraOptions.describeRear());
    }

    @Override
    String getTitle() {
        return "Inspect";
    }

    List<String> buildArgs() {
        Path input = profileChooser.getPath();
        require(input != null, "Choose a profile or an image to inspect.");
        List<String> args = new ArrayList<>(List.of("inspect", input.toString()));
        // Profiles take no options, so the arguments stay as ["inspect", path].
        if (isProfilePath(input)) {
            return args;
        }
        // Both shifts form a single argument, "--shift=" followed by the sx and sy values joined
        // by a comma; each value is parsed under its own label and then re-formatted by Numbers.
        args.add("--shift="
            + Numbers.format(Numbers.parse(shiftXField.getText(), "Shift sx"))
            + ","
            + Numbers.format(Numbers.parse(shiftYField.getText(), "Shift sy")));
        // Camera flags follow the shift. The rear and orientation flags always apply to images,
        // while the pitch and sensor flags depend on whether the fields are enabled.
        cameraOptions.appendArgs(args);
        return args;
    }
}
