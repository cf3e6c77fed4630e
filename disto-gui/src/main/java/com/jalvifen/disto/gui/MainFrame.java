/*
 * Builds the main window and runs the CLI commands that the tool tabs assemble. Each tab receives
 * this frame as its Completer. attach registers components to disable while busy. complete runs
 * DistoCommand.execute on a daemon worker thread, streams output into the console log, and then
 * returns to the event thread to clear the busy state, report the result and call the tab's
 * callback. A single busy flag allows one command at a time and also blocks the help printout.
 * Closing the window and the platform quit action both go through the camera editor's discard
 * confirmation.
 */
package com.jalvifen.disto.gui;

import com.jalvifen.disto.cli.DistoCommand;
import com.jalvifen.disto.cli.VersionProvider;
import com.jalvifen.disto.profile.CameraStore;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** The application window: tool tabs, command console, status bar, and OS integrations. */
final class MainFrame extends JFrame implements Completer {

    /** Minimum initial window width. */
    private static final int MIN_WIDTH = 900;

    private final LogPanel consoleLog = new LogPanel();
    private final JLabel statusLabel = new JLabel("Ready");
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Components registered through attach; setBusy disables and re-enables all of them together.
     */
    private final List<JComponent> busyComponents = new ArrayList<>();
    /** Created here and injected into the tool tabs; the Cameras tab renders it. */
    private final CameraEditorPanel cameraPanel = new CameraEditorPanel(CameraStore.defaultStore());
    private final JButton consoleToggleButton = new JButton();
    private final JCheckBoxMenuItem showConsoleItem = new JCheckBoxMenuItem("Show Console");
    /**
     * Assigned in the constructor once the tabs exist; the toggle button, menu item and complete
     * all use it afterwards.
     */
    private CollapsibleSplitPane mainContent;
    /**
     * Set from the start of complete until the worker's result is posted back; it guards both
     * complete and showCommandHelp.
     */
    private boolean busy;

    MainFrame() {
        super("Disto");
        // Closing is intercepted so unsaved camera edits can be confirmed; if the user declines,
        // the window stays open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (cameraPanel.confirmDiscardChanges()) {
                    // Ends the whole JVM, which also stops any command still running on the daemon
                    // worker.
                    System.exit(0);
                }
            }
        });

        JTabbedPane tabs = new JTabbedPane();
        // One CameraContext over the camera panel is shared by the calibration, inspect and
        // correct tabs.
        CameraContext cameraContext = new CameraContext(cameraPanel);
        CorrectPanel correctPanel = new CorrectPanel(this, cameraContext);
        for (ToolPanel panel : List.of(
            new CalibrationPanel(this, cameraContext),
            new InspectTab(this, cameraPanel::getCameras, cameraContext),
            correctPanel)) {
            tabs.addTab(panel.getTitle(), panel);
        }
        tabs.addTab("Cameras", cameraPanel);
        // Correct opens first, even though it is the third tab added.
        tabs.setSelectedComponent(correctPanel);

        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(e -> consoleLog.clear());
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        // Keeps the progress bar's own height but fixes its width at 120 px.
        progressBar.setPreferredSize(new Dimension(120, progressBar.getPreferredSize().height));
        JPanel statusBar = new JPanel(new BorderLayout(8, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        statusBar.add(statusLabel, BorderLayout.CENTER);
        JPanel rightButtons = new JPanel(new BorderLayout(8, 0));
        rightButtons.add(progressBar, BorderLayout.LINE_START);
        rightButtons.add(consoleToggleButton, BorderLayout.CENTER);
        rightButtons.add(clearButton, BorderLayout.LINE_END);
        statusBar.add(rightButtons, BorderLayout.LINE_END);

        mainContent = new CollapsibleSplitPane(tabs, consoleLog);
        mainContent.addCollapseListener(this::refreshConsoleToggle);
        consoleToggleButton.addActionListener(
            e -> mainContent.setDetailVisible(!mainContent.isDetailVisible()));
        showConsoleItem.addActionListener(
            e -> mainContent.setDetailVisible(showConsoleItem.isSelected()));
        showConsoleItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        getContentPane().add(mainContent, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.PAGE_END);
        setJMenuBar(createMenuBar());
        installAboutHandler();
        installQuitHandler();
        installIcons();
        // Hide the console before the first pack.
        mainContent.setDetailVisible(false);
        pack();
        // Sized after pack so the packed preferred size is the start; the maximum window bounds
        // leave out taskbars and system menu bars.
        setSize(fitWindowSize(getSize(), MIN_WIDTH, GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .getMaximumWindowBounds()));
        setLocationRelativeTo(null);
    }

    /**
     * The preferred size, widened to the minimum width and clamped to the usable screen bounds.
     */
    static Dimension fitWindowSize(Dimension preferred, int minWidth, Rectangle screen) {
        // Example: preferred 760x1200 on a 1440x900 usable area gives min(max(760, 900), 1440) =
        // 900 wide and min(1200, 900) = 900 high.
        return new Dimension(
            Math.min(Math.max(preferred.width, minWidth), screen.width),
            Math.min(preferred.height, screen.height));
    }

    private void refreshConsoleToggle() {
        // Reads the pane's actual state, so calling this after any change leaves the button text
        // and the menu check matching.
        boolean showing = mainContent.isDetailVisible();
        consoleToggleButton.setText(showing ? "Hide Console" : "Show Console");
        showConsoleItem.setSelected(showing);
    }

    @Override
    public void attach(JComponent component) {
        busyComponents.add(component);
    }

    @Override
    public void complete(List<String> args, IntConsumer onDone) {
        // A request that arrives while a command runs is dropped, and its onDone is never called.
        if (busy) {
            return;
        }
        // The first argument is the subcommand, so ["inspect", …] shows "Running inspect…"; args
        // must not be empty.
        setBusy(true, "Running " + args.get(0) + "…");
        mainContent.setDetailVisible(true);
        consoleLog.printCommand("$ disto " + ShellQuoter.join(args));
        // Standard error passes through this writer, which counts warnings for the final status
        // text; standard output goes straight to the log.
        WarningCountingWriter warnings = new WarningCountingWriter(consoleLog.streamWriter(true));
        Thread worker = new Thread(
            () -> {
                PrintWriter stdout = consoleLog.streamWriter(false);
                PrintWriter stderr = new PrintWriter(warnings, true);
                int exitCode;
                try {
                    exitCode = DistoCommand.execute(
                        stdout, stderr, args.toArray(String[]::new));
                } catch (OutOfMemoryError e) {
                    stderr.println("error: out of memory."
                        + " Close other applications, or use fewer or smaller frames.");
                    exitCode = 2;
                } catch (Throwable e) { // never let the worker die silently with the GUI busy
                    e.printStackTrace(stderr);
                    exitCode = 2;
                }
                // Flushed on the worker, before the posted result, so all output is written ahead
                // of the exit-code line.
                stdout.flush();
                stderr.flush();
                int finalExitCode = exitCode;
                // Swing state is updated on the event thread, so the result is posted with
                // invokeLater.
                SwingUtilities.invokeLater(() -> {
                    setBusy(false, WarningCountingWriter.describeResult(
                        finalExitCode, warnings.warningCount()));
                    if (finalExitCode != 0) {
                        // Only a non-zero exit adds an error line, such as "[exit code 2]".
                        consoleLog.printError("[exit code " + finalExitCode + "]");
                    }
                    onDone.accept(finalExitCode);
                });
            },
            "disto-command");
        // A daemon thread does not keep the JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    private void setBusy(boolean isBusy, String statusText) {
        busy = isBusy;
        for (JComponent component : busyComponents) {
            component.setEnabled(!isBusy);
        }
        progressBar.setVisible(isBusy);
        statusLabel.setText(statusText);
    }

    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu viewMenu = new JMenu("View");
        viewMenu.add(showConsoleItem);
        menuBar.add(viewMenu);

        JMenu helpMenu = new JMenu("Help");
        JMenuItem userGuideItem = new JMenuItem("User Guide");
        userGuideItem.addActionListener(e -> UserGuide.openGuide(this));
        helpMenu.add(userGuideItem);
        JMenuItem commandReferenceItem = new JMenuItem("Command-Line Reference");
        commandReferenceItem.addActionListener(e -> showCommandHelp());
        helpMenu.add(commandReferenceItem);
        helpMenu.addSeparator();
        JMenuItem licenseItem = new JMenuItem("License");
        licenseItem.addActionListener(e ->
            TextDialogs.showTextDialog(
                MainFrame.this, "Disto License", TextDialogs.LICENSE_FILE));
        helpMenu.add(licenseItem);
        JMenuItem noticesItem = new JMenuItem("Third-Party Notices");
        noticesItem.addActionListener(e ->
            TextDialogs.showTextDialog(
                MainFrame.this, "Third-Party Notices", TextDialogs.NOTICE_FILE));
        helpMenu.add(noticesItem);
        // The menu gets an About item only when the platform offers no native About entry, so
        // there are never two.
        if (!supportsAbout()) {
            JMenuItem aboutItem = new JMenuItem("About Disto");
            aboutItem.addActionListener(e -> showAbout());
            helpMenu.add(aboutItem);
        }
        menuBar.add(helpMenu);
        return menuBar;
    }

    /** Prints the exact same help the CLI's `help <command>` gives. */
    private void showCommandHelp() {
        // Skipped while a command runs, since both write to the same console.
        if (busy) {
            return;
        }
        mainContent.setDetailVisible(true);
        PrintWriter stdout = consoleLog.streamWriter(false);
        PrintWriter stderr = consoleLog.streamWriter(true);
        // Prints the help for these four subcommands in turn, each preceded by the matching shell
        // line.
        for (String command : List.of("calibrate", "correct", "inspect", "cameras")) {
            consoleLog.printCommand("$ disto help " + command);
            DistoCommand.execute(stdout, stderr, new String[] {"help", command});
            stdout.flush();
        }
    }

    private boolean supportsAbout() {
        // Both checks are needed, because getDesktop throws when the desktop is not supported.
        return Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT);
    }

    private void installAboutHandler() {
        if (supportsAbout()) {
            Desktop.getDesktop().setAboutHandler(e -> showAbout());
        }
    }

    private void installQuitHandler() {
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            return;
        }
        // Applies the same confirmation as closing the window, so quitting from the application
        // menu is covered too.
        desktop.setQuitHandler((event, response) -> {
            if (cameraPanel.confirmDiscardChanges()) {
                response.performQuit();
            } else {
                response.cancelQuit();
            }
        });
    }

    /**
     * Window icons from the bundled PNGs; outside a jpackage app the largest one also becomes the
     * taskbar icon.
     */
    private void installIcons() {
        List<Image> images = new ArrayList<>();
        // Sizes without a resource are skipped; if none is found, the window keeps its default
        // icon.
        for (int size : new int[] {16, 32, 64, 256}) {
            URL url = MainFrame.class.getResource("icon-" + size + ".png");
            if (url != null) {
                images.add(new ImageIcon(url).getImage());
            }
        }
        if (images.isEmpty()) {
            return;
        }
        setIconImages(images);
        // Only the presence of this property is tested, and it is taken to mean a packaged app.
        boolean isPackagedApp = System.getProperty("jpackage.app-version") != null;
        if (!isPackagedApp
            && Taskbar.isTaskbarSupported()
            && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            // Sizes are tried in ascending order, so the last image loaded is the largest one
            // present.
            Taskbar.getTaskbar().setIconImage(images.get(images.size() - 1));
        }
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(
            this,
            VersionProvider.versionLine()
                + "\n\nDistortion profiles for shifted tech-camera lenses.\nJava "
                + Runtime.version(),
            "About Disto",
            JOptionPane.INFORMATION_MESSAGE);
    }
}
