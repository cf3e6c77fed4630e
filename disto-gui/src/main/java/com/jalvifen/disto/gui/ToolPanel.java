package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base of the tool panes: supplies the styled action button that builds a
 * command's arguments and hands them, with a completion listener, to the
 * {@link Completer}.
 */
abstract class ToolPanel extends JPanel {

    /**
     * Builds a tool tab's command arguments, or {@code null} to cancel.
     */
    @FunctionalInterface
    interface ArgsBuilder {
        List<String> build();
    }

    private final Completer owner;

    ToolPanel(Completer owner) {
        super(new BorderLayout());
        this.owner = owner;
    }

    abstract String getTitle();

    JButton createButton(String text, ArgsBuilder argsBuilder, IntConsumer onSuccess) {
        JButton btn = new JButton(text);
        btn.addActionListener(e -> {
            List<String> args;
            try {
                args = argsBuilder.build();
            } catch (IllegalArgumentException ex) {
                // A failed require check arrives here and becomes a warning showing its own
                // message.
                JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            } catch (Exception ex) {
                // Any other failure is shown as an error. String.valueOf turns a null message into
                // the text "null".
                JOptionPane.showMessageDialog(this, String.valueOf(ex.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A null argument list means the builder cancelled, so nothing is run and onSuccess is
            // not called.
            if (args != null) owner.complete(args, onSuccess);
        });
        ButtonStyler.style(btn);
        owner.attach(btn);
        return btn;
    }

    // Shared field check used by the panes' argument building: a failed check is
    // shown to the user as a warning dialog.
    static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
