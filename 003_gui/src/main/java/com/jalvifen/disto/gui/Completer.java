package com.jalvifen.disto.gui;

import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/** Presents choices or a component on behalf of a caller. */
interface Completer {
    /**
     * Offers {@code options}; {@code onChosen} receives the index of the picked one.
     */
    void choose(List<String> options, IntConsumer onChosen);

    /** Shows {@code component}. */
    void show(JComponent component);
}
