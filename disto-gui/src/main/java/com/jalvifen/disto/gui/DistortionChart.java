/*
 * Draws a live chart of a LensModel's relative distortion against image height, with an optional
 * marker at a given radius. setData stores the model and radius and repaints; paintComponent does
 * nothing until a model has been set. drawChart samples the model once per paint into a values
 * array that the y range, the curve and the hover tooltip all read, so the hover dot always sits
 * on the drawn curve. The mouse listeners only update mouseX and repaint, so all drawing stays in
 * one pass.
 */
package com.jalvifen.disto.gui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Live radial distortion-curve chart. x is the image height from the optical axis,
 * from 0 to the model's radius; y is the relative distortion in percent.
 */
final class DistortionChart extends JComponent {
    /**
     * Number of intervals across the x range, so 241 samples at indices 0 to 240.
     */
    private static final int SAMPLE_COUNT = 240;

    private LensModel model;
    /**
     * Nullable; when it is null or not positive, no radius marker or note is drawn.
     */
    private Double radius;
    /** Last hover x coordinate, or -1 when the pointer is outside the chart. */
    private int mouseX = -1;

    DistortionChart() {
        setPreferredSize(new Dimension(560, 300));
        MouseAdapter hover = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX();
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseX = -1;
                repaint();
            }
        };
        // Both registrations are needed: mouseExited reaches only mouse listeners, and mouseMoved
        // reaches only motion listeners.
        addMouseListener(hover);
        addMouseMotionListener(hover);
    }

    void setData(LensModel model, Double radius) {
        this.model = model;
        this.radius = radius;
        repaint();
    }

    /** The plot rectangle, sized for {@code metrics}. */
    private Rectangle plotBounds(FontMetrics metrics) {
        // Sized for the widest expected y label. The y-axis title is placed with the same
        // string.
        int leftMargin = metrics.stringWidth("−0000.0") + 16;
        // Leaves room above the plot for the y-axis title, which is drawn at plot.y - 10.
        int topMargin = metrics.getHeight() + 14;
        // Bottom: x ticks plus the axis-title line.
        int bottomMargin = metrics.getHeight() * 2 + 14;
        // The Math.max(1, ...) floors keep width and height positive on a tiny component, so the
        // hover index never divides by zero.
        return new Rectangle(leftMargin, topMargin,
                Math.max(1, getWidth() - leftMargin - 24),
                Math.max(1, getHeight() - topMargin - bottomMargin));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (model == null) {
            return;
        }
        // Draws on a copy so font, stroke and hint changes don't leak into the caller's Graphics;
        // the finally block disposes it even if drawing throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            drawChart(g);
        } finally {
            g.dispose();
        }
    }

    private void drawChart(Graphics2D g) {
        Theme theme = Theme.create();
        Theme.applyRenderingHints(g);
        g.setFont(theme.smallFont);
        FontMetrics metrics = g.getFontMetrics();
        Rectangle plot = plotBounds(metrics);

        final double maxRadius = model.getRadiusMm();

        // Sample first to derive the value range, always containing zero.
        double[] values = new double[SAMPLE_COUNT + 1];
        // Starting both bounds at 0 forces zero into the range. For samples from 0.5 to 2.0, min
        // stays 0 and max becomes 2.0.
        double min = 0;
        double max = 0;
        for (int i = 0; i <= SAMPLE_COUNT; i++) {
            values[i] = model.relativeDistortion(maxRadius * i / SAMPLE_COUNT, 0.0);
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        // Pads by 8% of the span; the 0.001 floor gives an all-zero curve a non-empty range. With
        // span 2.0 the pad is 0.16, so ticks cover -0.16 to 2.16.
        double pad = Math.max(max - min, 0.001) * 0.08;
        List<Double> yTicks = Theme.ticks(min - pad, max + pad, 5);
        // The axis takes whichever reaches further, the outer tick or the padded data bound, so
        // both ticks and curve fit in the plot.
        double axisMin = Math.min(yTicks.get(0), min - pad);
        double axisMax = Math.max(yTicks.get(yTicks.size() - 1), max + pad);
        List<Double> xTicks = Theme.ticks(0, maxRadius, 6);

        g.setStroke(new BasicStroke(1f));
        // Horizontal grid and y tick labels; the zero line is emphasized.
        for (double value : yTicks) {
            int py = toPixelY(value, axisMin, axisMax, plot);
            // Only a tick exactly equal to 0.0 gets the stronger border colour.
            g.setColor(value == 0.0 ? theme.borderColor : theme.hoverColor);
            g.drawLine(plot.x, py, plot.x + plot.width, py);
            g.setColor(theme.mutedForeground);
            String label = Theme.formatNumber(value);
            // Right-aligns each label 8 px left of the plot and centres it vertically on its grid
            // line by half the ascent.
            g.drawString(label, plot.x - 8 - metrics.stringWidth(label),
                    py + metrics.getAscent() / 2 - 1);
        }
        // Vertical grid and x tick labels.
        for (double value : xTicks) {
            int px = toPixelX(value, maxRadius, plot);
            g.setColor(theme.hoverColor);
            g.drawLine(px, plot.y, px, plot.y + plot.height);
            g.setColor(theme.mutedForeground);
            String label = Theme.formatNumber(value);
            g.drawString(label, px - metrics.stringWidth(label) / 2,
                    plot.y + plot.height + metrics.getAscent() + 6);
        }
        // Axis titles.
        g.setColor(theme.mutedForeground);
        String xTitle = "Image height from the optical axis (mm)"
                + (model.isCalibrated() ? ", to the calibrated radius" : ", radius not recorded");
        g.drawString(xTitle, plot.x + (plot.width - metrics.stringWidth(xTitle)) / 2,
                plot.y + plot.height + metrics.getHeight() * 2 + 8);
        // Starts at the same offset as the widest y label that plotBounds reserved space for.
        g.drawString("Distortion (%)", plot.x - metrics.stringWidth("−0000.0") - 8, plot.y - 10);
        // Which side of the zero line is pincushion and which is barrel.
        int zeroY = toPixelY(0, axisMin, axisMax, plot);
        // Each hint is drawn only when at least one text line fits between the zero line and that
        // plot edge.
        if (zeroY - plot.y > metrics.getHeight() + 4) {
            g.drawString("pincushion ↑", plot.x + 6, zeroY - 5);
        }
        if ((plot.y + plot.height) - zeroY > metrics.getHeight() + 4) {
            g.drawString("barrel ↓", plot.x + 6, zeroY + metrics.getAscent() + 3);
        }

        // Radius marker.
        if (radius != null && radius > 0) {
            String note = String.format(Locale.ROOT, "%.1f mm", radius);
            g.setColor(theme.mutedForeground);
            // The dashed line is drawn only inside the x range; a larger radius gets a
            // right-aligned text note instead.
            if (radius <= maxRadius) {
                int rx = toPixelX(radius, maxRadius, plot);
                g.setColor(theme.borderColor);
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        10f, new float[] {4f, 4f}, 0f));
                g.drawLine(rx, plot.y, rx, plot.y + plot.height);
                // Label goes left of the line when it would run off the right edge.
                String label = "unshifted frame corner, " + note;
                g.setColor(theme.mutedForeground);
                // Math.min pulls the label back so its right end stops at the plot's right edge.
                g.drawString(label, Math.min(rx + 6,
                        plot.x + plot.width - metrics.stringWidth(label)),
                        plot.y + metrics.getAscent());
            } else {
                String label = "unshifted frame corner at " + note + ", beyond the calibrated radius →";
                g.drawString(label, plot.x + plot.width - metrics.stringWidth(label),
                        plot.y + metrics.getAscent());
            }
        }

        // The curve itself.
        Path2D curve = new Path2D.Double();
        for (int i = 0; i <= SAMPLE_COUNT; i++) {
            // x comes straight from the sample index, matching toPixelX for height maxRadius * i /
            // SAMPLE_COUNT.
            double px = plot.x + plot.width * (double) i / SAMPLE_COUNT;
            double py = toY(values[i], axisMin, axisMax, plot);
            if (i == 0) {
                curve.moveTo(px, py);
            } else {
                curve.lineTo(px, py);
            }
        }
        g.setColor(theme.accentColor);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(curve);

        // Hover marker and tooltip.
        if (mouseX >= plot.x && mouseX <= plot.x + plot.width) {
            // Snaps the pointer to the nearest sample. With plot.x 60, width 480 and mouseX 180, i
            // = 120 / 480 * 240 = 60, a quarter of the radius. The bounds check keeps i within
            // 0..240.
            int i = (int) Math.round((double) (mouseX - plot.x) / plot.width * SAMPLE_COUNT);
            double hoverRadius = maxRadius * i / SAMPLE_COUNT;
            double hoverX = plot.x + plot.width * (double) i / SAMPLE_COUNT;
            double hoverY = toY(values[i], axisMin, axisMax, plot);
            g.setColor(theme.borderColor);
            g.setStroke(new BasicStroke(1f));
            g.draw(new Line2D.Double(hoverX, plot.y, hoverX, plot.y + plot.height));
            g.setColor(theme.background);
            g.fill(new Ellipse2D.Double(hoverX - 6, hoverY - 6, 12, 12));
            g.setColor(theme.accentColor);
            g.fill(new Ellipse2D.Double(hoverX - 4, hoverY - 4, 8, 8));

            List<String> tooltip = new ArrayList<>();
            tooltip.add(Theme.formatPercent(values[i]));
            double shift = model.radialShift(hoverRadius);
            String displacement = Theme.formatLength(shift) + " displacement";
            if (model.getPixelPitchMm() != null) {
                // The shift is divided by 1000 and then by the pitch in mm, and the pitch is shown
                // multiplied by 1000 as µm, so the shift is read as micrometres. Minus signs
                // become U+2212.
                displacement += String.format(Locale.ROOT, " \u00b7 %+.1f px at %.3f \u00b5m pitch",
                        shift / 1000.0 / model.getPixelPitchMm(), model.getPixelPitchMm() * 1000.0)
                        .replace('-', '\u2212');
            }
            tooltip.add(displacement);
            tooltip.add(String.format(Locale.ROOT, "at %.1f mm from the axis", hoverRadius));
            // The whole component is passed as the bounds, so the tooltip may extend beyond the
            // plot rectangle.
            theme.drawTooltip(g, (int) hoverX, (int) hoverY, tooltip,
                    new Rectangle(0, 0, getWidth(), getHeight()));
        }
    }

    private static int toPixelX(double value, double maxRadius, Rectangle plot) {
        return (int) Math.round(plot.x + value / maxRadius * plot.width);
    }

    private static int toPixelY(double value, double axisMin, double axisMax, Rectangle plot) {
        return (int) Math.round(toY(value, axisMin, axisMax, plot));
    }

    private static double toY(double value, double axisMin, double axisMax, Rectangle plot) {
        // Screen y grows downward, so axisMax maps to the top. With axisMin -1, axisMax 3, plot.y
        // 30 and height 200, the value 0 maps to 30 + 3 / 4 * 200 = 180.
        return plot.y + (axisMax - value) / (axisMax - axisMin) * plot.height;
    }
}
