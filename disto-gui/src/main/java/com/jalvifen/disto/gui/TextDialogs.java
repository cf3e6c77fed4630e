/*
 * Loads plain-text resources bundled beside this class and shows them in a modeless, read-only
 * dialog. showTextDialog calls readResource, so a missing or unreadable resource surfaces as an
 * unchecked exception at the moment the menu item is used.
 */
package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/** The Help menu's plain-text documents shown in dialogs (License, Third-Party Notices). */
final class TextDialogs {

    /**
     * These names have no leading slash, so they resolve relative to this class's package.
     */
    static final String LICENSE_FILE = "LICENSE.txt";
    static final String NOTICE_FILE = "NOTICE.txt";

    private TextDialogs() {}

    /** Reads a bundled text resource as UTF-8. */
    static String readResource(String resourceName) {
        try (InputStream stream = TextDialogs.class.getResourceAsStream(resourceName)) {
            if (stream == null) {
                // A missing resource is reported as an unchecked error rather than shown as an
                // empty dialog.
                throw new IllegalStateException(resourceName + " is missing from the build");
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped as unchecked so callers such as menu actions need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    static void showTextDialog(Window owner, String title, String resourceName) {
        // 32 rows by 82 columns set the preferred size that pack uses below.
        JTextArea area = new JTextArea(readResource(resourceName), 32, 82);
        // Keeps the default font size but switches to monospace so aligned plain text lines up.
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
        area.setEditable(false);
        // Puts the caret at 0 so the scroll pane opens at the top of the text.
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // No modality is given, so the dialog is modeless and the main window stays usable.
        JDialog dialog = new JDialog(owner, title);
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dialog.dispose());
        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonBar.add(closeButton);
        dialog.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        dialog.getContentPane().add(buttonBar, BorderLayout.PAGE_END);
        // Pressing Enter triggers Close.
        dialog.getRootPane().setDefaultButton(closeButton);
        // The window's close button disposes the dialog just as the Close button does.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }
}
