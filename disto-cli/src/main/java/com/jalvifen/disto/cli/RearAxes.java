package com.jalvifen.disto.cli;

import com.jalvifen.disto.correct.CorrectionMode;

import java.util.Locale;

/**
 * The shift axes read off the rear standard ({@code --rear}). A rear-standard movement makes the
 * picture look the opposite way, so readings on those axes are sign-inverted into a lens shift.
 */
public final class RearAxes {

    private final boolean x;
    private final boolean y;

    private RearAxes(boolean x, boolean y) {
        this.x = x;
        this.y = y;
    }

    /** The axes named by {@code x}, {@code y} or {@code xy}; null names none. */
    public static RearAxes parse(String text) {
        if (text == null) {
            return new RearAxes(false, false);
        }
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "x" -> new RearAxes(true, false);
            case "y" -> new RearAxes(false, true);
            case "xy" -> new RearAxes(true, true);
            default -> throw new CliException("--rear takes x, y or xy, got '" + text + "'");
        };
    }

    /** The lens shift for an entered reading: the named axes with their sign inverted. */
    public CorrectionMode apply(CorrectionMode entered) {
        return isLensShift() ? entered
                : new CorrectionMode(x ? -entered.getOffsetX() : entered.getOffsetX(),
                        y ? -entered.getOffsetY() : entered.getOffsetY());
    }

    /** Whether the readings are lens shifts as entered: no axis is from the rear standard. */
    public boolean isLensShift() {
        return !x && !y;
    }

    /** The axes in words, e.g. "rear-standard x and y". */
    public String describe() {
        return "rear-standard " + (x && y ? "x and y" : x ? "x" : "y");
    }
}
