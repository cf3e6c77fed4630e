/*
 * Lets a component accept dropped file lists while keeping its own transfer behavior. File-list
 * drops are caught here and passed to the callback as Paths. Any other import, the source actions
 * and clipboard export go to the wrapped handler when one is given. With a null delegate, those
 * requests are refused or ignored.
 */
package com.jalvifen.disto.gui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/** Turns drag-and-dropped files into a list of paths; other transfers go to the delegate. */
final class FileDropHandler extends TransferHandler {

    private final Consumer<List<Path>> onFiles;
    private final TransferHandler delegate;

    /** Delegation covers export and everything but the file drop. */
    FileDropHandler(Consumer<List<Path>> onFiles, TransferHandler delegate) {
        this.onFiles = onFiles;
        this.delegate = delegate;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // File lists are accepted no matter what the delegate would say about them.
        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return true;
        }
        return delegate != null && delegate.canImport(support);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return delegate != null && delegate.importData(support);
        }
        try {
            List<File> files = (List<File>)
                support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            // An empty drop reports failure and never calls onFiles, so the callback always gets
            // at least one path.
            if (files.isEmpty()) {
                return false;
            }
            onFiles.accept(files.stream().map(File::toPath).toList());
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }

    @Override
    public int getSourceActions(JComponent component) {
        // NONE when there is no delegate means the component offers nothing to drag or copy.
        return delegate == null ? NONE : delegate.getSourceActions(component);
    }

    /** No files are ever exported, and a null transferable refuses the drag itself. */
    @Override
    protected Transferable createTransferable(JComponent component) {
        return null;
    }

    @Override
    public void exportToClipboard(JComponent component, Clipboard clipboard, int action) {
        // Clipboard export skips createTransferable and runs entirely through the delegate, so
        // copying still works even though drags export nothing.
        if (delegate != null) {
            delegate.exportToClipboard(component, clipboard, action);
        }
    }
}
