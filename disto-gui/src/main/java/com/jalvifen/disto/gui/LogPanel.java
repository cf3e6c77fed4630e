package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Captured console output: select and copy it, scrolled as it grows (a
 * text pane that follows its caret). Holds the local color styles (recomputed on
 * the {@code updateUI} callback so a theme change is followed) and supplies the
 * writers that route captured streams into it.
 */
final class LogPanel extends JPanel {

    private final JTextPane output = new JTextPane() {
        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Fill the viewport while the text fits; a wider line scrolls sideways
            // instead of wrapping.
            return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getSize().width;
        }
    };

    // Local color styles for the captured stream, recomputed on a theme change.
    private final Style normalStyle;
    private final Style errorStyle;
    private final Style commandStyle;

    LogPanel() {
        super(new BorderLayout());
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        StyledDocument doc = output.getStyledDocument();
        // normal sets no colour of its own, so its text takes the pane's foreground.
        normalStyle = doc.addStyle("normal", null);
        errorStyle = doc.addStyle("error", null);
        commandStyle = doc.addStyle("command", null);
        StyleConstants.setBold(commandStyle, true);
        // This runs only after all three style fields are assigned, because applyColors writes
        // into errorStyle and commandStyle.
        applyColors();

        add(new JScrollPane(output), BorderLayout.CENTER);
    }

    /**
     * Recomputes the captured-output colors for the new Look-and-Feel so a theme
     * change is followed. The guard skips {@code updateUI} during the base-class
     * construction of this pane, before the style fields are assigned.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (errorStyle != null) applyColors();
    }

    /**
     * Derives the captured-output colors from the active theme: red for the
     * error stream and blue for the echoed command, with lighter shades on a dark
     * background.
     */
    private void applyColors() {
        boolean dark = ButtonStyler.isDark();
        StyleConstants.setForeground(errorStyle, new Color(dark ? 0xFF6B6B : 0xC62828));
        StyleConstants.setForeground(commandStyle, new Color(dark ? 0x64B5F6 : 0x1565C0));
        output.repaint();
    }

    /**
     * Returns an auto-flushing writer that routes captured console output into the
     * pane, in the error style when {@code isErr} is set and the normal style otherwise.
     */
    PrintWriter streamWriter(boolean isErr) {
        Writer w = new PaneWriter(isErr ? errorStyle : normalStyle);
        // Autoflush flushes only on println, printf and format. Text from a plain print stays in
        // the PaneWriter until the next flush.
        return new PrintWriter(w, true);
    }

    /**
     * Echoes the command just submitted to the log pane, in the bold command style
     * that sets it apart from the output it produced.
     */
    void printCommand(String line) {
        append(line + "\n", commandStyle);
    }

    /**
     * Writes one error line to the log pane in the error style, the GUI-mode
     * counterpart to printing on stderr.
     */
    void printError(String line) {
        append(line + "\n", errorStyle);
    }

    void clear() {
        // Unlike append, this is not queued; it runs on the calling thread.
        output.setText("");
    }

    /**
     * Appends styled text on the event thread and keeps the view scrolled to the end.
     */
    private void append(String text, Style style) {
        // Callers may be on any thread. Each append is queued and runs on the event thread in call
        // order.
        SwingUtilities.invokeLater(() -> {
            StyledDocument doc = output.getStyledDocument();
            try {
                SimpleAttributeSet set = new SimpleAttributeSet();
                // The inserted text resolves its attributes through the style, so the colours set
                // later by applyColors reach text already in the pane.
                set.setResolveParent(style);
                doc.insertString(doc.getLength(), text, set);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            // Moving the caret to the end keeps the view scrolled to the newest line.
            output.setCaretPosition(doc.getLength());
        });
    }

    /**
     * A Writer that appends captured console output to the pane. Text is buffered
     * until the next flush and then appended in one piece.
     */
    private final class PaneWriter extends Writer {
        private final Style style;
        private final StringBuilder buf = new StringBuilder();

        PaneWriter(Style style) {
            this.style = style;
        }

        @Override
        public synchronized void write(char[] cbuf, int off, int len) {
            // Text is only collected here; nothing reaches the pane before flush.
            buf.append(cbuf, off, len);
        }

        @Override
        public synchronized void flush() {
            if (!buf.isEmpty()) {
                // The queued append receives its own String before the buffer is reset, so the
                // reset cannot lose or change it.
                LogPanel.this.append(buf.toString(), style);
                buf.setLength(0);
            }
        }

        @Override
        public void close() {
            // Close only flushes; the writer stays usable afterwards.
            flush();
        }
    }
}
