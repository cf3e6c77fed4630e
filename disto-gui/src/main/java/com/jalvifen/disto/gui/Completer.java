package com.jalvifen.disto.gui;

import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/** Runs the tool panels' commands on their behalf. */
interface Completer {
    /**
     * Runs the command {@code args}; {@code onDone} receives its exit code.
     */
    void complete(List<String> args, IntConsumer onDone);

    /** Registers {@code component} to be disabled while a command runs. */
    void attach(JComponent component);
}
