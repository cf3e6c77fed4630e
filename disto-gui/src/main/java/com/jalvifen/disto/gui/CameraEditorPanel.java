package com.jalvifen.disto.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import com.jalvifen.disto.cli.VersionProvider;
import com.jalvifen.disto.profile.CameraDatabase;
import com.jalvifen.disto.profile.CameraStore;

/**
 * The camera list as a settings section: a table of makes, models and sizes, an edit form below
 * it, and the Add / Remove / Reset to Factory / Revert / Save buttons.  Every change is written to
 * the store's file at once.  A file that cannot be read leaves the list empty, says what is wrong
 * in the status line, and refuses changes until it is fixed or reset.
 */
final class CameraEditorPanel extends JPanel {

    private final CameraStore store;
    private final CameraDialogs dialogs;

    /** The list as it is on disk, in file order. */
    private final List<CameraDatabase.Camera> cameras = new ArrayList<>();

    private final CameraTableModel tableModel = new CameraTableModel();
    final JTable table = new JTable(tableModel);

    final JTextField makeField = new JTextField(20);
    final JTextField modelField = new JTextField(20);
    final JTextField nativeWidthField = new JTextField(6);
    final JTextField nativeHeightField = new JTextField(6);
    final JTextField sensorWidthField = new JTextField(6);
    final JTextField sensorHeightField = new JTextField(6);
    final JTextField notesField = new JTextField(30);
    /** The pixel pitch the two sensor dimensions and the native width give, recomputed as you type. */
    final JLabel pitchLabel = new JLabel(" ");

    private final JLabel titleLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();

    final JButton addButton = iconButton("+", "Add a camera");
    final JButton removeButton = iconButton("−", "Remove the selected camera");
    final JButton resetButton = new JButton("Reset to Factory…");
    final JButton saveButton = new JButton("Save");
    final JButton revertButton = new JButton("Revert");

    /** True between Add and the next Save/Cancel: the form is blank and waits for a new camera. */
    private boolean adding;

    /** The row being edited; -1 when nothing is selected. */
    private int selectedIndex = -1;

    /** What the form holds once the current row, or the blank form, was put in it. */
    private List<String> savedValues = List.of();

    /** True while code -- not the user -- is moving the table's selection. */
    private boolean updatingTable;

    /** True while the list on disk could not be read. */
    private boolean listUnreadable;

    /** Notified after every reload and every save. */
    private final List<Runnable> changeListeners = new ArrayList<>();

    CameraEditorPanel(CameraStore store) {
        this(store, new SwingCameraDialogs());
    }

    CameraEditorPanel(CameraStore store, CameraDialogs dialogs) {
        super(new BorderLayout());
        this.store = store;
        this.dialogs = dialogs;
        // Only the built-in dialogs need a parent. They are shown over this panel, and other
        // implementations are left untouched.
        if (dialogs instanceof SwingCameraDialogs swingDialogs) {
            swingDialogs.parent = this;
        }

        // The table.  Single selection: the form below is one camera's, not a bulk editor.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);

        // One width per column of CameraTableModel, in the same order.
        int[] widths = {130, 220, 120, 110, 90};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        DefaultTableCellRenderer rightAligned = new DefaultTableCellRenderer();
        rightAligned.setHorizontalAlignment(SwingConstants.TRAILING);
        // Columns 2 onward hold numbers and are aligned to the trailing edge.
        for (int i = 2; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(rightAligned);
        }

        // Reacts only to the user's own selections. Interim drag events are skipped, and so are
        // changes made while updatingTable is set. Without this, every refresh or programmatic
        // selection would pop up the save/discard question.
        table.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !updatingTable) {
                onTableSelectionChanged();
            }
        });

        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(560, 205));

        // + and − sit with the status line, below the table.
        addButton.addActionListener(event -> startAdding());
        removeButton.addActionListener(event -> removeSelected());

        // Reset sits on the far side of the status line, apart from + and −.
        resetButton.setToolTipText("Replace the list with the cameras disto ships with.");
        resetButton.addActionListener(event -> resetToFactory());
        ButtonStyler.style(saveButton);
        saveButton.addActionListener(event -> saveForm());
        revertButton.addActionListener(event -> revertForm());

        JPanel addRemoveRow = new JPanel();
        addRemoveRow.setLayout(new BoxLayout(addRemoveRow, BoxLayout.LINE_AXIS));
        addRemoveRow.add(addButton);
        addRemoveRow.add(Box.createHorizontalStrut(4));
        addRemoveRow.add(removeButton);

        // A small fixed preferred width, so a long status message does not widen the row.
        statusLabel.setPreferredSize(new Dimension(80, statusLabel.getPreferredSize().height));

        JPanel toolRow = new JPanel(new BorderLayout(12, 0));
        toolRow.add(addRemoveRow, BorderLayout.BEFORE_LINE_BEGINS);
        toolRow.add(statusLabel, BorderLayout.CENTER);
        toolRow.add(resetButton, BorderLayout.AFTER_LINE_ENDS);

        JPanel listPanel = new JPanel(new BorderLayout(0, 6));
        listPanel.add(tableScroll, BorderLayout.CENTER);
        listPanel.add(toolRow, BorderLayout.AFTER_LAST_LINE);

        // The form's buttons.  They read "Add" and "Cancel" while the blank form waits for a new
        // camera.
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonRow.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        buttonRow.add(revertButton);
        buttonRow.add(saveButton);

        DocumentListener onEdit = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { updateControls(); }
            @Override public void removeUpdate(DocumentEvent event) { updateControls(); }
            @Override public void changedUpdate(DocumentEvent event) { updateControls(); }
        };
        for (JTextField field : formFields()) {
            field.getDocument().addDocumentListener(onEdit);
        }

        // Tooltips say what each field holds.
        this.makeField.setToolTipText("As the camera writes it into EXIF Make, e.g. Hasselblad.");
        this.modelField.setToolTipText("As the camera writes it into EXIF Model, e.g. CFV 100C. "
                + "A qualifier after it, as in 'CFV 100C/Electronic Shutter', still matches.");
        this.nativeWidthField.setToolTipText("Width of a full-resolution export, in pixels.");
        this.nativeHeightField.setToolTipText("Height of a full-resolution export, in pixels.");
        this.sensorWidthField.setToolTipText("Sensor width in millimetres, as the spec sheet gives it, "
                + "along the same side as the native width.");
        this.sensorHeightField.setToolTipText("Sensor height in millimetres, along the same side as the native height.");
        this.pitchLabel.setToolTipText("Sensor width over native width; this is what disto uses.");

        // The heading, the list at full width, the selected camera's title, then one row per field.
        FormPanel formPanel = new FormPanel()
                .addLabel("Cameras — matched to each TIFF by its EXIF make and model")
                .addFullRow(listPanel, true)
                .addHeading(titleLabel)
                .addRow("Make:", makeField)
                .addRow("Model:", modelField)
                .addRow("Native size:", fieldRow(nativeWidthField, nativeHeightField, "px", null))
                .addRow("Sensor size:", fieldRow(sensorWidthField, sensorHeightField, "mm", pitchLabel))
                .addRow("Notes:", notesField);

        add(new JScrollPane(formPanel), BorderLayout.CENTER);
        add(buttonRow, BorderLayout.AFTER_LAST_LINE);

        reload();
    }

    /** Re-read the list from disk and rebuild the table. */
    void reload() {
        // All edit state is dropped before reading. listUnreadable is cleared so that a successful
        // read, for instance after a factory reset, lifts the refusal.
        adding = false;
        selectedIndex = -1;
        cameras.clear();
        listUnreadable = false;
        // A file that exists but cannot be read must not present as an empty list: the status line
        // says what is wrong and where, and changes are refused.
        try {
            cameras.addAll(store.loadCameras());
        } catch (Exception e) {
            listUnreadable = true;
            statusLabel.setText("Cannot read " + displayPath(store.getFile()) + " — fix it, or reset to the factory list");
            statusLabel.setToolTipText(e.getMessage());
            statusLabel.setForeground(UIManager.getColor("Component.error.focusedBorderColor"));
        }
        // The location line is written only after a good read. Otherwise it would overwrite the
        // error just put in the status line.
        refreshTable();
        if (!listUnreadable) {
            updateLocationLabel();
        }
        // Reset needs a user file to move aside. With only the factory list it stays disabled.
        resetButton.setEnabled(store.exists());
        selectRow(cameras.isEmpty() ? -1 : 0);
        notifyChangeListeners();
    }

    /** The current list, in file order. */
    List<CameraDatabase.Camera> getCameras() {
        // A copy, so callers cannot change the list the table reads.
        return List.copyOf(cameras);
    }

    /** Whether the list on screen is the one on disk and can be changed. */
    boolean isListReadable() {
        return !listUnreadable;
    }

    /** The camera that the list on screen matches to this make and model, if any. */
    Optional<CameraDatabase.Camera> findCamera(String make, String model) {
        return CameraDatabase.of(cameras).findCamera(make, model);
    }

    /**
     * Append a camera to the list and save it (through {@link #saveList}), keeping the current
     * selection.
     *
     * @return false if the list could not be saved
     */
    boolean addCamera(CameraDatabase.Camera camera) {
        List<CameraDatabase.Camera> updated = new ArrayList<>(cameras);
        updated.add(camera);
        if (!saveList(updated)) {
            return false;
        }
        // Refreshing the table dropped the selection; put it back on the row being edited.
        updatingTable = true;
        try {
            // While adding, the table has no selection and the blank form is kept as it is. Only
            // an existing row is selected again.
            if (!adding && selectedIndex >= 0) {
                table.setRowSelectionInterval(selectedIndex, selectedIndex);
            }
        } finally {
            updatingTable = false;
        }
        updateControls();
        return true;
    }

    /** Select a camera list row and edit it. */
    void selectRow(int row) {
        updatingTable = true;
        try {
            if (row < 0) {
                table.clearSelection();
            } else {
                table.setRowSelectionInterval(row, row);
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
            }
        } finally {
            updatingTable = false;
        }
        adding = false;
        selectedIndex = row;
        fillForm(row < 0 ? null : cameras.get(row));
    }

    /** Whether the form holds an edit or an entry that has not been saved yet. */
    boolean hasUnsavedChanges() {
        // Only a form in use can be dirty. Values are compared trimmed, so added spaces alone do
        // not count as an edit.
        return (adding || selectedIndex >= 0) && !currentValues().equals(savedValues);
    }

    /**
     * Asks what to do with an unsaved edit: keep it by saving it, abandon it, or stay.
     *
     * @return true if the form no longer holds an unsaved edit
     */
    boolean confirmDiscardChanges() {
        if (!hasUnsavedChanges()) {
            return true;
        }
        // Not adding and having unsaved changes implies selectedIndex >= 0, so the lookup is in
        // range.
        String what = adding ? "Add the new camera" : "Save the changes to "
                + cameras.get(selectedIndex).displayName();
        return switch (dialogs.askSaveDiscard(what + "?")) {
            // saveForm returns false when the form is invalid or the write fails, so the caller
            // stays put instead of losing the edit.
            case SAVE -> saveForm();
            case DISCARD -> true;
            case CANCEL -> false;
        };
    }

    /** Begin a new camera: park the table on a blank form. */
    void startAdding() {
        if (!confirmDiscardChanges()) {
            return;
        }
        // Clearing the selection would otherwise reach the listener and ask about discarding a
        // second time.
        updatingTable = true;
        try {
            table.clearSelection();
        } finally {
            updatingTable = false;
        }
        adding = true;
        selectedIndex = -1;
        fillForm(null);
        makeField.requestFocusInWindow();
    }

    /**
     * Add the form as a camera, or write its edit back into the file.
     *
     * @return true if the file now holds what was on the form
     */
    boolean saveForm() {
        // With nothing on the form there is nothing to write. Answering true lets
        // confirmDiscardChanges callers proceed.
        if (!adding && selectedIndex < 0) {
            return true;
        }
        CameraDatabase.Camera camera;
        try {
            camera = readForm();
        } catch (IllegalArgumentException e) {
            dialogs.showError(errorMessage(e.getMessage()));
            return false;
        }
        List<CameraDatabase.Camera> updated = new ArrayList<>(cameras);
        // A new camera goes at the end. With 5 cameras it becomes row 5.
        int row = adding ? updated.size() : selectedIndex;
        if (adding) {
            updated.add(camera);
        } else {
            updated.set(row, camera);
        }
        if (!saveList(updated)) {
            return false; // nothing written; the form keeps the edit
        }
        // Re-selecting refills the form from the saved camera. This leaves add mode and clears the
        // dirty state.
        selectRow(row);
        return true;
    }

    /** Put the form back as it was loaded; when adding, that is leaving -- back to a selection. */
    void revertForm() {
        if (adding) {
            // Cancelling an add goes back to the first camera, or to no selection when the list is
            // empty.
            selectRow(cameras.isEmpty() ? -1 : 0);
        } else {
            fillForm(selectedIndex < 0 ? null : cameras.get(selectedIndex));
        }
    }

    void removeSelected() {
        // This reads the table's selection, not selectedIndex. While adding, the table is cleared,
        // so this returns at once.
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        CameraDatabase.Camera camera = cameras.get(row);
        if (!dialogs.confirm("Remove " + camera.displayName() + " from the camera list?", "Remove")) {
            return;
        }
        List<CameraDatabase.Camera> updated = new ArrayList<>(cameras);
        updated.remove(row);
        if (saveList(updated)) {
            // The selection stays at the same index, or moves to the new last row. Removing row 4
            // of 5 leaves 4 cameras and selects row 3. An emptied list leaves nothing selected.
            selectRow(updated.isEmpty() ? -1 : Math.min(row, updated.size() - 1));
        }
    }

    /** Replace the list with the cameras disto ships with. */
    void resetToFactory() {
        if (!store.exists()) {
            return; // the factory list is all there is; there is nothing that could be reset
        }
        if (!dialogs.confirm("Replace your camera list with the factory list? "
                + "Cameras you added or changed will be gone from the list; "
                + "the current file is kept as " + displayPath(store.getBackupFile()) + ".", "Reset")) {
            return;
        }
        try {
            store.moveToBackup();
        } catch (IOException e) {
            dialogs.showError("Could not reset the camera list: " + e.getMessage());
            return;
        }
        // Reading again shows the factory list and clears any earlier unreadable state.
        reload();
    }

    /** What is on the form, as a camera; throws {@link IllegalArgumentException} saying what is wrong. */
    CameraDatabase.Camera readForm() {
        return buildCamera(makeField, modelField, nativeWidthField, nativeHeightField,
                sensorWidthField, sensorHeightField, notesField);
    }

    /**
     * A camera from the fields of this form -- or of a form like it.  An empty make or notes field
     * becomes null; anything else that is missing or not positive throws
     * {@link IllegalArgumentException} with one sentence saying what is wrong.
     */
    static CameraDatabase.Camera buildCamera(JTextField makeField, JTextField modelField,
                                              JTextField nativeWidthField, JTextField nativeHeightField,
                                              JTextField sensorWidthField, JTextField sensorHeightField,
                                              JTextField notesField) {
        // The model is checked first, then the native sizes, then the sensor sizes. The user sees
        // the first problem in that order.
        String model = modelField.getText().trim();
        if (model.isEmpty()) {
            throw new IllegalArgumentException("Enter the model, as the camera writes it into EXIF.");
        }
        int nativeWidth = parseWholeNumber(nativeWidthField, "Native width");
        int nativeHeight = parseWholeNumber(nativeHeightField, "Native height");
        double sensorWidth = parsePositiveDouble(sensorWidthField, "Sensor width");
        double sensorHeight = parsePositiveDouble(sensorHeightField, "Sensor height");
        String make = makeField.getText().trim();
        String notes = notesField.getText().trim();
        CameraDatabase.Camera camera = CameraDatabase.Camera.fromSensorSize(make.isEmpty() ? null : make, model,
                nativeWidth, nativeHeight, sensorWidth, sensorHeight, notes.isEmpty() ? null : notes);
        camera.validate();
        return camera;
    }

    /** Write {@code updated} as the camera list, and adopt it as the list on screen. */
    private boolean saveList(List<CameraDatabase.Camera> updated) {
        // While the file could not be read, the list on screen is empty. Writing it would replace
        // the unreadable file with nothing, so every change is refused here, including addCamera.
        if (listUnreadable) {
            dialogs.showError("The camera list could not be read, so it cannot be changed. "
                    + "Fix the file, or reset to the factory list.");
            return false;
        }
        try {
            store.saveCameras(updated, VersionProvider.versionLine());
        } catch (IllegalArgumentException e) {
            dialogs.showError(errorMessage(e.getMessage()));
            return false;
        } catch (Exception e) {
            dialogs.showError("Could not save the camera list: " + e.getMessage());
            return false;
        }
        // The list in memory is replaced only after the write succeeded. A failed save therefore
        // leaves the screen matching the disk and the form still holding the edit.
        cameras.clear();
        cameras.addAll(updated);
        refreshTable();
        updateLocationLabel();
        // Any successful save leaves a user file, even when the factory list was showing before.
        resetButton.setEnabled(true); // a file now exists to reset away from
        notifyChangeListeners();
        return true;
    }

    /** Runs {@code listener} after every reload and every save of the list. */
    void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    private void notifyChangeListeners() {
        for (Runnable listener : changeListeners) {
            listener.run();
        }
    }

    private void refreshTable() {
        // fireTableDataChanged drops the table's selection. The guard keeps the listener from
        // treating that as the user leaving the row. Callers that want the row back select it
        // again themselves.
        updatingTable = true;
        try {
            tableModel.fireTableDataChanged();
        } finally {
            updatingTable = false;
        }
    }

    private void onTableSelectionChanged() {
        int row = table.getSelectedRow();
        // Re-selecting the row already being edited is no change. While adding, though, any click
        // means leaving the blank form, so it goes on to the question.
        if (row == selectedIndex && !adding) {
            return;
        }
        if (confirmDiscardChanges()) {
            // The clamp keeps the row inside the list. A row of -1, when the user cleared the
            // selection, stays -1 and empties the form.
            selectRow(Math.min(row, cameras.size() - 1));
        } else {
            // Put the selection back; the form still holds what was not saved.
            updatingTable = true;
            try {
                if (selectedIndex >= 0) {
                    table.setRowSelectionInterval(selectedIndex, selectedIndex);
                } else {
                    table.clearSelection();
                }
            } finally {
                updatingTable = false;
            }
        }
    }

    private void fillForm(CameraDatabase.Camera camera) {
        makeField.setText(camera == null || camera.make == null ? "" : camera.make);
        modelField.setText(camera == null ? "" : camera.model);
        nativeWidthField.setText(camera == null ? "" : Integer.toString(camera.getNativeWidth()));
        nativeHeightField.setText(camera == null ? "" : Integer.toString(camera.getNativeHeight()));
        sensorWidthField.setText(camera == null ? "" : formatMillimetres(camera.getSensorWidthMm()));
        sensorHeightField.setText(camera == null ? "" : formatMillimetres(camera.getSensorHeightMm()));
        notesField.setText(camera == null || camera.notes == null ? "" : camera.notes);
        // Show each field from the start of its text.
        for (JTextField field : formFields()) {
            // A long value is shown from its start rather than from where setText left the caret.
            field.setCaretPosition(0);
        }
        // The baseline for the dirty check is taken only after every field holds the camera's
        // text. Each setText above already ran updateControls against the old baseline. The call
        // below corrects what those runs showed.
        savedValues = currentValues();
        updateControls();
    }

    private void updateControls() {
        // Fields and buttons stay disabled while the list is unreadable, so no edit can start.
        boolean editing = (adding || selectedIndex >= 0) && !listUnreadable;
        for (JTextField field : formFields()) {
            field.setEnabled(editing);
        }
        boolean dirty = hasUnsavedChanges();
        saveButton.setText(adding ? "Add" : "Save");
        // Add stays enabled on an untouched blank form. readForm then says which field is missing.
        saveButton.setEnabled(editing && (adding || dirty));
        revertButton.setText(adding ? "Cancel" : "Revert");
        revertButton.setEnabled(editing && (adding || dirty));
        addButton.setEnabled(!listUnreadable);
        removeButton.setEnabled(!listUnreadable && !adding && selectedIndex >= 0);

        if (adding) {
            titleLabel.setText("New camera");
        } else if (selectedIndex >= 0) {
            titleLabel.setText(cameras.get(selectedIndex).displayName()
                    + (dirty ? " — edited" : ""));
        } else {
            // The hint to add or reset shows only for a readable empty list. For an unreadable one
            // the status line explains instead.
            titleLabel.setText(cameras.isEmpty() && !listUnreadable
                    ? "No cameras — press + to add one, or reset to the factory list"
                    : "No camera selected");
        }
        pitchLabel.setText(pixelPitchHint(nativeWidthField, nativeHeightField, sensorWidthField, sensorHeightField));
    }

    /**
     * The pixel pitch the sensor width and native width give, as the text next to the sensor
     * fields; when the height gives a pitch more than 1% away from it, that pitch is added too.
     * A single space while the width is incomplete.
     */
    static String pixelPitchHint(JTextField nativeWidthField, JTextField nativeHeightField,
                                          JTextField sensorWidthField, JTextField sensorHeightField) {
        try {
            // NumberFormatException is an IllegalArgumentException, so a width that is empty or
            // not an integer lands in the outer catch and shows no hint.
            int widthPixels = Integer.parseInt(nativeWidthField.getText().trim());
            double widthMillimetres = Numbers.parse(sensorWidthField.getText(), "width");
            if (widthPixels <= 0 || widthMillimetres <= 0) {
                return " ";
            }
            // Example: 36 mm over 6000 px gives 0.006 mm, shown as "pixel pitch 6.000 µm". With 24
            // mm over 4000 px the height agrees and nothing is added. With 24 mm over 3900 px it
            // gives 6.154 µm, which is 2.6% off, so " — but the height gives 6.154 µm" is
            // appended.
            double pitch = CameraDatabase.Camera.pitchFromSensorSize(widthMillimetres, widthPixels);
            // Locale.ROOT keeps a dot as the decimal point whatever the user's locale. Millimetres
            // times 1000 give micrometres.
            String hint = String.format(Locale.ROOT, "pixel pitch %.3f µm", pitch * 1000.0);
            try {
                double heightMillimetres = Numbers.parse(sensorHeightField.getText(), "height");
                int heightPixels = Integer.parseInt(nativeHeightField.getText().trim());
                double heightPitch = heightMillimetres / heightPixels;
                // The tolerance is 1% of the width pitch. The > 0 test drops a negative or
                // not-a-number height pitch.
                if (heightPitch > 0 && Math.abs(heightPitch - pitch) > pitch * 0.01) {
                    hint += String.format(Locale.ROOT, " — but the height gives %.3f µm",
                            heightPitch * 1000.0);
                }
            } catch (IllegalArgumentException ignored) { // height incomplete: no verdict yet
            }
            return hint;
        } catch (IllegalArgumentException notAPitchYet) { // width incomplete: no hint at all
            return " ";
        }
    }

    /** Millimetres rounded to six decimals, so floating-point noise does not show. */
    static String formatMillimetres(double millimetres) {
        // Rounding hides noise such as 35.900000000000006, which is shown as 35.9.
        return Numbers.format(Math.round(millimetres * 1_000_000.0) / 1_000_000.0);
    }

    private void updateLocationLabel() {
        // The tooltip gives the full absolute path that the label may abbreviate with "~".
        statusLabel.setToolTipText(store.getFile().toAbsolutePath().toString());
        statusLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        statusLabel.setText(store.exists()
                ? "Saved in " + displayPath(store.getFile())
                : "Factory list — changes will be saved in " + displayPath(store.getFile()));
    }

    private List<JTextField> formFields() {
        return List.of(makeField, modelField, nativeWidthField, nativeHeightField,
                sensorWidthField, sensorHeightField, notesField);
    }

    private List<String> currentValues() {
        // Trimmed like the values buildCamera reads, so the dirty check and the saved camera see
        // the same text.
        return formFields().stream().map(field -> field.getText().trim()).toList();
    }

    /**
     * Two fields joined by "×" and followed by a unit, and optionally a trailing label: the fields
     * keep their natural, fixed width, so the row stays aligned however wide the window is.
     */
    static JComponent fieldRow(JTextField firstField, JTextField secondField, String unit, JLabel trailing) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
        row.add(limitToPreferredSize(firstField));
        row.add(new JLabel("  ×  "));
        row.add(limitToPreferredSize(secondField));
        row.add(new JLabel("  " + unit));
        if (trailing != null) {
            row.add(Box.createHorizontalStrut(24));
            row.add(trailing);
        }
        row.add(Box.createHorizontalGlue());  // absorbs leftover width so fields don't stretch
        return row;
    }

    /** Cap a component at its preferred size so it keeps its natural size in a BoxLayout row. */
    private static JComponent limitToPreferredSize(JComponent component) {
        component.setMaximumSize(component.getPreferredSize());
        return component;
    }

  private static JButton iconButton(String label, String tooltip) {
    JButton button = new JButton(label);
    button.setToolTipText(tooltip);
    // A square button under FlatLaf.
    button.putClientProperty("JButton.squareSize", true);
    return button;
  }

  private static double parsePositiveDouble(JTextField field, String label) {
    double value = Numbers.parse(field.getText(), label);
    // Written as !(value > 0) so that NaN is rejected along with zero and negatives.
    if (!(value > 0)) {
      throw new IllegalArgumentException(label + " must be greater than zero.");
    }
    return value;
  }

  private static int parseWholeNumber(JTextField field, String label) {
    String text = field.getText().trim();
    if (text.isEmpty()) {
      throw new IllegalArgumentException(label + " is empty.");
    }
    try {
      // parseInt rejects decimals such as "4000.5" and values beyond int range. Zero and negatives
      // fall through to the same message.
      int value = Integer.parseInt(text);
      if (value > 0) {
        return value;
      }
    } catch (NumberFormatException ignored) {
      // Reported below in the user's terms.
    }
    throw new IllegalArgumentException(label + " must be a whole number of pixels, got '" + text + "'.");
  }

  /** The path with the home directory abbreviated to "~". */
  private static String displayPath(Path path) {
    String home = System.getProperty("user.home");
    String text = path.toAbsolutePath().toString();
    // The separator must follow the home path. With home /home/al, the path /home/alice/x is left
    // whole, while /home/al/x becomes ~/x.
    return home != null && text.startsWith(home + File.separator)
        ? "~" + text.substring(home.length())
        : text;
  }

  /** The message capitalised and ending in a full stop, or a generic one when there is none. */
  private static String errorMessage(String message) {
    if (message == null || message.isEmpty()) {
      return "The camera list could not be saved.";
    }
    // For example, "model is empty" becomes "Model is empty.".
    String sentence = Character.toUpperCase(message.charAt(0)) + message.substring(1);
    return sentence.endsWith(".") ? sentence : sentence + ".";
  }

  /** The questions the panel asks the user, behind an interface so another implementation can answer them. */
  interface CameraDialogs {

    /** Choices on closing a form that holds an edit. */
    enum Choice {
      SAVE, DISCARD, CANCEL
    }

    Choice askSaveDiscard(String question);

    boolean confirm(String question, String confirmLabel);

    void showError(String message);
  }

  private final class CameraTableModel extends AbstractTableModel {

    private final String[] columns = {"Make", "Model", "Native (px)", "Sensor (mm)", "Pitch (µm)"};

    @Override
    public int getRowCount() {
      return cameras.size();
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
    public Object getValueAt(int row, int column) {
      CameraDatabase.Camera camera = cameras.get(row);
      return switch (column) {
        case 0 -> camera.make == null ? "" : camera.make;
        case 1 -> camera.model;
        case 2 -> camera.getNativeWidth() + " × " + camera.getNativeHeight();
        // The table shows one decimal. The form keeps up to six, through formatMillimetres.
        case 3 -> String.format(Locale.ROOT, "%.1f × %.1f",
            camera.getSensorWidthMm(), camera.getSensorHeightMm());
        // pixelPitchMm is in millimetres and is shown in micrometres to three decimals.
        default -> String.format(Locale.ROOT, "%.3f", camera.pixelPitchMm * 1000.0);
      };
    }
  }

  /** Answers with JOptionPane dialogs over {@code parent}. */
  private static final class SwingCameraDialogs implements CameraDialogs {

    Component parent;

    @Override
    public Choice askSaveDiscard(String question) {
      Object[] options = {"Save", "Discard", "Cancel"};
      // The dialog returns the index of the button pressed, or -1 when it is closed. Closing
      // counts as Cancel.
      return switch (JOptionPane.showOptionDialog(parent, question, "Cameras",
          JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0])) {
        case 0 -> Choice.SAVE;
        case 1 -> Choice.DISCARD;
        default -> Choice.CANCEL;
      };
    }

    @Override
    public boolean confirm(String question, String confirmLabel) {
      Object[] options = {confirmLabel, "Cancel"};
      // Cancel has the focus by default. Only the first button, index 0 (equal to YES_OPTION),
      // confirms, and closing the dialog does not.
      return JOptionPane.showOptionDialog(parent, question, "Cameras",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1])
          == JOptionPane.YES_OPTION;
    }

    @Override
    public void showError(String message) {
      JOptionPane.showMessageDialog(parent, message, "Cameras", JOptionPane.ERROR_MESSAGE);
    }
  }
}
