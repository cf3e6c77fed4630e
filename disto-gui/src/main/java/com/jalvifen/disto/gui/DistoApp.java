package com.jalvifen.disto.gui;

import javax.swing.SwingUtilities;

/**
 * Entry point of the disto GUI.
 *
 * <p>macOS hooks are set before AWT initialises; the main window is created and
 * shown on the Event Dispatch Thread.
 */
public final class DistoApp {

    private DistoApp() {
    }

    public static void main(String[] args) {
        // macOS: merge the window menu bar into the system menu bar. Set before
        // AWT starts; ignored elsewhere. The app name shows in the menu bar.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.application.name", "Disto");

        // The theme is installed on the main thread before any window exists.
        ButtonStyler.installTheme();
        // The window is built and shown on the Event Dispatch Thread.
        SwingUtilities.invokeLater(() -> {
            ButtonStyler.prepareWindow();
            new MainFrame().setVisible(true);
            // This runs only after the main frame has been made visible.
            ButtonStyler.finishStartup();
        });
    }
}
