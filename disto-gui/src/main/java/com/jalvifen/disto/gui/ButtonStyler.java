package com.jalvifen.disto.gui;

import java.awt.SplashScreen;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

/** The program's look: FlatLaf's theme, window decorations, and the accented action buttons. */
final class ButtonStyler {

    /** The theme's default-button colours, given to a tab's action button. */
    private static final String ACCENT_STYLE = "background: $Button.default.background;"
            + " foreground: $Button.default.foreground;"
            + " borderColor: $Button.default.borderColor;"
            + " hoverBackground: $Button.default.hoverBackground;"
            + " pressedBackground: $Button.default.pressedBackground;"
            + " focusedBorderColor: $Button.default.focusedBorderColor";

    private ButtonStyler() {
    }

    /** Installs FlatLaf's light look and feel; call before any window exists. */
    static void installTheme() {
        FlatLightLaf.setup();
    }

    /** Lets the look and feel decorate frames and dialogs; call before the main window is built. */
    static void prepareWindow() {
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
    }

    /** Closes the launch's splash screen, if it shows one, once the window is up. */
    static void finishStartup() {
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash != null) {
            splash.close();
        }
    }

    /** Gives a tab's action button the theme's default-button look. */
    static void style(JButton button) {
        button.putClientProperty(FlatClientProperties.STYLE, ACCENT_STYLE);
    }

    /** Whether the installed theme is dark. */
    static boolean isDark() {
        return FlatLaf.isLafDark();
    }
}
