package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The TIFFs of a run and the shift each was shot at: a table of file, sx and sy (mm), with buttons
 * that add and remove files. Files dropped on it are added. A new file's shift is 0, 0.
 */
final class FrameList extends JPanel {

    /** One file and its shift, in mm. */
    record Frame(Path path, double shiftX, double shiftY) {
    }

    private final List<Frame> frames = new ArrayList<>();
    private final FrameTableModel tableModel = new FrameTableModel();
    final JTable table = new JTable(tableModel);
    final JButton addButton = new JButton("Add TIFFs…");
    final JButton removeButton = new JButton("Remove");

    FrameList() {
        super(new BorderLayout(0, 4));
        table.getColumnModel().getColumn(0).setPreferredWidth(360);
        table.setFillsViewportHeight(true);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(520, 140));
        // Drops on the table and on the empty area below its rows alike.
        FileDropHandler drop = new FileDropHandler(this::addFiles, null);
        table.setTransferHandler(drop);
        scroll.setTransferHandler(drop);

        addButton.addActionListener(e -> addFiles(FileDialogs.chooseFiles(this, "Add TIFFs", true, "tif", "tiff")));
        removeButton.addActionListener(e -> removeSelected());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(scroll, BorderLayout.CENTER);
        add(buttons, BorderLayout.PAGE_END);
    }

    /** Adds the TIFFs among {@code files}, each with no shift. */
    void addFiles(List<Path> files) {
        int first = frames.size();
        for (Path file : files) {
            if (FileDialogs.hasExtension(file.getFileName().toString(), "tif", "tiff")) {
                frames.add(new Frame(file, 0, 0));
            }
        }
        if (frames.size() > first) {
            tableModel.fireTableRowsInserted(first, frames.size() - 1);
        }
    }

    private void removeSelected() {
        int[] rows = table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            frames.remove(table.convertRowIndexToModel(rows[i]));
        }
        if (rows.length > 0) {
            tableModel.fireTableDataChanged();
        }
    }

    /** The files and their shifts, in table order; a shift still being typed is committed first. */
    List<Frame> entries() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        return List.copyOf(frames);
    }

    /** The files, in table order. */
    List<Path> paths() {
        return frames.stream().map(Frame::path).toList();
    }

    /** Runs {@code listener} on every change: files added or removed, or a shift edited. */
    void addChangeListener(Runnable listener) {
        tableModel.addTableModelListener(e -> listener.run());
    }

    private final class FrameTableModel extends AbstractTableModel {

        private final String[] columns = {"File", "sx (mm)", "sy (mm)"};

        @Override
        public int getRowCount() {
            return frames.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column > 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Frame frame = frames.get(row);
            return switch (column) {
                case 0 -> frame.path().getFileName().toString();
                case 1 -> Numbers.format(frame.shiftX());
                default -> Numbers.format(frame.shiftY());
            };
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            double shift;
            try {
                shift = Numbers.parse(String.valueOf(value), columns[column]);
            } catch (IllegalArgumentException notANumber) {
                // The cell keeps its number.
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            Frame frame = frames.get(row);
            frames.set(row, column == 1 ? new Frame(frame.path(), shift, frame.shiftY())
                    : new Frame(frame.path(), frame.shiftX(), shift));
            fireTableCellUpdated(row, column);
        }
    }
}
