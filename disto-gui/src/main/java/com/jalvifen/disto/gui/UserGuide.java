package com.jalvifen.disto.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Optional;

import javax.swing.JOptionPane;

/**
 * Opening the user guide in the system's PDF viewer.
 *
 * <p>The guide is a file resolved relative to where this class loaded from;
 * where it is absent the window says so.
 */
final class UserGuide {

    /** The guide's file name, looked up beside the location this class loaded from. */
    static final String GUIDE_FILE_NAME = "disto-user-guide.pdf";

    private UserGuide() {
    }

    /**
     * Open the guide, or say why it could not be opened.
     *
     * @param parent window the explanation dialog anchors to
     */
    static void openGuide(Component parent) {
        Optional<Path> guide = locateGuide();
        if (guide.isEmpty()) {
            JOptionPane.showMessageDialog(parent, "The user guide comes with the installed app; this copy has none.",
                "User Guide", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // Without desktop support, getDesktop() would throw, and a system may lack the OPEN
            // action. Throwing an IOException sends both cases to the same dialog as a failed
            // open.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw new IOException("this system cannot open files from Java");
            }
            Desktop.getDesktop().open(guide.get().toFile());
        } catch (IOException | RuntimeException failure) {
            // The dialog includes the path so the operator can still open the guide by hand.
            JOptionPane.showMessageDialog(parent, "Could not open the user guide: " + failure.getMessage() + "\n\n"
                + "It is at " + guide.get(), "User Guide", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * The guide beside the jar or directory this class loaded from.
     *
     * @return the guide, or empty when the directory it loaded from holds none
     */
    static Optional<Path> locateGuide() {
        try {
            // A null code source or a location that is not a file URI throws a RuntimeException.
            // That is caught below and means there is no guide.
            CodeSource source = UserGuide.class.getProtectionDomain().getCodeSource();
            return guideNextTo(Path.of(source.getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The guide beside a loaded file or directory, if it is there.
     *
     * @param loadedFrom the file or directory a class loaded from
     * @return the guide next to it, or empty when there is none
     */
    static Optional<Path> guideNextTo(Path loadedFrom) {
        // For a jar this is its directory; for a class directory it is the directory above. A root
        // path has no parent, so there is no guide.
        Path directory = loadedFrom.getParent();
        if (directory == null) {
            return Optional.empty();
        }
        Path guide = directory.resolve(GUIDE_FILE_NAME);
        // A directory of that name, or a missing file, both give empty.
        return Files.isRegularFile(guide) ? Optional.of(guide) : Optional.empty();
    }
}
