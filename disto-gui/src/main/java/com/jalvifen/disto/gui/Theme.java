package com.jalvifen.disto.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.UIManager;

/**
 * Paint and formatting helpers shared by the visualisation panels: the
 * look-and-feel colour pairs and the shade ramp, the number formats, the
 * nice-number axis ticks and the hover tooltip. Derived from the active
 * Look-and-Feel.
 */
final class Theme {

    final boolean dark;
    final Color background;
    final Color foreground;
    final Color mutedForeground;
    final Color hoverColor;
    final Color borderColor;
    final Color accentColor;

    // The shade ramp endpoints and its neutral midpoint.
    final Color shadeLow;
    final Color shadeHigh;
    final Color shadeBase;

    final Font font;
    final Font smallFont;

    private Theme(boolean dark, Color background, Color foreground, Color mutedForeground, Font font) {
        this.dark = dark;
        this.background = background;
        this.foreground = foreground;
        this.mutedForeground = mutedForeground;
        // The hover tint is stronger on a dark background, where a small mix is harder to see.
        this.hoverColor = mix(background, foreground, dark ? 0.16 : 0.10);
        this.borderColor = mix(background, foreground, 0.45);
        this.accentColor = new Color(dark ? 0x3987E5 : 0x2A78D6);
        // shadeLow is the accent colour itself.
        this.shadeLow = accentColor;
        this.shadeHigh = new Color(dark ? 0xE66767 : 0xE34948);
        this.shadeBase = new Color(dark ? 0x383835 : 0xF0EFEC);
        this.font = font;
        // smallFont is one point below the Look-and-Feel label font and is used for the tooltip
        // detail lines.
        this.smallFont = font.deriveFont(font.getSize2D() - 1f);
    }

    /**
     * Derives the theme from the active Look-and-Feel. A dark theme is detected by
     * the luminance of the panel background.
     */
    static Theme create() {
        Color background = uiColor("Panel.background", Color.WHITE);
        Color foreground = uiColor("Label.foreground", Color.BLACK);
        Color muted = uiColor("Label.disabledForeground", Color.GRAY);
        Font base = UIManager.getFont("Label.font");
        // A panel background whose luminance is below 0.5 counts as dark, and the dark variants of
        // every colour below follow from it.
        return new Theme(luminance(background) < 0.5, background, foreground, muted,
                base != null ? base : new Font(Font.SANS_SERIF, Font.PLAIN, 13));
    }

    /**
     * The neutral {@link #shadeBase} blended toward the blue ({@link #shadeLow}) or
     * red ({@link #shadeHigh}) up to {@code intensity} in [-1, 1]. Clamps
     * out-of-range input.
     */
    Color shade(double intensity) {
        double v = Math.max(-1, Math.min(1, intensity));
        // Intensity 0 gives shadeBase, -1 gives shadeLow, and 0.5 gives the point halfway toward
        // shadeHigh.
        return v < 0 ? mix(shadeBase, shadeLow, -v) : mix(shadeBase, shadeHigh, v);
    }

    /**
     * The point {@code t} of the way from {@code a} to {@code b} (t in [0, 1]).
     */
    static Color mix(Color a, Color b, double t) {
        // t must stay in [0, 1]. Outside that range a channel can leave 0..255, and the Color
        // constructor then throws IllegalArgumentException.
        return new Color(
                (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /**
     * The colour scaled channel-wise by {@code factor}, clamping to 255; a factor
     * below 1 gives a darker companion of the colour.
     */
    static Color scale(Color c, double factor) {
        // Only the upper bound is clamped, so factor must be zero or more.
        return new Color(
                (int) Math.min(255, Math.round(c.getRed() * factor)),
                (int) Math.min(255, Math.round(c.getGreen() * factor)),
                (int) Math.min(255, Math.round(c.getBlue() * factor)));
    }

    /**
     * Rendering hints for vector paint: shape and text antialiasing on and
     * pure-path stroke placement.
     */
    static void applyRenderingHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * About {@code count} human-friendly tick values spanning {@code [min, max]}:
     * {@link #niceStep} times integers, so axes read "0, 10 mm, 20 mm" rather
     * than evenly-spaced awkward numbers. The caller formats each value with its unit.
     */
    static List<Double> ticks(double min, double max, int count) {
        List<Double> out = new ArrayList<>();
        // Written as a negation so that NaN bounds and an empty or reversed span all return just
        // min.
        if (!(max > min)) {
            out.add(min);
            return out;
        }
        // Math.max keeps a zero or negative count from dividing by zero or going negative; it then
        // asks for one tick interval across the span.
        double step = niceStep((max - min) / Math.max(1, count));
        // The start and the stepping tolerance are both scaled to the step, so a tiny
        // span keeps its ticks as well as a large one.
        double eps = step * 1e-9;
        // First multiple of step at or above min. The 1e-9 keeps a min that sits on a multiple,
        // give or take rounding, from being pushed up a whole step. For example, min 0, max 100,
        // count 5 gives step 20 and ticks 0, 20, 40, 60, 80, 100.
        double v = Math.ceil(min / step - 1e-9) * step;
        while (v <= max + eps) {
            out.add(Math.abs(v) < eps ? 0.0 : v); // snap accumulated floating-point dust to zero
            v += step;
        }
        return out;
    }

    /**
     * A {@code 1/2/5 x 10^n} step at least {@code step}, for axis ticks and grid lines.
     */
    static double niceStep(double step) {
        // step must be positive and finite. At zero or below, log10 gives -Infinity or NaN, and so
        // does the result.
        double pow = Math.pow(10, Math.floor(Math.log10(step)));
        double frac = step / pow;
        // frac lies in [1, 10) here, so 23 becomes 5 x 10 = 50 and 0.14 becomes 2 x 0.1 = 0.2.
        double nice = frac <= 1 ? 1 : frac <= 2 ? 2 : frac <= 5 ? 5 : 10;
        return nice * pow;
    }

    /**
     * A number rounded to at most 6 decimals and formatted via {@link Numbers},
     * with a real minus sign.
     */
    static String formatNumber(double value) {
        // Rounding to 6 decimals first hides binary noise, so 0.1 + 0.2 reads as 0.3 rather than a
        // long tail.
        String s = Numbers.format(Math.round(value * 1e6) / 1e6);
        // Only a leading ASCII minus is replaced with U+2212.
        return s.startsWith("-") ? "\u2212" + s.substring(1) : s;
    }

    /**
     * A signed percentage with two decimals: {@code -0.41 %},
     * {@code +0.12 %}, always marked with its sign, always {@code \u2212} instead of
     * ASCII minus.
     */
    static String formatPercent(double value) {
        // %+ always writes a sign. A tiny negative such as -0.001 still prints its sign, as "−0.00
        // %".
        return String.format(Locale.ROOT, "%+.2f %%", value).replace('-', '\u2212');
    }

    /**
     * A length in microns with adaptive units. Values of a millimetre and up read
     * in mm, smaller ones in microns, always signed with a real minus.
     */
    static String formatLength(double microns) {
        // The unit is chosen on the raw value, before rounding. So 999.96 µm reads "1000.0 µm",
        // while 1500 reads "1.500 mm".
        return formatMicrons(microns, Math.abs(microns) >= 1000);
    }

    /**
     * One length in microns with an explicit unit decision, so columns meant to be
     * compared stay in one unit per column instead of flipping per value under the
     * adaptive {@link #formatLength} threshold.
     */
    static String formatMicrons(double microns, boolean inMillimetres) {
        String s = inMillimetres
                ? String.format(Locale.ROOT, "%.3f mm", microns / 1000.0)
                : String.format(Locale.ROOT, "%.1f \u00b5m", microns);
        return s.startsWith("-") ? "\u2212" + s.substring(1) : s;
    }

    /**
     * Draws a hover-tooltip card near {@code (screenX, screenY)}: a rounded, bordered
     * panel in the theme, the header line bold and the detail lines muted, kept
     * inside {@code bounds} (a flip to the other side when it would run past the
     * right edge).
     *
     * @param screenX anchor x, in the same coordinate space as {@code bounds}
     * @param screenY anchor y
     * @param lines   first line is the header; the rest the detail lines
     * @param bounds  viewport to keep the card inside
     */
    void drawTooltip(Graphics2D g, int screenX, int screenY, List<String> lines, Rectangle bounds) {
        Font boldFont = font.deriveFont(Font.BOLD);
        FontMetrics bold = g.getFontMetrics(boldFont);
        FontMetrics small = g.getFontMetrics(smallFont);
        int pad = 8;
        int w = 0;
        for (int i = 0; i < lines.size(); i++) {
            w = Math.max(w, (i == 0 ? bold : small).stringWidth(lines.get(i)));
        }
        int gap = 3;
        // Header height plus, for each detail line, its height and the gap. For example, 3 lines
        // with bold height 16, small height 14 and gap 3 give 16 + 2 x 17 = 50, so th = 66.
        int textHeight = bold.getHeight() + (lines.size() - 1) * (small.getHeight() + gap);
        int tw = w + 2 * pad;
        int th = textHeight + 2 * pad;

        // Above-right of the cursor, flipped to the other side when it would run off
        // the right/top edge, then clamped so a card bigger than the viewport still
        // fits (the header lines lead, so the top stays visible when it must shift).
        int tx = screenX + 14;
        int ty = screenY - th - 10;
        if (tx + tw > bounds.x + bounds.width) tx = screenX - tw - 14;
        if (ty < bounds.y) ty = screenY + 14;
        tx = Math.max(bounds.x, tx);
        ty = Math.max(bounds.y, Math.min(ty, bounds.y + bounds.height - th));

        RoundRectangle2D.Double card =
                new RoundRectangle2D.Double(tx, ty, tw, th, 8, 8);
        // The background lightened toward white, so the card stands out from the
        // plot beneath on both themes.
        g.setColor(mix(background, Color.WHITE, dark ? 0.06 : 0.60));
        g.fill(card);
        g.setColor(borderColor);
        g.setStroke(new BasicStroke(1f));
        g.draw(card);

        // y is a baseline, so the header's ascent is added to reach it.
        int y = ty + pad + bold.getAscent();
        g.setFont(boldFont);
        g.setColor(foreground);
        // lines must hold at least the header line; an empty list throws here.
        g.drawString(lines.get(0), tx + pad, y);
        y += bold.getDescent();
        g.setFont(smallFont);
        g.setColor(mutedForeground);
        for (int i = 1; i < lines.size(); i++) {
            y += gap + small.getAscent();
            g.drawString(lines.get(i), tx + pad, y);
            y += small.getDescent();
        }
    }

    private static Color uiColor(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    /**
     * Perceived (Rec. 709) luminance in [0, 1].
     */
    private static double luminance(Color c) {
        // The weights sum to 1, so white gives 1.0 and black 0.0.
        return (0.2126 * c.getRed() + 0.7152 * c.getGreen() + 0.0722 * c.getBlue()) / 255.0;
    }
}
