package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field plus a "Choose…" button that opens a file or folder picker.
 * Also serves as a drop target: the first file dropped on it populates the
 * field, chaining to the field's existing transfer handler. Callers get the
 * chosen path via {@link #getPath} and can react to edits and drops through
 * {@link #addChangeListener}.
 */
final class FileChooserPanel extends JPanel {
    /** What kind of target the "Choose…" button opens a picker for. */
    enum ChooserMode {
        /** Open an existing file. */
        OPEN,
        /** Pick a file to save to. */
        SAVE,
        /** Pick a directory. */
        DIRECTORY
    }

    private final JTextField pathField = new JTextField(30);

    FileChooserPanel(ChooserMode mode, String title, String defaultFileName, String... extensions) {
        super(new BorderLayout(6, 0));
        JButton chooseButton = new JButton("Choose…");
        chooseButton.addActionListener(event -> {
            Path chosen = switch (mode) {
                case OPEN -> {
                    List<Path> chosenList =
                        FileDialogs.chooseFiles(this, title, false, extensions);
                    // Multi-select is off, so at most the first path is used. An empty result
                    // yields null and the field is left as it was.
                    yield chosenList.isEmpty() ? null : chosenList.get(0);
                }
                case SAVE -> FileDialogs.chooseSaveFile(this, title, defaultFileName);
                case DIRECTORY -> FileDialogs.chooseDirectory(this, title);
            };
            // Null means nothing was picked, so the current text stays.
            if (chosen != null) {
                setPath(chosen);
            }
        });
        // Chain our drop handling to the field's existing handler.
        pathField.setTransferHandler(new FileDropHandler(
            files -> setPath(files.get(0)), pathField.getTransferHandler()));
        add(pathField, BorderLayout.CENTER);
        add(chooseButton, BorderLayout.LINE_END);
    }

    /** The entered path, or {@code null} when empty. */
    Path getPath() {
        String text = pathField.getText().trim();
        // Path.of throws InvalidPathException for text the default file system cannot represent.
        return text.isEmpty() ? null : Path.of(text);
    }

    /** Sets the field's text; {@code null} clears it. */
    void setPath(Path path) {
        // setText fires document events, so change listeners also run for picker choices and
        // drops.
        pathField.setText(path == null ? "" : path.toString());
    }

    /** Runs {@code action} on any change to the field's text (typed or dropped). */
    void addChangeListener(Runnable action) {
        // setText on non-empty text fires a remove and then an insert, so one programmatic change
        // can run the action twice.
        pathField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                action.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                action.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                action.run();
            }
        });
    }
}
