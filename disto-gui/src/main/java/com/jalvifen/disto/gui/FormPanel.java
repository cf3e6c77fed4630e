/*
 * Lays out a GridBagLayout form row by row. Each add method places its components at gridy =
 * rowCount and then increments rowCount, so rows stack in call order. The methods return this so
 * calls can be chained. Column 0 holds labels and full-width items, and column 1 holds the
 * stretching fields.
 */
package com.jalvifen.disto.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Two-column form: (label, field) rows, section headers, and full-width rows. */
final class FormPanel extends JPanel {

    /**
     * The next grid row to fill; addHeading also checks it to see whether it is placing the first
     * row.
     */
    private int rowCount;

    FormPanel() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
    }

    FormPanel addLabel(String text) {
        return addHeading(new JLabel(text));
    }

    /** Section header from a given label. */
    FormPanel addHeading(JLabel label) {
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        GridBagConstraints c = createConstraints(0);
        c.gridwidth = 2;
        // A heading gets 14 px of space above it, except as the very first row, so the form does
        // not open with a gap.
        c.insets = new Insets(rowCount == 0 ? 0 : 14, 0, 4, 0);
        add(label, c);
        rowCount++;
        return this;
    }

    FormPanel addRow(String label, JComponent field) {
        GridBagConstraints labelConstraints = createConstraints(0);
        labelConstraints.anchor = GridBagConstraints.LINE_END;
        // Labels are right-aligned against their field, overriding the LINE_START default from
        // createConstraints.
        add(new JLabel(label), labelConstraints);

        GridBagConstraints fieldConstraints = createConstraints(1);
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Only the field column takes extra width, so labels keep their preferred size.
        fieldConstraints.weightx = 1.0;
        add(field, fieldConstraints);
        rowCount++;
        return this;
    }

    FormPanel addFullRow(JComponent component, boolean growVertically) {
        GridBagConstraints c = createConstraints(0);
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = growVertically ? 1.0 : 0.0;
        add(component, c);
        rowCount++;
        return this;
    }

    /** Components added since index `from` — enables showing/hiding parts of the form. */
    List<Component> componentsFrom(int from) {
        // The index counts components, not rows: a heading adds one component and addRow adds two.
        // Callers record getComponentCount() before adding the part they want back.
        return List.of(getComponents()).subList(from, getComponentCount());
    }

    /** Takes up the remaining height so the rows above stay at the top. */
    FormPanel addFiller() {
        GridBagConstraints c = createConstraints(0);
        // Weight without fill lets the empty panel absorb the vertical slack.
        c.weighty = 1.0;
        add(new JPanel(), c);
        rowCount++;
        return this;
    }

    private GridBagConstraints createConstraints(int x) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = rowCount;
        c.anchor = GridBagConstraints.LINE_START;
        // An 8 px left inset separates a field from its label; column-0 items start flush.
        c.insets = new Insets(3, x == 0 ? 0 : 8, 3, 0);
        return c;
    }
}
