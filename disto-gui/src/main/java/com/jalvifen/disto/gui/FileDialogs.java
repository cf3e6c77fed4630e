/*
 * Wraps AWT and Swing file dialogs so callers get Path results, or an empty list or null on
 * cancel. Every dialog opens at the last directory stored in this package's user Preferences node.
 * Every successful choice writes a directory back through rememberDirectory, so the next dialog
 * opens where the last one ended. Directory picking takes its own route on macOS, where the AWT
 * FileDialog is switched into directory mode by a system property for the length of one dialog.
 */
package com.jalvifen.disto.gui;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Native file dialogs with per-user memory of the last used directory. */
final class FileDialogs {

    /**
     * Stored per user and keyed by this package, so the remembered directory outlasts restarts.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(FileDialogs.class);
    private static final String LAST_DIRECTORY_KEY = "lastDirectory";

    /**
     * Read once when the class loads; a missing os.name property yields "", which counts as not
     * macOS.
     */
    private static final boolean isMac =
        System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");

    private FileDialogs() {}

    /**
     * Shows a native dialog to pick file(s) among the given extensions; returns an empty list if
     * canceled.
     */
    static List<Path> chooseFiles(
        Component parent, String title, boolean multiple, String... extensions) {
        FileDialog dialog = createFileDialog(parent, title, FileDialog.LOAD);
        dialog.setMultipleMode(multiple);
        if (extensions.length > 0) {
            dialog.setFilenameFilter((dir, name) -> hasExtension(name, extensions));
        }
        // A FileDialog is modal, so this call returns only after the user picks files or cancels.
        dialog.setVisible(true);
        File[] files = dialog.getFiles();
        if (files.length == 0) {
            return List.of();
        }
        // Only the first file's parent directory is stored.
        rememberDirectory(files[0].getParentFile());
        return Arrays.stream(files).map(File::toPath).toList();
    }

    /** Asks for a destination file, pre-filling the last used directory; null if canceled. */
    static Path chooseSaveFile(Component parent, String title, String defaultName) {
        FileDialog dialog = createFileDialog(parent, title, FileDialog.SAVE);
        dialog.setFile(defaultName);
        dialog.setVisible(true);
        if (dialog.getFile() == null) {
            return null;
        }
        File file = new File(dialog.getDirectory(), dialog.getFile());
        // The parent of the chosen file is remembered, not the file itself.
        rememberDirectory(file.getParentFile());
        return file.toPath();
    }

    /**
     * Asks for a directory; null if canceled. On macOS it uses the native directory picker,
     * elsewhere a JFileChooser.
     */
    static Path chooseDirectory(Component parent, String title) {
        File selected;
        if (isMac) {
            // The property makes the macOS FileDialog select folders. The finally block resets it
            // to "false" so later file dialogs pick files again, even if this dialog throws.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            try {
                FileDialog dialog = createFileDialog(parent, title, FileDialog.LOAD);
                dialog.setVisible(true);
                selected =
                    dialog.getFile() == null
                        ? null
                        : new File(dialog.getDirectory(), dialog.getFile());
            } finally {
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            }
        } else {
            // A null last directory makes JFileChooser start in its own default directory.
            JFileChooser chooser = new JFileChooser(getLastDirectory());
            chooser.setDialogTitle(title);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            selected = chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION
                ? chooser.getSelectedFile()
                : null;
        }
        if (selected == null) {
            return null;
        }
        // For a directory pick, the chosen directory itself is remembered, so the next dialog
        // opens inside it rather than at its parent.
        rememberDirectory(selected);
        return selected.toPath();
    }

    /**
     * A case-insensitive suffix test with the dot added: "SCAN.TIF" matches "tif", and "scantif"
     * does not. Only the name is lower-cased, so extensions must be passed in lower case; "TIF"
     * would never match.
     */
    static boolean hasExtension(String name, String... extensions) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (lower.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    private static FileDialog createFileDialog(Component parent, String title, int mode) {
        Window window = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // AWT's FileDialog takes a Frame owner here, so a parent that sits inside a non-Frame
        // window gets a dialog with no owner.
        FileDialog dialog = new FileDialog(window instanceof Frame frame ? frame : null, title, mode);
        File last = getLastDirectory();
        if (last != null) {
            dialog.setDirectory(last.getAbsolutePath());
        }
        return dialog;
    }

    private static File getLastDirectory() {
        String path = prefs.get(LAST_DIRECTORY_KEY, null);
        // A stored path that no longer names a directory is treated as absent, so the dialogs fall
        // back to their default location.
        return path != null && new File(path).isDirectory() ? new File(path) : null;
    }

    private static void rememberDirectory(File directory) {
        if (directory != null) {
            prefs.put(LAST_DIRECTORY_KEY, directory.getAbsolutePath());
        }
    }
}
