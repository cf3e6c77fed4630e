package com.jalvifen.disto.gui;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * A vertical split whose lower detail pane can be collapsed: hiding it zeroes
 * the divider so the top component fills the space, showing it restores the
 * previous split. The collapse listeners are run after each change.
 */
final class CollapsibleSplitPane extends JSplitPane {

    private final JComponent detailPane;
    private final List<Runnable> collapseListeners = new ArrayList<>();
    // Where the divider was and its size, restored when the pane is shown again;
    // negative until first hidden, meaning "use the default split".
    private int savedDivider = -1;
    private int savedDividerSize;

    CollapsibleSplitPane(JComponent top, JComponent detail) {
        super(JSplitPane.VERTICAL_SPLIT, top, detail);
        this.detailPane = detail;
        // The top pane takes 65% of any extra height. The same fraction is the fallback split when
        // the detail pane is first shown.
        setResizeWeight(0.65);
        setContinuousLayout(true);
    }

    /**
     * While the detail pane is collapsed the split advertises just its top
     * component's preferred size plus insets; otherwise {@code JSplitPane} would
     * still count the hidden detail pane's height.
     */
    @Override
    public Dimension getPreferredSize() {
        if (!detailPane.isVisible() && !isPreferredSizeSet()) {
            Dimension top = getTopComponent().getPreferredSize();
            Insets in = getInsets();
            return new Dimension(top.width + in.left + in.right, top.height + in.top + in.bottom);
        }
        return super.getPreferredSize();
    }

    boolean isDetailVisible() {
        return detailPane.isVisible();
    }

    /**
     * Shows or hides the detail pane: hiding remembers the divider and zeroes its
     * size, showing restores the previous split (or the resize weight when there
     * is none yet and the split has a height). Then revalidates and notifies the
     * collapse listeners.
     */
    void setDetailVisible(boolean show) {
        // A repeated call is a no-op, so hiding twice cannot overwrite the saved divider with the
        // collapsed position.
        if (show == detailPane.isVisible()) return;
        if (!show) {
            // The position and size are saved before the pane is hidden, while they still describe
            // the open split.
            savedDivider = getDividerLocation();
            savedDividerSize = getDividerSize();
        }
        detailPane.setVisible(show);
        // A divider size of 0 removes the draggable bar while the pane is collapsed.
        setDividerSize(show ? savedDividerSize : 0);
        if (show) {
            // Zero or the initial -1 means nothing usable was saved, so the code falls back to the
            // proportional split.
            if (savedDivider > 0) {
                setDividerLocation(savedDivider);
            } else if (getHeight() > 0) {
                setDividerLocation(getResizeWeight());
            }
        }
        revalidate();
        repaint();
        // Listeners run after revalidate, in the order they were added.
        for (Runnable r : collapseListeners) r.run();
    }

    void addCollapseListener(Runnable r) {
        collapseListeners.add(r);
    }
}
